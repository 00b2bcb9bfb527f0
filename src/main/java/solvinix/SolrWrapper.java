/*
 * Copies rows from a JDBC query into a Solr index and runs Solr queries. Rows go from
 * createResultSet into addResultSet, which names each kept column "table.column" plus a type
 * suffix from getSolrSuffix, turns each row into a document and sends them in batches before one
 * final commit. One static HttpSolrServer, built by the first constructor call from the static
 * url, user and password, is shared by every instance. The query methods log through logString,
 * which uses the log callback if one is set and standard output if not; the two load-test methods
 * fill the index with generated rows.
 */
package solvinix;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;

import sqlselect.LogCallback;

public class SolrWrapper implements LogCallback {

    /**
     * Number of documents held in memory before each add call to Solr. At zero or below, the batch
     * test in the add loops never matches, so every document is kept until the single add after
     * the loop.
     */
    private int solrAddSize = 1000;

    public int getSolrAddSize() {
        return solrAddSize;
    }

    public void setSolrAddSize(int solrAddSize) {
        this.solrAddSize = solrAddSize;
    }

    public int getJdbcFetchSize() {
        return jdbcFetchSize;
    }

    public void setJdbcFetchSize(int jdbcFetchSize) {
        this.jdbcFetchSize = jdbcFetchSize;
    }

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        SolrWrapper.url = url;
    }

    public static String getJobIdFieldName() {
        return jobIdFieldName;
    }

    /**
     * Passed to ResultSet.setFetchSize in addResultSet as a hint for how many rows the driver
     * fetches per round trip.
     */
    private int jdbcFetchSize = 1000;

    private static String url = "http://solr-host.example:8080/solr/";

    private static String user = "";

    public static String getUser() {
        return user;
    }

    public static void setUser(String user) {
        SolrWrapper.user = user;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        SolrWrapper.password = password;
    }

    public static HttpSolrServer getSolrCore() {
        return solrCore;
    }

    public static void setSolrCore(HttpSolrServer solrCore) {
        SolrWrapper.solrCore = solrCore;
    }

    private static String password = "";

    /**
     * Shared by all instances and created only when null, so changing url, user or password after
     * the first construction has no effect unless this is reset through setSolrCore.
     */
    private static HttpSolrServer solrCore = null;

    protected static final String generalTextSuffix = "_t";

    protected static final String stringSuffix = "_s";

    protected static final String booleanSuffix = "_b";

    protected static final String longSuffix = "_l";

    protected static final String doubleSuffix = "_d";

    protected static final String currencySuffix = "_c";

    protected static final String jobIdFieldName = "jobId" + longSuffix;

    /**
     * Builds the shared server only once. Basic authentication is added to its underlying HTTP
     * client only when a user name has been set.
     */
    public SolrWrapper() throws MalformedURLException {
        if (solrCore == null) {
            solrCore = new HttpSolrServer(
                    url);

            if (user.length() != 0) {
                final DefaultHttpClient clnt = (DefaultHttpClient) solrCore.getHttpClient();
                HttpClientUtil.setBasicAuth(clnt, user, password);
            }
        }
    }

    /**
     * Runs a query and returns its open result set, which the caller must close. A maxRows of 0
     * leaves the driver's row limit unchanged. If the query fails, the statement is closed before
     * the exception is rethrown. On success, closeOnCompletion makes the statement close when the
     * result set is closed, so the statement object need not be returned.
     */
    public static ResultSet createResultSet(Connection connParam, String query,
            int maxRows) throws SQLException {
        Statement stat = connParam.createStatement();
        ResultSet rs;

        if (maxRows != 0) {
            stat.setMaxRows(maxRows);
        }

        try {
            rs = stat.executeQuery(query);
        } catch (SQLException ex) {
            stat.close();
            throw ex;
        }
        stat.closeOnCompletion();
        return rs;
    }

    /**
     * Maps a java.sql.Types code to the Solr field-name suffix, which selects the field type by
     * name. A null result means the column is skipped. Codes not listed fall to the default and
     * are treated as strings.
     */
    public static String getSolrSuffix(int sqlType, int size, int scale) {
        String suffix = null;

        switch (sqlType) {
        case Types.BIT: // -7
            suffix = stringSuffix;
            break;

        case Types.TINYINT: // -6
        case Types.SMALLINT: // 5
            suffix = longSuffix;
            break;

        case Types.BIGINT: // -5
            suffix = longSuffix;
            break;

        case Types.LONGVARBINARY: // -4
        case Types.VARBINARY: // -3
        case Types.BINARY: // -2
        case Types.CHAR: // 1
            suffix = stringSuffix;
            break;

        case Types.OTHER: // 1111
            suffix = null;
            break;

        case Types.VARCHAR: // 12
        case Types.LONGVARCHAR: // -1
        case Types.LONGNVARCHAR: // -16
        case Types.NCHAR: // -15
        case Types.NVARCHAR: // -9
        case Types.SQLXML: // 2009
            suffix = stringSuffix;
            break;

        case Types.ROWID: // -8
            suffix = stringSuffix;
            break;

        case Types.DATE: // 91
        case Types.TIME: // 92
        case Types.TIMESTAMP: // 93
        case -101:
        case -102:
        case -103:
            suffix = stringSuffix;
            break;

        case Types.ARRAY: // 2003
        case Types.DATALINK: // 70
        case Types.NULL: // 0
        case Types.DISTINCT: // 2001
        case Types.REF: // 2006
        case Types.JAVA_OBJECT: // 2000
        case Types.STRUCT: // 2002
        case Types.BLOB: // 2004
        case Types.CLOB: // 2005
        case Types.NCLOB: // 2011
        case -13:
            // ignore these types
            suffix = null;
            break;

        case Types.BOOLEAN: // 16
            suffix = booleanSuffix;
            break;

        case Types.DECIMAL: // 3
        case Types.NUMERIC: // 2
            // Picks a suffix from the declared scale and precision. Examples: DECIMAL(10,2) has
            // scale 2, giving "_c". NUMERIC(12,0) has scale 0 and size 12 > 0, giving "_l".
            // NUMERIC(8,3), and NUMERIC with a reported size of 0 and scale 0, both give "_d".
            if (scale == 2) {
                suffix = currencySuffix;
            } else if (scale == 0 && size > 0) {
                if (size <= 9) {
                    suffix = longSuffix;
                } else {
                    suffix = longSuffix;
                }
            } else {
                suffix = doubleSuffix;
            }
            break;

        case Types.FLOAT: // 6
            suffix = doubleSuffix;
            break;

        case Types.REAL: // 7
            suffix = doubleSuffix;
            break;

        case Types.DOUBLE: // 8
            suffix = doubleSuffix;
            break;

        case Types.INTEGER: // 4
            suffix = longSuffix;
            break;

        default:
            suffix = stringSuffix;
        }

        return suffix;
    }

    /**
     * Indexes every remaining row of rs and returns how many rows were read. Each document gets
     * the non-skipped columns, an "id" field and, when jobId is non-negative, the job-id field.
     * Documents are sent in batches of solrAddSize, and one commit follows the last batch, so
     * nothing is committed if an add fails partway. The result set is not closed here.
     */
    public long addResultSet(ResultSet rs, String tableLongName, long jobId)
            throws SQLException, SolrServerException, IOException {
        long count = 0;
        long lastCount = 0;
        SolrInputDocument doc;
        int innerCount = 0;
        Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
        ResultSetMetaData rsm = rs.getMetaData();
        int numColumns = rsm.getColumnCount();
        // Sized numColumns + 1 so the array can be indexed by the 1-based JDBC column number; slot
        // 0 stays unused.
        String[] colNames = new String[numColumns + 1];
        Long jobIdLong = Long.valueOf(jobId);

        for (int i = 1; i < numColumns + 1; i++) {
            // filter out types that will not fit or cannot be stored properly
            String suffix = getSolrSuffix(rsm.getColumnType(i),
                    rsm.getPrecision(i), rsm.getScale(i));

            if (suffix == null) {
                colNames[i] = null;
            } else {
                String column = rsm.getColumnName(i);
                // Example: table "sales.orders", column "AMOUNT" with DECIMAL scale 2 gives
                // "sales.orders.AMOUNT_c".
                colNames[i] = tableLongName + "." + column + suffix;
            }
        }

        rs.setFetchSize(jdbcFetchSize);

        while (rs.next()) {
            count++;
            innerCount++;
            doc = new SolrInputDocument();

            for (int j = 1; j < numColumns + 1; j++) {
                if (colNames[j] != null) {
                    Object f;

                    // JDBC primitive getters return 0 or false for SQL NULL, so null BIGINT,
                    // INTEGER, FLOAT, DOUBLE and BOOLEAN values are indexed as 0 or false, while
                    // columns read through getString stay null. DATE comes back as java.sql.Date,
                    // TIME as java.sql.Time, and TIMESTAMP and DECIMAL go through getString.
                    switch (rsm.getColumnType(j)) {
                    case Types.BIGINT: // -5
                        f = rs.getLong(j);
                        break;

                    case Types.DATE: // 91
                        f = rs.getDate(j);
                        break;

                    case Types.TIME: // 92
                        f = rs.getTime(j);
                        break;

                    case Types.INTEGER: // 4
                        f = rs.getInt(j);
                        break;

                    case Types.FLOAT: // 6
                        f = rs.getFloat(j);
                        break;

                    case Types.DOUBLE: // 8
                        f = rs.getDouble(j);
                        break;

                    case Types.BOOLEAN: // 16
                        f = rs.getBoolean(j);
                        break;

                    default:
                        f = rs.getString(j);
                    }

                    doc.addField(colNames[j], f);
                }
            }

            // leave it up to Solr to generate a unique ID
            doc.addField("id", "");

            if (jobId >= 0) {
                doc.addField(getJobIdFieldName(), jobIdLong);
            }

            docs.add(doc);

            if (innerCount == solrAddSize) {
                // Progress is checked only when a batch is flushed. With a batch size of 3000,
                // flushes happen at 3000, 6000, 9000 and 12000 rows; the first print is at 12000,
                // since 12000 - 0 ≥ 10000, and the next at 24000.
                if (count - lastCount >= 10000) {
                    System.out.println("Documents added so far: " + count);
                    lastCount = count;
                }

                solrCore.add(docs);
                docs.clear();
                innerCount = 0;
            }
        }

        // Sends the final partial batch. When the row count is an exact multiple of solrAddSize,
        // the list is already empty and the add is skipped.
        if (innerCount != 0) {
            solrCore.add(docs);
        }

        solrCore.commit();

        System.out.println("Number of documents added: " + count);

        return count;
    }

    /**
     * Load test: 5 passes of 1,000,000 generated documents, returning 5,000,000. F1 is longVal
     * zero-padded to 18 digits and F2 is numRows - longVal. For longVal 1 these are
     * "000000000000000001" and "000000000000999999".
     */
    public long solrTest1_prev() throws SolrServerException, IOException {
        long numRows = 1000000;
        long count = 0;
        SolrInputDocument doc;
        int innerCount = 0;
        int outerLoop = 5;
        Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();

        for (int outerCounter = 0; outerCounter < outerLoop; outerCounter++) {
            for (long longVal = 1; longVal <= numRows; longVal++) {
                count++;
                innerCount++;
                String s1 = String.format("%018d", longVal);
                String s2 = String.format("%018d", numRows - longVal);

                doc = new SolrInputDocument();
                doc.addField("F1", s1);
                doc.addField("F2", s2);

                // leave it up to Solr to generate a unique ID
                doc.addField("id", "");

                docs.add(doc);

                if (innerCount == solrAddSize) {
                    solrCore.add(docs);
                    docs.clear();
                    innerCount = 0;
                }
            }
        }

        if (innerCount != 0) {
            solrCore.add(docs);
        }

        solrCore.commit();

        return count;
    }

    /**
     * Load test: one pass of 1,000,000 documents with integer fields F1_i and F2_i, counting up
     * and down. Unlike the earlier test, it adds no "id" field. Returns 1,000,000.
     */
    public long solrTest1() throws SolrServerException, IOException {
        int numRows = 1000000;
        long count = 0;
        SolrInputDocument doc;
        int innerCount = 0;
        int outerLoop = 1;
        Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();

        for (int outerCounter = 0; outerCounter < outerLoop; outerCounter++) {
            for (int intVal = 1; intVal <= numRows; intVal++) {
                count++;
                innerCount++;
                Integer i1 = new Integer(intVal);
                Integer i2 = new Integer(numRows - intVal);

                doc = new SolrInputDocument();
                doc.addField("F1_i", i1);
                doc.addField("F2_i", i2);

                docs.add(doc);

                if (innerCount == solrAddSize) {
                    solrCore.add(docs);
                    docs.clear();
                    innerCount = 0;
                }
            }
        }

        if (innerCount != 0) {
            solrCore.add(docs);
        }

        solrCore.commit();

        return count;
    }

    /**
     * Times NUM_EXECUTIONS match-all queries. Dividing the nanoTime difference by 1.0e6 gives
     * milliseconds. Returns the result count of the last run, or -1 if the loop runs zero times.
     */
    public long testQuery() {
        int NUM_EXECUTIONS = 1;
        long t1 = System.nanoTime();
        long lval = -1;

        for (int i = 0; i < NUM_EXECUTIONS; i++) {
            lval = runQuery("*:*");
        }

        long t2 = System.nanoTime();
        System.out.println("Times " + t1 + " " + t2 + ", total elapsed "
                + (t2 - t1) / 1.0e6);
        return lval;
    }

    /**
     * For every field whose name ends in the currency suffix, removes a trailing ",USD" from
     * String values in place. For example, "12.50,USD" becomes "12.50". setField replaces the
     * whole field with the trimmed value; values that are not Strings are left as they are.
     */
    public static void fixDocument(SolrDocument doc) {
        for (String name : doc.getFieldNames()) {
            if (name.endsWith(currencySuffix)) {
                for (Object obj : doc.getFieldValues(name)) {
                    if (obj.getClass() == String.class) {
                        String s = (String) obj;

                        if (s.endsWith(",USD")) {
                            s = s.substring(0, s.length() - 4);
                            doc.setField(name, s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a query and prints each returned document. A SolrServerException is logged and printed
     * but not rethrown, and 0 is returned. The count is the size of the returned page, not the
     * total number of matches.
     */
    public long runQuery(String query) {
        SolrQuery params = new SolrQuery();
        QueryResponse response = null;

        params.setQuery(query);

        try {
            response = solrCore.query(params);
        } catch (SolrServerException ex) {
            Logger.getLogger(SolrWrapper.class.getName()).log(Level.SEVERE,
                    null, ex);
            ex.printStackTrace();
        }

        if (response == null) {
            return 0;
        }

        SolrDocumentList docs = response.getResults();
        System.out.println("There are " + docs.size() + " results");

        for (SolrDocument doc : docs) {
            System.out.println(doc.toString());
        }

        return docs.size();
    }

    /**
     * Total match count from the last call of the flagged runQuery. It is reset to 0 at the start
     * of each call and set again only when countFlag is true.
     */
    protected long numFound = 0;

    public long getNumFound() {
        return numFound;
    }

    /**
     * Unlike the string version, this rethrows query failures and throws if no response came back.
     * The response header is always logged. With countFlag, only the total match count is recorded
     * and optionally logged. Otherwise, printFlag logs the totals, the start row and each document
     * on the returned page. In both cases the returned page is the list of documents.
     */
    public SolrDocumentList runQuery(SolrQuery params, boolean countFlag,
            boolean printFlag) throws Exception {
        QueryResponse response = null;
        numFound = 0;

        try {
            response = solrCore.query(params);
        } catch (SolrServerException ex) {
            Logger.getLogger(SolrWrapper.class.getName()).log(Level.SEVERE,
                    null, ex);
            ex.printStackTrace();
            throw ex;
        }

        if (response == null) {
            throw new Exception("No response to Solr query");
        }

        SolrDocumentList docs = response.getResults();

        NamedList<Object> nl = response.getHeader();

        if (nl != null) {
            logString("\nSolr header: " + nl.toString());
        }

        if (countFlag) {
            numFound = docs.getNumFound();
            if (printFlag) {
                logString("\nCount of matches: " + numFound);
            }
        } else {
            if (printFlag) {
                logString("\nTotal matches: " + docs.getNumFound()
                        + ", number of results: " + docs.size()
                        + ", starting row: " + docs.getStart());

                for (SolrDocument doc : docs) {
                    logString(doc.toString());
                }
            }
        }

        return docs;
    }

    protected LogCallback logCallback = null;

    public LogCallback getLogCallback() {
        return logCallback;
    }

    public void setLogCallback(LogCallback logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * Sends a message to the callback if one is set, or else prints it to standard output.
     */
    public void logString(String s) {
        if (logCallback == null) {
            System.out.println(s);
        } else {
            logCallback.logString(s);
        }
    }
}
