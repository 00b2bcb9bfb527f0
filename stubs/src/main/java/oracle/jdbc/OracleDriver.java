// Stand-in for the Oracle JDBC thin driver (oracle.jdbc.OracleDriver): takes the
// jdbc:oracle:thin:@HOST:PORT:DB and jdbc:oracle:thin:@TNSNAME URLs and hands the SQL work on
// to an H2 TCP server in Oracle mode, translating the ROWID pseudo-column to H2's _ROWID_.
package oracle.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";
	// Quoted text is matched first and kept; only a bare word ROWID is translated.
	private static final Pattern ROWID = Pattern.compile("('[^']*'|\"[^\"]*\")|(?<![\\w$#])ROWID(?![\\w$#])", Pattern.CASE_INSENSITIVE);
	private static final List<String> SQL_METHODS = Arrays.asList("prepareStatement", "prepareCall", "nativeSQL",
			"execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String target = url.substring(PREFIX.length());
		String[] hostPortDb = target.contains(":") ? target.split(":") : tnsLookup(target);
		if (hostPortDb.length != 3)
			throw new SQLException("Invalid Oracle URL " + url + ", expected " + PREFIX + "HOST:PORT:DB or " + PREFIX + "TNSNAME");
		String h2Url = "jdbc:h2:tcp://" + hostPortDb[0] + ":" + hostPortDb[1] + "/" + hostPortDb[2] + ";MODE=Oracle";
		return (Connection) wrap(DriverManager.getConnection(h2Url, info == null ? new Properties() : info), Connection.class);
	}

	/** HOST, PORT and SID (or SERVICE_NAME) of the tnsnames.ora entry called name. */
	private static String[] tnsLookup(String name) throws SQLException {
		String dir = System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN"));
		if (dir == null)
			throw new SQLException("No oracle.net.tns_admin or TNS_ADMIN to find " + name + " in tnsnames.ora");
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(dir, "tnsnames.ora"))).replaceAll("#[^\n]*", "");
		} catch (IOException e) {
			throw new SQLException("Cannot read tnsnames.ora in " + dir + ": " + e, e);
		}
		// Each entry is "NAME[, NAME...] = (...)", its value one balanced group of parentheses.
		int depth = 0, start = 0, open = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(' && depth++ == 0)
				open = i;
			else if (c == ')' && --depth == 0) {
				for (String alias : text.substring(start, open).replace("=", "").split(",")) {
					if (alias.trim().equalsIgnoreCase(name)) {
						String body = text.substring(open, i + 1);
						String sid = tnsValue(body, "SID");
						return new String[] {tnsValue(body, "HOST"), tnsValue(body, "PORT"), sid != null ? sid : tnsValue(body, "SERVICE_NAME")};
					}
				}
				start = i + 1;
			}
		}
		throw new SQLException("TNS name " + name + " not found in " + Paths.get(dir, "tnsnames.ora"));
	}

	private static String tnsValue(String body, String key) {
		Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	/** Oracle's ROWID pseudo-column is H2's _ROWID_. */
	static String toH2(String sql) {
		return ROWID.matcher(sql).replaceAll(r -> r.group(1) != null ? Matcher.quoteReplacement(r.group(1)) : "_ROWID_");
	}

	/** Proxy that translates the SQL text given to a Connection or Statement; statements it creates are wrapped too. */
	private static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName()))
				args[0] = toH2((String) args[0]);
			try {
				Object result = method.invoke(target, args);
				return method.getName().equals("createStatement") ? wrap(result, Statement.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
