// Solr server of the project (stubs/solr): starts a real Solr 4.7.2 (JettySolrRunner) with the solr
// home of stubs/solr/home on a port of this machine (127.0.0.1), the index in a temporary folder that is
// removed at exit, and stops it on SIGTERM. The core is then at http://localhost:PORT/solr/collection1.
// Usage: SolrLauncher PORT [SOLR_HOME]
package solrserver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.eclipse.jetty.server.Server;

public class SolrLauncher {

    public static final String DEFAULT_HOME = "stubs/solr/home";

    /**
     * Starts Solr on the port (0 takes a free one, see getLocalPort()) with the solr home (null for
     * DEFAULT_HOME). A shutdown hook stops it and removes the index.
     */
    public static JettySolrRunner start(String solrHome, int port) throws Exception {
        final Path dataDir = Files.createTempDirectory("solr-data");
        final JettySolrRunner runner = new JettySolrRunner(
                new File(solrHome == null ? DEFAULT_HOME : solrHome).getAbsolutePath(), "/solr", port);
        runner.setDataDir(dataDir.toString());
        // listen on this machine only
        Field server = JettySolrRunner.class.getDeclaredField("server");
        server.setAccessible(true);
        ((Server) server.get(runner)).getConnectors()[0].setHost("127.0.0.1");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (!runner.isStopped()) {
                    runner.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try (Stream<Path> paths = Files.walk(dataDir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        runner.start();
        return runner;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: SolrLauncher PORT [SOLR_HOME]");
            System.exit(1);
        }
        JettySolrRunner runner = start(args.length > 1 ? args[1] : null, Integer.parseInt(args[0]));
        System.out.println("Solr core at http://localhost:" + runner.getLocalPort() + "/solr/collection1");
        Thread.currentThread().join();
    }
}
