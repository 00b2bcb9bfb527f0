// Stand-in for the DdlUtils library: reads tables, columns, primary and foreign keys through java.sql.DatabaseMetaData.
package org.apache.ddlutils.platform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeMap;

public class JdbcModelReader {

    private boolean loadOnlyTablesWithForeignKeys = false;

    public void setLoadOnlyTablesWithForeignKeys(boolean flag) {
        loadOnlyTablesWithForeignKeys = flag;
    }

    /**
     * The tables of the schema (every schema when null) with the given table types ("TABLE" when
     * null). A foreign key is kept only when the table it references is in the model too.
     */
    public Database getDatabase(Connection conn, String name, String catalog, String schema, String[] tableTypes)
            throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        List<Table> tables = new ArrayList<Table>();
        try (ResultSet rs = md.getTables(catalog, schema, "%", tableTypes == null ? new String[] { "TABLE" } : tableTypes)) {
            while (rs.next()) {
                // the schema argument is a pattern, in which '_' matches any character
                if (schema == null || schema.equals(rs.getString("TABLE_SCHEM"))) {
                    Table t = new Table();
                    t.setSchema(rs.getString("TABLE_SCHEM"));
                    t.setName(rs.getString("TABLE_NAME"));
                    tables.add(t);
                }
            }
        }
        Database db = new Database(name);
        for (Table t : tables) {
            readColumns(md, catalog, t);
            db.addTable(t);
        }
        Set<Table> linked = new HashSet<Table>();
        for (Table t : tables) {
            readForeignKeys(md, catalog, t, db);
            for (int i = 0; i < t.getForeignKeyCount(); i++) {
                linked.add(t);
                linked.add(t.getForeignKey(i).getForeignTable());
            }
        }
        if (!loadOnlyTablesWithForeignKeys) {
            return db;
        }
        Database filtered = new Database(name);
        for (Table t : tables) {
            if (linked.contains(t)) {
                filtered.addTable(t);
            }
        }
        return filtered;
    }

    /** Reads the columns and primary key of the table named by the given table's schema and name into it. */
    public Table readDummyTable(Connection conn, Table table) throws SQLException {
        readColumns(conn.getMetaData(), null, table);
        return table;
    }

    private void readColumns(DatabaseMetaData md, String catalog, Table t) throws SQLException {
        Set<String> pk = new HashSet<String>();
        try (ResultSet rs = md.getPrimaryKeys(catalog, t.getSchema(), t.getName())) {
            while (rs.next()) {
                pk.add(rs.getString("COLUMN_NAME"));
            }
        }
        try (ResultSet rs = md.getColumns(catalog, t.getSchema(), t.getName(), "%")) {
            while (rs.next()) {
                if (t.getSchema() != null && !t.getSchema().equals(rs.getString("TABLE_SCHEM"))
                        || !t.getName().equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                String col = rs.getString("COLUMN_NAME");
                t.addColumn(new Column(col, TypeMap.getJdbcTypeName(rs.getInt("DATA_TYPE")), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("DECIMAL_DIGITS"), pk.contains(col), rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls));
            }
        }
    }

    private void readForeignKeys(DatabaseMetaData md, String catalog, Table t, Database db) throws SQLException {
        Map<String, ForeignKey> fks = new LinkedHashMap<String, ForeignKey>();
        try (ResultSet rs = md.getImportedKeys(catalog, t.getSchema(), t.getName())) {
            while (rs.next()) {
                String fkSchema = rs.getString("PKTABLE_SCHEM");
                String fkTable = rs.getString("PKTABLE_NAME");
                String key = rs.getString("FK_NAME") + "\u0000" + fkSchema + "\u0000" + fkTable;
                ForeignKey fk = fks.get(key);
                if (fk == null) {
                    fk = new ForeignKey(rs.getString("FK_NAME"), fkSchema, fkTable);
                    fk.setForeignTable(db.findTable(fkTable, true, fkSchema));
                    fks.put(key, fk);
                }
                fk.addReference(new Reference(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        for (ForeignKey fk : fks.values()) {
            if (fk.getForeignTable() != null) {
                t.addForeignKey(fk);
            }
        }
    }
}
