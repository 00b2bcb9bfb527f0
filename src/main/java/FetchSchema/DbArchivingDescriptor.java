/*
 * Walks the foreign-key graph around a driving table and writes it as nested XML-like tags to one
 * output file, for use as an archiving description. The constructor builds a
 * DatabaseAdditionalInfo from the model. writeArchiveTraversalTree opens one App_ArTable element
 * per driving table, then calls insertChildren and insertParents. Those two recurse into each
 * other, sharing a slash-delimited path of long names to stop cycles and a visit-count map to
 * expand each directed table pair only once. Every tag goes through writeToOutFile, which opens
 * the shared writer lazily and closes it when asked.
 */
package FetchSchema;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;

public class DbArchivingDescriptor {

    Database m_database;
    /**
     * Built once in the constructor from m_database, and used as the only source of schema,
     * parent-table and child-table lookups during traversal.
     */
    DatabaseAdditionalInfo m_databaseAddlInfo; 
    String m_drivingTableSchemaName;
    String m_drivingTableName;
    /**
     * These initial values are always overwritten by the constructor, so they never take effect.
     */
    private boolean m_addParentsOfTargetTable = true;
    private int m_maxLevelParentsOfTargetTable = -1;
    private boolean m_addChildrenOfTargetTable = true;
    private int m_maxLevelChildrenOfTargetTable = -1;
    private boolean m_addParentsOfTargetsChildren = true;
    private int m_maxLevelParentsOfTargetsChildren = -1;
	/**
	 * Opened lazily by writeToOutFile on the first write and reset to null after each close, so
	 * one writer holds the whole output of a traversal run.
	 */
	private BufferedWriter m_writer = null;
    /**
     * Set by writeArchiveTraversalTree; it must be set before the first write, because the writer
     * is opened from this name.
     */
    private String m_outFileName;
    private boolean m_addChildrenOfParentTable = true;
    private int m_maxLevelChildrenOfParentTable = -1;
    /**
     * Maps the table a step starts from to the table it reaches, with how often that directed pair
     * was entered; cleared for each driving table, so counts never carry over between driving
     * tables.
     */
    private Map<Table,Map<Table,Integer>> m_parentChildVisitCounts;
    
    /**
     * Constructor 
     * Initializes Database summary from the database.
     * A max level of 0 means no limit.
     * @param db
     * @param drivingTableSchemaName
     * @param drivingTableName
     * @param addParentsOfTargetTable
     * @param maxLevelParentsOfTargetTable
     * @param addChildrenOfTargetTable
     * @param maxLevelChildrenOfTargetTable
     * @param addParentsOfTargetsChildren
     * @param maxLevelParentsOfTargetsChildren
     * @param addChildrenOfParentTable
     * @param maxLevelChildrenOfParentTable
     */
    public DbArchivingDescriptor(Database db , String drivingTableSchemaName,  
    		String drivingTableName, boolean addParentsOfTargetTable, int maxLevelParentsOfTargetTable,
    		boolean addChildrenOfTargetTable, int maxLevelChildrenOfTargetTable, 
    		boolean addParentsOfTargetsChildren, int maxLevelParentsOfTargetsChildren,
    		boolean addChildrenOfParentTable, int maxLevelChildrenOfParentTable){
    	m_database = db;
    	m_databaseAddlInfo = new DatabaseAdditionalInfo();
    	// processDatabase runs here, before any traversal method asks this object for schemas or
    	// relationship maps.
    	m_databaseAddlInfo.processDatabase(db);
    	m_drivingTableSchemaName = drivingTableSchemaName;
    	m_drivingTableName = drivingTableName;
    	m_addParentsOfTargetTable = addParentsOfTargetTable;
        m_maxLevelParentsOfTargetTable = maxLevelParentsOfTargetTable;
        m_addChildrenOfTargetTable = addChildrenOfTargetTable;
        m_maxLevelChildrenOfTargetTable = maxLevelChildrenOfTargetTable;
        m_addParentsOfTargetsChildren = addParentsOfTargetsChildren;
        m_maxLevelParentsOfTargetsChildren = maxLevelParentsOfTargetsChildren;
        m_addChildrenOfParentTable = addChildrenOfParentTable; 
        m_maxLevelChildrenOfParentTable = maxLevelChildrenOfParentTable;
        
        // A level of 0 becomes 99999, which works as no limit; negative values are kept, and
        // insertChildren and insertParents then return at once, so that direction adds nothing.
        if  (m_maxLevelParentsOfTargetTable == 0 )
            m_maxLevelParentsOfTargetTable = 99999;
            
        if (m_maxLevelChildrenOfTargetTable == 0)
            m_maxLevelChildrenOfTargetTable = 99999;
            
        if (m_maxLevelParentsOfTargetsChildren == 0)
            m_maxLevelParentsOfTargetsChildren = 99999;
                
        if (m_maxLevelChildrenOfParentTable == 0)
            m_maxLevelChildrenOfParentTable = 99999;
            
        System.out.println("m_drivingTableSchemaName=" +m_drivingTableSchemaName);
        System.out.println("m_drivingTableName =" +m_drivingTableName);
        System.out.println("m_addParentsOfTargetTable =" + m_addParentsOfTargetTable);
        System.out.println("m_maxLevelParentsOfTargetTable =  " + m_maxLevelParentsOfTargetTable);
        System.out.println("m_addChildrenOfTargetTable = " + m_addChildrenOfTargetTable);
        System.out.println("m_maxLevelChildrenOfTargetTable = " + m_maxLevelChildrenOfTargetTable);
        System.out.println("m_addParentsOfTargetsChildren =  " +   m_addParentsOfTargetsChildren);
        System.out.println("m_maxLevelParentsOfTargetsChildren = " +  m_maxLevelParentsOfTargetsChildren);
        System.out.println("m_addChildrenOfParentTable = " + m_addChildrenOfParentTable);
        System.out.println("m_maxLevelChildrenOfParentTable=" +  m_maxLevelChildrenOfParentTable); 
        m_parentChildVisitCounts = new HashMap<Table,Map<Table,Integer>>();
    }
    
    
	/**
	 * Writes one line to the shared output file and optionally closes it; an empty string with
	 * closeFlag true only closes, which is how the traversal ends the file.
	 */
	public void writeToOutFile(String s, boolean closeFlag){
		try  {
			// FileWriter opens the file from the start, so the first write of a run replaces any
			// earlier content of m_outFileName.
			if (m_writer == null ) {
				m_writer = new BufferedWriter(new FileWriter(m_outFileName) );
			}
			// An empty string writes no line, not even a newline.
			if (s.length() > 0 ){
				m_writer.write(s); 
				m_writer.newLine();
			}
			// After closing, the writer is set to null so a later write opens the file again
			// instead of using a closed stream.
			if(closeFlag == true){
				m_writer.close();
				m_writer = null;
				System.out.println("writeToOutFile: Closed file " + m_outFileName);
			}
				
		}
		 
		catch (Exception e){
		  // On any failure the writer is closed and dropped before the error reaches the caller
		  // wrapped in a RuntimeException, so no half-open stream is kept.
		  try{
			  if (m_writer != null){
		  		m_writer.close();
			  }
			  m_writer = null;
			  // rethrown to be reported by the handler below, which passes it on to the caller
			  throw e;
		}catch(Exception e1){e1.printStackTrace(); throw new RuntimeException(e1);}
	  }
		
	}
    
    /**
     * Writes one App_ArTable element for each selected table of the driving schema, with its
     * columns, primary key and the chosen child and parent subtrees nested inside. All elements go
     * into the single file outFile.
     */
    public void writeArchiveTraversalTree(String outFile) {
		m_outFileName = outFile;
    	try {
    		// Keys are strings mapped to tables of the schema named by m_drivingTableSchemaName;
    		// iteration order follows the map returned.
    		Map<String,Table> schemaToTablesMap = m_databaseAddlInfo.getSchemas(m_drivingTableSchemaName);
    
	    	for ( String key : schemaToTablesMap.keySet()) {
	    		Table dbTbl = schemaToTablesMap.get(key);
	    		
	    		//if driving table is not DUMMY, only process this one Driving table	
	    		if ((m_drivingTableName.equals("DUMMY"))|| (m_drivingTableName.equals(dbTbl.getName()))){
	    			System.out.println("Explore Driving Table:" + dbTbl.getLongName());
    		    	//clear the child parent relationship
    		    	m_parentChildVisitCounts.clear();
	    			// The query attribute is always written empty here.
	    			String archiveQuery ="";
	    			writeToOutFile("<App_ArTable name=\"" + dbTbl.getLongName() + "\" " + "query=\"" + archiveQuery + "\" " +
	    					"driving=\"1\" deleteRows=\"0\" isParent=\"1\"" + " >", false );
	    			
	    			writeColumnsAndPK(dbTbl);
	    			if (m_addChildrenOfTargetTable == true){        			
	    				String traversedPath = "/" + dbTbl.getLongName() + "/" ;
	    				int levelToAdd = m_maxLevelChildrenOfTargetTable;
	    				// Example: a max level of 2 writes the children and the grandchildren,
	    				// because the next call at level 0 returns at once.
	    				insertChildren(dbTbl, traversedPath, levelToAdd);
	    			}
	    			
	    			if (m_addParentsOfTargetTable == true){
	    				String traversedPath = "/" + dbTbl.getLongName() + "/" ;
	    				int levelToAdd = m_maxLevelParentsOfTargetTable;
	    				// The parent walk starts again from the driving table with its own path
	    				// and full parent level, independent of the child walk above.
	    				insertParents(dbTbl, traversedPath, levelToAdd);
	    			}
	    			
	    			// close App_ArTable
	    			writeToOutFile("</App_ArTable>", false);
	    		}
	    	}
    	}
    	finally{
    		System.out.println("finally..Closing file in writeArchiveTraversalTree");
    		// Runs even when traversal throws, so the file is closed; if nothing was written, an
    		// empty file is still created, because the writer is opened before the close.
    		writeToOutFile("",true);
    	}	
    }
    
    
	/**
	 * Increments and returns the count for the directed pair parent→child. Example: the first call
	 * for (A, B) stores and returns 1, and a second call returns 2; (B, A) is counted separately.
	 */
	public int addToVisitedParentChildRealtionships(Table parent, Table child) {
		Map<Table,Integer> myChildMap ;
		if (m_parentChildVisitCounts.containsKey(parent)){
			myChildMap = m_parentChildVisitCounts.get(parent);
		}
		else{
			myChildMap = new HashMap<Table,Integer>();
			m_parentChildVisitCounts.put(parent, myChildMap);
		}
		
		
		Integer myCount = 0;
		if (myChildMap.containsKey(child) ){
			myCount = myChildMap.get(child);
		}
		
		// Absent pairs start from 0, so the stored value is always at least 1.
		myChildMap.put(child, myCount + 1);
		
		return myCount + 1;
	}
    
    /**
     * Writes a dependentTables element for each child table of dbTbl, then recurses into
     * grandchildren and optionally into the parents of each child. traversedPath always ends with
     * dbTbl's own long name.
     */
    public void insertChildren (Table dbTbl, String traversedPath, int levelToAddChildren) {
    	String tableFullName = dbTbl.getLongName();
    	System.out.println("insertChildren of :" + tableFullName + "; path=" + traversedPath);
    	
    	// levelToAddChildren counts the remaining depth; below 1 nothing is written, not even an
    	// empty element.
    	if (levelToAddChildren < 1){
    		System.out.println("levelToAdd2 condition met.. Not adding this child");
    		return;
    	}
        System.out.println("Children of " + tableFullName  + ":");
 
            Map<Table, ArrayList<ForeignKey>> childTablesMap = m_databaseAddlInfo.getChildTablesMap(dbTbl);
             
            // A null or empty map only prints No children and writes nothing.
            if ((childTablesMap != null) && (childTablesMap.size() >= 1)) {
            	 //now print out the contents of the map
            	for (Table dbChldTable: childTablesMap.keySet()){
            		System.out.println("Will go through: " + dbChldTable.getLongName() + 
            				"; Number of FK: " + 
            					(childTablesMap.get(dbChldTable) == null ? 
            							-1 : childTablesMap.get(dbChldTable).size())  
            						);
            	}
            	//now process the map
            	for (Table dbChldTable: childTablesMap.keySet()){
            		// Children with no foreign-key list are skipped without any tag.
            		if (childTablesMap.get(dbChldTable) == null){
            			System.out.println("insertChildren: missing FK: parent:" + tableFullName + ". " +
            							" Child:" + dbChldTable.getLongName() );
            			continue;
            		}
            		String dbChldTableName = dbChldTable.getLongName();
	                
	                // avoid cyclic/recursive tables
		    		if (traversedPath.contains("/" + dbChldTableName +"/")){
		    			System.out.println("Skip cyclic Child Table " + dbChldTableName + " Parent: " + traversedPath );
		    			continue;
		    		}
		    			            
		            
		            // The tag, columns and keys are written before the visit count is checked, so
		            // a repeated child still gets a full element, only without nested subtrees.
		            writeToOutFile("<dependentTables name=\"" +  dbChldTableName +"\" " +
		            "query=\"\" driving=\"0\" " +
		    		"deleteRows=\"0\" isParent=\"0\" isChild=\"1\" parentTable=\"" + tableFullName+"\"" + ">", false);
		            
		        	writeColumnsAndPK(dbChldTable);
		        	
		        	// For every parent of the child, not only dbTbl, the foreign keys the child
		        	// holds toward that parent are written, so the element lists all outgoing keys
		        	// of the child.
		        	Map<Table, ArrayList<ForeignKey>> parentTablesMap = m_databaseAddlInfo.getParentTablesMap(dbChldTable);
	            	Set<Table> ftables= parentTablesMap.keySet();
	    	    	Table p_tbl;
	    	        for ( int i  = 0 ; i < ftables.size(); i++){ 
	    	        	p_tbl = (Table)ftables.toArray()[i] ;
	    	        	if (p_tbl == null){
	    	        		System.out.println("P_tbl null;i=" + i);
	    	        	}
	    	        	else {
	    	        		System.out.println("P_tbl=" + p_tbl.getLongName());
	    	        	}
	    	        	Map<Table, ArrayList<ForeignKey>> p_childTablesMap = m_databaseAddlInfo.getChildTablesMap(p_tbl);
	    	        	
						if ( p_childTablesMap == null) {System.out.println("p_childTablesMap is null");}
						
	    	        	if ( (p_childTablesMap !=null ) && (p_childTablesMap.size() != 0)){
	    	        		
							 // Looks up the child inside each parent's child map to get the
							 // foreign keys between exactly that pair.
							 for(ForeignKey fk : p_childTablesMap.get(dbChldTable)){
			                    writeToOutFile(
			                    	"<fkConstraints " + 
			                    	"constraintName=\"" + fk.getName() + "\" " +
			                    	"isVirtual=\"0\" "+
			                    	"foreignSchema=\"" + fk.getForeignSchemaName()  + "\" "+
			                    	"foreignTable=\"" + fk.getForeignTableName()  + "\" "+
			                    	">",
			                     	false);
			                    
								for(Reference ref : fk.getReferences()) {
									writeToOutFile("<refList localColumnName=\"" + ref.getLocalColumnName() + "\"" +
									" foreignColumnName= \"" + ref.getForeignColumnName() + "\" " + 
									"/>",
									false);
								}
			                    
			                    writeToOutFile("</fkConstraints>",false);
							}
	    	        	}
	    			}
	    	        // Counts the directed step dbTbl→child; the same pair reached through
	    	        // insertParents is counted as child→dbTbl instead.
	    	        int relationVisitCount =  	addToVisitedParentChildRealtionships(dbTbl, dbChldTable);
	    	        // The renamed Revisit tag is only printed to standard output; the file keeps
	    	        // the element already written under the plain name.
	    	        if (relationVisitCount > 1){
	    	        	dbChldTableName = dbChldTableName + "_Revisit" + "#" + relationVisitCount;
	    	        	//re-open tag
	    	        	System.out.println(  "<dependentTables name=\"" +  dbChldTableName +"\" " +
	    	            "query=\"\" driving=\"0\" " +
	    	    		"deleteRows=\"0\" isParent=\"0\" isChild=\"1\" parentTable=\"" + tableFullName+"\"" + ">");
	    	        	
	    	        }
				
    	        
				//insert children of the child
				if (relationVisitCount == 1){
					// Extending the path by the child and lowering the level by one bounds the
					// recursion; only the first visit of a pair recurses.
					String c_traversedPath = traversedPath + dbChldTable.getLongName() + "/" ;
					insertChildren(dbChldTable, c_traversedPath, levelToAddChildren - 1);
				
    				if (m_addParentsOfTargetsChildren == true && relationVisitCount == 1 ){
    					String p_traversedPath = traversedPath + dbChldTable.getLongName() + "/" ;
    					// The parent walk of a child restarts at the full configured level rather
    					// than continuing the remaining child depth.
    					int levelToAdd = m_maxLevelParentsOfTargetsChildren;
	    				insertParents(dbChldTable, p_traversedPath, levelToAdd);
    				}
    				
				}
	    	        
	                //End DependentTables tag
	                writeToOutFile("</dependentTables>", false);
        	
        	}//for each child
        }// if!=null
	        else {
            	System.out.println("\t\tNo children");
            	
            }
        
    }
    
    /**
     * insertParents
     * @param dbTbl
     * @param traversedPath
     * @param levelToAdd
     */
    public void insertParents (Table dbTbl, String traversedPath, int levelToAdd) {
   	    	
    	// Mirrors insertChildren upward: writes a dependentTables element for each parent of
    	// dbTbl, then recurses to grandparents and optionally into each parent's children.
    	// levelToAdd is the remaining depth, and traversedPath ends with dbTbl's long name.
    	String tableLongname = dbTbl.getLongName();
    	System.out.println("Insert parents of:" + tableLongname + "; path=" + traversedPath);

    	// Below 1 the call returns without writing anything.
    	if (levelToAdd < 1){
    		System.out.println("levelToAdd condition met.. Not adding this parent");
    		return;
    	}
    	
            
        Map<Table, ArrayList<ForeignKey>> parentTablesMap = m_databaseAddlInfo.getParentTablesMap(dbTbl);
            	
       	System.out.println("Parents of " + tableLongname  + ":");
           	
       	if ((parentTablesMap != null) && (parentTablesMap.size() >= 1)) {
       		// Reassigned from traversedPath for each parent, so paths of sibling parents never
       		// accumulate into one another.
       		String c_traversedPath =  traversedPath;
       		//first print all retrieved parent tables
       		for (Table dbParentTable: parentTablesMap.keySet()){
        		System.out.println(
        				"insertParents:will process " + dbParentTable.getLongName() 
        				);
            }
           	
       		for (Table dbParentTable : parentTablesMap.keySet()){
       			String dbParentTableName = dbParentTable.getLongName();
           		// Parents with no foreign-key list are skipped without any tag.
           		if ( parentTablesMap.get(dbParentTable) == null){
           			//we are concerned only about FK by this point
           			System.out.println("insertParents:FK missing. child= " + tableLongname + ". parent="  + dbParentTableName);
           			continue ;
           		}
           		
           		// avoid cyclic/recursive tables
           		if (traversedPath.contains("/"+ dbParentTableName +"/")){
           			System.out.println("Cyclic parent skipped: " + dbParentTableName + ". Parent path:" + traversedPath);
           			continue;
           		}
           		// Here isParent is 1, and parentTable names the table the walk came from, which is
           		// the child in this relationship.
           		writeToOutFile("<dependentTables name=\"" +  dbParentTableName +"\" " +
           		                    "query=\"\" driving=\"0\" " +
           		                    "deleteRows=\"0\" " + " isParent=\"1\"" + " isChild=\"0\""  + " parentTable=\"" + tableLongname+"\"" + ">", false);
           		            
           		            
           		          	writeColumnsAndPK(dbParentTable);
           		            
       	            	// Writes the foreign keys of every child of this parent, not only dbTbl.
       	            	// The foreign schema and table written are the child's, so each key is
       	            	// described from the parent's side.
       	            	Map<Table, ArrayList<ForeignKey>> childTablesMap = m_databaseAddlInfo.getChildTablesMap(dbParentTable);
    	            	Set<Table> ftables = childTablesMap.keySet();
    	    	    	Table tbl= null;
    	    	        for ( int i  = 0 ; i < ftables.size(); i++){
    	    	        	tbl = (Table)ftables.toArray()[i] ;
    	        			for ( ForeignKey fk : childTablesMap.get(tbl)){
    	        				writeToOutFile(
    	        		                    	"<fkConstraints " + 
    	        		                    	"constraintName=\"" + fk.getName() + "\" " +
    	        		                    	"isVirtual=\"0\" "+
    	        		                    	"foreignSchema=\"" + tbl.getSchema()  + "\" "+
    	        		                    	"foreignTable=\"" + tbl.getLongName()  + "\" "+
    	        		                    	">",
    	        		                     	false);
    	        				
    	        				// seen from the parent side, local and foreign columns are swapped
    	        				for(Reference ref : fk.getReferences()) {
									writeToOutFile("<refList localColumnName=\"" + ref.getForeignColumnName() + "\"" +
									" foreignColumnName= \"" + ref.getLocalColumnName() + "\" " + 
									"/>",
									false);
								}
    	        		                    
	        				writeToOutFile("</fkConstraints>",false);
    	        			}
    	    			}
    					
    	    	        //visit this relationship
    					int relationVisitCount =  	addToVisitedParentChildRealtionships(dbTbl, dbParentTable);
    	                // The suffix here is count minus one; a second visit prints _Revisit#1,
    	                // while insertChildren would print _Revisit#2. Either way, it goes only to
    	                // standard output.
    	                if (relationVisitCount > 1){
    	                	dbParentTableName = dbParentTableName + "_Revisit" + "#"  
    	                	+ (relationVisitCount -1);
    	                	//re-open tag
    	                	System.out.println(  "<dependentTables name=\"" +  dbParentTableName +"\" " +
    	                    "query=\"\" driving=\"0\" deleteRows=\"0\" " + " isParent=\"1\"" +
    	                    		" isChild=\"0\""  + " parentTable=\"" + tableLongname+"\"" + ">");
    	                	
    	                }
					   
    					if ( relationVisitCount == 1){
    						//if we are revisiting a parent, avoid infinite loops
    						c_traversedPath = traversedPath + dbParentTable.getLongName() + "/" ;
    						// The parent's grandparents get one level less, and the path now holds
    						// the parent, so the walk cannot return to it.
    						insertParents(dbParentTable, c_traversedPath, levelToAdd - 1);
    						
    						if (m_addChildrenOfParentTable == true){
    		   					// Children of the parent use the full configured level; the path
    		   					// already holds dbTbl and the parent, so the walk does not step
    		   					// back into either of them.
    		   					int childLevelToAdd = m_maxLevelChildrenOfParentTable;
    							insertChildren(dbParentTable, c_traversedPath, childLevelToAdd);
    						}
    							
    					}
    					// The element is closed for every parent written, whether or not it was
    					// expanded.
    					writeToOutFile("</dependentTables>", false);
            } //for each parent table
        }// if not null
           	
        else {
            	System.out.println("\t\tNo Parents");
        }
           	
    }
    
    
    
  /**
   * Writes every column tag first in one pass, and the primary-key column tags after them in a
   * second pass, so all columns come before any key column in the element.
   */
  private  void writeColumnsAndPK(Table table) {
    	//Write columns
    	Column curCol = null;
        for (int i = 0; i< table.getColumnCount(); i++){
        	curCol = table.getColumn(i);
        	writeToOutFile("<columns " +
            		"columnName=\"" + curCol.getName() + "\"  " + 
            		"columnType=\"" + curCol.getType() + "\"  " + 
            		
            		" />", false);
        	
        }
         
        //write primary key columns
        for (int i = 0; i< table.getColumnCount(); i++){
        	curCol = table.getColumn(i);
        	// Only columns flagged as primary key produce a primaryKeyColumns tag; a table without
        	// one gets none.
        	if (curCol.isPrimaryKey()){
        		writeToOutFile("<primaryKeyColumns columnName=\"" + curCol.getName() + "\"" + 
					" />", false);
        	}
        }//for each column
    	
    	
    }

   /**
    * Closes and drops the writer if one is still open. Errors are printed and not rethrown, so it
    * can be called after a failed traversal.
    */
   public  void cleanup() {
   	try{
  		if (m_writer != null){
  		m_writer.close();
	  }
  	m_writer = null;
   	}catch(Exception e1){e1.printStackTrace();}
   	
   } 
	
}
