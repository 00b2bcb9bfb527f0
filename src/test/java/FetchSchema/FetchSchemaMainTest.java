/*
 * Runs FetchSchemaMain end to end, one test per -mode, in a child JVM through
 * Servers.runFetchSchemaMain, and checks the exit status and the XML written to -outFile. Each
 * call goes through run, which takes the connection arguments from Servers.connectArgs, appends
 * the mode-specific ones and names the output file after the mode inside a per-test temporary
 * directory. Status 0 means success and 255 failure, with an error response in the file. Two tests
 * also call a job class directly in this JVM and compare open database sessions before and after,
 * to see that the job gives its connection back.
 */
package FetchSchema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fixture.Servers;

/** Each -mode of FetchSchemaMain, run through main in a child JVM against the two test servers. */
public class FetchSchemaMainTest {
    /**
     * Written after each value of a preview row, so rows appear as lines of values each followed
     * by D.
     */
    static final String D = "\u0015";

    /**
     * New for each test; holds the output XML, the settings files and the where-clause files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        Servers.start();
    }

    /**
     * Returns the output file's text, or an empty string when no file was written, so failing runs
     * can still be checked.
     */
    private String run(int expectedStatus, String mode, String... more) throws Exception {
        File out = dir.resolve(mode + ".xml").toFile();
        List<String> args = Servers.connectArgs(mode, out);
        args.addAll(Arrays.asList(more));
        assertEquals(expectedStatus, Servers.runFetchSchemaMain(args));
        return out.exists() ? Files.readString(out.toPath()) : "";
    }

    /**
     * Writes one NAME:value setting per line into a new temporary file and returns its path, for
     * -contentIndexInFile.
     */
    private String settings(String... lines) throws Exception {
        Path f = Files.createTempFile(dir, "settings", ".txt");
        Files.write(f, Arrays.asList(lines));
        return f.toString();
    }

    /** Sessions open on the H2 server, to see that a job run in this JVM closes its connection. */
    private static long openSessions() throws Exception {
        // The count includes this query's own connection, but as both the before and after counts
        // are taken the same way, that extra session cancels out.
        try (Connection c = Servers.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void schemaListNamesUserSchemasAndTablesOverHostPortAndTnsName() throws Exception {
        // Schemas are listed with their tables, and system schemas such as INFORMATION_SCHEMA are
        // left out.
        String xml = run(0, "SCHEMA_LIST");
        assertTrue(xml.startsWith("<Ida_GetSchemaTableMappingResp>"), xml);
        assertTrue(xml.contains("<schemaTableMapping schema=\"HR\">\n<table val=\"DEPT\"/>\n<table val=\"EMP\"/>\n"), xml);
        assertTrue(xml.contains("<schemaTableMapping schema=\"ARCH\">"), xml);
        assertFalse(xml.contains("INFORMATION_SCHEMA"), xml);

        File out = dir.resolve("tns.xml").toFile();
        // The same listing reached through a TNS name and the -tnsAdmin directory must match the
        // host and port run exactly.
        assertEquals(0, Servers.runFetchSchemaMain(Arrays.asList("-mode", "SCHEMA_LIST", "-tnsName", "ORCLTNS",
                "-tnsAdmin", Servers.tnsAdmin(), "-user", Servers.USER, "-password", Servers.PASSWORD, "-outFile", out.getPath())));
        assertEquals(xml, Files.readString(out.toPath()));
    }

    @Test
    void schemaDetailsWritesTablesColumnsKeys() throws Exception {
        // The schema is given in lower case, yet the output names HR, and no ARCH table is
        // written.
        String xml = run(0, "SCHEMA_DETAILS", "-schema", "hr");
        assertTrue(xml.contains("<table name=\"EMP\" schema=\"HR\">"), xml);
        assertTrue(xml.contains("<column name=\"ID\" primaryKey=\"true\" required=\"true\" type=\"DECIMAL\" size=\"10\" scale=\"0\"/>"), xml);
        assertTrue(xml.contains("<column name=\"SAL\" primaryKey=\"false\" required=\"false\" type=\"DECIMAL\" size=\"10\" scale=\"2\"/>"), xml);
        // A foreign key carries the referenced schema and table, with one reference element per
        // column pair.
        assertTrue(xml.contains("<foreign-key foreignTable=\"DEPT\" foreignSchema=\"HR\" name=\"EMP_DEPT_FK\">\n      <reference local=\"DEPT_ID\" foreign=\"ID\"/>"), xml);
        assertFalse(xml.contains("schema=\"ARCH\""), xml);
    }

    @Test
    void previewDataGivesThePageAndTotalOfTheWhereClauseFile() throws Exception {
        // the file's two lines are joined with a space
        Path where = dir.resolve("where.sql");
        Files.write(where, Arrays.asList("WHERE SAL > 100 OR", "NAME = 'Bob'"));
        // Start row 2 and page size 2 over the four matching rows give rows 2 and 3, Bob and Cid;
        // Ann and Dee fall outside the page while totalRows still counts all four. Bob matches
        // through his name, as his salary of 90.50 is below 100.
        String xml = run(0, "FETCH_PREVIEW_DATA", "-schema", "HR", "-previewTableName", "EMP",
                "-previewStartRow", "2", "-previewPageSize", "2", "-queryWhereClauseFile", where.toString());
        assertTrue(xml.startsWith("<TMMsg_DBArchiveDataPreviewResponse>\n<tableData>\n<columns val=\"ID\"/>\n<columns val=\"NAME\"/>"), xml);
        assertTrue(xml.contains("\n2" + D + "Bob" + D + "90.50" + D + "20" + D + "\n"), xml);
        assertTrue(xml.contains("\n3" + D + "Cid" + D + "120.25" + D + "20" + D + "\n"), xml);
        assertFalse(xml.contains("Ann") || xml.contains("Dee"), xml);
        assertTrue(xml.contains("<totalRows val=\"4\" />"), xml);

        // A where clause that matches nothing is a failure: status 255 and the message in the
        // file.
        xml = run(255, "FETCH_PREVIEW_DATA", "-schema", "HR", "-previewTableName", "EMP", "-queryWhereClause", "WHERE SAL > 1000");
        assertTrue(xml.contains("errorMessage=\"No rows found in the source table for the query given in archiving criteria.\""), xml);

        // with no where clause the page is taken from all rows
        xml = run(0, "FETCH_PREVIEW_DATA", "-schema", "HR", "-previewTableName", "EMP", "-previewPageSize", "1");
        assertTrue(xml.contains("\n1" + D + "Ann" + D) && xml.contains("<totalRows val=\"4\" />"), xml);

        long open = openSessions();
        // Called directly in this JVM, so the session count can show whether getData closed its
        // connection.
        FetchPreviewData.getData(Servers.oracleUrl(), Servers.DRIVER, Servers.userProps(), null, "HR", "EMP", "", 1, 1, 0, dir.resolve("p.xml").toString());
        assertTrue(openSessions() <= open);
    }

    @Test
    void arConfigWritesTheTraversalTree() throws Exception {
        // With both directions on and levels of 0, the tree takes in EMP's child PROJ and its
        // parent DEPT.
        String xml = run(0, "AR_CONFIG", "-schema", "HR", "-drivingTableName", "EMP", "-addParentsOfTarget", "Y",
                "-maxParentsOfTarget", "0", "-addChildrenOfTarget", "Y", "-maxChildrenOfTarget", "0");
        // The driving table is the root element, marked driving=1, followed by its columns.
        assertTrue(xml.startsWith("<App_ArTable name=\"HR.EMP\" query=\"\" driving=\"1\" deleteRows=\"0\" isParent=\"1\" >\n"
                + "<columns columnName=\"ID\"  columnType=\"DECIMAL\"   />"), xml);
        // Primary key columns come after the columns and before the dependent tables.
        assertTrue(xml.contains("<primaryKeyColumns columnName=\"ID\" />\n<dependentTables name=\"HR.PROJ\""), xml);
        assertTrue(xml.contains("isChild=\"1\" parentTable=\"HR.EMP\">"), xml);
        assertTrue(xml.contains("<fkConstraints constraintName=\"PROJ_EMP_FK\" isVirtual=\"0\" foreignSchema=\"HR\" foreignTable=\"EMP\" >\n"
                + "<refList localColumnName=\"EMP_ID\" foreignColumnName= \"ID\" />"), xml);
        // Parents of the driving table are nested as dependentTables too, told apart by isParent=1
        // and isChild=0.
        assertTrue(xml.contains("<dependentTables name=\"HR.DEPT\" query=\"\" driving=\"0\" deleteRows=\"0\"  isParent=\"1\" isChild=\"0\" parentTable=\"HR.EMP\">"), xml);
        assertTrue(xml.trim().endsWith("</App_ArTable>"), xml);

        // a child level of 1 stops at the direct children
        xml = run(0, "AR_CONFIG", "-schema", "HR", "-drivingTableName", "DEPT", "-addChildrenOfTarget", "Y", "-maxChildrenOfTarget", "1");
        assertTrue(xml.contains("<dependentTables name=\"HR.EMP\""), xml);
        assertFalse(xml.contains("HR.PROJ"), xml);

        // a driving table with no foreign key is read in on its own
        xml = run(0, "AR_CONFIG", "-schema", "HR", "-drivingTableName", "EMP_ARCH");
        assertTrue(xml.startsWith("<App_ArTable name=\"HR.EMP_ARCH\""), xml);
        // With no relations the root closes right after its columns and primary key.
        assertTrue(xml.contains("<columns columnName=\"DEPT_ID\"  columnType=\"DECIMAL\"   />\n<primaryKeyColumns columnName=\"ID\" />\n</App_ArTable>"), xml);
    }

    @Test
    void createContentIndexSendsTheQueryRowsToSolr() throws Exception {
        // Only department 10's rows are indexed, under the table name EMP_CI rather than the
        // queried EMP, and with job id 501.
        String in = settings("SOLR_URL:" + Servers.solrUrl(), "SCHEMA_NAME:HR", "TABLE_NAME:EMP_CI",
                "QUERY:SELECT ID, NAME, SAL FROM HR.EMP WHERE DEPT_ID = 10", "JOBID:501");
        run(0, "CREATE_CONTENT_INDEX", "-contentIndexInFile", in);

        // Fields are named schema.table.column plus the type suffix; sorting on the long ID puts
        // Ann, ID 1, first.
        SolrQuery q = new SolrQuery("HR.EMP_CI.NAME_s:*").addSort("HR.EMP_CI.ID_l", SolrQuery.ORDER.asc);
        SolrDocumentList docs = Servers.solr().query(q).getResults();
        // Department 10 holds two of the four employees.
        assertEquals(2, docs.getNumFound());
        SolrDocument ann = docs.get(0);
        assertEquals("Ann", ann.getFieldValue("HR.EMP_CI.NAME_s"));
        // A decimal with scale is stored as amount,USD in a currency field; the job id is added to
        // each document as jobId_l, and each document gets a non-empty id.
        assertEquals("150.00,USD", ann.getFieldValue("HR.EMP_CI.SAL_c"));
        assertEquals(1L, ann.getFieldValue("HR.EMP_CI.ID_l"));
        assertEquals(501L, ann.getFieldValue("jobId_l"));
        assertFalse(ann.getFieldValue("id").toString().isEmpty());
    }

    @Test
    void queryContentIndexJoinsArchiveRowsAndSolrRows() throws Exception {
        HttpSolrServer solr = Servers.solr();
        // Removes earlier EMP documents so the Solr side holds only what this test sends.
        solr.deleteByQuery("HR.EMP.NAME_s:*");
        solr.commit();
        String in = settings("SOLR_URL:" + Servers.solrUrl(), "SCHEMA_NAME:HR", "TABLE_NAME:EMP",
                "QUERY:SELECT ID, NAME, SAL, DEPT_ID FROM HR.EMP", "JOBID:9");
        // Indexes all four employees under job 9, directly in this JVM.
        SendDataToSolr.sendData(Servers.oracleUrl(), Servers.USER, Servers.PASSWORD, Servers.DRIVER, in, null);

        in = settings("SOLR_URL:" + Servers.solrUrl(), "SCHEMA_NAME:HR", "TABLE_NAME:EMP",
                "USER_QUERY:SELECT NAME, SAL FROM EMP WHERE SAL BETWEEN 100 AND 200",
                "AUXTABLIST_QUERY:SELECT 7, 'HR', 'EMP_ARCH' FROM DUAL", "SRC_DB_NAME:ORCL", "SRC_TNS_NAME:ORCLTNS",
                "SRC_TNS_ADMIN:" + Servers.tnsAdmin(), "SRC_DB_USER:" + Servers.USER);
        // the source password comes from -srcPassword when CV_ORA_SRC_PASSWORD is unset
        String xml = run(0, "QUERY_CONTENT_INDEX", "-contentIndexInFile", in, "-srcPassword", Servers.PASSWORD);
        // The first two columns tell where a row came from, followed by the columns of USER_QUERY.
        assertTrue(xml.startsWith("<TMMsg_DBArchiveDataPreviewResponse>\n<tableData>\n<columns val=\"CV_JOBID\"/>\n"
                + "<columns val=\"CV_DATASOURCE\"/>\n<columns val=\"NAME\"/>\n<columns val=\"SAL\"/>\n"), xml);
        // The archive row comes from the table named in AUXTABLIST_QUERY and is labelled with that
        // query's job id, 7.
        assertTrue(xml.contains("\n7" + D + "ArchiveDB" + D + "Old" + D + "110.00" + D + "\n"), xml);
        // Solr gives Ann at 150.00 and Cid at 120.25, both in range, with the currency code
        // stripped from the value.
        assertTrue(xml.contains("\n9" + D + "SolrIndex" + D + "Ann" + D + "150.00" + D + "\n"), xml);
        assertTrue(xml.contains("\n9" + D + "SolrIndex" + D + "Cid" + D + "120.25" + D + "\n"), xml);
        // One archive row plus two Solr rows gives totalRows 3.
        assertTrue(xml.endsWith("<totalRows val=\"3\" />\n</TMMsg_DBArchiveDataPreviewResponse>\n"), xml);

        // pages are 1-based over the archive rows then the Solr rows (Ann, then Cid)
        xml = run(0, "QUERY_CONTENT_INDEX", "-contentIndexInFile", in, "-srcPassword", Servers.PASSWORD,
                "-previewStartRow", "1", "-previewPageSize", "1");
        // Page size 1 from row 1 holds only the archive row, so no Solr row is shown.
        assertTrue(xml.contains("\n7" + D + "ArchiveDB" + D + "Old") && !xml.contains("SolrIndex"), xml);
        xml = run(0, "QUERY_CONTENT_INDEX", "-contentIndexInFile", in, "-srcPassword", Servers.PASSWORD,
                "-previewStartRow", "3", "-previewPageSize", "2");
        // Row 1 is the archive row, 2 is Ann and 3 is Cid; there is no row 4, so the page holds
        // Cid alone.
        assertTrue(xml.contains("\n9" + D + "SolrIndex" + D + "Cid") && !xml.contains("Ann") && !xml.contains("Old"), xml);

        // no archive row matches: the page starts at Solr's first match
        in = Files.readString(Path.of(in)).replace("BETWEEN 100 AND 200", "BETWEEN 140 AND 160");
        xml = run(0, "QUERY_CONTENT_INDEX", "-contentIndexInFile", settings(in), "-srcPassword", Servers.PASSWORD);
        assertTrue(xml.contains("\n9" + D + "SolrIndex" + D + "Ann" + D + "150.00" + D + "\n"), xml);
        assertTrue(xml.endsWith("<totalRows val=\"1\" />\n</TMMsg_DBArchiveDataPreviewResponse>\n"), xml);

        long open = openSessions();
        // Called directly in this JVM; the session count afterward must not exceed the count
        // before.
        FetchDataFromSolr.fetchData(Servers.oracleUrl(), Servers.USER, Servers.PASSWORD, Servers.PASSWORD, Servers.DRIVER,
                Servers.userProps(), settings(in), 1, 10, dir.resolve("q.xml").toString());
        assertTrue(openSessions() <= open);
    }

    @Test
    void failuresWriteTheGenericErrorResponse() throws Exception {
        // An unknown mode still writes the generic error response to -outFile and exits with 255.
        String xml = run(255, "NO_SUCH_MODE");
        assertTrue(xml.contains("<App_GenericResp errorCode=\"1\" errorMessage=\"Unknown fetch mode."), xml);
        // with no -outFile the exit status alone tells of the failure
        assertEquals(255, Servers.runFetchSchemaMain(Arrays.asList("-mode", "NO_SUCH_MODE", "-user", "hr", "-password", "hr")));

        File out = dir.resolve("nopw.xml").toFile();
        // With no -password the run fails and the message names the user's password.
        assertEquals(255, Servers.runFetchSchemaMain(Arrays.asList("-outFile", out.getPath(), "-mode", "SCHEMA_LIST", "-user", "hr")));
        assertTrue(Files.readString(out.toPath()).contains("errorMessage=\"Unable to get connect user's password\""));

        // -schema is the last argument with no value after it, which is reported as a missing
        // schema name.
        List<String> args = new ArrayList<>(Arrays.asList("-outFile", out.getPath(), "-mode", "SCHEMA_DETAILS", "-schema"));
        assertEquals(255, Servers.runFetchSchemaMain(args));
        assertTrue(Files.readString(out.toPath()).contains("errorMessage=\"Invalid comamd line. missing schema name\""));
    }
}
