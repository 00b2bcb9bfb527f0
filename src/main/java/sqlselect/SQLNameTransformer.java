/*
 * Maps table and column names to new strings, and exposes a ddlutils table and column.
 */
package sqlselect;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

public interface SQLNameTransformer {
	public String transformTable(String table);
	public String transformColumn(String column);	
	public Table getTable();
	public Column getColumn();	
}
