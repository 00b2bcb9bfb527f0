// Stand-in for the DdlUtils library: a table column (JDBC type name, size, scale, key flags).
package org.apache.ddlutils.model;

public class Column {

    private final String name;
    private final String type;
    private final int size;
    private final int scale;
    private final boolean primaryKey;
    private final boolean required;

    public Column(String name, String type, int size, int scale, boolean primaryKey, boolean required) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.scale = scale;
        this.primaryKey = primaryKey;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    /** The name of the java.sql.Types constant, e.g. "DECIMAL" or "VARCHAR". */
    public String getType() {
        return type;
    }

    public int getSizeAsInt() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isRequired() {
        return required;
    }
}
