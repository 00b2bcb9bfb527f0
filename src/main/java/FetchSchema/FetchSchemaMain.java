/*
 * Command-line tool that reads flags into static fields, builds an Oracle thin JDBC URL and
 * connection properties, then runs the one mode chosen by -mode. SCHEMA_DETAILS reads a DdlUtils
 * model of the database and writes it as XML. AR_CONFIG reads a model, makes sure the driving
 * table is in it, and hands it to DbArchivingDescriptor to write traversal trees. The list,
 * preview and content-index modes pass the same URL and properties to other classes. All state is
 * static, so parseArgs must run first, then main's connection setup, then a mode method; on any
 * exception main writes an App_GenericResp error XML to the output file when one is known and
 * exits with -1.
 */
package FetchSchema;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FetchSchemaMain {
	/**
	 * Built and configured in main. Both model-reading methods depend on it, so they must not be
	 * called before main has set its URL and properties.
	 */
	private static OracleDataSource  dataSource;
	
	/**
	 * Each -mode string maps to one constant, except that SCHEMA_LIST and SCHEMA_DETAILS map to
	 * FETCH_SCHEMA_LIST and FETCH_SCHEMA_DETAILS; UNKNOWN_MODE is never produced by parsing.
	 */
	public enum FetchLevel {
		FETCH_SCHEMA_LIST, FETCH_SCHEMA_DETAILS, FETCH_PREVIEW_DATA, AR_CONFIG, CREATE_CONTENT_INDEX, QUERY_CONTENT_INDEX, UNKNOWN_MODE
	}
	/**
	 * Stays UNKNOWN_MODE when -mode is missing or its value matches none of the accepted strings,
	 * and main then throws.
	 */
	private static FetchLevel m_fetchLevel=FetchLevel.UNKNOWN_MODE;
	private static String m_dbName;
	private static String m_hostName;
	private static String m_dbConnectUserName;
	private static String m_dbConnectPassword;
	/**
	 * Used only when no -tnsName is given, because the TNS form of the URL carries no host or
	 * port.
	 */
	private static String m_listnerPort="1521";
	/**
	 * Never set from the command line; only the marker file checked in
	 * FetchSchemaDetailsAndArConfig turns it on.
	 */
	private static boolean m_fetchAllSchemas=false;
	private static String  m_tnsAdmin="";
	private static String	m_tnsName="";
	/**
	 * Held in upper case; empty means no schema filter when the model is read.
	 */
	private static String	m_schemaToFetch="";
	/**
	 * Empty means the model-reading modes derive a /tmp path, and that derived path is also where
	 * main writes an error response if a later step fails.
	 */
	private static String m_outfile="";
	/**
	 * Assigned only by the two model-reading methods; other modes pass it along as it stands.
	 */
	private static Database db;
	private static Platform platform;
		
	/**
	 * Also copied into m_previewTableName, so one flag serves both AR_CONFIG and preview mode.
	 */
	private static String m_drivingTableName="";
	private static boolean m_addParentsOfTargetTable=false;
	/**
	 * Each of these level limits starts at -1 and is passed unchanged to DbArchivingDescriptor
	 * unless its flag is given.
	 */
	private static int  m_maxLevelParentsOfTargetTable=-1;
	private static boolean m_addChildrenOfTargetTable=false;
	private static int  m_maxLevelChildrenOfTargetTable=-1;
	private static boolean m_addParentsOfTargetsChildren=false;
	private static int  m_maxLevelParentsOfTargetsChildren=-1;
	private static boolean m_addChildrenOfParentTable=false;
	private static int  m_maxLevelChildrenOfParentTable=-1;
	//following for Preview Data
	private static String m_previewTableName;
	private static String m_previewSchemaName;
	/**
	 * The start row and page size are shared by preview mode and QUERY_CONTENT_INDEX.
	 */
	private static int m_previewStartRow=1;
	private static int m_previewPageSize=10;
	/**
	 * Left at the int default of 0 when -previewMaxBuffSize is absent.
	 */
	private static int m_previewMaxBuffSize;
	private static String m_whereClause="";
	private static String m_ContentIndexInFile;
	private static String m_srcDbConnectPassword;
	/**
	 * Built once in main and reused for the extra connection in AR_CONFIG and by every delegate
	 * mode.
	 */
	private static String m_dbURL;
	private static  Properties m_ConnProperties;
	/**
	 * One pass over the tokens: each recognised flag consumes the token after it, unknown tokens
	 * are skipped, and a repeated flag keeps its last value. Order matters where flags share
	 * fields: "-previewSchemaName x -schema hr" leaves the preview schema as "HR", because -schema
	 * copies its value over it. Reversing the two flags leaves it as "x".
	 */
	public  static void parseArgs(String[] args) throws Exception  { 
		System.out.println(Arrays.toString(args));
		for (int i=0;i<args.length;i++) {
			if (args[i].equals("-mode")) {
				// Advancing i here makes the loop's own i++ step past the consumed value.
				i++;
				// A flag given as the last token has no value, so parsing stops with an exception
				// that main turns into an error response.
				if (i>=args.length) {
					System.out.println("-mode on commandline should be followed by SCHEMA_LIST or SCHEMA_DETAILS");
					throw new Exception("Invalid comamd line. missing mode");
				}
				// A value matching none of these strings leaves m_fetchLevel as it was.
				if (args[i].equals("SCHEMA_LIST")) 
					m_fetchLevel=FetchLevel.FETCH_SCHEMA_LIST;
				else if (args[i].equals("SCHEMA_DETAILS")) 
					m_fetchLevel=FetchLevel.FETCH_SCHEMA_DETAILS;
				else if (args[i].equals("FETCH_PREVIEW_DATA")) 
					m_fetchLevel=FetchLevel.FETCH_PREVIEW_DATA;
				else if (args[i].equals("AR_CONFIG")) 
					m_fetchLevel=FetchLevel.AR_CONFIG;
				else if (args[i].equals("CREATE_CONTENT_INDEX")) 
					m_fetchLevel=FetchLevel.CREATE_CONTENT_INDEX;
				else if (args[i].equals("QUERY_CONTENT_INDEX")) 
					m_fetchLevel=FetchLevel.QUERY_CONTENT_INDEX;
			}
			if (args[i].equals("-host")) {
				i++;
				if (i>=args.length) {
					System.out.println("-host on commandline should be followed by hostName");
					throw new Exception("Invalid comamd line. missing Hostname");
				}
				m_hostName=args[i];
			}
			if (args[i].equals("-database")) {
				i++;
				if (i>=args.length) {
					System.out.println("-database on commandline should be followed by dbName");
					throw new Exception("Invalid comamd line. missing dbName");
				}
				m_dbName=args[i];
			}	
			if (args[i].equals("-user")) {
				i++;
				if (i>=args.length) {
					System.out.println("-user on commandline should be followed by dbConnectUserNameName");
					throw new Exception("Invalid comamd line. missing dbConnectUserNameName");
				}
				m_dbConnectUserName=args[i];
			}	
			if (args[i].equals("-password")) {
				i++;
				if (i>=args.length) {
					System.out.println("-password on commandline should be followed by dbConnectPassword");
					throw new Exception("Invalid comamd line. missing dbConnectPassword");
				}
				m_dbConnectPassword=args[i];
			}	
			if (args[i].equals("-srcPassword")) {
				i++;
				if (i>=args.length) {
					System.out.println("-password on commandline should be followed by dbConnectPassword");
					throw new Exception("Invalid comamd line. missing dbConnectPassword");
				}
				m_srcDbConnectPassword=args[i];
			}	
			if (args[i].equals("-port")) {
				i++;
				if (i>=args.length) {
					System.out.println("-port on commandline should be followed by listner listnerPort");
					throw new Exception("Invalid comamd line. missing listnerPort");
				}
				m_listnerPort=args[i];
			}	
			if (args[i].equals("-schema")) {
				i++;
				if (i>=args.length) {
					System.out.println("-schema on commandline should be followed by schema to fetch");
					throw new Exception("Invalid comamd line. missing schema name");
				}
				// Upper-cased, so "hr" is looked up as "HR"; the driving table name below is kept
				// exactly as typed.
				m_schemaToFetch=args[i].toUpperCase();
				m_previewSchemaName=m_schemaToFetch;
			}	
			if (args[i].equals("-drivingTableName")) {
				i++;
				if (i>=args.length) {
					System.out.println("-drivingTableName on commandline should be followed by drivingTableName");
					throw new Exception("Invalid comamd line. missing drivingTableName");
				}
				m_drivingTableName=args[i];
				m_previewTableName=m_drivingTableName;
			}	
			if (args[i].equals("-outFile")) {
				i++;
				if (i>=args.length) {
					System.out.println("-outFile on commandline should be followed by output file pathname to write");
					throw new Exception("Invalid comamd line. missing output file name");
				}
				m_outfile=args[i];
			}	
			if (args[i].equals("-tnsName")) {
				i++;
				if (i>=args.length) {
					System.out.println("-tnsName on commandline should be followed by tnsName");
					throw new Exception("Invalid comamd line. missing tnsName");
				}
				m_tnsName=args[i];
			}
			if (args[i].equals("-tnsAdmin")) {
				i++;
				if (i>=args.length) {
					System.out.println("-tnsName on commandline should be followed by tnsAdmin");
					throw new Exception("Invalid comamd line. missing tnsAdmin");
				}
				m_tnsAdmin=args[i];
			}	
			
			if (args[i].equals("-addParentsOfTarget")) {
				i++;
				if (i>=args.length) {
					System.out.println("-addParentsOfTarget on commandline should be followed by addParentsOfTarget Y or N");
					throw new Exception("Invalid comamd line. missing addParentsOfTarget");
				}
				// Only "Y" in either case gives true; any other value, such as "yes", gives false.
				m_addParentsOfTargetTable=(args[i].equalsIgnoreCase("Y"))? true : false;
			}
			if (args[i].equals("-maxParentsOfTarget")) {
				i++;
				if (i>=args.length) {
					System.out.println("-maxParentsOfTarget on commandline should be followed by maxParentsOfTargetTable");
					throw new Exception("Invalid comamd line. missing maxParentsOfTarget");
				}
				// Integer.valueOf throws NumberFormatException on text such as "two", which
				// reaches main's catch like any other parse error.
				m_maxLevelParentsOfTargetTable =Integer.valueOf(args[i]);
			}
			if (args[i].equals("-addChildrenOfTarget")) {
				i++;
				if (i>=args.length) {
					System.out.println("-addChildrenOfTarget on commandline should be followed by addChildrenOfTargetTable");
					throw new Exception("Invalid comamd line. missing addChildrenOfTargetTable");
				}
				m_addChildrenOfTargetTable=(args[i].equalsIgnoreCase("Y"))? true : false;
			}
			if (args[i].equals("-maxChildrenOfTarget")) {
				i++;
				if (i>=args.length) {
					System.out.println("-maxChildrenOfTargetTable on commandline should be followed by maxLevelChildrenOfTargetTable");
					throw new Exception("Invalid comamd line. missing maxChildrenOfTargetTable");
				}
				m_maxLevelChildrenOfTargetTable =Integer.valueOf(args[i]);
			}
			
			if (args[i].equals("-addParentsOfTargetsChildren")) {
				i++;
				if (i>=args.length) {
					System.out.println("-addParentsOfTargetsChildren on commandline should be followed by addParentsOfTargetsChildren");
					throw new Exception("Invalid comamd line. missing addParentsOfTargetsChildren");
				}
				m_addParentsOfTargetsChildren=(args[i].equalsIgnoreCase("Y"))? true : false;
			}
			if (args[i].equals("-maxParentsOfTargetsChildren")) {
				i++;
				if (i>=args.length) {
					System.out.println("-maxParentsOfTargetsChildren on commandline should be followed by m_maxLevelParentsOfTargetsChildren");
					throw new Exception("Invalid comamd line. missing m_maxLevelParentsOfTargetsChildren");
				}
				m_maxLevelParentsOfTargetsChildren =Integer.valueOf(args[i]);
			}
			if (args[i].equals("-addChildrenOfParent")) {
				i++;
				if (i>=args.length) {
					System.out.println("-addChildrenOfParent on commandline should be followed by m_addChildrenOfParentTable");
					throw new Exception("Invalid comamd line. missing addChildrenOfParent");
				}
				m_addChildrenOfParentTable=(args[i].equalsIgnoreCase("Y"))? true : false;
			}
			if (args[i].equals("-maxLevelChildrenOfParent")) {
				i++;
				if (i>=args.length) {
					System.out.println("-maxLevelChildrenOfParent on commandline should be followed by m_maxLevelChildrenOfParentTable");
					throw new Exception("Invalid comamd line. missing maxLevelChildrenOfParent");
				}
				m_maxLevelChildrenOfParentTable=Integer.valueOf(args[i]);
			}
			
			if (args[i].equals("-previewSchemaName")) {
				i++;
				if (i>=args.length) {
					System.out.println("-previewSchemaName on commandline should be followed by m_previewSchemaName");
					throw new Exception("Invalid comamd line. missing previewSchemaName");
				}
				m_previewSchemaName=args[i];
			}
			if (args[i].equals("-previewTableName")) {
				i++;
				if (i>=args.length) {
					System.out.println("-previewTableName on commandline should be followed by m_previewTableName");
					throw new Exception("Invalid comamd line. missing previewTableName");
				}
				m_previewTableName=args[i];
			}
			if (args[i].equals("-previewStartRow")) {
				i++;
				if (i>=args.length) {
					System.out.println("-previewStartRow on commandline should be followed by m_previewStartRow");
					throw new Exception("Invalid comamd line. missing previewStartRow");
				}
				m_previewStartRow=Integer.valueOf(args[i]);
			}
			if (args[i].equals("-previewPageSize")) {
				i++;
				if (i>=args.length) {
					System.out.println("-previewPageSize on commandline should be followed by previewPageSize");
					throw new Exception("Invalid comamd line. missing previewPageSize");
				}
				m_previewPageSize=Integer.valueOf(args[i]);
			}
			if (args[i].equals("-previewMaxBuffSize")) {
				i++;
				if (i>=args.length) {
					System.out.println("-previewMaxBuffSize on commandline should be followed by previewMaxBuffSize");
					throw new Exception("Invalid comamd line. missing previewMaxBuffSize");
				}
				m_previewMaxBuffSize=Integer.valueOf(args[i]);
			}
			if (args[i].equals("-queryWhereClause")) {
				i++;
				if (i>=args.length) {
					System.out.println("-queryWhereClause on commandline should be followed by queryWhereClause");
					throw new Exception("Invalid comamd line. missing queryWhereClause");
				}
				m_whereClause=args[i];
			}
			if (args[i].equals("-queryWhereClauseFile")) {
				i++;
				if (i>=args.length) {
					System.out.println("-queryWhereClauseFile on commandline should be followed by queryWhereClauseFile");
					throw new Exception("Invalid comamd line. missing queryWhereClauseFile");
				}
				// Lines are joined with a space, so "a = 1" and "AND b = 2" on two lines
				// become "a = 1 AND b = 2". This replaces any earlier -queryWhereClause.
				String fileName=args[i];
				// A missing file throws FileNotFoundException out of parseArgs.
				BufferedReader in = new BufferedReader(new FileReader(new File(fileName)));
            	String  x= "";
            	m_whereClause="";
            	x = in.readLine();
            	while ( x!= null) {
            		m_whereClause+=(m_whereClause.isEmpty() ? "" : " ")+x;
            		x = in.readLine();	              		
            	}
            	in.close();
            	System.out.println("Query from file set:" + m_whereClause);
            }
			if (args[i].equals("-contentIndexInFile")) {
				i++;
				if (i>=args.length) {
					System.out.println("-contentIndexInFile on commandline should be followed by contentIndexInFile");
					throw new Exception("Invalid comamd line. missing contentIndexInFile");
				}
				m_ContentIndexInFile=args[i];
				System.out.println("m_ContentIndexInFile set:"+m_ContentIndexInFile);
			}
		}	
	}
	
	/**
	 * Needs dataSource from main. With no -schema the model is read for every schema; otherwise
	 * only for m_schemaToFetch. When no -outFile is given the path comes from the names: database
	 * ORCL with schema HR gives /tmp/ORCL.HR.schema.xml, and ORCL with no schema gives
	 * /tmp/ORCL.m_schemaToFetch.xml. Because m_outfile is updated in place, an error after this
	 * point is written to the derived path.
	 */
	public static void FetchSchemaDetails() throws Exception {
		System.out.println("*****Starting FetchSchemaDetails*****");
		System.out.println("*****Before createNewPlatformInstance*****");
		platform = PlatformFactory.createNewPlatformInstance(dataSource);
		System.out.println("*****Before readModelFromDatabase*****");
			if (m_schemaToFetch.length()==0)
				db = platform.readModelFromDatabase(m_dbName,null,null,null);
			else
				db = platform.readModelFromDatabase(m_dbName,null,m_schemaToFetch,null);			
			if (m_outfile.length()==0) {
				m_outfile="/tmp/"+m_dbName;
				if (m_schemaToFetch.length()==0) {
					m_outfile+=".m_schemaToFetch.xml";
				}
				else
					m_outfile+="."+m_schemaToFetch +".schema.xml";
			}
			System.out.println("*****Before writeDatabaseToXML *****");
			writeDatabaseToXML(db, m_outfile);
			System.out.println("*****"+ m_outfile + " written********");
	}	
	
	public static void FetchSchemaDetailsAndArConfig() throws Exception {
		System.out.println("*****Starting FetchSchemaDetailsAndArConfig*****");
		System.out.println("*****Before createNewPlatformInstance*****");
		// The platform is created from dataSource, so main must have set its URL and properties
		// first.
		platform = PlatformFactory.createNewPlatformInstance(dataSource);
		System.out.println("*****calling setLoadOnlyTablesWithForeignKeys");
		// Set before readModelFromDatabase so the read runs with this setting.
		platform.setLoadOnlyTablesWithForeignKeys(true);
		System.out.println("*****Before readModelFromDatabase*****");
		// presence of this marker file forces reading all schemas
		if(new File("/tmp/cv_reg_fetchAllSchemas").exists()) {
			m_fetchAllSchemas=true;
			System.out.println("***** /tmp/cv_reg_fetchAllSchemas present ***");
		}
		if (m_schemaToFetch.length()==0 ||  m_fetchAllSchemas)
			db = platform.readModelFromDatabase(m_dbName,null,null,null);
		else
			db = platform.readModelFromDatabase(m_dbName,null,m_schemaToFetch,null);
			// Same default-path rule as FetchSchemaDetails; it is applied before the driving-table
			// check, so even the missing-driving-table error is written to the derived path.
			if (m_outfile.length()==0) {
				m_outfile="/tmp/"+m_dbName;
				if (m_schemaToFetch.length()==0) {
					m_outfile+=".m_schemaToFetch.xml";
				}
				else
					m_outfile+="."+m_schemaToFetch +".schema.xml";
			}

			// The model is already read when this check runs, so an absent -drivingTableName is
			// reported only after the database read.
			if (m_drivingTableName.length()>0) {
				// When the model read left out the driving table, it is fetched on its own so that
				// the descriptor always has a root table.
				if (db.findTable(m_drivingTableName,false, m_schemaToFetch) == null) {
						// Loads the Oracle driver class before DriverManager looks up a driver for
						// the thin URL.
						Class.forName("oracle.jdbc.OracleDriver");
						Connection conn=DriverManager.getConnection(m_dbURL, m_ConnProperties);
						// Only schema and name are filled in; readDummyTable uses this connection
						// to return the table that is added to the model.
						Table t = new Table();
	        			t.setSchema(m_schemaToFetch);
	        			t.setName(m_drivingTableName);
	        			System.out.println("Read drivingTable <"+m_schemaToFetch+"."+m_drivingTableName );
	        			db.addTable(platform.getModelReader().readDummyTable(conn, t));
	        			conn.close();
				}
				
				// Takes the model, the root table and all eight parent/child switches and level
				// limits exactly as parsed.
				DbArchivingDescriptor archDesc = new DbArchivingDescriptor(db,m_schemaToFetch,m_drivingTableName,
						m_addParentsOfTargetTable, m_maxLevelParentsOfTargetTable, 
						m_addChildrenOfTargetTable, m_maxLevelChildrenOfTargetTable,
						m_addParentsOfTargetsChildren, m_maxLevelParentsOfTargetsChildren,
						m_addChildrenOfParentTable, m_maxLevelChildrenOfParentTable);
							
				// On a write failure the descriptor's cleanup runs before the exception is
				// rethrown to main, which then writes the error response.
				try {
					archDesc.writeArchiveTraversalTree(m_outfile);
				} catch (Exception e) {
					e.printStackTrace();
					archDesc.cleanup();
					throw e;
				}
				
			  System.out.println("***** Trees written to:"+m_outfile + "********");
			  return;
			} else  {
				System.out.println("***** Error: Driving table name not given..*******");
				throw new Exception("Driving table name not given.");
				
			}
	}		
			
		
	/**
	 * Xml mode is a static Database setting, switched on only around the write and then switched
	 * back off.
	 */
	public static void writeDatabaseToXML(Database db, String fileName)
	{
		Database.setXmlMode(true);
		new DatabaseIO().write(db, fileName);
		Database.setXmlMode(false);
	}
	
	/**
	 * Exit status is -1 after any error, and 0 after a mode completes.
	 */
	public static void main(String[] args) {
		// Exceptions from parsing, connecting or any mode all end in the single catch below.
		try {
			parseArgs(args);

				// A user of "/", or no user, needs no password. Any other user without -password must
				// have CV_ORA_INST_PASSWORD set.
				if (m_dbConnectPassword == null || m_dbConnectPassword.length()<1) {
					if (m_dbConnectUserName != null && ! m_dbConnectUserName.equals("/")) {
						m_dbConnectPassword=System.getenv("CV_ORA_INST_PASSWORD");
						if (m_dbConnectPassword == null || m_dbConnectPassword.length()<1) {
							System.out.println("Unable to get connect user's password");
							throw new Exception("Unable to get connect user's password");
						}
					}
				}
				// Read after argument parsing, so this environment value, when set, replaces any
				// -srcPassword given on the command line.
				if (System.getenv("CV_ORA_SRC_PASSWORD") != null)
					m_srcDbConnectPassword=System.getenv("CV_ORA_SRC_PASSWORD");
			
			System.out.println("*****After parseArgs***** m_fetchLevel ="+ m_fetchLevel);
			// Created after the password rules above so the connection properties hold the final
			// values.
			dataSource=new OracleDataSource();
		
			dataSource.setDatabaseName(m_dbName);
			// Set as a system property before any connection is opened, so TNS name resolution can
			// read it.
			if (m_tnsAdmin.length()>0) {
				System.setProperty("oracle.net.tns_admin",m_tnsAdmin);
				System.out.println("m_tnsAdmin set to "+m_tnsAdmin);
			}
			// Host form example: host db1, default port 1521, database ORCL gives
			// jdbc:oracle:thin:@db1:1521:ORCL; with -tnsName SALES the URL is
			// jdbc:oracle:thin:@SALES, ignoring host and port.
			m_dbURL="jdbc:oracle:thin:@";
			if (m_tnsName.length()>0)
				m_dbURL+= m_tnsName;
			else
				m_dbURL+=m_hostName+":"+m_listnerPort+":"+m_dbName;
			System.out.println("url="+m_dbURL);
			dataSource.setURL(m_dbURL);
	        m_ConnProperties = new Properties();
	        // A null user or "/" leaves the properties empty, so no user or password is sent.
	        if (m_dbConnectUserName == null || m_dbConnectUserName.equals("/")) {
	        	System.out.println("Not setting connect user. Given name="+m_dbConnectUserName);
	        } else {
	        	// An empty user name is not stored.
	        	if (m_dbConnectUserName != null && m_dbConnectUserName.length()>0) {
	        		m_ConnProperties.put ("user", m_dbConnectUserName);
	        	}
                if (m_dbConnectPassword != null && m_dbConnectPassword.length()>0) {
					m_ConnProperties.put ("password", m_dbConnectPassword);
				}
	        	System.out.println("set connect user ="+m_dbConnectUserName) ;
	        }
	         // The same Properties object is handed to the delegate modes below, so they connect
	         // with identical credentials.
	         dataSource.setConnectionProperties(m_ConnProperties);
			 if(m_fetchLevel == FetchLevel.FETCH_SCHEMA_DETAILS) {
					System.out.println("*****Starting FetchSchemaDetails*****");
					FetchSchemaDetails();
			} else if(m_fetchLevel==FetchLevel.FETCH_SCHEMA_LIST) {
				System.out.println("*****Starting FetchSchemaList*****");
				FetchSchemaList.getSchemaList(m_dbURL, "oracle.jdbc.OracleDriver", m_ConnProperties, m_outfile);
			} else if(m_fetchLevel==FetchLevel.AR_CONFIG) {
					System.out.println("*****Starting Fetch Ar Config*****");
					FetchSchemaDetailsAndArConfig();
			} else if(m_fetchLevel==FetchLevel.FETCH_PREVIEW_DATA) {
					System.out.println("*****Starting FetchPreviewData***** Schema:"+m_previewSchemaName+";Table:"+m_previewTableName);
					System.out.println("*****previewStartRow:"+m_previewStartRow+";previewmaxRow:"+m_previewPageSize);
					FetchPreviewData.getData(m_dbURL, "oracle.jdbc.OracleDriver", m_ConnProperties, db, m_previewSchemaName, m_previewTableName, m_whereClause, 
						m_previewStartRow, m_previewPageSize, m_previewMaxBuffSize, m_outfile);
			} else if(m_fetchLevel == FetchLevel.CREATE_CONTENT_INDEX) {
				System.out.println("*****Starting SendDataToSolr*****");
				// This mode receives the user and password as separate strings instead of the
				// properties object.
				SendDataToSolr.sendData(m_dbURL, m_dbConnectUserName,m_dbConnectPassword, "oracle.jdbc.OracleDriver", m_ContentIndexInFile, m_outfile);
			} else if (m_fetchLevel==FetchLevel.QUERY_CONTENT_INDEX) {
					System.out.println("*****Starting FetchDataFromSolr*****");
					// The source password here may come from the CV_ORA_SRC_PASSWORD environment
					// value read earlier.
					FetchDataFromSolr.fetchData(m_dbURL, m_dbConnectUserName,m_dbConnectPassword, m_srcDbConnectPassword,"oracle.jdbc.OracleDriver", m_ConnProperties, m_ContentIndexInFile, m_previewStartRow, m_previewPageSize, m_outfile);
			} else {
				throw new Exception("Unknown fetch mode. Should either be FETCH_SCHEMA_LIST or FETCH_SCHEMA_DETAILS or FETCH_PREVIEW_DATA; Found m_fetchLevel ="+ m_fetchLevel );
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.toString());
			// Falls back from the message to toString so the error response always carries some
			// text.
			String retString=e.getMessage();
			if (retString == null) {
				retString=e.toString();
				if (retString==null)
					retString="Unknown exception caught";
			}
			// The error response is written only when an output path exists, either from -outFile
			// or derived by a model-reading method before the failure.
			if (m_outfile.length()>0) {
			
				 try {
					// FileWriter replaces any partial output already in the file, so the file
					// holds only the error response.
					BufferedWriter writer = new BufferedWriter( new FileWriter( m_outfile));
					System.out.println("Opened file to write: " + m_outfile);
					System.out.println("Message="+retString);
					//Dom processing
					DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = dbf.newDocumentBuilder();
					Document doc=builder.newDocument();
					// The response is a single element whose errorCode is "1" and whose
					// errorMessage holds the text chosen above.
					Element element=doc.createElement("App_GenericResp");
					element.setAttribute("errorCode","1");
					element.setAttribute("errorMessage",retString);
					doc.appendChild(element);
					writer.write(printXML(doc));
					writer.newLine();			
					System.out.println("Closing file " +m_outfile);
					writer.close();
					System.out.println("Saved error resp into " + m_outfile);
					// Exits here after a successful write; a failure to write exits with -1 in the
					// catch below.
					System.exit(-1);
				 } catch (Exception x) {
				 	System.out.println("Unable to save error into " + m_outfile);
				 	System.out.println("x.message="+x.getMessage());
				 	x.printStackTrace();
				 	System.exit(-1);
				 	
				 }
				 	
			}
			// Reached only when there is no output path, giving the same -1 status without a
			// response file.
			System.exit(-1);
		}
		System.out.println("No exceptions..Exit with 0 return code");
		// Only a mode that returns without throwing reaches the 0 exit status.
		System.exit(0);
	}
	/**
	 * Runs an identity transform with indenting to turn the DOM into a string, echoes it to
	 * stdout, and returns null if the transform fails.
	 */
	static String printXML(Document doc){
		try{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			String xmlString = result.getWriter().toString();
			System.out.println(xmlString);
			return xmlString;
        }catch(Exception e){
                e.printStackTrace();
                return null;
        }
	}
}
