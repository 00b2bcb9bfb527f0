// Stand-in for the DdlUtils library: a named model holding tables, possibly of several schemas.
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

public class Database {

    /** When set, DatabaseIO writes each table's schema and each foreign key's foreign schema. */
    private static boolean xmlMode = false;

    private final String name;
    private final List<Table> tables = new ArrayList<Table>();

    public Database(String name) {
        this.name = name;
    }

    public static void setXmlMode(boolean mode) {
        xmlMode = mode;
    }

    public static boolean isXmlMode() {
        return xmlMode;
    }

    public String getName() {
        return name;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public int getTableCount() {
        return tables.size();
    }

    public Table getTable(int idx) {
        return tables.get(idx);
    }

    /** The table of that name in that schema (any schema when schema is null), or null. */
    public Table findTable(String name, boolean caseSensitive, String schema) {
        for (Table t : tables) {
            if (same(t.getName(), name, caseSensitive) && (schema == null || same(t.getSchema(), schema, caseSensitive))) {
                return t;
            }
        }
        return null;
    }

    private static boolean same(String a, String b, boolean caseSensitive) {
        return a != null && (caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b));
    }
}
