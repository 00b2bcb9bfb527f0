/*
 * Writes each schema outside the exclusion list that has tables of type TABLE, with its table
 * names, to an XML-like file. It walks JDBC table metadata and opens a new schemaTableMapping
 * element whenever the schema changes. Failures are printed and rethrown.
 */
package FetchSchema;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class FetchSchemaList {
	/**
	 * Schemas whose tables are left out, matched by exact, case-sensitive name.
	 */
	private static List<String> System_Schemas_To_Exclude = Arrays.asList("ANONYMOUS", "APEX_030200", "APEX_PUBLIC_USER",  
			"APPQOSSYS", "BI", "CTXSYS", "DBSNMP", "DIP", "EXFSYS", "FLOWS_FILES", "IX", "MDDATA", 
			 "MDSYS", "MGMT_VIEW", "OE", "OLAPSYS", "ORACLE_OCM", "ORDDATA", "ORDPLUGINS", 
			"ORDSYS", "OUTLN", "OWBSYS", "OWBSYS_AUDIT", "SI_INFORMTN_SCHEMA", 
			"SPATIAL_CSW_ADMIN_USR", "SPATIAL_WFS_ADMIN_USR", "SYS", "SYSMAN", 
			"SYSTEM", "WK_TEST", "WKSYS", "WKPROXY", "WMSYS", "XDB", "XS$NULL",
			"FLOWS_30000","FLOWS_FILES"
			);
	public static void getSchemaList(String url, String driver, Properties conProp, String outFile) throws Exception {
		
		try {
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
						
				Class.forName(driver);
				try (Connection conn = DriverManager.getConnection(url, conProp)) {
				conn.setReadOnly(true);
				
				DatabaseMetaData metaData = conn.getMetaData();
				String [] tableTypes = {"TABLE"};
				bw.write("<Ida_GetSchemaTableMappingResp>\n");
				ResultSet allTables  = metaData.getTables(null, null,"%", tableTypes );
				// "null" marks that no element is open yet. The grouping relies on getTables
				// returning rows ordered by schema, as JDBC specifies, so each schema's tables
				// arrive together.
				String prevSchema = "null";
				System.out.println("System_Schemas_To_Exclude:"+System_Schemas_To_Exclude);
				while (allTables.next()) {
					
					String schemaN = allTables.getString("TABLE_SCHEM");
					
					if (System_Schemas_To_Exclude.contains(schemaN)) {
						continue;
					} 
		        	
					String tableN = allTables.getString("TABLE_NAME");
					
		        	if (!schemaN.equals(prevSchema)) {
		        		
		        		if (!prevSchema.equals("null")) {
		        			bw.write("</schemaTableMapping>\n");
		        		}
		        		bw.write("<schemaTableMapping schema=\""+ schemaN + "\">\n");
		        	}
		        	
		        	prevSchema = schemaN;
		        	bw.write("<table val=\""+tableN+"\"/>\n");		        	
				}
				
				// Closes the last open element; when no table qualifies, the response holds no
				// mapping at all.
				if (!prevSchema.equals("null")) {
        			bw.write("</schemaTableMapping>\n");
				}
				
				bw.write("</Ida_GetSchemaTableMappingResp>\n");
				bw.close();
				conn.close();
				}
				}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}	
		System.out.println ("############end#############################");
	
	}
}
