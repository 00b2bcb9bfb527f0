package solvinix;

import com.google.protobuf.CodedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrServerException;

import solvinix.pb.Inputs;
import solvinix.pb.Outputs;

/**
 * Tool to run JDBC queries and add query results to Solr.
 */
public class SolviNix {

    /** Cannot open the input file
     */
    public static final int ERROR_INPUT_OPEN_FAILURE = 1;
    /** Cannot read and parse binary protobuf data in input file
     */
    public static final int ERROR_INPUT_READ_FAILURE = 2;
    /** JDBC connection info not supplied
     */
    public static final int ERROR_MISSING_JDBC_INFO = 3;
    /** Solr connection info not supplied
     */
    public static final int ERROR_MISSING_SOLR_INFO = 4;
    /** Query info not supplied
     */
    public static final int ERROR_NO_QUERIES = 5;
    /** Incomplete JDBC connection info supplied
     */
    public static final int ERROR_INCOMPLETE_JDBC_INFO = 6;
    /** Incomplete Solr connection info supplied
     */
    public static final int ERROR_INCOMPLETE_SOLR_INFO = 7;
    /** Incomplete query info supplied
     */
    public static final int ERROR_INCOMPLETE_QUERY_INFO = 8;
    /** JDBC driver not found
     */
    public static final int ERROR_JDBC_DRIVER = 9;
    /** Creation of SQL connection failed
     */
    public static final int ERROR_JDBC_CONNECTION = 10;
    /** Invalid solr URL
     */
    public static final int ERROR_MALFORMED_SOLR_URL = 11;
    /** Internal software error due to inconsistent query/schema/table array sizes
     */
    public static final int ERROR_INCONSISTENT_QUERIES = 12;
    /** Creation of SQL ResultSet failed
     */
    public static final int ERROR_CREATE_RESULTSET_FAILED = 13;
    /** Run-time error processing the query results
     */
    public static final int ERROR_READ_RESULTSET_FAILED = 14;
    /** Internal Solr server error
     */
    public static final int ERROR_SOLR_SERVER = 15;
    /** Solr communications error
     */
    public static final int ERROR_SOLR_IO = 16;
    /** Internal error not covered by any of the above, check exception data
     */
    public static final int ERROR_EXCEPTION = 17;
    

    /**
     * Error state written to the output file. Code 0, an empty or null string and a null exception
     * mean success. Methods set these and return true or null on failure; callers read them
     * afterwards.
     */
    private int errorCode = 0;
    private Exception exception;
    private String errorString;

    /**
     * Get the error code, will be zero if None
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Set the error code
     * @param errorCode error code
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get the exception (may be null)
     * @return exception; null if none
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Set the exception data
     * @param exception exception object
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Get error string; will be null if none
     * @return error string; null if none
     */
    public String getErrorString() {
        return errorString;
    }

    /**
     * Set the error string
     * @param errorString string presenting the error
     */
    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * With two arguments, settings come from a protobuf input file and the result goes to the
     * second file. Otherwise settings come from system properties or environment variables, and
     * outfile stays null, so nothing is written.
     */
    public static void main(String[] args) {
        SolviNix s = new SolviNix();
        String outfile = null;

        try {
            if (args.length == 2) {
                String infile = args[0];
                outfile = args[1];
                InputStream instream = s.openInputFile(infile);
                if (instream == null) {
                    s.handleError(outfile);
                    return;
                }
                Inputs.InputArgs inArgs = s.inputStreamToInputs(instream);
                instream.close();
                if (inArgs == null) {
                    s.handleError(outfile);
                    return;
                }
                if (s.processInputs(inArgs)) {
                    s.handleError(outfile);
                    return;
                }
            }
            else {
                // checkEnvArgs runs only when a DB URL is found. It also fills the query, schema
                // and table lists through their getters; without it those lists stay empty and
                // connectAndRunQueries reports ERROR_NO_QUERIES.
                if (s.getDbUrl() != null)
                {
                    if (s.checkEnvArgs()) {
                        System.out.println("Args parsing failed");
                        return;
                    }
                    else
                    {
                        System.out.println("Env args checking was successful");
                    }
                }
            }

            boolean b = s.connectAndRunQueries();
            if (b) {
                s.handleError(outfile);
                System.out.println("Unable to run queries");
            }
            else
            {
                s.handleSuccess(outfile);
                System.out.println("Queries successful");
            }
        }
        catch (Exception ex){
            s.setErrorCode(ERROR_EXCEPTION);
            s.setErrorString("Unknown exception");
            s.setException(ex);
            s.handleError(outfile);
            System.out.println("Unknown exception");
            System.out.println(ex.toString());
        }
    }

    /**
     * Clears only the three parallel lists, which must be cleared together to stay index-aligned.
     * Connection settings, ds and error fields are kept.
     */
    protected void reset() {
        queries.clear();
        schemas.clear();
        tables.clear();
    }

    /**
     * Run this method to report an error condition
     *
     * Note that error code, error string and exception must be set separately
     */
    public void handleError(String outfile) {
        // Writes whatever error fields are set at this point.
        writeOutputFile(outfile);
    }

    /**
     * Run this method if a successful completion occurred
     */
    public void handleSuccess(String outfile) {
        // Clears the error fields so the file reports code 0 even if an earlier step left values
        // behind. queryThatFailed is written as it stands.
        errorCode = 0;
        errorString = "";
        exception = null;
        writeOutputFile(outfile);
    }

    private void writeOutputFile(String outfile) {
        // A null name means no result file is wanted.
        if (outfile == null) {
            return;
        }
        Outputs.ProgramResult.Builder pbuilder
                = Outputs.ProgramResult.newBuilder();
        
        pbuilder.setQueryThatFailed(queryThatFailed);
        
        Outputs.ResultInfo.Builder rbuilder
                = Outputs.ResultInfo.newBuilder();
        rbuilder.setCode(errorCode);
        rbuilder.setError(errorString == null ? "" : errorString);
        rbuilder.setException(exception == null ? "" : exception.toString());
        
        pbuilder.setOverall(rbuilder);
        
        Outputs.ProgramResult res = pbuilder.build();
        // FileOutputStream replaces any existing file. Open, write and close failures are only
        // logged and printed; the caller is not told.
        File f = new File(outfile);
        FileOutputStream str;
        try {
            str = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not open output file " + outfile);
            System.out.println(ex.toString());
            return;
        }
        try {
            res.writeTo(str);
        } catch (IOException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not write to output file " + outfile);
            System.out.println(ex.toString());
            return;
        }
        try {
            str.close();
        } catch (IOException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not write to output file " + outfile);
            System.out.println(ex.toString());
        }
    }

    /** Reads a binary protobuf stream and converts it into an InputArgs protobuf
     * {@link solvinix.pb.Inputs.InputArgs}
     *
     * @param instream input defined by {@link solvinix.pb.Inputs.InputArgs}
     * @return null on failure; InputArgs object on successful completion
     */
    public Inputs.InputArgs inputStreamToInputs(InputStream instream) {
        // Only exception is cleared; code and string keep earlier values unless parsing fails.
        exception = null;
        CodedInputStream cstream = CodedInputStream.newInstance(instream);
        Inputs.InputArgs inArgs;

        try {
            inArgs = Inputs.InputArgs.parseFrom(cstream);
        } catch (IOException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.toString());
            exception = ex;
            errorString = "Cannot read input";
            errorCode = ERROR_INPUT_READ_FAILURE;
            return null;
        }

        return inArgs;
    }

    /**
     * Job ID, defaults to -1
     */
    protected long jobId = -1;
    /**
     * Negative until set; initialize always overwrites it.
     */
    public long getJobId() { return jobId; }
    public void setJobId(long jobId) { this.jobId = jobId; }

    /**
     * Sets all necessary information before a call is made to connectAndRunQueries
     * @param solrUrl URL representing an Apache Solr instance (including port)
     * @param solrUser Apache Solr username, optional (supply an empty string if you do not need one)
     * @param solrPassword Apache Solr password, optional (supply an empty string if you do not need one)
     * @param dbUrl URL representing a JDBC instance
     * @param dbUser database username
     * @param dbPassword database password
     * @param dbDriver JDBC driver
     * @param dbQueries Array containing JDBC queries along with schema and table labels
     * @param jobId Job ID associated with this execution
     */
    public void initialize(String solrUrl, String solrUser, String solrPassword,
                           String dbUrl, String dbUser, String dbPassword, String dbDriver, List<DbQueryInfo> dbQueries, long jobId) {
        // Without reset, a second call would append to the previous queries.
        reset();
        this.solrUrl = solrUrl;
        this.solrUser = solrUser;
        this.solrPassword = solrPassword;
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.dbDriver = dbDriver;
        this.ds = null;
        this.jobId = jobId;

        // One entry per list for each DbQueryInfo keeps index i describing the same query
        // everywhere. An empty list leaves no queries, which connectAndRunQueries rejects.
        for(DbQueryInfo q: dbQueries) {
            queries.add(q.getQuery());
            schemas.add(q.getSchema());
            tables.add(q.getTable());
        }
    }

    protected DataSource ds = null;
    private String dbUrl;
    private String dbUser;
    private String dbPassword;

    /**
     * Sets all necessary information before a call is made to connectAndRunQueries
     * @param solrUrl URL representing an Apache Solr instance (including port)
     * @param solrUser Apache Solr username, optional (supply an empty string if you do not need one)
     * @param solrPassword Apache Solr password, optional (supply an empty string if you do not need one)
     * @param ds represents a DB data source from an external module
     * @param dbQueries Array containing JDBC queries along with schema and table labels
     * @param jobId Job ID associated with this execution
     */
    public void initialize(String solrUrl, String solrUser, String solrPassword,
                           DataSource ds,
                           List<DbQueryInfo> dbQueries, long jobId) {
        // dbUrl, dbUser, dbPassword and dbDriver are left as they are. A non-null ds makes
        // connectAndRunQueries use it instead of DriverManager.
        reset();
        this.solrUrl = solrUrl;
        this.solrUser = solrUser;
        this.solrPassword = solrPassword;
        // A later call to the JDBC form of initialize clears it.
        this.ds = ds;
        this.jobId = jobId;

        for(DbQueryInfo q: dbQueries) {
            queries.add(q.getQuery());
            schemas.add(q.getSchema());
            tables.add(q.getTable());
        }
    }

    /** Interprets protobuf and puts data into the inner data structures
     * @param inArgs protobuf defining program parameters
     * @return true on error, false on successful completion
     */
    public boolean processInputs(Inputs.InputArgs inArgs) {
        // The checks run in this order, so only the first missing item is reported. The Solr user
        // and password are not read here and keep their current values.
        reset();
        if (!inArgs.hasJdbc()) {
            errorString = "Missing JDBC info";
            errorCode = ERROR_MISSING_JDBC_INFO;
            return true;
        }
        if (!inArgs.hasSolr()) {
            errorString = "Missing Solr Info";
            errorCode = ERROR_MISSING_SOLR_INFO;
            return true;
        }
        if (inArgs.getQueriesCount() <= 0) {
            errorString = "No queries";
            errorCode = ERROR_NO_QUERIES;
            return true;
        }

        Inputs.JdbcInfo jdbc = inArgs.getJdbc();
        Inputs.SolrInfo solr = inArgs.getSolr();
        if (!jdbc.hasDriver() || !jdbc.hasUrl() || !jdbc.hasUser() || !jdbc.hasPassword()) {
            errorString = "Incomplete JDBC info";
            errorCode = ERROR_INCOMPLETE_JDBC_INFO;
            return true;
        }
        if (!solr.hasUrl()) {
            errorString = "Incomplete Solr info";
            errorCode = ERROR_INCOMPLETE_SOLR_INFO;
            return true;
        }
        dbUrl = jdbc.getUrl();
        dbUser = jdbc.getUser();
        dbPassword = jdbc.getPassword();
        dbDriver = jdbc.getDriver();
        solrUrl = solr.getUrl();

        queries.clear();
        schemas.clear();
        tables.clear();
        // The message counts from 1, e.g. i = 1 of 3 gives "Query info 2 of 3". On that failure
        // the lists still hold the earlier, complete queries.
        for (int i = 0; i < inArgs.getQueriesCount(); i++) {
            Inputs.QueryInfo q = inArgs.getQueries(i);
            if (!q.hasQuery() || !q.hasSchema() || !q.hasTable()) {
                errorString = "Query info " + (i + 1) + " of " + inArgs.getQueriesCount() + " is incomplete";
                errorCode = ERROR_INCOMPLETE_QUERY_INFO;
                return true;
            }
            queries.add(q.getQuery());
            schemas.add(q.getSchema());
            tables.add(q.getTable());
        }

        return false;
    }

    /**
     * Open binary input file
     *
     * @param infile input file name, full path
     * @return input stream; null on failure
     */
    public InputStream openInputFile(String infile) {
        // The caller owns the returned stream.
        InputStream instream;
        try {
            instream = new FileInputStream(infile);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.toString());
            errorString = "Cannot open " + infile + " for reading";
            exception = ex;
            errorCode = ERROR_INPUT_OPEN_FAILURE;
            return null;
        }

        return instream;
    }

    /**
     * Get system property or, failing that, OS environment variable with the
     * designated name. The system property is tried first, then the OS
     * environment variable.
     *
     * @param name property name (e.g. USER, PASSWORD)
     * @return property value, or null if not found
     */
    protected String getProperty(String name) {
        // A system property wins over an environment variable of the same name, e.g. -DURL beats
        // URL.
        String s = System.getProperty(name);
        if (s != null) {
            return s;
        }
        return System.getenv(name);
    }

    /**
     * Get database URL
     *
     * @return URL or null if not provided
     */
    public String getDbUrl() {
        // A value set by initialize or processInputs wins; otherwise the lookup is repeated on
        // every call.
        if (dbUrl != null)
            return dbUrl;
        return getProperty("URL");
    }

    /**
     * Get user name
     *
     * @return user name or null if not provided
     */
    public String getUser() {
        if (dbUser != null)
            return dbUser;
        return getProperty("USER");
    }

    /**
     * Get password
     *
     * @return password or null if not provided
     */
    public String getPassword() {
        if (dbPassword != null)
            return dbPassword;
        return getProperty("PASSWORD");
    }

    /**
     * Queries array, may be empty
     */
    private ArrayList<String> queries = new ArrayList<>();
    /**
     * Parallel to queries: entry i labels query i, and connectAndRunQueries requires the three
     * sizes to match.
     */
    private ArrayList<String> schemas = new ArrayList<>();
    private ArrayList<String> tables = new ArrayList<>();

    private String dbDriver;

    /**
     * Gets database driver string
     *
     * @return database driver property string
     */
    public String getDriver() {
        if (dbDriver != null)
            return dbDriver;
        return getProperty("DRIVER");
    }

    private String solrUrl;

    /**
     * Get the Solr Server URL
     *
     * @return URL string
     */
    public String getSolrUrl() {
        if (solrUrl != null)
            return solrUrl;
        return getProperty("SOLR");
    }

    private String solrUser = "";
    private String solrPassword = "";

    public String getSolrUser() {
        return solrUser;
    }

    public void setSolrUser(String solrUser) {
        this.solrUser = solrUser;
    }

    public String getSolrPassword() {
        return solrPassword;
    }

    public void setSolrPassword(String solrPassword) {
        this.solrPassword = solrPassword;
    }

    /**
     * Check environment arguments (internal test method)
     *
     * @return true on error
     */
    public boolean checkEnvArgs() {
        // Stops at the first missing setting and returns true. A missing Solr URL is only printed
        // and does not fail the check.
        if (getDbUrl() == null) {
            System.out.println("No URL");
            return true;
        }
        System.out.println("DB URL is " + getDbUrl());
        if (getUser() == null) {
            System.out.println("No USER");
            return true;
        }
        System.out.println("USER is " + getUser());
        if (getPassword() == null) {
            System.out.println("No PASSWORD");
            return true;
        }
        System.out.println("PASSWORD is **hidden**");
        if (getQueries() == null) {
            System.out.println("No QUERY");
            return true;
        }
        // Safe to index 0: getQueries returns either null or a non-empty list, and the same holds
        // for schemas and tables.
        System.out.println("QUERY is " + getQueries().get(0));
        if (getSchemas() == null) {
            System.out.println("No SCHEMA");
            return true;
        }
        System.out.println("SCHEMA is " + getSchemas().get(0));
        if (getTables() == null) {
            System.out.println("No TABLE");
            return true;
        }
        System.out.println("TABLE is " + getTables().get(0));

        if (getDriver() == null) {
            System.out.println("No DRIVER");
            return true;
        }
        System.out.println("DRIVER is " + getDriver());

        if (getSolrUrl() == null) {
            System.out.println("No Solr URL");
        }
        System.out.println("Solr URL is " + getSolrUrl());

        return false;
    }

    /**
     * A value from the QUERY property is added to the list, so later calls and
     * connectAndRunQueries see it. At most one query comes from this source.
     */
    public ArrayList<String> getQueries() {
        if (!queries.isEmpty())
            return queries;
        String s = getProperty("QUERY");
        if (s == null)
            return null;
        queries.add(s);
        return queries;
    }

    // This is a list of all query schemas.
    // If the corresponding query has no schema, it has an empty string ("")
    public ArrayList<String> getSchemas() {
        if (!schemas.isEmpty())
            return schemas;
        String s = getProperty("SCHEMA");
        if (s == null)
            return null;
        schemas.add(s);
        return schemas;
    }

    // This is a list of all query tables.
    public ArrayList<String> getTables() {
        if (!tables.isEmpty())
            return tables;
        String s = getProperty("TABLE");
        if (s == null)
            return null;
        tables.add(s);
        return tables;
    }

    /**
     * Create and return a read-only JDBC connection
     * On error sets error values
     *
     * @param url database url
     * @param driver database driver name
     * @param conProp connection properties (user, password)
     *
     * @return SQL connection on success; null on failure
     */
    public Connection createConnection(String url, String driver,
                                       Properties conProp) {
        Connection conn;
        try {
            // Loads the driver class by name so DriverManager can find it.
            Class.forName(driver);
            conn = DriverManager.getConnection(url, conProp);
            // A failure here is reported as a connection failure.
            conn.setReadOnly(true);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SolrWrapper.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.toString());
            exception = ex;
            errorString = "JDBC driver " + driver + " not found";
            errorCode = ERROR_JDBC_DRIVER;
            return null;
        } catch (SQLException ex) {
            Logger.getLogger(SolrWrapper.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.toString());
            exception = ex;
            errorString = "JDBC connection to " + url + " failed";
            errorCode = ERROR_JDBC_CONNECTION;
            return null;
        }
        return conn;
    }

    private static void closeConnection(Connection conn) {
        try {
            conn.close();
        } catch (SQLException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /** Query that failed during the indexing process.
        It equals to zero if no failure occurred
        It equals to the index of a failed query + 1 otherwise
    */
    private int queryThatFailed = 0;
    public int getQueryThatFailed() {
        return queryThatFailed;
    }

    /**
     * Runs all specified JDBC queries and sends the results to Solr.
     * On error sets error values
     *
     * @return true on error, false on successful completion
     */
    public boolean connectAndRunQueries() {
        Connection conn;
        // Reset per run so the output file only names a query that failed in this run.
        queryThatFailed = 0;
        exception = null;
        // A DataSource given to initialize takes precedence; otherwise a connection is built from
        // the URL, user, password and driver.
        if (ds==null)
        {
          Properties conProp = new Properties();
          // Properties rejects null values, so a missing user or password throws
          // NullPointerException; main reports it as ERROR_EXCEPTION.
          conProp.setProperty("user", getUser());
          conProp.setProperty("password", getPassword());
          conn = createConnection(getDbUrl(), getDriver(),
                conProp);
          if (conn == null) {
            System.out.println("Unable to creation a JDBC connection");
            return true;
          }
          System.out.println("DB Connection successful");
        }
        else
        {
          try
          {
            conn = ds.getConnection();
          }
          catch (SQLException ex)
          {
            System.out.println("Exception while trying to connect to DBMS: "+ex.toString());
            exception = ex;
            errorString = "JDBC connection from DataSource failed";
            errorCode = ERROR_JDBC_CONNECTION;
            return true;
          }
        }

        SolrWrapper solr;
        try {
            // These are static setters called before the instance is built. A
            // MalformedURLException from this block maps to ERROR_MALFORMED_SOLR_URL.
            SolrWrapper.setUrl(getSolrUrl());
            SolrWrapper.setUser(getSolrUser());
            SolrWrapper.setPassword(getSolrPassword());
            solr = new SolrWrapper();
        } catch (MalformedURLException ex) {
            Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.toString());
            exception = ex;
            errorString = "Malformed Solr URL " + getSolrUrl();
            errorCode = ERROR_MALFORMED_SOLR_URL;
            closeConnection(conn);
            return true;
        }
        System.out.println("SolrWrapper instantiated");
        
        // Checked after connecting, so a connection or Solr URL error is reported before an empty
        // query list.
        if (queries.size() <= 0) {
            errorString = "No queries";
            errorCode = ERROR_NO_QUERIES;
            closeConnection(conn);
            return true;
        }
        // Guards the schemas.get(i) and tables.get(i) calls below.
        if (queries.size() != schemas.size()
         || queries.size() != tables.size()) {
            errorString = "Internal error, inconsistent queries, schemas, tables";
            errorCode = ERROR_INCONSISTENT_QUERIES;
            closeConnection(conn);
            return true;
        }

        // Stops at the first failing query. Results of earlier queries have already been passed to
        // Solr, and queryThatFailed is 1-based, e.g. the third query gives 3.
        for (int i = 0; i < queries.size(); i++) {
            ResultSet resultSet;
            try {
                String queryString = queries.get(i);

                resultSet = SolrWrapper.createResultSet(conn, queryString, 0);
            } catch (SQLException ex) {
                Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println(ex.toString());
                queryThatFailed = i + 1;
                exception = ex;
                errorString = "Query failed while creating result set";
                errorCode = ERROR_CREATE_RESULTSET_FAILED;
                closeConnection(conn);
                return true;
            }
            System.out.println("ResultSet successfully created");
            
            
            String tableLongName;
            String schema = schemas.get(i);

            // Schema "sales" and table "orders" give "sales.orders"; a null or empty schema gives
            // just "orders".
            if ((schema == null) || (schema.isEmpty()))
                tableLongName = tables.get(i);
            else
                tableLongName = schema+"."+tables.get(i);
            try {
                solr.addResultSet(resultSet, tableLongName, jobId);
            } catch (SQLException ex) {
                Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println(ex.toString());
                queryThatFailed = i + 1;
                exception = ex;
                errorString = "Query failed while going through result set";
                errorCode = ERROR_READ_RESULTSET_FAILED;
                closeConnection(conn);
                return true;
            } catch (SolrServerException ex) {
                Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println(ex.toString());
                queryThatFailed = i + 1;
                exception = ex;
                errorString = "Solr failure on the server";
                errorCode = ERROR_SOLR_SERVER;
                closeConnection(conn);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(SolviNix.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println(ex.toString());
                queryThatFailed = i + 1;
                exception = ex;
                errorString = "Solr IO failure";
                errorCode = ERROR_SOLR_IO;
                closeConnection(conn);
                return true;
            }
        }
        System.out.println("Documents indexed successfully for " + queries.size() + " query(queries)");
        closeConnection(conn);
        return false;
    }
}
