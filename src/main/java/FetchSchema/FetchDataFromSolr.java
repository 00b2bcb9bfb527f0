/*
 * Builds a paged preview of the rows matching one SQL SELECT and writes it to an output file as an
 * XML-like document. The rows come first from archived history tables and then from a Solr index.
 * fetchData reads tagged settings from an input file and opens the source Oracle database to load
 * its schema model. It then runs the query's column list and WHERE clause against each table
 * returned by the auxiliary-list query, and asks Solr for whatever part of the requested window
 * those tables could not supply. Rows from both sources share one counter capped at maxRows.
 */
package FetchSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

import solvinix.DbQueryInfo;
import solvinix.SolrWrapper;

import sqlselect.SQLSelectToSolrQuery;

public class FetchDataFromSolr {

	/**
	 * Tags recognised in the input file. A line's value is everything after the first tag-length
	 * characters, so a tag has to start its line; tags are tried in the order of the if-chain
	 * below, and the first one contained in the line wins.
	 */
	private static final String SOLR_USER = "SOLR_USER:";
	private static final String SOLR_PASSWD = "SOLR_PASSWD:";
	private static final String SOLR_URL = "SOLR_URL:";
	private static final String SCHEMA_NAME = "SCHEMA_NAME:";
	private static final String TABLE_NAME = "TABLE_NAME:";
	private static final String USER_QUERY = "USER_QUERY:";
	private static final String AUXTABLIST_QUERY = "AUXTABLIST_QUERY:";
	
	
	private static final String SRC_DB_NAME = "SRC_DB_NAME:";
	private static final String SRC_TNS_NAME = "SRC_TNS_NAME:";
	private static final String SRC_TNS_ADMIN = "SRC_TNS_ADMIN:";
	private static final String SRC_DB_USER = "SRC_DB_USER:";
	/**
	 * These are static, so they keep their values between calls; fetchData always resets the
	 * count, but resets the offset only when Solr has to supply rows.
	 */
	private static int maxRowsToObtainFromSolr = 10;
	private static int solrStartingRow = 0;
	/**
	 * Separator appended after every value, including the last one in a row.
	 */
	private static String DELIMITER=new String(new char[] {(char)0x15});
	/**
	 * startRowNum is 1-based. The window is rows startRowNum to startRowNum+maxRows-1, counting
	 * the history rows first and the Solr rows after them. dbUrl, dbDriver and conProp reach the
	 * database that holds the history tables, and srcDbConnectPassword is the password for the
	 * source database named in the input file.
	 */
	public static void fetchData(String dbUrl, String dbConnectUserName, String dbConnectPassword, String srcDbConnectPassword, 
			String dbDriver, Properties conProp, 
			String inFile, int startRowNum, int maxRows, String outFile) throws Exception {
							
		BufferedReader inFileReader = new BufferedReader(new FileReader(new File(inFile)));
		String solrUrl = "";
		String srcTableOwner = "";
		String srcTableName = "";
		String user_query = "";
		String user_query_upper = "";
		String auxTableListquery = "";
		List<DbQueryInfo> queryInfoList = new ArrayList<DbQueryInfo>();
		
		String solrUser = "";
		String solrPassword = "";
		String src_tnsName = "";
		String src_tnsAdmin = "";
		String src_dbName = "";

		String src_dbUserName = "";
		String src_dbPassword = "";
		Properties 	src_dbProp = new Properties();
		
		// Exclusive upper bound: startRowNum 11 with maxRows 10 gives 21, i.e. rows 11 to 20.
		int endRowNum = startRowNum + maxRows;
		for (String x = inFileReader.readLine(); x != null; x = inFileReader.readLine()) {
			if (x.contains(SOLR_URL)){
				solrUrl = x.substring(SOLR_URL.length());
				System.out.println("SOLR_URL:"+solrUrl);
			} else if (x.contains(SOLR_USER)){
				solrUser = x.substring(SOLR_USER.length());
				System.out.println("SOLR_USER:"+solrUser);
			} else if (x.contains(SOLR_PASSWD)){
				solrPassword = x.substring(SOLR_PASSWD.length());
				System.out.println("SOLR_PASSWD:"+"********");
			} else if (x.contains(SCHEMA_NAME)){
				srcTableOwner = x.substring(SCHEMA_NAME.length());
				System.out.println("SCHEMA_NAME:"+srcTableOwner);
			} else if (x.contains(TABLE_NAME)){
				srcTableName = x.substring(TABLE_NAME.length());
				System.out.println("TABLE_NAME:"+srcTableName);
			} else if (x.contains(USER_QUERY)){
				user_query = x.substring(USER_QUERY.length());
				user_query_upper = user_query.toUpperCase();
				System.out.println("USER_QUERY:"+user_query);
				// The query is stored with the schema and table read so far, so SCHEMA_NAME and
				// TABLE_NAME lines must come before USER_QUERY; below, only the last USER_QUERY's
				// text is used.
				DbQueryInfo q = new DbQueryInfo(user_query, srcTableOwner, srcTableName);
				queryInfoList.add(q);
			} else if (x.contains(AUXTABLIST_QUERY)){
				auxTableListquery = x.substring(AUXTABLIST_QUERY.length());
				System.out.println("AUXTABLIST_QUERY:"+auxTableListquery);
			}  else if (x.contains(SRC_DB_NAME)){
				src_dbName = x.substring(SRC_DB_NAME.length());
				System.out.println("SRC_DB_NAME:"+src_dbName);
			} else if (x.contains(SRC_TNS_NAME)){
				src_tnsName = x.substring(SRC_TNS_NAME.length());
				System.out.println("SRC_TNS_NAME:"+src_tnsName);
			} else if (x.contains(SRC_TNS_ADMIN)){
				src_tnsAdmin = x.substring(SRC_TNS_ADMIN.length());
				System.out.println("SRC_TNS_NAME:"+src_tnsAdmin);
			} else if (x.contains(SRC_DB_USER)){
				src_dbUserName = x.substring(SRC_DB_USER.length());
				System.out.println("SRC_DB_USER:"+src_dbUserName);
			}
		}
		inFileReader.close();
		srcDbDataSource = new OracleDataSource();
		srcDbDataSource.setDatabaseName(src_dbName); 
		// The thin driver resolves the TNS alias in the URL through this JVM-wide property, so it
		// is set before the data source is used.
		if (src_tnsAdmin.length() > 0) {
			System.setProperty("oracle.net.tns_admin", src_tnsAdmin);
			System.out.println("m_tnsAdmin set to "+src_tnsAdmin);
		}
		String url = "jdbc:oracle:thin:@";
		if (src_tnsName.length() > 0) {
			url = url + src_tnsName;
		}else {
			throw new Exception ("TNS Name for source database required");				
		}
		System.out.println("Source url="+url);
		srcDbDataSource.setURL(url);
		src_dbProp.put("user",src_dbUserName);
		src_dbProp.put("password", srcDbConnectPassword);
		srcDbDataSource.setConnectionProperties( src_dbProp );
		System.out.println("Calling createNewPlatformInstance for source instance"+ " src_dbName" + src_dbName+";srcTableOwner="+srcTableOwner);
		platform = PlatformFactory.createNewPlatformInstance(srcDbDataSource);
		System.out.println("Calling readModelFromDatabase for source instance"+ " src_dbName" + src_dbName+";srcTableOwner="+srcTableOwner);
		db = platform.readModelFromDatabase(src_dbName, null, srcTableOwner, null);	

		StringBuffer bw = new StringBuffer();//writer for the file	
		
		bw.append("<TMMsg_DBArchiveDataPreviewResponse>\n");
		bw.append("<tableData>\n");
		
		// The query must contain SELECT, " FROM " and " WHERE " (case-insensitive, spaces
		// included). wherePart keeps " WHERE ..." with its leading space, so it can be appended
		// straight after a table name.
		int fromIndex = user_query_upper.indexOf(" FROM ");
		int whereIndex = user_query_upper.indexOf(" WHERE ");
		int selectIndex = user_query_upper.indexOf("SELECT");
		if (!( (fromIndex != -1 ) && (whereIndex != -1) && (selectIndex != -1) ) ) {
			throw new Exception ("Invalid QUERY entered:"+user_query);	
		}
		String selectPart = user_query.substring(0, fromIndex);
		String wherePart = user_query.substring(whereIndex);
		
		// "select a, b" is trimmed, uppercased and stripped of its first SELECT, giving " A, B".
		// That text is pasted into every history subquery and split on commas into the trimmed
		// names A and B.
		String columnsInSelect = selectPart.toUpperCase().trim().replaceFirst("SELECT", ""); 
			
		if (columnsInSelect.contains("*")) {
			throw new Exception ("Columns list of '*' is not supported; please select on specific columns");	
		}		
		StringTokenizer tokzr = new StringTokenizer(columnsInSelect, ",");
		ArrayList<String> colNameArray = new ArrayList<String>();
		while (tokzr.hasMoreElements()) {
			colNameArray.add(tokzr.nextToken().trim());
		}

		Class.forName(dbDriver);
		// rs1 stays open while the loop counts each table, so the counts run on their own
		// statement (stmt3); a new query on stmt1 would close rs1.
		try (Connection conn = DriverManager.getConnection(dbUrl, conProp)) {
		conn.setReadOnly(true);
		Statement stmt1 = conn.createStatement();
		Statement stmt2 = conn.createStatement();	
		
		System.out.println("auxTableListquery:"+auxTableListquery);
		ResultSet rs1 = stmt1.executeQuery(auxTableListquery);		

		String histQuery = "";
		int totalRows = 0;
		int columnCount = 0;
		Boolean colNameWritten = false;
		
		columnCount = colNameArray.size();
		if (!colNameWritten ) {
			bw.append("<columns val=\"CV_JOBID\"/>\n");
			bw.append("<columns val=\"CV_DATASOURCE\"/>\n");
			for (int i=0; i<columnCount; i++) {
				String colName = colNameArray.get(i);
				bw.append("<columns val=\""+colName+"\"/>\n");
			}
			colNameWritten = true;
		}
		int totalRowsInHistoryDb = 0;
		// Each auxiliary-list row is read as job id, table owner and table name. Each table adds
		// one UNION ALL branch tagged with its job id and 'ArchiveDB', and one COUNT(*) with the
		// same WHERE clause that feeds totalRowsInHistoryDb.
		while (rs1.next()) {
			int bkJobId = rs1.getInt(1);
			String auxTableUser = rs1.getString(2);
			String auxTableName = rs1.getString(3);
			if (histQuery.length() == 0) {
				histQuery = " SELECT * FROM ( SELECT A.*,ROWNUM as RNUM FROM (";
			} 
			else {
				histQuery = histQuery + " UNION ALL ";
			}
			histQuery = histQuery + " SELECT ROWID as myRowID, '"+bkJobId+ "' AS BkJobId,'ArchiveDB' AS DataSource,"+columnsInSelect+" FROM " + auxTableUser + "."+ auxTableName+wherePart;
			String rowCountSql = " SELECT COUNT(*) FROM " + auxTableUser + "."+ auxTableName+wherePart;
			Statement stmt3 = conn.createStatement();
			ResultSet rs3 = stmt3.executeQuery(rowCountSql);
			rs3.next();
			int nR = rs3.getInt(1);
			stmt3.close();
			System.out.println("Hist rows available for job "+bkJobId+" = "+nR);
			totalRowsInHistoryDb += nR;
		}

		// RNUM keeps sNum+1 to endRowNum-1 of the union ordered by ROWID. When the auxiliary list
		// is empty, histQuery is only this suffix, but it is never run, because the row total is
		// then 0.
		int sNum = startRowNum - 1;
		
		histQuery = histQuery + " ORDER BY myRowID ) A WHERE ROWNUM < "+(endRowNum)+" ) WHERE RNUM > "+sNum;
		
		System.out.println("Hist_query:"+histQuery);
		System.out.println("Total Hist rows from all jobs:"+totalRowsInHistoryDb);

		if (totalRowsInHistoryDb != 0) {
			ResultSet rs2 = stmt2.executeQuery(histQuery);
			// The columns are myRowID, BkJobId, DataSource, the n selected columns and RNUM. With
			// columnCount n+3, columns 2 to n+3 are read, so RNUM is left out; for n=2, col runs 1
			// to 4 and reads columns 2 to 5.
			columnCount += 3;
			
			while (rs2.next()) {
				 //there is data in the aux table
				String outLine = "";
				// column 1 is myRowID, which is not written out
				for (int col=1; col<columnCount; col++) {
					String v = ConvertUtils.convert(rs2.getObject(col+1));
					outLine += v+DELIMITER;
				
				}
				
				// size is the byte length of the delimited line in the platform charset, without
				// its newline.
				bw.append("<source_row size=\""+outLine.getBytes().length+"\" />\n");
					bw.append(outLine);
					bw.append("\n");
				
				totalRows++;
				// The Solr loop checks this same counter, so both sources together stop at
				// maxRows.
				if (totalRows >= maxRows) {
					System.out.println("Max rows reached.."+totalRows);
					break;
				}
			}
		} else {
			System.out.println("Not fetching the data from archive tables. Going to Solr");
		}
		
						System.out.println("Checking how much to fetch from Solr=>totalRowsInHistoryDb="+totalRowsInHistoryDb+";startRowNum="+startRowNum+";endROwNum="+endRowNum);
						 // History rows count as 1..T and Solr rows follow them. With T=30, start
						 // 11 and max 10, end 21 <= 31, so Solr gets 0 rows. With T=15, Solr
						 // supplies 21-1-15=5 rows from offset 0. With T=15 and start 21, start >
						 // T, so Solr supplies 10 rows from offset 21-1-15=5.
						 if (endRowNum <= totalRowsInHistoryDb + 1) {
							System.out.println("All needed rows fetched from History database=>totalRowsInHistoryDb="+totalRowsInHistoryDb+";endRowNum="+endRowNum);							
							maxRowsToObtainFromSolr = 0;
						} else if (startRowNum <= totalRowsInHistoryDb && endRowNum > totalRowsInHistoryDb){							
							System.out.println("Fetch "+(totalRowsInHistoryDb - startRowNum)+ " rows from History DB");
						    maxRowsToObtainFromSolr = endRowNum - 1 - totalRowsInHistoryDb;
						    solrStartingRow = 0;
						    System.out.println(" And "+maxRowsToObtainFromSolr+" rows from Solr starting from row "+solrStartingRow);
						} else {
								System.out.println("Fetch all required rows from Solr=>totalRowsInHistoryDb="+totalRowsInHistoryDb+";startRowNum="+startRowNum+";endROwNum="+endRowNum);
								maxRowsToObtainFromSolr = maxRows;
								solrStartingRow = startRowNum - 1 - totalRowsInHistoryDb;
								System.out.println("Fetch all required rows (max)"+maxRowsToObtainFromSolr+" starting from "+solrStartingRow+" from Solr");
						}
					
						System.out.println("Calling DatabaseAdditionalInfo");
						DatabaseAdditionalInfo dbInfo = new DatabaseAdditionalInfo();
						System.out.println("Calling processDatabase");
						dbInfo.processDatabase(db);	
						SQLSelectToSolrQuery stsq = new SQLSelectToSolrQuery(dbInfo);
						stsq.setNumRows(maxRowsToObtainFromSolr);
						stsq.setStartRow(solrStartingRow);
						SolrWrapper.setUrl(solrUrl);
						SolrWrapper.setUser(solrUser);
						SolrWrapper.setPassword(solrPassword);
						System.out.println("Calling SQL Convert");
						stsq.singleSelectToSolrQuery(user_query, true);
						System.out.println("Calling runSolrQuery");
						
						// The Solr query runs even when no rows are wanted from it, because
						// getNumFound feeds the totalRows element; docs.size() is only this page.
						SolrDocumentList docs = stsq.runSolrQuery(false);
						
						String resultLog = stsq.getLogString();
						long nDocsTotal = docs.getNumFound();
						System.out.println("nDocsTotal=<"+nDocsTotal+">   LogString="+resultLog);
						long nDocsFound = docs.size();
						System.out.println("nDocsFound="+nDocsFound);
						if (maxRowsToObtainFromSolr > 0) {
							// The call fails only when neither source produced a row.
							if((nDocsFound < 1) && (totalRows == 0)) {
								throw new Exception ("No rows found in History database and Solr/Lucene matching the query entered");	
							 }
							
							for (int i=0;i<nDocsFound;i++) {
								SolrDocument row = docs.get(i);
								SolrWrapper.fixDocument(row);
								System.out.println(row);
								// Documents whose job id is missing or 0 are skipped and do not
								// count toward maxRows.
								Long longObj = (Long)row.getFieldValue(SolrWrapper.getJobIdFieldName());
								long bkJobId = 0;
								if (longObj != null) {
									bkJobId = longObj;
								} 
								if(bkJobId == 0)
								{	
									System.out.println("JobID is not.. Skipping the document");
									continue;
								}
								 String outLine = "" + bkJobId + DELIMITER + "SolrIndex"+DELIMITER;
								 for (int j=0; j<colNameArray.size(); j++) {
									 String colName = colNameArray.get(j);
									 colName = srcTableOwner + "." + srcTableName + "." + colName;
									 String key = "";
									 // find the document field whose name without its type suffix matches the column
									 for (Iterator<String> s_itr = row.getFieldNames().iterator(); s_itr.hasNext();) {
										 key = s_itr.next();
										 System.out.println("found:" + key);
										 // A field is matched to OWNER.TABLE.COLUMN, ignoring
										 // case. For example, "HR.EMP.FIRST_NAME_s" loses "_s" and
										 // matches FIRST_NAME of HR.EMP, while a name with no '_'
										 // is compared whole. If no field matches, key ends empty
										 // and an empty value is written.
										 if ((key.lastIndexOf('_') < 0 ? key : key.substring(0,key.lastIndexOf('_'))).equalsIgnoreCase(colName)) {
											 break;
										 }
										 key = "";
									 }
									 String value = "";
									 if (key.length() > 0) {
										value = row.getFieldValue(key).toString();
									 }
									 System.out.println(colName + " = "+value);
									 outLine += value + DELIMITER;
								
								 }
								
								 
								 outLine += "\n";
								 
								 // Here outLine already ends with its newline, so this size counts
								 // it.
								 bw.append("<source_row size=\""+outLine.getBytes().length+"\" />\n");
									bw.append(outLine);
									
									totalRows++;
									if (totalRows >= maxRows) {
										System.out.println("Not adding more from Solr beyond max rows "+totalRows);
										break;
									}
							}// end of for loop on nDocs				
				    	}
				    	
					bw.append("</tableData>\n");
					// This adds Solr's full match count, not just the rows written.
					bw.append ("<totalRows val=\""+(totalRowsInHistoryDb+nDocsTotal)+"\" />\n");
					bw.append ("</TMMsg_DBArchiveDataPreviewResponse>\n");
					System.out.println("Write into "+outFile+" ; Size="+bw.length());
					// The response is held in memory until now, so an earlier exception leaves
					// outFile unwritten by this call.
					FileWriter fw = new FileWriter(outFile);
					fw.write(bw.toString());
					fw.close();
		}
	}
	
		/**
		 * Reassigned on each fetchData call and read only within it.
		 */
		private static OracleDataSource srcDbDataSource;
		private static Database db;
		private static Platform platform;
}
