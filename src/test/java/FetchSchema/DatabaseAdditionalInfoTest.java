/*
 * Checks DatabaseAdditionalInfo, which indexes a ddlutils Database model so that dotted table and
 * column names resolve to schema-qualified, type-suffixed names and foreign keys can be followed
 * as parent and child maps. Each test builds its instance through info, which calls
 * processDatabase before any look-up. The shared model holds both HR and ARCH, so a table name
 * found in both must be refused as ambiguous. The second test writes the model to XML, parses it
 * back and runs the same assertions on the original and on the copy.
 */
package FetchSchema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.TreeSet;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ModelException;
import org.apache.ddlutils.model.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fixture.Servers;
import sqlselect.SQLSelectToSolrQueryTest;

/** Look-ups, parent/child maps and the XML round trip over the HR and ARCH schemas. */
public class DatabaseAdditionalInfoTest {
    /**
     * Model of every schema, read once for all tests; passing null to readModel reads all schemas,
     * here ARCH and HR.
     */
    static Database all;

    @BeforeAll
    static void model() throws Exception {
        // The servers must be up before readModel opens its connection.
        Servers.start();
        all = SQLSelectToSolrQueryTest.readModel(null);
    }

    static DatabaseAdditionalInfo info(Database db) {
        DatabaseAdditionalInfo i = new DatabaseAdditionalInfo();
        i.processDatabase(db);
        return i;
    }

    /**
     * Runs r, requires a ModelException and returns its message, so tests can compare the exact
     * wording.
     */
    static String error(Runnable r) {
        return assertThrows(ModelException.class, r::run).getMessage();
    }

    /**
     * Long names in a sorted set, so the result compares with Set.of whatever order the tables
     * come in.
     */
    static Set<String> names(Set<Table> tables) {
        Set<String> s = new TreeSet<>();
        tables.forEach(t -> s.add(t.getLongName()));
        return s;
    }

    @Test
    void lookupsFollowTheCaseRulesAndRefuseAmbiguousOrMissingNames() throws Exception {
        DatabaseAdditionalInfo i = info(all);
        // Case is ignored here, and a two-part name finds DEPT because only HR has it; the suffix
        // follows the column type, SAL giving _c and ID giving _l.
        assertEquals("HR.EMP.SAL_c", i.transformColumn("hr.emp.sal"));
        assertEquals("HR.DEPT.ID_l", i.transformColumn("Dept.Id"));
        assertEquals("HR.DEPT", i.transformTable("dept"));
        // EMP is in both HR and ARCH, so a name without a schema can't be resolved.
        assertEquals("Table EMP found in 2 schemas, and is therefore ambiguous", error(() -> i.transformColumn("EMP.NAME")));
        assertEquals("Table EMP found in 2 schemas, and is therefore ambiguous", error(() -> i.transformTable("EMP")));
        assertEquals("Column NOPE not found in table HR.EMP", error(() -> i.transformColumn("HR.EMP.NOPE")));
        assertEquals("Table NOPE not found in schema HR", error(() -> i.findTable("HR.NOPE")));
        assertEquals("Column name NAME contains no table name", error(() -> i.transformColumn("NAME")));

        // The model is processed again after the flag is set, and names must then match case
        // exactly: hr no longer finds HR.
        i.setCaseSensitiveFlag(true);
        i.processDatabase(all);
        assertEquals("HR.EMP.NAME_s", i.transformColumn("HR.EMP.NAME"));
        assertEquals("Schema hr not found", error(() -> i.transformColumn("hr.EMP.NAME")));

        // another model read in replaces the schemas of the one before
        i.processDatabase(SQLSelectToSolrQueryTest.readModel("HR"));
        assertEquals(Set.of("HR"), i.getSchemasOriginalCase());
    }

    @Test
    void parentAndChildMapsSurviveTheXmlRoundTrip() {
        DatabaseAdditionalInfo i = info(all);
        Database copy = i.parseXML(i.createXML(all));
        DatabaseAdditionalInfo c = info(copy);
        for (DatabaseAdditionalInfo d : new DatabaseAdditionalInfo[] { i, c }) {
            // The instance built from the parsed XML must answer exactly as the one built from the
            // live model.
            Table dept = d.findTable("HR.DEPT");
            Table emp = d.findTable("HR.EMP");
            assertEquals(Set.of("HR.EMP"), names(d.getChildTables(dept)));
            assertEquals(Set.of("HR.PROJ"), names(d.getChildTables(emp)));
            // EMP's foreign key points at DEPT, so DEPT is EMP's parent and EMP is DEPT's child;
            // DEPT has no parent and gives null, not an empty set.
            assertEquals(Set.of("HR.DEPT"), names(d.getParentTables(emp)));
            assertNull(d.getParentTables(dept));
            // getForeignKeys is directional: with child and parent swapped the list is empty.
            assertEquals("EMP_DEPT_FK", d.getForeignKeys(emp, dept).get(0).getName());
            assertEquals(0, d.getForeignKeys(dept, emp).size());
            assertEquals("HR.PROJ.EMP_ID_l", d.transformColumn("PROJ.EMP_ID"));
            assertEquals(Set.of("ARCH", "HR"), d.getSchemas());
        }
    }
}
