/*
 * Drives SolviNix through protobuf input and output files, through system properties when main
 * gets no arguments, and through initialize with a caller's DataSource or JDBC settings, then
 * checks what reached Solr. runMain writes an InputArgs message to a file, calls main with the
 * input and output paths, and parses the ProgramResult that main wrote. The result's overall code,
 * message and failing query number report problems. Documents are counted straight from Solr under
 * fields named schema.table.column plus a type suffix.
 */
package solvinix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fixture.Servers;
import solvinix.pb.Inputs;
import solvinix.pb.Outputs;

/** SolviNix's three ways in: protobuf files, system properties, and a caller's DataSource. */
public class SolviNixTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        Servers.start();
    }

    static long count(String query) throws Exception {
        return Servers.solr().query(new SolrQuery(query)).getResults().getNumFound();
    }

    static Inputs.QueryInfo query(String sql, String table) {
        return Inputs.QueryInfo.newBuilder().setQuery(sql).setSchema("HR").setTable(table).build();
    }

    /**
     * Holds the JDBC and Solr settings of the test servers plus the given queries; tests clear or
     * add parts before build.
     */
    Inputs.InputArgs.Builder args(Inputs.QueryInfo... queries) {
        return Inputs.InputArgs.newBuilder()
                .setJdbc(Inputs.JdbcInfo.newBuilder().setDriver(Servers.DRIVER).setUrl(Servers.oracleUrl())
                        .setUser(Servers.USER).setPassword(Servers.PASSWORD))
                .setSolr(Inputs.SolrInfo.newBuilder().setUrl(Servers.solrUrl()))
                .addAllQueries(Arrays.asList(queries));
    }

    Outputs.ProgramResult runMain(Inputs.InputArgs in) throws Exception {
        Path inFile = dir.resolve("in.bin");
        Path outFile = dir.resolve("out.bin");
        // The input must be written and closed before main reads the file.
        try (FileOutputStream s = new FileOutputStream(inFile.toFile())) {
            in.writeTo(s);
        }
        SolviNix.main(new String[] { inFile.toString(), outFile.toString() });
        try (FileInputStream s = new FileInputStream(outFile.toFile())) {
            return Outputs.ProgramResult.parseFrom(s);
        }
    }

    @Test
    void protobufFilesIndexEachQuery() throws Exception {
        Outputs.ProgramResult res = runMain(args(query("SELECT ID, DNAME FROM HR.DEPT", "DEPT_PB"),
                query("SELECT ID, NAME FROM HR.EMP WHERE SAL > 100", "EMP_PB")).build());
        assertEquals(0, res.getOverall().getCode());
        // 0 means no query failed; failures are numbered from 1, as the second query's failure
        // below gives 2.
        assertEquals(0, res.getQueryThatFailed());
        assertEquals(1, count("HR.DEPT_PB.DNAME_s:Research"));
        // Three of the four employees earn more than 100.
        assertEquals(3, count("HR.EMP_PB.NAME_s:*"));
    }

    @Test
    void incompleteOrFailingInputsGiveTheirErrorCodes() throws Exception {
        // Without Solr settings the run stops with its own error code.
        Outputs.ProgramResult res = runMain(args(query("SELECT 1 FROM DUAL", "X")).clearSolr().build());
        assertEquals(SolviNix.ERROR_MISSING_SOLR_INFO, res.getOverall().getCode());

        // The second query has no schema or table, and the message numbers it as 2 of 2.
        res = runMain(args(query("SELECT 1 FROM DUAL", "X"), Inputs.QueryInfo.newBuilder().setQuery("SELECT 2 FROM DUAL").build()).build());
        assertEquals(SolviNix.ERROR_INCOMPLETE_QUERY_INFO, res.getOverall().getCode());
        assertEquals("Query info 2 of 2 is incomplete", res.getOverall().getError());

        // The first query runs and the second names a column that doesn't exist, so query 2 is
        // reported.
        res = runMain(args(query("SELECT ID FROM HR.DEPT", "DEPT_FAIL"), query("SELECT NOPE FROM HR.DEPT", "DEPT_FAIL")).build());
        assertEquals(SolviNix.ERROR_CREATE_RESULTSET_FAILED, res.getOverall().getCode());
        assertEquals(2, res.getQueryThatFailed());

        res = runMain(args().build());
        assertEquals(SolviNix.ERROR_NO_QUERIES, res.getOverall().getCode());

        Path outFile = dir.resolve("missing.bin");
        // An input path that doesn't exist still produces an output file carrying the open failure
        // code.
        SolviNix.main(new String[] { dir.resolve("nothing-here.bin").toString(), outFile.toString() });
        try (FileInputStream s = new FileInputStream(outFile.toFile())) {
            assertEquals(SolviNix.ERROR_INPUT_OPEN_FAILURE, Outputs.ProgramResult.parseFrom(s).getOverall().getCode());
        }
    }

    @Test
    void settingsFromSystemProperties() throws Exception {
        String[][] props = { { "URL", Servers.oracleUrl() }, { "USER", Servers.USER }, { "PASSWORD", Servers.PASSWORD },
                { "QUERY", "SELECT ID, DNAME FROM HR.DEPT" }, { "SCHEMA", "HR" }, { "TABLE", "DEPT_ENV" },
                { "DRIVER", Servers.DRIVER }, { "SOLR", Servers.solrUrl() } };
        // Cleared in finally so that the properties don't leak into other tests that read the same
        // names.
        try {
            for (String[] p : props) {
                System.setProperty(p[0], p[1]);
            }
            // With no arguments, main takes its settings from the properties set above.
            SolviNix.main(new String[0]);
        } finally {
            for (String[] p : props) {
                System.clearProperty(p[0]);
            }
        }
        assertEquals(2, count("HR.DEPT_ENV.DNAME_s:*"));
    }

    @Test
    void initializeWithADataSource() throws Exception {
        List<Connection> opened = new ArrayList<>();
        // Keeps each connection handed out so the test can check later that both runs closed
        // theirs.
        OracleDataSource ds = new OracleDataSource() {
            @Override
            public Connection getConnection() throws SQLException {
                opened.add(super.getConnection());
                return opened.get(opened.size() - 1);
            }
        };
        ds.setURL(Servers.oracleUrl());
        ds.setConnectionProperties(Servers.userProps());
        List<DbQueryInfo> queries = Arrays.asList(new DbQueryInfo("SELECT ID, DNAME FROM HR.DEPT", "HR", "DEPT_DS"));
        SolviNix s = new SolviNix();
        // Job 77 is stamped on each document, as the count with jobId_l:77 shows.
        s.initialize(Servers.solrUrl(), "", "", ds, queries, 77);
        // connectAndRunQueries returns false on success and true on failure.
        assertFalse(s.connectAndRunQueries());
        assertEquals(2, count("HR.DEPT_DS.DNAME_s:* AND jobId_l:77"));
        s.initialize(Servers.solrUrl(), "", "", ds, Arrays.asList(new DbQueryInfo("SELECT NOPE FROM HR.DEPT", "HR", "DEPT_DS")), 77);
        assertTrue(s.connectAndRunQueries());
        // Each run took a new connection from the DataSource, and both are closed, the failing one
        // included.
        assertTrue(opened.get(0).isClosed() && opened.get(1).isClosed());
    }

    @Test
    void aFailingDataSourceSetsTheErrorAndTheJdbcFormReplacesIt() throws Exception {
        OracleDataSource ds = new OracleDataSource();
        ds.setURL(Servers.oracleUrl()); // no user or password: the connection is refused
        List<DbQueryInfo> queries = Arrays.asList(new DbQueryInfo("SELECT ID, DNAME FROM HR.DEPT", "HR", "DEPT_DS2"));
        SolviNix s = new SolviNix();
        s.initialize(Servers.solrUrl(), "", "", ds, queries, 5);
        // The refused connection gives true and sets the JDBC connection error code.
        assertTrue(s.connectAndRunQueries());
        assertEquals(SolviNix.ERROR_JDBC_CONNECTION, s.getErrorCode());
        // A second initialize with URL, user, password and driver on the same instance replaces
        // the DataSource, and the run then succeeds.
        s.initialize(Servers.solrUrl(), "", "", Servers.oracleUrl(), Servers.USER, Servers.PASSWORD, Servers.DRIVER, queries, 5);
        assertFalse(s.connectAndRunQueries());
        assertEquals(2, count("HR.DEPT_DS2.DNAME_s:*"));
    }
}
