// Stand-in for the DdlUtils library: the platform that reads a database model through a DataSource.
package org.apache.ddlutils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ModelException;
import org.apache.ddlutils.platform.JdbcModelReader;

public class Platform {

    private final DataSource dataSource;
    private final JdbcModelReader modelReader = new JdbcModelReader();

    Platform(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JdbcModelReader getModelReader() {
        return modelReader;
    }

    /** When set, the next reads keep only tables that hold a foreign key or are referenced by one. */
    public void setLoadOnlyTablesWithForeignKeys(boolean flag) {
        modelReader.setLoadOnlyTablesWithForeignKeys(flag);
    }

    public Database readModelFromDatabase(String name, String catalog, String schema, String[] tableTypes) {
        try (Connection conn = dataSource.getConnection()) {
            return modelReader.getDatabase(conn, name, catalog, schema, tableTypes);
        } catch (SQLException e) {
            throw new ModelException("Could not read the model of database " + name + ": " + e.getMessage(), e);
        }
    }
}
