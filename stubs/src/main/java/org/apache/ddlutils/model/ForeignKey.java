// Stand-in for the DdlUtils library: a foreign key, linked to the Table it references.
package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;

public class ForeignKey {

    private final String name;
    private final String foreignSchemaName;
    private final String foreignTableName;
    private Table foreignTable;
    private final List<Reference> references = new ArrayList<Reference>();

    public ForeignKey(String name, String foreignSchemaName, String foreignTableName) {
        this.name = name;
        this.foreignSchemaName = foreignSchemaName;
        this.foreignTableName = foreignTableName;
    }

    public String getName() {
        return name;
    }

    public String getForeignSchemaName() {
        return foreignSchemaName;
    }

    public String getForeignTableName() {
        return foreignTableName;
    }

    public Table getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(Table foreignTable) {
        this.foreignTable = foreignTable;
    }

    public void addReference(Reference reference) {
        references.add(reference);
    }

    public Reference[] getReferences() {
        return references.toArray(new Reference[0]);
    }
}
