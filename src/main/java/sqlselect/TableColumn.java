/*
 * Groups a ddlutils table, a column and an associated string, each set once by the constructor and
 * read through getters; any of them may be null.
 */
package sqlselect;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

public class TableColumn {

	protected Table table = null;	
	protected Column column = null;
	protected String string = null;
	
	public Table getTable() {
		return table;
	}

	public Column getColumn() {
		return column;
	}
	
	public String getString() {
		return string;
	}
	
	public TableColumn(Table table, Column column, String string){
		this.table = table;
		this.column = column;
		this.string = string;
	}
	
}
