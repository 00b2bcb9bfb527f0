/*
 * Checks how SQLSelectToSolrQuery turns a single SQL select into a Solr query, using the HR model
 * read from the test database through ddlutils. Each translation gets a new converter built on a
 * DatabaseAdditionalInfo that has processed that model, so unqualified table names resolve to HR.
 * Tests compare the query string, the field list, the sort, paging and the refusal messages, and
 * run a translated join against documents indexed in the test.
 */
package sqlselect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocumentList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import FetchSchema.DatabaseAdditionalInfo;
import fixture.Servers;
import solvinix.SolrWrapper;

/** SQL select to Solr query translation over the HR model read from the test database. */
public class SQLSelectToSolrQueryTest {
    /**
     * HR only, so names such as EMP aren't ambiguous with ARCH.
     */
    static Database hr;

    @BeforeAll
    static void model() throws Exception {
        Servers.start();
        hr = readModel("HR");
    }

    /**
     * Reads the model of the given schema, or of all schemas when schema is null, as
     * DatabaseAdditionalInfoTest uses it.
     */
    public static Database readModel(String schema) throws Exception {
        OracleDataSource ds = new OracleDataSource();
        ds.setURL(Servers.oracleUrl());
        ds.setConnectionProperties(Servers.userProps());
        return PlatformFactory.createNewPlatformInstance(ds).readModelFromDatabase("ORCL", null, schema, null);
    }

    static SQLSelectToSolrQuery converter() {
        DatabaseAdditionalInfo dbInfo = new DatabaseAdditionalInfo();
        dbInfo.processDatabase(hr);
        return new SQLSelectToSolrQuery(dbInfo);
    }

    static SQLSelectToSolrQuery translate(String sql) throws Exception {
        SQLSelectToSolrQuery q = converter();
        q.singleSelectToSolrQuery(sql, true);
        return q;
    }

    static String refusal(String sql) {
        return assertThrows(Exception.class, () -> translate(sql)).getMessage();
    }

    @Test
    void filtersOnOneTable() throws Exception {
        SQLSelectToSolrQuery q = translate("SELECT NAME FROM EMP WHERE NAME = 'Ann'");
        // Equality becomes a quoted phrase on the suffixed field, and jobId_l is added to the
        // requested fields.
        assertEquals("(HR.EMP.NAME_s : \"Ann\")", q.getSolrQueryString());
        assertEquals("HR.EMP.NAME_s,jobId_l", q.getSolrQueryObj().getFields());

        q = translate("SELECT NAME FROM EMP WHERE NAME LIKE 'A%' AND SAL BETWEEN 100 AND 200");
        // LIKE turns % into the * wildcard and BETWEEN into an inclusive range, each condition
        // wrapped in parentheses and joined by AND.
        assertEquals("((HR.EMP.NAME_s : A*) AND (HR.EMP.SAL_c : [100 TO 200]))", q.getSolrQueryString());

        q = translate("SELECT e.NAME FROM HR.EMP e WHERE (e.NAME = 'Ann' OR e.NAME LIKE 'B!_-%' ESCAPE '!') AND e.SAL = 150");
        // With ESCAPE '!' the escaped _ stays literal, the - gets a backslash for Solr, and the
        // alias e resolves to HR.EMP.
        assertEquals("(((HR.EMP.NAME_s : \"Ann\" OR HR.EMP.NAME_s : B_\\-*)) AND (HR.EMP.SAL_c : 150))", q.getSolrQueryString());
    }

    @Test
    void joinChainBecomesRelationJoin() throws Exception {
        SQLSelectToSolrQuery q = translate("SELECT d.DNAME FROM EMP e, DEPT d WHERE e.SAL = 100 AND e.DEPT_ID = d.ID");
        // The non-join filter goes into a, and the join condition's two columns become the ab and
        // ba join fields; only the selected table's column is returned.
        assertEquals("{!relationjoin a=\"HR.EMP.SAL_c : 100\" ab.jf=HR.EMP.DEPT_ID_l ba.jf=HR.DEPT.ID_l}", q.getSolrQueryString());
        assertEquals("HR.DEPT.DNAME_s,jobId_l", q.getSolrQueryObj().getFields());

        q = translate("SELECT p.TITLE FROM PROJ p, EMP e, DEPT d WHERE p.EMP_ID = e.ID AND d.DNAME = 'Sales' AND e.DEPT_ID = d.ID");
        // The chain starts at DEPT, which holds the filter, and steps to EMP, then PROJ, the
        // selected table, whatever the order of the FROM list and conditions; each hop's columns
        // fill ab and ba, then bc and cb.
        assertEquals("{!relationjoin a=\"HR.DEPT.DNAME_s : \\\"Sales\\\"\" ab.jf=HR.DEPT.ID_l ba.jf=HR.EMP.DEPT_ID_l"
                + " bc.jf=HR.EMP.ID_l cb.jf=HR.PROJ.EMP_ID_l}", q.getSolrQueryString());
        // The old form nests one join per hop: the outermost ends at PROJ and the innermost starts
        // from DEPT's filter.
        assertEquals("{!join from=HR.EMP.ID_l to=HR.PROJ.EMP_ID_l}{!join from=HR.DEPT.ID_l to=HR.EMP.DEPT_ID_l}(HR.DEPT.DNAME_s : \"Sales\")",
                q.getOldSolrQueryString());
    }

    @Test
    void countOrderByAndPaging() throws Exception {
        SolrQuery count = translate("SELECT count(*) FROM EMP WHERE SAL = 150").getSolrQueryObj();
        // count(*) asks for no fields and a single row.
        assertNull(count.getFields());
        assertEquals(Integer.valueOf(1), count.getRows());

        SQLSelectToSolrQuery q = converter();
        q.setNumRows(5);
        // Start and row count set before translation are carried into the query unchanged.
        q.setStartRow(2);
        q.singleSelectToSolrQuery("SELECT * FROM EMP WHERE DEPT_ID = 20 ORDER BY NAME DESC, SAL ASC", false);
        SolrQuery paged = q.getSolrQueryObj();
        // SELECT * leaves the field list unset.
        assertNull(paged.getFields());
        // ORDER BY keeps its column order and directions, mapped to suffixed field names.
        assertEquals("HR.EMP.NAME_s desc,HR.EMP.SAL_c asc", paged.getSortField());
        assertEquals(Integer.valueOf(5), paged.getRows());
        assertEquals(Integer.valueOf(2), paged.getStart());
    }

    @Test
    void unsupportedSelectsAreRefused() {
        // A greater-than filter is refused, unlike the =, LIKE and BETWEEN filters above.
        assertTrue(refusal("SELECT NAME FROM EMP WHERE SAL > 100").startsWith("SQL token > is not supported"));
        assertEquals("Distinct feature is  not supported", refusal("SELECT DISTINCT NAME FROM EMP WHERE SAL = 1"));
        // A select without a filter is refused; per the message, a join condition alone doesn't
        // count.
        assertEquals("At least one (non-join) where clause is required", refusal("SELECT NAME FROM EMP"));
        assertEquals("Statement is not a select", refusal("UPDATE EMP SET SAL = 1"));
        // Explicit JOIN ... ON is refused; joins must be written as conditions in the where
        // clause.
        assertEquals("Only implicit inner joins are supported", refusal("SELECT NAME FROM EMP e JOIN DEPT d ON e.DEPT_ID = d.ID WHERE e.SAL = 1"));
        assertEquals("Combined queries are not supported", refusal("SELECT NAME FROM EMP WHERE SAL = 1 UNION SELECT DNAME FROM DEPT WHERE ID = 1"));
        assertEquals("Sub-queries are not supported", refusal("SELECT NAME FROM EMP WHERE DEPT_ID IN (SELECT ID FROM DEPT WHERE DNAME = 'Sales')"));
        assertEquals("Table NOPE not found in any schema", refusal("SELECT NAME FROM NOPE WHERE A = 1"));
        // Parser errors carry this prefix.
        assertTrue(refusal("SELECT NAME FROM EMP WHERE").startsWith("SQL parse failure: "));
    }

    @Test
    void runSolrQueryFollowsTheJoin() throws Exception {
        SolrWrapper.setUrl(Servers.solrUrl());
        SolrWrapper w = new SolrWrapper();
        try (Connection c = Servers.connect()) {
            // Indexes the tables under the names the translator produces, HR.EMP and HR.DEPT, so
            // the join fields exist.
            w.addResultSet(SolrWrapper.createResultSet(c, "SELECT ID, NAME, SAL, DEPT_ID FROM HR.EMP", 0), "HR.EMP", 3);
            w.addResultSet(SolrWrapper.createResultSet(c, "SELECT ID, DNAME FROM HR.DEPT", 0), "HR.DEPT", 3);
        }
        // Bob's department is Research, so the join yields that one DEPT document.
        SolrDocumentList docs = translate("SELECT d.DNAME FROM EMP e, DEPT d WHERE e.NAME = 'Bob' AND e.DEPT_ID = d.ID").runSolrQuery(false);
        assertEquals(1, docs.getNumFound());
        assertEquals("Research", docs.get(0).getFieldValue("HR.DEPT.DNAME_s"));

        SQLSelectToSolrQuery q = translate("SELECT count(*) FROM EMP WHERE SAL BETWEEN 100 AND 200");
        // Passing true makes the run write a count of matches to its log string.
        q.runSolrQuery(true);
        assertTrue(q.getLogString().contains("Count of matches: "), q.getLogString());
    }
}
