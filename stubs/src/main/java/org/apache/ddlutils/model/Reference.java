// Stand-in for the DdlUtils library: one local/foreign column pair of a foreign key.
package org.apache.ddlutils.model;

public class Reference {

    private final String localColumnName;
    private final String foreignColumnName;

    public Reference(String localColumnName, String foreignColumnName) {
        this.localColumnName = localColumnName;
        this.foreignColumnName = foreignColumnName;
    }

    public String getLocalColumnName() {
        return localColumnName;
    }

    public String getForeignColumnName() {
        return foreignColumnName;
    }
}
