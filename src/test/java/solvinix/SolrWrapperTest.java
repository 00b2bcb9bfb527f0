/*
 * Checks how SolrWrapper maps JDBC types to Solr field suffixes, how it strips currency codes from
 * fetched documents, and how it indexes a result set and then counts matches on the test Solr
 * server. The two server tests first set the shared Solr URL through the static setUrl, then add a
 * result set read over a JDBC connection under a table name that prefixes each field.
 */
package solvinix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.Time;
import java.sql.Types;
import java.util.Arrays;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.DateUtil;
import org.junit.jupiter.api.Test;

import fixture.Servers;

/** The suffix rules, the currency fix-up and the plain query of SolrWrapper. */
public class SolrWrapperTest {

    @Test
    void suffixRules() {
        // Decimal and numeric types go by precision and scale: scale 2 gives currency, scale 0 a
        // long, scale 3 a double, and precision 0 with scale 0 a double as well.
        assertEquals("_c", SolrWrapper.getSolrSuffix(Types.DECIMAL, 10, 2));
        assertEquals("_c", SolrWrapper.getSolrSuffix(Types.NUMERIC, 20, 2));
        assertEquals("_l", SolrWrapper.getSolrSuffix(Types.NUMERIC, 5, 0));
        assertEquals("_l", SolrWrapper.getSolrSuffix(Types.DECIMAL, 12, 0));
        assertEquals("_d", SolrWrapper.getSolrSuffix(Types.NUMERIC, 10, 3));
        assertEquals("_d", SolrWrapper.getSolrSuffix(Types.DECIMAL, 0, 0));
        assertEquals("_s", SolrWrapper.getSolrSuffix(Types.VARCHAR, 40, 0));
        // Timestamps become strings and an unknown type code falls back to _s, whereas BLOB and
        // OTHER get null, meaning no suffix.
        assertEquals("_s", SolrWrapper.getSolrSuffix(Types.TIMESTAMP, 0, 0));
        assertEquals("_b", SolrWrapper.getSolrSuffix(Types.BOOLEAN, 0, 0));
        assertEquals("_l", SolrWrapper.getSolrSuffix(Types.INTEGER, 0, 0));
        assertEquals("_s", SolrWrapper.getSolrSuffix(12345, 0, 0));
        assertNull(SolrWrapper.getSolrSuffix(Types.BLOB, 0, 0));
        assertNull(SolrWrapper.getSolrSuffix(Types.OTHER, 0, 0));
    }

    @Test
    void fixDocumentStripsTheCurrencyCode() {
        SolrDocument doc = new SolrDocument();
        doc.setField("HR.EMP.SAL_c", "12.50,USD");
        doc.setField("HR.EMP.CODE_s", "7,USD");
        // The USD value on a _c field loses its code; a _s field of the same shape and a _c field
        // in EUR are left as they were.
        doc.setField("HR.EMP.RATE_c", "3.00,EUR");
        SolrWrapper.fixDocument(doc);
        assertEquals("12.50", doc.getFieldValue("HR.EMP.SAL_c"));
        assertEquals("7,USD", doc.getFieldValue("HR.EMP.CODE_s"));
        assertEquals(Arrays.asList("3.00,EUR"), doc.getFieldValues("HR.EMP.RATE_c"));
    }

    @Test
    void runQueryCountsThePageOfAddedRows() throws Exception {
        Servers.start();
        SolrWrapper.setUrl(Servers.solrUrl());
        SolrWrapper w = new SolrWrapper();
        // With an add size of 3 and four rows, addResultSet must still report all four.
        w.setSolrAddSize(3);
        try (Connection c = Servers.connect()) {
            assertEquals(4, w.addResultSet(SolrWrapper.createResultSet(c, "SELECT ID, NAME FROM HR.EMP", 0), "HR.EMP_W", -1));
        }
        assertEquals(4, w.runQuery("HR.EMP_W.NAME_s:*"));
        assertEquals(1, w.runQuery("HR.EMP_W.NAME_s:Dee"));
        // A job id of -1 was passed, so no document of this table carries jobId_l.
        assertEquals(0, w.runQuery("jobId_l:* AND HR.EMP_W.NAME_s:*"));
    }

    @Test
    void timeColumnsKeepTheTimeOfDay() throws Exception {
        Servers.start();
        SolrWrapper.setUrl(Servers.solrUrl());
        SolrWrapper w = new SolrWrapper();
        try (Connection c = Servers.connect()) {
            assertEquals(1, w.addResultSet(SolrWrapper.createResultSet(c, "SELECT TIME '10:30:00' AS T FROM DUAL", 0), "HR.TIME_W", -1));
        }
        // The TIME value is stored as a string in Solr's date format, so the formatted time of day
        // matches it exactly.
        assertEquals(1, w.runQuery("HR.TIME_W.T_s:\"" + DateUtil.getThreadLocalDateFormat().format(Time.valueOf("10:30:00")) + "\""));
    }
}
