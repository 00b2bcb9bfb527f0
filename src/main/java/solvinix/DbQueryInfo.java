package solvinix;

/**
 * One query to index, with the schema and table names its rows are filed under.
 */
public class DbQueryInfo {
    private final String query;
    private final String schema;
    private final String table;

    public DbQueryInfo(String query, String schema, String table) {
        this.query = query;
        this.schema = schema;
        this.table = table;
    }

    public String getQuery() { return query; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
}
