package FetchSchema;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.ModelException;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeMap;

import solvinix.SolrWrapper;

import sqlselect.SQLNameTransformer;

/**
 * This class extends the functionality of the Database object created by DDLUtils, mainly by adding functionality
 * to construct a hashmap for fast look-up of tables given their name and the name of their schema.
 */

public class DatabaseAdditionalInfo
implements SQLNameTransformer {

    /**
     * Set to false (default) to perform all lookups of tables and columns in a case-insensitive manner,
     * or to true to perform case-sensitive lookups.
     */

    protected boolean caseSensitiveFlag = false;

    // Retrieves the value of the caseSensitiveFlag, which determines whether case sensitive comparisons
    // are to be performed when comparing and getting table/schema/column names.

    public boolean isCaseSensitiveFlag() {
        return caseSensitiveFlag;
    }

    // This sets whether case-sensitive comparisons of table and column names are performed in this object.

    public void setCaseSensitiveFlag(boolean caseSensitiveFlag) {
        // The map keys were transformed under the old flag, so the maps are emptied.
        // processDatabase must be run again before lookups return anything.
        this.caseSensitiveFlag = caseSensitiveFlag;
        // Reset this object since the caseSensitiveFlag has potentially changed.
        reset();
    }

    /**
     * This method resets the maps of schemas, parent tables and child tables.
     */

    public void reset() {
        schemaToTablesMap.clear();
        childTablesMap.clear();
        parentTablesMap.clear();
        schemasOriginalCase.clear();
    }

    /**
     * The following hash map links schema names (as make-uppercase, or just as the case-sensitive
     * String if caseSensitiveFlag is true) to maps of table-names and (a reference to) their
     * associated Table object.
     */

    private Map<String,Map<String,Table>> schemaToTablesMap = new TreeMap<String,Map<String,Table>>();

    /**
     * This TreeSet preserves the original case of the schema names as an ordered set.
     */

    private Set<String> schemasOriginalCase = new TreeSet<String>();

    /**
     * This hash returns, for each current table in a parent-child (master-detail) relationship (e.g. a "Bd_Bank"
     * table which Table object "Ol_Oligo" references as a foreign-key), a Hashmap of Table objects, and for each
     * the foreign-key objects which reference the parent object. The foreign-key information is used here since
     * we may conceivably have two or more foreign-key constraints linking the child to the parent.
     */

    private Map<Table,Map<Table,ArrayList<ForeignKey>>> childTablesMap = new HashMap<Table,Map<Table,ArrayList<ForeignKey>>>();

    /**
     * This hash derives from the foreign key constraints of the child table objects and returns,
     * for each current table in a parent-child (master-detail) relationship (e.g. an "Ol_Oligo" table which
     * references the Bd_Bank table as a constraint), a Hashmap of parent Table objects, and for each the foreign-key
     * objects which reference the parent object. The foreign-key information is used here since we may conceivably
     * have two or more foreign-key constraints linking the child to the parent.
     */

    private Map<Table,Map<Table,ArrayList<ForeignKey>>> parentTablesMap = new HashMap<Table,Map<Table,ArrayList<ForeignKey>>>();

    /**
     * This private method stores a Table object by schema and table name:
     */

    private void putTable(String schema, Table table)
    throws ModelException {
        String caseTransformedSchema = getCaseTransformedString(schema);
        String caseTransformedTable = getCaseTransformedString(table.getName());
        Map<String,Table> tableMap = schemaToTablesMap.get(caseTransformedSchema);
        if (tableMap == null) {
            tableMap = new TreeMap<String,Table>();
            tableMap.put(caseTransformedTable,table);
            schemaToTablesMap.put(caseTransformedSchema,tableMap);
            // Only the spelling of the schema seen first is recorded. Later tables whose schema
            // differs only in case map to the same key and add nothing here.
            schemasOriginalCase.add(schema);
        } else {
            Table otherTable = tableMap.get(caseTransformedTable);
            // This is an identity comparison: storing the same Table object again is a no-op,
            // while a different object under the same transformed name is a collision. In
            // case-insensitive mode, tables "Ab" and "AB" in one schema therefore throw.
            if (otherTable == table) {
                return; // No update necessary
            } else if (otherTable != null) {
                throw new ModelException("Table name collision " + table.getName() + " in schema " + schema);
            }
            tableMap.put(caseTransformedTable,table);
            schemaToTablesMap.put(caseTransformedSchema,tableMap);
        }
    }

    /**
     * This method retrieves the hash map containing the table name as keys and their associated
     * Table objects for a given schema:
     */

    public Map<String,Table> lookupSchema(String schema) {
        String caseTransformedSchema = getCaseTransformedString(schema);
        return schemaToTablesMap.get(caseTransformedSchema);
    }

    /**
     * This method retrieves the Table object for a given schema name and table name
     */

    public Table getSchemaTable(String schema, String tableName) {
        String caseTransformedSchema = getCaseTransformedString(schema);
        String caseTransformedTable = getCaseTransformedString(tableName);
        Map<String,Table> tableMap = schemaToTablesMap.get(caseTransformedSchema);
        if (tableMap == null) {
            return null; // Not found
        }
        return tableMap.get(caseTransformedTable);
    }

    /**
     * This method returns the set of all schema names in this database:
     */

    public Set<String> getSchemas() {
        // This is a view of the transformed keys, not the original spellings. Removing from it
        // removes the schema from the map.
        return schemaToTablesMap.keySet();
    }

    /**
     * This method returns the string after being transformed if doing case-insensitive comparisons
     */

    public String getCaseTransformedString(String input) {
        // Upper-casing uses the default locale. A null input throws NullPointerException.
        String caseTransformedString = caseSensitiveFlag ? input : input.toUpperCase();
        return caseTransformedString;
    }

    /**
     * This method returns the map of table names to Table objects for a given schema (the schema name
     * is compared upper-case if in case-insensitive comparison mode, or in its original form
     * in case-sensitive mode)
     */

    public Map<String,Table> getSchemas(String schema) {
        String caseTransformedSchema = getCaseTransformedString(schema);
        return schemaToTablesMap.get(caseTransformedSchema);
    }

    public Set<String> getSchemasOriginalCase() {
        return schemasOriginalCase;
    }

    /**
     * This method returns the Table object associated with a given table name. The table name must
     * include the schema name, separated by a period; otherwise a ModelException is thrown.
     */

    public Table findTable(String longName) {
        int foundPeriod = longName.indexOf('.');
        // This rejects both a name without a period and one starting with a period. Only the first
        // period splits the name, so "A.B.C" looks for a table named "B.C" in schema "A".
        if (foundPeriod <= 0) {
           throw new ModelException("Table name " + longName + " contains no schema name");
        }
        String schema = longName.substring(0,foundPeriod);
        String caseTransformedSchema = getCaseTransformedString(schema);
        // The schema is already transformed, and lookupSchema transforms it again. Upper-casing an
        // upper-case name leaves it unchanged.
        Map<String,Table> tableMap = lookupSchema(caseTransformedSchema);
        if (tableMap == null) {
            throw new ModelException("Schema " + schema + " not found");
        }
        String tableNameProper = longName.substring(foundPeriod+1);
        String caseTransformedTable = getCaseTransformedString(tableNameProper);
        Table table = tableMap.get(caseTransformedTable);
        if (table == null) {
            throw new ModelException("Table " + tableNameProper + " not found in schema " + schema);
        }
        return table;
    }

    /**
     * This method returns the column object with the given column name in the given table
     * or null if none found.
     */

    Column findColumnInTable(Table table, String column) {
        return table.findColumn(column,caseSensitiveFlag);
    }

    /**
     * This method returns the column object with the indicated column name (and (optional) the schema name if the
     * table reference is ambiguous (due to multiple tables with such a name in different schemas)). The column
     * name is given in one of two formats: "Schema.Table.Column" or "Table.Column".
     * The internal variables lastSchemaNameContainingTable and lastMatchingTableObject are set if successful.
     */

    Column findColumnByName(String name) {

        int schemaPeriod = name.indexOf('.');
        Table table = null;
        String columnName = null;
        String tableLongName = null;

        // A name without a period or starting with one has no table part.
        if (schemaPeriod <= 0) {
            throw new ModelException("Column name " + name + " contains no table name");
        }

        String remainingName = name.substring(schemaPeriod+1);
        int tablePeriod = remainingName.indexOf('.');
        // An empty table name, as in "S..C", is rejected. A negative tablePeriod means the name
        // has a single period, read as "Table.Column".
        if (tablePeriod == 0) {
            throw new ModelException("Column name " + name + " contains an empty table name");
        }

        if (tablePeriod < 0) {
            // The schema name was not specified.
            String tableShortName = name.substring(0,schemaPeriod);
            int tableCount = countTablesInSchemas(tableShortName);
            if (tableCount == 0) {
                throw new ModelException("Table " + tableShortName + " not found in any schema");
            } else if (tableCount != 1) {
                throw new ModelException("Table " + tableShortName + " found in " + tableCount + " schemas, and is therefore ambiguous");
            }
            // This relies on countTablesInSchemas having just recorded the single match as a side
            // effect. The schema it records is the map key, which is upper-cased in
            // case-insensitive mode, so tableLongName may differ in case from the input. Here it
            // is only used in the error message.
            String schema = getLastSchemaNameContainingTable();
            tableLongName = schema + "." + tableShortName;
            columnName = name.substring(schemaPeriod+1);
            // Success. Set the table object.
            table = getLastMatchingTableObject();
        } else {
            // The schema name was specified.
            int offset = schemaPeriod + tablePeriod+1;
            // Worked example for "S.T.C": schemaPeriod is 1 and tablePeriod within "T.C" is 1, so
            // offset is 1+1+1 = 3. The table long name is then "S.T" and the column name is "C".
            // Any further periods stay in the column name, so "S.T.C.D" looks for a column named
            // "C.D".
            tableLongName = name.substring(0,offset);
            columnName = name.substring(offset+1);
            // Succces. Set the table object.
            table = findTable(tableLongName);
            // These two fields are set by hand to match what countTablesInSchemas sets in the
            // other branch, so callers see the matched table either way.
            lastMatchingTableObject = table;
            lastSchemaNameContainingTable = table.getSchema();
        }

        Column column = findColumnInTable(table,columnName);
        if (column == null) {
            throw new ModelException("Column " + columnName + " not found in table " + tableLongName);
        }

        return column;

    }

    /**
     * This internal variable contains the name of the schema containing the last matching table. It is accessible through
     * the getLastSchemaNameContainingTable accessor.
     */

    private String lastSchemaNameContainingTable = null;

    private Table lastMatchingTableObject = null;

    public String getLastSchemaNameContainingTable() {
        return lastSchemaNameContainingTable;
    }

    public Table getLastMatchingTableObject() {
        return lastMatchingTableObject;
    }

    public int countTablesInSchemas(String tableName) {
        String caseTransformedTable = getCaseTransformedString(tableName);
        int count = 0;
        // Both results are cleared first, so after a count of zero they are null. When several
        // schemas match, they hold the last one in sorted key order, which is why callers reject
        // any count other than one before using them.
        lastSchemaNameContainingTable = null;
        lastMatchingTableObject = null;
        for (Map.Entry<String,Map<String,Table>> entry : schemaToTablesMap.entrySet()) {
            Map<String,Table> tableMap = entry.getValue();
            Table t = tableMap.get(caseTransformedTable);
            if (t != null) {
                count ++;
                lastSchemaNameContainingTable = entry.getKey();
                lastMatchingTableObject = t;
            }
        }
        return count;
    }

    /**
     * This method processes all tables and foreign key constraints in the given Database object.
     */

    public void processDatabase(Database db)
    throws ModelException {
        // Start fresh
        reset();
        // The maps were emptied just above, so every child and parent entry afterwards comes from
        // this db only.
        for (int tableIdx = 0; tableIdx < db.getTableCount(); tableIdx++) {
            Table table = db.getTable(tableIdx);
            putTable(table.getSchema(),table);
            for (int fkeyIdx = 0; fkeyIdx < table.getForeignKeyCount(); fkeyIdx++) {
                ForeignKey foreignKey = table.getForeignKey(fkeyIdx);
                Table foreignTable = foreignKey.getForeignTable();
                Map<Table,ArrayList<ForeignKey>> childMap = childTablesMap.get(foreignTable);
                if (childMap == null) {
                    ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
                    foreignKeys.add(foreignKey);
                    childMap = new HashMap<Table,ArrayList<ForeignKey>>();
                    childMap.put(table,foreignKeys);
                    childTablesMap.put(foreignTable,childMap);
                } else {
                    ArrayList<ForeignKey> foreignKeys = childMap.get(table);
                    if (foreignKeys == null) {
                        foreignKeys = new ArrayList<ForeignKey>();
                        foreignKeys.add(foreignKey);
                        childMap.put(table,foreignKeys);
                    } else if (foreignKeys.contains(foreignKey) == false) {
                        foreignKeys.add(foreignKey);
                    }
                }
                Map<Table,ArrayList<ForeignKey>> parentMap = parentTablesMap.get(table);
                if (parentMap == null) {
                    ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
                    foreignKeys.add(foreignKey);
                    parentMap = new HashMap<Table,ArrayList<ForeignKey>>();
                    parentMap.put(foreignTable,foreignKeys);
                    parentTablesMap.put(table,parentMap);
                } else {
                    ArrayList<ForeignKey> foreignKeys = parentMap.get(foreignTable);
                    if (foreignKeys == null) {
                        foreignKeys = new ArrayList<ForeignKey>();
                        foreignKeys.add(foreignKey);
                        parentMap.put(foreignTable,foreignKeys);
                    } else if (foreignKeys.contains(foreignKey) == false) {
                        foreignKeys.add(foreignKey);
                    }
                }
            }
        }
    }

    /**
     * This method returns the hash table associated with the given parent table object in a parent-child master-detail relationship,
     * where the key is the child table, and the value is the list of foreign key constraints linking them to each other.
     * Null is returned if no children were found.
     */

    public Map<Table,ArrayList<ForeignKey>> getChildTablesMap(Table table) {
        return childTablesMap.get(table);
    }

    public Set<Table> getChildTables(Table table) {
        Map<Table,ArrayList<ForeignKey>> tableMap = getChildTablesMap(table);
        if (tableMap == null) {
            // This returns null rather than an empty set when the table has no children, so
            // callers must check for null.
            return null;
        }
        return tableMap.keySet();
    }

    /**
     * This method returns the hash table associated with the given child table object in a parent-child relationship,
     * where the key is the parent table, and the value is the list of foreign key constraints linking them to each other.
     * Null is returned if no parents were found.
     */

    public Map<Table,ArrayList<ForeignKey>> getParentTablesMap(Table table) {
        return parentTablesMap.get(table);
    }

    public Set<Table> getParentTables(Table table) {
        Map<Table,ArrayList<ForeignKey>> tableMap = getParentTablesMap(table);
        if (tableMap == null) {
            // As with children, null rather than an empty set is returned when there are no
            // parents.
            return null;
        }
        return tableMap.keySet();
    }

    /**
     * This method returns a list of all foreign key constraints from the given child table pointing to the parent table.
     * Normally, there will be only one. If either table is null, or no constraints are found linking the child and the
     * parent, then an empty list is returned.
     */

    public ArrayList<ForeignKey> getForeignKeys(Table child, Table parent) {
        // A new list is always returned, so callers may change it without affecting the stored
        // constraints.
        ArrayList<ForeignKey> fkeys = new ArrayList<ForeignKey>();
        if (child == null || parent == null) {
            return fkeys;
        }
        Map<Table,ArrayList<ForeignKey>> tableMap = getParentTablesMap(child);
        if (tableMap == null) {
            return fkeys;
        }
        for (Map.Entry<Table,ArrayList<ForeignKey>> entry : tableMap.entrySet()) {
            Table parentTable = entry.getKey();
            // Parents are matched by object identity, not by name, so a Table object from another
            // Database instance never matches.
            if (parentTable != parent) {
                continue;
            }
            ArrayList<ForeignKey> foreignKeys = entry.getValue();
            for (ForeignKey fkey : foreignKeys) {
                fkeys.add(fkey);
            }
        }
        return fkeys;
    }

    /**
     * This method evaluates whether two schema names are equal, taking into account the
     * caseSensitiveFlag.
     */

    public boolean schemasAreEqual(String schema1, String schema2) {
        // schema1 must not be null. A null schema2 gives false in either mode.
        boolean equal = caseSensitiveFlag ? schema1.equals(schema2) : schema1.equalsIgnoreCase(schema2);
        return equal;
    }

    /**
     * This method creates an XML representation of the schemas in the database.
     */

    public String createXML(Database db) {
        DatabaseIO dbIO = new DatabaseIO();
        // XML mode is a static setting on Database. It is switched on only around the write and
        // set back to false afterwards.
        Database.setXmlMode(true);
        StringWriter writer = new StringWriter();
        dbIO.write(db,writer);
        Database.setXmlMode(false);
        String dbXML = writer.toString();
        return dbXML;
    }

    /**
     * This method parses XML containing schema information of the database and creates a Database object
     * containing the information.
     */

    public Database parseXML(String xml) {
        DatabaseIO dbIO = new DatabaseIO();
        // XML mode is switched on only around the read and set back to false afterwards, as in
        // createXML.
        Database.setXmlMode(true);
        StringReader reader = new StringReader(xml);
        try {
            return dbIO.read(reader);
        } finally {
            Database.setXmlMode(false);
        }
    }

    /**
     * This method parses the column name and returns the long column name (schema.table.column)
     * followed by the corresponding Solr field suffix, if any.
     */

    public String transformColumn(String input) {
        // Both results are cleared first, so getTable and getColumn reflect only this call. If the
        // lookup throws, they stay null.
        nameTransformerTable = null;
        nameTransformerColumn = null;
        nameTransformerColumn = findColumnByName(input);
        String suffix = SolrWrapper.getSolrSuffix(TypeMap.getJdbcTypeCode(nameTransformerColumn.getType()),nameTransformerColumn.getSizeAsInt(),nameTransformerColumn.getScale());
        // The table comes from the state findColumnByName left behind, which both of its branches
        // set.
        nameTransformerTable = getLastMatchingTableObject();
        // The column part uses the column's stored name rather than the input spelling. The suffix
        // is appended only when SolrWrapper returns one.
        String longName = nameTransformerTable.getLongName() + "." + nameTransformerColumn.getName() + (suffix == null ? "" : suffix);
        return longName;
    }

    /**
     * This method resolves a table name, with or without schema, and returns its long name.
     */

    public String transformTable(String input) {
        // After this method getColumn always returns null, since only the table is resolved.
        nameTransformerTable = null;
        nameTransformerColumn = null;
        int foundPeriod = input.indexOf('.');
        // A leading period is rejected. With no period, the name must occur in exactly one schema;
        // otherwise findTable requires the "schema.table" form.
        if (foundPeriod == 0) {
           throw new ModelException("Invalid table name " + input);
        } else if (foundPeriod < 0) {
            int tableCount = countTablesInSchemas(input);
            if (tableCount == 0) {
                throw new ModelException("Table " + input + " not found in any schema");
            } else if (tableCount != 1) {
                throw new ModelException("Table " + input + " found in " + tableCount + " schemas, and is therefore ambiguous");
            }
            nameTransformerTable = getLastMatchingTableObject();
        } else {
            nameTransformerTable = findTable(input);
        }
        return nameTransformerTable.getLongName();
    }

    private Table nameTransformerTable = null;

    private Column nameTransformerColumn = null;

    public Table getTable() {
        return nameTransformerTable;
    }

    public Column getColumn() {
        return nameTransformerColumn;
    }

}
