// Stand-in for the DdlUtils library: a table with its schema, columns and foreign keys.
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private String schema;
    private String name;
    private final List<Column> columns = new ArrayList<Column>();
    private final List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** "schema.name", or the name alone when there is no schema. */
    public String getLongName() {
        return schema == null || schema.isEmpty() ? name : schema + "." + name;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int idx) {
        return columns.get(idx);
    }

    public Column findColumn(String name, boolean caseSensitive) {
        for (Column c : columns) {
            if (caseSensitive ? c.getName().equals(name) : c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public void addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public int getForeignKeyCount() {
        return foreignKeys.size();
    }

    public ForeignKey getForeignKey(int idx) {
        return foreignKeys.get(idx);
    }
}
