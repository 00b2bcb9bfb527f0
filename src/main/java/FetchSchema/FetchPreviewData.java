/*
 * Writes one page of a table's rows, covering every column in metadata order, as an XML-like
 * preview file, followed by the number of rows matching the caller's filter. getData reads the
 * column list from JDBC metadata, builds a ROWNUM-paged SELECT ordered by ROWID, and writes each
 * row as delimited text. It then runs a COUNT(*) with the same filter.
 */
package FetchSchema;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.ddlutils.model.Database;

public class FetchPreviewData {
	/**
	 * Separator appended after every value, including the last one in a row.
	 */
	private static String DELIMITER=new String(new char[] {(char)0x15});

public static void getData(String url, String driver, Properties conProp, Database db, String schemaName, String tableName, 
		String userSuppliedWhereClause, int startRowNum, int pageSize, int maxBuffSize, 
		String outFile) throws Exception {

	Statement stmt = null;
	BufferedWriter bw = null;

	System.out.println("Inside getData: schemaName=" + schemaName + "\ntableName=" + tableName);

	bw = new BufferedWriter(new FileWriter(outFile));//writer for the file
	
	Class.forName(driver);
	try (Connection conn = DriverManager.getConnection(url, conProp)) {
	conn.setReadOnly(true);

	// the names are matched as they are, not as patterns
	String esc = conn.getMetaData().getSearchStringEscape();
	ResultSet allColRes = conn.getMetaData().getColumns(null, schemaName.replace("_", esc + "_").replace("%", esc + "%"),
			tableName.replace("_", esc + "_").replace("%", esc + "%"), null);
	
	bw.write ("<TMMsg_DBArchiveDataPreviewResponse>");
	bw.newLine();
	bw.write("<tableData>");
	bw.newLine();
	String query = " SELECT ";
	int nCol = 0;
	while (allColRes.next()) {
		String curColumn = allColRes.getString(4);
		query = query + curColumn;
		bw.write ("<columns val="+'\"'+curColumn+'\"'+'/'+'>');
		bw.newLine();
		query=query+" , ";
		
		nCol++;	
	}

	// The writer is closed before throwing, so the file keeps the header already written.
	if (nCol == 0) {
		System.out.println("No table/colums found to print.. Unexpected");
		bw.close();
		
		throw new Exception ("Unable to get colums to print for the table " + 
				schemaName + "." + tableName);
		
	}

	// The list ends in " , ", and cutting one character before the last comma removes both, so "
	// SELECT A , B , " becomes " SELECT A , B".
	query = query.substring(0, query.lastIndexOf(",")-1);
	stmt = conn.createStatement();
	// Names are quoted only when they are not plain identifiers; userSuppliedWhereClause is
	// appended as given, so it must carry its own WHERE keyword or be empty.
	String fromTable = stmt.enquoteIdentifier(schemaName, false) + "." + stmt.enquoteIdentifier(tableName, false);
	query = query + " FROM " + fromTable;
	query = query + " " + userSuppliedWhereClause;
	// Keeps rnum from startRowNum to startRowNum+pageSize-1; for example, start 1 with pageSize 50
	// gives rows 1 to 50.
	int prevRow = startRowNum-1;
	int nextToLast = startRowNum + pageSize;
	query = query + " ORDER BY ROWID asc";
	String q_prefix = "SELECT * FROM ( SELECT a.*,rownum rnum from ( ";
	String q_sufix = " ) a WHERE rownum < "+nextToLast+" ) WHERE rnum > "+prevRow;
	query = q_prefix + query + q_sufix;
	System.out.println("Query To execute:"+query);
	ResultSet rs = stmt.executeQuery(query);		
	int columnCount = rs.getMetaData().getColumnCount(); 
	// the trailing rnum column is not written out
	columnCount--;
	int rowsWritten = 0;

	while(rs.next()) {
		String outLine = "";
		for (int col=0; col<columnCount; col++) {
			String v = ConvertUtils.convert(rs.getObject(col+1));
			outLine += v+DELIMITER;
		
		}
		// size is the byte length of the line without its newline.
		bw.write("<source_row size=\""+outLine.getBytes().length+"\" />");
		bw.newLine();
		
		bw.write(outLine);
		bw.newLine();
		
		rowsWritten++;
	}
	
	
	bw.write("</tableData>");
	bw.newLine();
	// The count runs after the page is written, so when it finds no rows or fails, the file is
	// left holding the page without a totalRows element.
	String count_rows_query = " SELECT COUNT(*) FROM " + fromTable;
	count_rows_query = count_rows_query + " " + userSuppliedWhereClause;
	System.out.println("Query To execute for getting total rows:"+count_rows_query);
	ResultSet rs1 = stmt.executeQuery(count_rows_query);		
	int totalRows;
	if (rs1.next()) {	
		totalRows = rs1.getInt(1);
		if (totalRows < 1) {
			System.out.println("Query To execute for getting total rows returned "+totalRows);
			bw.close();
			throw new Exception ("No rows found in the source table for the query given in archiving criteria.");
		}
	}
	else {
			System.out.println("Query To execute for getting total rows did not return anything.. Unexpected");
			bw.close();
			
			throw new Exception ("Unable to get total number of rows - check the query and if db is up");
		
	}
	
	System.out.println("Count..totalRows="+totalRows+";rowsWritten="+rowsWritten);
	
	bw.write ("<totalRows val="+'\"'+totalRows+'\"'+" />");
	bw.newLine();
	bw.write ("</TMMsg_DBArchiveDataPreviewResponse>");
	bw.newLine();
	bw.close();
	}
}
}
