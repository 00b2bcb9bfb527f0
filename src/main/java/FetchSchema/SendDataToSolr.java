/*
 * Reads a settings file line by line, keeps the text after each recognised key, and builds a list
 * of queries for indexing. A QUERY line captures whatever schema and table names were read before
 * it. Once the file is closed, SolviNix gets these settings plus the database arguments, and a
 * true result from it becomes an exception.
 */
package FetchSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import solvinix.DbQueryInfo;
import solvinix.SolviNix;

/**
 * Reads a text file of one setting per line and passes them to SolviNix; an indexing
 * failure becomes an exception.
 */
public class SendDataToSolr {

    public static void sendData(String dbUrl, String dbConnectUserName, String dbConnectPassword, String dbDriver, String inFile, String outFile )throws Exception {
        BufferedReader inFileReader = new BufferedReader(new FileReader(new File(inFile)));
        String line,solrUrl="",schemaName="",tableName="",queryString="";
        List<DbQueryInfo> queryInfoList=new ArrayList<DbQueryInfo>();
        String solrUser="",solrPassword="";
        long jobID=0;

        try {
        // The else-if order means each line is handled by the first key it contains, and lines
        // with no key are skipped.
        for (line = inFileReader.readLine(); line != null; line = inFileReader.readLine()) {
            if(line.contains("SOLR_URL:"))
            {
                solrUrl = line.substring("SOLR_URL:".length());
                System.out.println("SOLR_URL:" + solrUrl);
            }
            else if(line.contains("SOLR_USER:"))
            {
                solrUser = line.substring("SOLR_USER:".length());
                System.out.println("SOLR_USER:" + solrUser);
            }
            else if(line.contains("SOLR_PASSWD:"))
            {
                solrPassword = line.substring("SOLR_PASSWD:".length());
                System.out.println("SOLR_PASSWD:**hidden**");
            }
            else if(line.contains("SCHEMA_NAME:"))
            {
                schemaName= line.substring("SCHEMA_NAME:".length());
                System.out.println("SCHEMA_NAME:" + schemaName);
            }
            else if(line.contains("TABLE_NAME:"))
            {
                tableName= line.substring("TABLE_NAME:".length());
                System.out.println("TABLE_NAME:" + tableName);
            }
            else if(line.contains("QUERY:"))
            {
                queryString = line.substring("QUERY:".length());
                System.out.println("QUERY:" + queryString);
                // The schema and table are taken as they stand now, so their lines must come
                // before the QUERY line. For example, "SCHEMA_NAME:s", "TABLE_NAME:t",
                // "QUERY:select 1" yields ("select 1", "s", "t"), and a later QUERY line reuses s
                // and t.
                DbQueryInfo q = new DbQueryInfo(queryString, schemaName, tableName);
                queryInfoList.add(q);
            }
            else if(line.contains("JOBID:"))
            {
                // A non-numeric value throws NumberFormatException; with no JOBID line, jobID
                // stays 0.
                jobID = Long.parseLong(line.substring("JOBID:".length()));
                System.out.println("JOBID:" + jobID);
            }
            
        }
        } finally {
        inFileReader.close();
        }

        SolviNix s = new SolviNix();
        s.initialize(solrUrl, solrUser, solrPassword, dbUrl, dbConnectUserName, dbConnectPassword, dbDriver, queryInfoList, jobID);
        if(s.connectAndRunQueries()) {
            System.out.println("Error returned by SolrIndexedr.connectAndRunQueries");
            throw new Exception("Error returned by SolrIndexedr.connectAndRunQueries");
        }
    }

}
