/*
 * Translates one SQL SELECT, parsed with the general SQL parser in its Oracle dialect, into a Solr
 * query. analyzeSelectStmt walks the statement's FROM list, result columns, WHERE and ORDER BY
 * clauses. Before each walk it swaps every node's parser for an SQLParserWrapper, so table and
 * column information can be attached to the nodes. recurseExpression visits each expression tree
 * in post-order and hands every node to a callback. The WHERE callback rewrites operators into
 * Solr syntax and sorts top-level conjuncts into join clauses and single-table filter clauses.
 * singleSelectToSolrQuery then chains the join clauses outward from the filtered table and
 * assembles the query string, fields, sort and paging into a SolrQuery, which runSolrQuery
 * executes; the collected lists stay in instance fields until reset.
 */
package sqlselect;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.EExpressionType;
import gudusoft.gsqlparser.EJoinType;
import gudusoft.gsqlparser.ETokenType;
import gudusoft.gsqlparser.TCustomSqlStatement;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;
import gudusoft.gsqlparser.nodes.TAliasClause;
import gudusoft.gsqlparser.nodes.TExpression;
import gudusoft.gsqlparser.nodes.TExpressionList;
import gudusoft.gsqlparser.nodes.TForUpdate;
import gudusoft.gsqlparser.nodes.TGroupBy;
import gudusoft.gsqlparser.nodes.TGroupByItem;
import gudusoft.gsqlparser.nodes.TGroupByItemList;
import gudusoft.gsqlparser.nodes.TJoin;
import gudusoft.gsqlparser.nodes.TJoinItem;
import gudusoft.gsqlparser.nodes.TLimitClause;
import gudusoft.gsqlparser.nodes.TObjectName;
import gudusoft.gsqlparser.nodes.TOrderBy;
import gudusoft.gsqlparser.nodes.TOrderByItem;
import gudusoft.gsqlparser.nodes.TOrderByItemList;
import gudusoft.gsqlparser.nodes.TResultColumn;
import gudusoft.gsqlparser.nodes.TSelectDistinct;
import gudusoft.gsqlparser.nodes.TTable;
import gudusoft.gsqlparser.nodes.TTopClause;
import gudusoft.gsqlparser.nodes.TWhereClause;
import gudusoft.gsqlparser.stmt.TSelectSqlStatement;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocumentList;

import solvinix.SolrWrapper;

/**
 * Implements LogCallback so that runSolrQuery can register this object with SolrWrapper, whose log
 * lines then land in the same buffer as the translation log.
 */
public  class SQLSelectToSolrQuery implements LogCallback {

    /**
     * Without a transformer, implicit-join tables are not recorded in joinSourceTables and
     * transformColumn leaves names untouched, so no table information reaches the expressions.
     */
    public SQLSelectToSolrQuery(SQLNameTransformer nameTransformer)
    {
        this.nameTransformer = nameTransformer;
    }

    /**
     * Collects every logString line; getLogString returns it and reset replaces it with an empty
     * buffer.
     */
    protected StringBuffer logBuffer = new StringBuffer();


    /**
     * Each message becomes one line, so a message that starts with a newline, such as "\nSolr
     * query (q):", also adds a blank line.
     */
    @Override
    public void logString(String s) {
        logBuffer.append(s);
        logBuffer.append("\n");
    }

    /**
     * Clears the per-statement lists, counters and alias scopes so the object can translate
     * another statement. It also drops nameTransformer, so later runs skip all renaming.
     * solrQueryObj, the query strings and the flags are left as they are; the next
     * singleSelectToSolrQuery overwrites them.
     */
    public void reset() {
        count = 0;
        joinClauses.clear();
        joinSourceTables.clear();
        nameTransformer = null;
        nonJoinClauses.clear();
        resultColumns.clear();
        resultingStatement = null;
        tableAliases.clear();
        tableAliasesStack.clear();
        startingTable = null;
        joinDescriptors.clear();
        orderByClauses.clear();
        orderBySortTypes.clear();
        logBuffer = new StringBuffer();
    }


    /**
     * Maps SQL table and column names to their final names and reports the Table and Column it
     * last resolved through getTable and getColumn.
     */
    private SQLNameTransformer nameTransformer = null;

    public SQLNameTransformer getNameTransformer() {
        return nameTransformer;
    }


    /**
     * Tables of the FROM list as reported by the name transformer, filled only for implicit
     * (comma) joins and cleared at the start of every analyzeSelectStmt. When it holds exactly one
     * table, unqualified columns are prefixed with that table's name.
     */
    ArrayList<Table> joinSourceTables = new ArrayList<Table>();

    public ArrayList<Table> getJoinSourceTables() {
        return joinSourceTables;
    }

    /**
     * Filled in pairs by singleSelectToSolrQuery: the even entry is the column on the side of the
     * table reached so far, and the odd entry is the column of the next table in the chain, so
     * readers step by two.
     */
    ArrayList<TableColumn> joinDescriptors = new ArrayList<TableColumn>();

    public ArrayList<TableColumn> getJoinDescriptors() {
        return joinDescriptors;
    }


    /**
     * Parses and analyzes every statement in the text without building a Solr query. On a parse
     * failure it prints the whole parser message but throws with only its first line.
     */
    protected void parse(String sql) throws Exception {
        TGSqlParser sqlparser = new TGSqlParser(EDbVendor.dbvoracle);
        sqlparser.sqltext = sql;

        int ret = sqlparser.parse();
        if (ret == 0) {
            for (int i = 0; i < sqlparser.sqlstatements.size(); i++) {
                analyzeStmt(sqlparser.sqlstatements.get(i));
                debugPrintln("");
            }
        } else {
            System.out.println(sqlparser.getErrormessage());
            throw new Exception("SQL parse failure: " + fixError(sqlparser.getErrormessage()));
        }
    }

    /**
     * Chained {!join from=... to=...} prefixes, one per join hop, in reverse hop order.
     */
    protected String solrJoinString = null;
    /**
     * solrJoinString followed by the parenthesized filter constraints; used directly as q when
     * there is no join.
     */
    protected String oldSolrQueryString = null;
    /**
     * The q value actually set on solrQueryObj: either oldSolrQueryString or the {!relationjoin
     * ...} form.
     */
    protected String solrQueryString = null;

    public String getSolrQueryString() {
        return solrQueryString;
    }

    public String getOldSolrQueryString() {
        return oldSolrQueryString;
    }

    public String getSolrJoinString() {
        return solrJoinString;
    }

    /**
     * Null until singleSelectToSolrQuery succeeds far enough to replace it; runSolrQuery refuses
     * to run without it.
     */
    protected SolrQuery solrQueryObj = null;

    public SolrQuery getSolrQueryObj() {
        return solrQueryObj;
    }

    public String getLogString() {
        return logBuffer.toString();
    }

    /**
     * Registers this object as the wrapper's log sink and passes countFlag along, so a count(*)
     * query is run with one row.
     */
    public SolrDocumentList runSolrQuery(boolean printFlag) throws Exception {
        if (solrQueryObj == null) {
            throw new Exception("No query");
        }
        SolrWrapper w = new SolrWrapper();
        w.setLogCallback(this);
        SolrDocumentList docs  = w.runQuery(solrQueryObj, countFlag, printFlag);
        return docs;
    }


    /**
     * Page size and offset, applied only to non-count queries; a count query always uses one row
     * from offset 0.
     */
    protected int numRows = 100;
    protected int startRow = 0;

    public int getNumRows()
    {
        return numRows;
    }

    public void setNumRows(int numRows)
    {
        this.numRows = numRows;
    }

    public int getStartRow()
    {
        return startRow;
    }

    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }


    /**
     * Set by singleSelectToSolrQuery when a result column reads count(*) in any letter case.
     */
    protected boolean countFlag = false;


    /**
     * Translates exactly one SELECT into solrQueryObj and the query strings. The order matters:
     * analysis fills the clause lists, then the fields are chosen, the join chain is walked from
     * startingTable, the q string is built, and sort and paging are applied. The DISTINCT and
     * missing-filter checks run last, so an exception there comes after solrQueryObj has already
     * been replaced. With obtainJobId, the wrapper's job id field is requested as well whenever
     * fields are listed explicitly.
     */
    public void singleSelectToSolrQuery(String sql, boolean obtainJobId) throws Exception {
        TGSqlParser sqlparser = new TGSqlParser(EDbVendor.dbvoracle);
        sqlparser.sqltext = sql;

        int ret = sqlparser.parse();
        if (ret == 0) {

            // Zero statements also fail here, since only a size of exactly one passes.
            if (sqlparser.sqlstatements.size() != 1) {
                throw new Exception("Statement contains multiple sub-statements");
            }

            for (int i = 0; i < sqlparser.sqlstatements.size(); i++) {
                TCustomSqlStatement stmt = sqlparser.sqlstatements.get(i);
                switch (stmt.sqlstatementtype) {
                    case sstselect:
                        // Level 1 with no parent marks the outermost select; this call fills
                        // joinClauses, nonJoinClauses, resultColumns and the order-by lists.
                        analyzeSelectStmt((TSelectSqlStatement) stmt, null, null, 1);
                        debugPrintln("");
                        break;
                    default:
                        throw new Exception("Statement is not a select");
                }
            }

            ArrayList<Table> tables = getJoinSourceTables();
            for (Table t : tables) {
                logString("Join source table: " + t.getLongName());
            }

            ArrayList<TExpression> joinClauses = getJoinClauses();
            for (TExpression expr : joinClauses) {
                logString("Join clause: " + expr.toString());
            }

            ArrayList<TExpression> nonJoinClauses = getNonJoinClauses();
            for (TExpression expr : nonJoinClauses) {
                logString("Non-Join clause: " + expr.toString());
            }

            // A fresh query object on each call, so fields and sorts from earlier calls do not
            // carry over.
            solrQueryObj = new SolrQuery();
            boolean allColumnsFlag = false;
            countFlag = false;
            ArrayList<TExpression> resultColumns = getResultColumns();
            for (TExpression expr : resultColumns) {
                logString("Result column: " + expr.toString());
                // The test compares expression text, which recurseExpression has already
                // rewritten; a bare * is never passed to transformColumn, so it still reads "*".
                if (expr.toString().equals("*")) {
                    allColumnsFlag = true;
                }
                // Only the exact spelling count(*) matches, ignoring letter case; a space inside
                // the parentheses would not match.
                if (expr.toString().equalsIgnoreCase("count(*)")) {
                    countFlag = true;
                }
            }

            // Fields are requested only when neither * nor count(*) appears. The field names are
            // the rewritten column texts, for example the transformed name of a.x.
            if (!countFlag && !allColumnsFlag) {
                for (TExpression expr : resultColumns) {
                    solrQueryObj.addField(expr.toString());
                }

                if (obtainJobId) {
                    solrQueryObj.addField(SolrWrapper.getJobIdFieldName());
                }
            }

            // The chain of joins starts at the single table named by the filter clauses. Join
            // clauses with no filter table therefore have nowhere to start.
            if (startingTable == null && joinClauses.size() != 0) {
                throw new Exception("There is either no non-join clause, or no table mentioned in any non-join clause");
            }
            logString("Starting table: " + (startingTable == null ? "None" : startingTable.getLongName()));

            // Each pass finds the one join clause, other than the previous one, that mentions
            // curTable, records the column pair and moves to the other table. For example, with
            // a.x = 1, a.id = b.aid and b.id = c.bid: the walk starts at a, records a.id/b.aid,
            // moves to b, skips a.id = b.aid, records b.id/c.bid and ends at c. There is one pass
            // per join clause.
            Table curTable = startingTable;
            TExpression lastExpr = null;
            for (int i = 0; i < joinClauses.size(); i++) {

                // Throws when curTable matches no remaining clause, or more than one.
                TExpression expr = findSingleJoinTable(curTable, lastExpr);

                // left and right subexpressions are required

                TExpression left = expr.getLeftOperand();
                TExpression right = expr.getRightOperand();
                if (left == null || right == null) {
                    throw new Exception("Expecting left and right clauses in " + expr.toString());
                }

                if (getTable(left) == null) {
                    throw new Exception("Left join expression in " + expr.toString() + " contains no table");
                }
                if (getTable(right) == null) {
                    throw new Exception("Right join expression in " + expr.toString() + " contains no table");
                }
                if (getColumn(left) == null) {
                    throw new Exception("Left join expression in " + expr.toString() + " contains no column");
                }
                if (getColumn(right) == null) {
                    throw new Exception("Right join expression in " + expr.toString() + " contains no column");
                }

                // Tables are compared by identity, so both sides must be the very Table objects
                // that the name transformer handed to transformColumn.
                if (getTable(left) == curTable) {
                    Table nextTable = getTable(right);
                    TableColumn tc = new TableColumn(curTable, getColumn(left), left.toString());
                    joinDescriptors.add(tc);
                    tc = new TableColumn(nextTable, getColumn(right), right.toString());
                    joinDescriptors.add(tc);
                    curTable = nextTable;
                } else if (getTable(right) == curTable) {
                    Table nextTable = getTable(left);
                    TableColumn tc = new TableColumn(curTable, getColumn(right), right.toString());
                    joinDescriptors.add(tc);
                    tc = new TableColumn(nextTable, getColumn(left), left.toString());
                    joinDescriptors.add(tc);
                    curTable = nextTable;
                } else {
                    throw new Exception("Table " + curTable.getLongName() + " not found in " + expr.toString());
                }

                // Remembered so the next search does not step straight back over the same clause.
                lastExpr = expr;
            }

            solrJoinString = new String();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < joinDescriptors.size(); i += 2) {
                TableColumn tc1 = joinDescriptors.get(i);
                TableColumn tc2 = joinDescriptors.get(i + 1);
                logString("Join goes from " + tc1.getString() + " to " + tc2.getString());
            }

            // Pairs are emitted from last to first, so for the a, b, c example the string is
            // {!join from=b.id to=c.bid}{!join from=a.id to=b.aid}, with names as rewritten by the
            // transformer.
            for (int i = joinDescriptors.size() - 2; i >= 0; i -= 2) {
                TableColumn tc1 = joinDescriptors.get(i);
                TableColumn tc2 = joinDescriptors.get(i + 1);
                String s = "{!join from=" + tc1.getString() + " to=" + tc2.getString() + "}";
                sb.append(s);
            }

            solrJoinString = sb.toString();
            debugPrintln("Solr join string:\n" + solrJoinString);

            oldSolrQueryString = new String();
            sb = new StringBuffer();
            sb.append(solrJoinString);

            sb.append("(");
            // With more than one clause, each is parenthesized and they are joined with AND. For
            // example, x : 1 and y : 2 give (x : 1) AND (y : 2), which then sits inside the outer
            // parentheses.
            boolean multiple = nonJoinClauses.size() > 1;
            StringBuffer initialConstraintBuffer = new StringBuffer();

            for (int i = 0; i < nonJoinClauses.size(); i++) {
                TExpression expr = nonJoinClauses.get(i);
                if (i > 0) {
                    initialConstraintBuffer.append(" AND ");
                }
                if (multiple) {
                    initialConstraintBuffer.append("(");
                }
                initialConstraintBuffer.append(expr.toString());
                if (multiple) {
                    initialConstraintBuffer.append(")");
                }
            }
            sb.append(initialConstraintBuffer);
            sb.append(")");
            oldSolrQueryString = sb.toString();
            debugPrintln("Solr query:\n" + oldSolrQueryString);

            // With no joins, solrJoinString is empty, so q is just the parenthesized constraints.
            if (joinDescriptors.size() == 0) {
                solrQueryString = oldSolrQueryString;
                solrQueryObj.setQuery(oldSolrQueryString);
            } else {
                // Builds {!relationjoin a="constraints" ...}, in which the filter expression
                // becomes the quoted value of parameter a.
                sb = new StringBuffer();
                sb.append("{!relationjoin a=\"");
                // Double quotes inside the constraints, such as those produced from SQL string
                // literals, are backslash-escaped so they stay inside the quoted a value.
                for (int i = 0; i < initialConstraintBuffer.length(); i++) {
                    char c = initialConstraintBuffer.charAt(i);
                    if (c == '\"') {
                        sb.append('\\');
                    }
                    sb.append(c);
                }
                sb.append("\"");

                // Each pair uses two consecutive letters. For two pairs the output is " ab.jf=a.id
                // ba.jf=b.aid bc.jf=b.id cb.jf=c.bid": the first key of a pair names the forward
                // direction and the second the reverse one.
                char c = 'a';  // current field letter
                for (int i = 0; i < joinDescriptors.size(); i += 2) {
                    // Every pair advances the letter by one, so the letters run out after about
                    // twenty-six pairs.
                    if (c > 'z') {
                        throw new Exception("Too many join clauses");
                    }
                    TableColumn tc1 = joinDescriptors.get(i);
                    TableColumn tc2 = joinDescriptors.get(i + 1);
                    sb.append(' ');
                    sb.append(c);
                    char saveC = c;
                    c++;
                    sb.append(c);
                    sb.append(".jf=");
                    sb.append(tc1.getString());
                    sb.append(' ');
                    sb.append(c);
                    sb.append(saveC);
                    sb.append(".jf=");
                    sb.append(tc2.getString());
                }

                sb.append("}");
                solrQueryString = sb.toString();
                solrQueryObj.setQuery(solrQueryString);
            }

            logString("\nSolr query (q):");
            logString(solrQueryString);

            // orderByClauses and orderBySortTypes are read by the same index; a plain column sort
            // key contributes one entry to each. Sort types below 2 become ascending and all
            // others descending.
            for (int i=0; i < orderByClauses.size(); i++)
            {
                solrQueryObj.addSort(orderByClauses.get(i).toString(), (orderBySortTypes.get(i)<2? SolrQuery.ORDER.asc:SolrQuery.ORDER.desc));
            }

            // A count query needs only the total hit count, so one row at offset 0 is requested.
            if (countFlag)
            {
                solrQueryObj.setRows(1);
                solrQueryObj.setStart(0);
            }
            else {
                solrQueryObj.setRows(numRows);
                solrQueryObj.setStart(startRow);
                // Sets the response writer parameter wt to xml for normal result pages.
                solrQueryObj.set("wt", new String[]{"xml"});
            }

            // DISTINCT is detected during analysis but rejected only here, after the query has
            // been built.
            if (isDistinctFlag()) {
                throw new Exception("Distinct feature is  not supported");
            }

            // Also triggers whenever limitedFunctionalityFlag is false, because addNonJoinClause
            // then records nothing.
            if (this.nonJoinClauses.size() == 0)
            {
                throw new Exception(whereClauseRequired);
            }

        } else {
            System.out.println(sqlparser.getErrormessage());
            throw new Exception("SQL parse failure: " + fixError(sqlparser.getErrormessage()));
        }
    }

    /**
     * Keeps only the first line of a parser message. For example, "syntax error\nnear x" becomes
     * "syntax error"; text without a newline is returned unchanged.
     */
    protected String fixError(String error) {
        int idx = error.indexOf('\n');
        if (idx < 0) {
            return error;
        } else {
            return error.substring(0, idx);
        }
    }

    /**
     * Counts every occurrence of the table among the child tables of each join clause other than
     * lastExpr, and returns the last clause that matched. A clause naming the table twice counts
     * as two matches and makes the call throw. The child tables come from transformColumn's
     * addChildTable calls on the clause.
     */
    protected TExpression findSingleJoinTable(Table table, TExpression lastExpr) throws Exception {

        int matches = 0;
        TExpression retExpr = null;

        for (TExpression expr : joinClauses) {

            // Skipping the clause just used stops the walk from going back to the table it came
            // from.
            if (expr == lastExpr) { // can't match with last pair of tables
                continue;
            }

            ArrayList<Table> tables = getChildTables(expr);

            for (Table t : tables) {
                if (t == table) {
                    matches++;
                    retExpr = expr;
                }
            }

            // Checked after each clause, so the method fails as soon as a second match is seen.
            if (matches > 1) {
                throw new Exception("There are multiple matches in join clauses to table " + table.getLongName());
            }
        }

        if (matches == 0) {
            throw new Exception("There are no matches in join clauses to table " + table.getLongName());
        }

        return retExpr;
    }


    /**
     * Only SELECT is analyzed. The listed update and DDL types are ignored silently, and any other
     * type is printed and ignored.
     */
    protected void analyzeStmt(TCustomSqlStatement stmt) throws Exception {
        switch (stmt.sqlstatementtype) {
            /* select statement */
            case sstselect:
                analyzeSelectStmt((TSelectSqlStatement) stmt, null, null, 1);
                break;

            case sstupdate:
                break;
            case sstcreatetable:
                break;
            case sstaltertable:
                break;
            case sstcreateview:
                break;

            default:
                System.out.println(stmt.sqlstatementtype.toString());
                break;
        }

    }

    /**
     * Alias to table-name text for the select being analyzed. Keys are lowercased unless aliases
     * are case sensitive.
     */
    private TreeMap<String,String> tableAliases = new TreeMap<String,String>();
    private boolean tableAliasesCaseSensitive = false;
    public boolean isTableAliasesCaseSensitive() {
        return tableAliasesCaseSensitive;
    }
    /**
     * Existing keys were stored under the old case rule and could no longer be found, so all
     * scopes are cleared first.
     */
    public void setTableAliasesCaseSensitive(boolean tableAliasesCaseSensitive) {
        clearTableAliases();
        this.tableAliasesCaseSensitive = tableAliasesCaseSensitive;
    }

    /**
     * Holds the enclosing selects' alias maps while a nested select is analyzed; each
     * pushTableAliases starts an empty map, so an inner select does not see outer aliases.
     */
    private Stack<TreeMap<String,String>> tableAliasesStack = new Stack<TreeMap<String, String>>();

    /**
     * Called at the start of analyzeSelectStmt and paired with popTableAliases at its normal end;
     * an exception in between leaves the pushed map on the stack until reset or clearTableAliases.
     */
    protected void pushTableAliases()
    {
        tableAliasesStack.push(tableAliases);
        tableAliases = new TreeMap<String,String>();
    }

    protected void popTableAliases()
    {
        // Popping with an empty stack keeps the current map instead of failing.
        if (tableAliasesStack.empty() == true) {
            return;
        }
        tableAliases = tableAliasesStack.pop();
    }

    protected void clearTableAliases()
    {
        tableAliases.clear();
        tableAliasesStack.clear();
    }

    /**
     * Returns the table text for an exact alias match, or null. Applies the same lowercasing as
     * addTableAlias unless aliases are case sensitive.
     */
    protected String searchTableAliases(String alias)
    {
        if (alias == null) {
            return null;
        }

        String s = tableAliasesCaseSensitive ? alias : alias.toLowerCase();
        // ceilingEntry followed by an equality check amounts to an exact lookup. For example,
        // searching "t" among keys "t1" and "u" finds "t1", which is unequal, so the method
        // returns null.
        Map.Entry<String, String> entry = tableAliases.ceilingEntry(s);
        if (entry == null) {
            return null;
        }

        String aliasFound = entry.getKey();
        int cmp = aliasFound.compareTo(s);
        if (cmp == 0) {
            return entry.getValue();
        }

        return null;
    }

    /**
     * Does nothing for a null table or a null alias clause, so unaliased tables are never entered
     * in the map.
     */
    protected void addTableAlias(TTable table, TAliasClause alias) throws Exception {
        if (table == null) {
            return;
        }
        if (alias == null) {
            return;
        }
        String aliasString = tableAliasesCaseSensitive? alias.toString() : alias.toString().toLowerCase();
        String foundTable = searchTableAliases(aliasString);
        // A second table under the same alias in the same scope is an error and is not
        // overwritten.
        if (foundTable != null)
        {
            throw new Exception("Table alias " + aliasString + " already refers to " + foundTable);
        }

        tableAliases.put(aliasString, table.toString());
    }

    /**
     * True by default. It rejects combined queries, explicit joins, outer joins, GROUP BY, FOR
     * UPDATE and sub-queries, and it enables the depth-1 WHERE checks in recurseExpression.
     * addNonJoinClause and addOrderByClause record entries only while it is true.
     */
    protected boolean limitedFunctionalityFlag = true;

    public boolean isLimitedFunctionalityFlag() {
        return limitedFunctionalityFlag;
    }

    public void setLimitedFunctionalityFlag(boolean limitedFunctionalityFlag) {
        this.limitedFunctionalityFlag = limitedFunctionalityFlag;
    }

    /**
     * Text of the most recently analyzed select after all in-place rewrites of names, operators
     * and literals.
     */
    protected String resultingStatement = null;

    public String getResultingStatement()
    {
        return resultingStatement;
    }

    protected boolean distinctFlag = false;

    public boolean isDistinctFlag() {
        return distinctFlag;
    }

    /**
     * Analyzes one select in place and returns its nesting height: 0 for a plain select, at least
     * 1 with a WHERE or ORDER BY, and more for deeper expressions and sub-queries. A combined
     * query recurses into both halves, and sub-queries re-enter through recurseExpression. Table
     * aliases are scoped per call by the push and pop around the body.
     */
    protected int analyzeSelectStmt(TSelectSqlStatement selectStmt, TSelectSqlStatement parentStmt, TExpression parentExpr, int level) throws Exception {

        // Cleared per select, so analyzing a nested select replaces the outer select's table list.
        joinSourceTables.clear();

        int retval = 0;
        distinctFlag = false;

        // Every later getTable or getColumn cast depends on the wrapper being installed here and
        // in recurseExpression.
        TGSqlParser p = selectStmt.getGsqlparser();
        SQLParserWrapper myParser = new SQLParserWrapper(p);
        selectStmt.setGsqlparser(myParser);

        if (parentStmt != null) {
            debugPrintln("\n***Select statement \"" + selectStmt.toString() + "\" at level " + level + "\nwith parentStmt \"" + parentStmt.toString() + "\"");
        } else if (parentExpr != null) {
            debugPrintln("\n***Select statement \"" + selectStmt.toString() + "\" at level " + level + "\nwith parentExpr \"" + parentExpr.toString() +"\"");
        } else {
            debugPrintln("\n***Select statement \"" + selectStmt.toString() + "\" at level " + level);
        }

        // Aliases declared in this select live in a fresh scope that is discarded by the matching
        // popTableAliases.
        pushTableAliases();

        // Set operations are only walked for logging and depth, and only when limited
        // functionality is off.
        if (selectStmt.isCombinedQuery()) {

            if (limitedFunctionalityFlag) {
                throw new UnsupportedOperationException("Combined queries are not supported");
            }

            debugPrintln("***Processing a combined query");
            String setstr = "";
            // The operator code only selects the debug label; an unlisted code leaves the label
            // empty.
            int setOperator = selectStmt.getSetOperator();
            switch (setOperator) {
                case 1:
                    setstr = "union";
                    break;
                case 2:
                    setstr = "union all";
                    break;
                case 3:
                    setstr = "intersect";
                    break;
                case 4:
                    setstr = "intersect all";
                    break;
                case 5:
                    setstr = "minus";
                    break;
                case 6:
                    setstr = "minus all";
                    break;
                case 7:
                    setstr = "except";
                    break;
                case 8:
                    setstr = "except all";
                    break;
                default:
                    break;
            }

            debugPrintf("set type: %s\n", setstr);
            debugPrintln("\nleft select:");
            // Both halves run at the same level, and the result is one more than the deeper half.
            int ret = analyzeSelectStmt(selectStmt.getLeftStmt(), selectStmt, null, level);
            ++ret;
            if (ret > retval) {
                retval = ret;
            }
            debugPrintln("\nright select:");

            ret = analyzeSelectStmt(selectStmt.getRightStmt(), selectStmt, null, level);
            ++ret;
            if (ret > retval) {
                retval = ret;
            }

            if (selectStmt.getOrderbyClause() != null) {
                TOrderBy ob = selectStmt.getOrderbyClause();
                debugPrintf("\norder by clause %s\n", ob.toString());
                TOrderByItemList obil = ob.getItems();
                for (int i = 0; i < obil.size(); i++) {
                    TOrderByItem obi = obil.getOrderByItem(i);
                    TExpression pExpr = obi.getSortKey();
                    debugPrintln("Order by item " + (i + 1) + " of " + obil.size() + " is " + obi.toString() + " expression " + pExpr.toString());
                    recurseExpression(pExpr, null, level + 1, level + 1, null);
                }
                // An ORDER BY alone makes the height at least 1.
                if (retval == 0) {
                    retval = 1;
                }
            }

        } else {

            // parse join tables; kind 1 is an implicit (comma) join, 2 a table with join items, 3 a nested join
            for (int i = 0; i < selectStmt.joins.size(); i++) {
                TJoin join = selectStmt.joins.getJoin(i);

                // In limited mode only kind 1, a plain comma-separated table, is accepted.
                if (limitedFunctionalityFlag && join.getKind() != 1) {
                    throw new UnsupportedOperationException("Only implicit inner joins are supported");
                }

                switch (join.getKind()) {
                    // An explicit join: registers the aliases of the base table and each joined
                    // table. ON conditions are walked without a callback, so only column names are
                    // rewritten.
                    case 2:

                        debugPrintf("\njoin_source_table: \n\t%s, alias: %s\n", join.getTable().toString(),
                                join.getTable().getAliasClause() != null ? join.getTable().getAliasClause().toString() : "");
                        addTableAlias(join.getTable(), join.getTable().getAliasClause());

                        for (int j = 0; j < join.getJoinItems().size(); j++) {
                            TJoinItem joinItem = join.getJoinItems().getJoinItem(j);
                            EJoinType joinType = joinItem.getJoinType();

                            if (limitedFunctionalityFlag && joinType != EJoinType.inner) {
                                throw new UnsupportedOperationException("Only inner join is supported");
                            }

                            debugPrintf("Join type: %s\n", joinType.toString());
                            debugPrintf("table: %s, alias: %s\n", joinItem.getTable().toString(), joinItem.getTable().getAliasClause() != null ? joinItem.getTable().getAliasClause().toString() : "");
                            addTableAlias(joinItem.getTable(), joinItem.getTable().getAliasClause());

                            if (joinItem.getOnCondition() != null) {
                                debugPrintf("On: %s\n", joinItem.getOnCondition().toString());
                                debugPrintln("\nStarting on clause recursion");
                                recurseExpression(joinItem.getOnCondition(), null, 1, 1, null);
                            } else if (joinItem.getUsingColumns() != null) {
                                debugPrintf("using: %s\n", joinItem.getUsingColumns().toString());
                            }
                        }
                        break;
                    // An implicit join table: its alias is registered, then the join text is
                    // replaced by the transformed table name and the transformer's Table is
                    // recorded.
                    case 1:
                        debugPrintf("\njoin_source_fake table: \n\t%s, alias: %s\n", join.getTable().toString(), join.getTable().getAliasClause() != null ? join.getTable().getAliasClause().toString() : "");
                        addTableAlias(join.getTable(), join.getTable().getAliasClause());

                        // The alias was registered above, before the rename, so it maps to the
                        // table text as written in the SQL.
                        if (nameTransformer != null) {
                            String tableName = join.getTable().toString();
                            String finalName = nameTransformer.transformTable(tableName);
                            debugPrintln("Final table name: " + finalName);
                            join.setString(finalName);
                            joinSourceTables.add(nameTransformer.getTable());
                        }

                        break;
                    // A nested join: the inner join's items are handled first and then the outer
                    // join's items, both with the same rules as kind 2.
                    case 3:
                        TJoin source_join = join.getJoin();
                        debugPrintf("\njoin_source_join table: \n\t%s, alias: %s\n", source_join.getTable().toString(), source_join.getTable().getAliasClause() != null ? source_join.getTable().getAliasClause().toString() : "");
                        addTableAlias(source_join.getTable(), source_join.getTable().getAliasClause());

                        for (int j = 0; j < source_join.getJoinItems().size(); j++) {
                            TJoinItem joinItem = source_join.getJoinItems().getJoinItem(j);

                            EJoinType joinType = joinItem.getJoinType();

                            if (limitedFunctionalityFlag && joinType != EJoinType.inner) {
                                throw new UnsupportedOperationException("Only inner join is supported");
                            }

                            debugPrintf("source_join type: %s\n", joinType.toString());
                            debugPrintf("table: %s, alias: %s\n", joinItem.getTable().toString(), joinItem.getTable().getAliasClause() != null ? joinItem.getTable().getAliasClause().toString() : "");
                            addTableAlias(joinItem.getTable(), joinItem.getTable().getAliasClause());

                            if (joinItem.getOnCondition() != null) {
                                debugPrintf("On: %s\n", joinItem.getOnCondition().toString());
                                debugPrintln("\nStarting on clause recursion");
                                recurseExpression(joinItem.getOnCondition(), null, 1, 1, null);
                            } else if (joinItem.getUsingColumns() != null) {
                                debugPrintf("using: %s\n", joinItem.getUsingColumns().toString());
                            }
                        }

                        for (int j = 0; j < join.getJoinItems().size(); j++) {
                            TJoinItem joinItem = join.getJoinItems().getJoinItem(j);
                            EJoinType joinType = joinItem.getJoinType();

                            if (limitedFunctionalityFlag && joinType != EJoinType.inner) {
                                throw new UnsupportedOperationException("Only inner join is supported");
                            }

                            debugPrintf("Join type: %s\n", joinType.toString());
                            debugPrintf("table: %s, alias: %s\n", joinItem.getTable().toString(), joinItem.getTable().getAliasClause() != null ? joinItem.getTable().getAliasClause().toString() : "");
                            addTableAlias(joinItem.getTable(), joinItem.getTable().getAliasClause());

                            if (joinItem.getOnCondition() != null) {
                                debugPrintf("On: %s\n", joinItem.getOnCondition().toString());
                                debugPrintln("\nStarting on clause recursion");
                                recurseExpression(joinItem.getOnCondition(), null, 1, 1, null);
                            } else if (joinItem.getUsingColumns() != null) {
                                debugPrintf("using: %s\n", joinItem.getUsingColumns().toString());
                            }
                        }
                        break;
                    default:
                        System.out.println("unknown type in join!");
                        break;
                }
            }

            // DISTINCT information is only logged, apart from setting distinctFlag.
            TSelectDistinct sd = selectStmt.getSelectDistinct();
            if (sd == null) {
                debugPrintln("\nNo distinct type");
            } else {
                String s = sd.toString();
                debugPrintln("\nDistinct string: \"" + s + "\", Distinct type: " + sd.getDistinctType());

                // The keyword text is matched ignoring case; either spelling rejects the query
                // later in singleSelectToSolrQuery.
                if (s.equalsIgnoreCase("distinct") || s.equalsIgnoreCase("unique")) {
                    distinctFlag = true;
                }

                TExpressionList exprList = sd.getExpressionList();
                if (exprList != null) {
                    for (int i = 0; i < exprList.size(); i++) {
                        TExpression expr = exprList.getExpression(i);
                        debugPrintln("Expression " + (i + 1) + " of " + exprList.size() + " value: " + expr.toString());
                    }
                }
                TSourceToken t1 = sd.getStartToken();
                TSourceToken t2 = sd.getEndToken();

                if (t1 != null) {
                    debugPrintln("Start token: " + t1.toString());
                }
                if (t2 != null) {
                    debugPrintln("End token: " + t2.toString());
                }

                if (exprList != null) {
                    for (int i = 0; i < exprList.size(); i++) {
                        TExpression expr = exprList.getExpression(i);
                        debugPrintln("Expression " + (i + 1) + " of " + exprList.size() + " value: " + expr.toString());
                    }
                }
            }


            // Walked without a callback, so each column is rewritten by transformColumn and then
            // kept as a possible Solr field.
            for (int i = 0; i < selectStmt.getResultColumnList().size(); i++) {
                TResultColumn resultColumn = selectStmt.getResultColumnList().getResultColumn(i);
                debugPrintf("\nResult Column: %s, Alias: %s\n", resultColumn.getExpr().toString(), resultColumn.getAliasClause() == null ? "" : resultColumn.getAliasClause().toString());
                debugPrintln("Starting result column parse recursion");
                recurseExpression(resultColumn.getExpr(), null, level, level, null);
                resultColumns.add(resultColumn.getExpr());
            }


            // The WHERE tree is walked with whereCallback, which rewrites operators and fills
            // joinClauses and nonJoinClauses.
            if (selectStmt.getWhereClause() != null) {
                TWhereClause where = selectStmt.getWhereClause();
                debugPrintf("\nWhere clause: \n\t%s\n", where.getCondition().toString());
                TExpression pExpr = where.getCondition();
                debugPrintln("\nStarting where clause recursion");
                ExpressionCallback callback = new ExpressionCallback() {
                    @Override
                    public void function(TExpression expr, TExpression parentExpr, int recursionDepth, int adjustedDepth, int levelsFromLeaf) throws Exception {
                        whereCallback(expr, parentExpr, recursionDepth, adjustedDepth, levelsFromLeaf);
                    }

                    @Override
                    public String getKind() {
                        return "where";
                    }
                };

                // The WHERE height plus one raises this select's height.
                int ret = recurseExpression(pExpr, null, 1, 1, callback) + 1;
                if (ret > retval) {
                    retval = ret;
                }

                debugPrintln("Ended where clause recursion: " + pExpr.toString());
            }

            // Only walked for logging and renaming, and only outside limited mode.
            if (selectStmt.getGroupByClause() != null) {
                if (limitedFunctionalityFlag) {
                    throw new UnsupportedOperationException("Group by clause is not supported");
                }
                TGroupBy gb = selectStmt.getGroupByClause();
                TGroupByItemList gbil = gb.getItems();
                debugPrintf("\nGroup by: \n\t%s\n", selectStmt.getGroupByClause().toString());
                for (int i = 0; i < gbil.size(); i++) {
                    TGroupByItem gbi = gbil.getGroupByItem(i);
                    TExpression pExpr = gbi.getExpr();
                    debugPrintln("Group by item " + (i + 1) + " of " + gbil.size() + " is " + gbi.toString() + " expression " + pExpr.toString());
                    recurseExpression(pExpr, null, level + 1, level + 1, null);
                }
            }

            // Each sort key is walked with the orderBy callback, which records every visited node
            // as a sort field.
            if (selectStmt.getOrderbyClause() != null) {
                debugPrintf("\nOrder by:\n");
                TOrderBy ob = selectStmt.getOrderbyClause();
                TOrderByItemList obil = ob.getItems();
                for (int i = 0; i < obil.size(); i++) {
                    TOrderByItem obi = obil.getOrderByItem(i);
                    TExpression pExpr = obi.getSortKey();

                    int sortType = obi.getSortType();
                    debugPrintln("Order by item " + (i + 1) + " of " + obil.size() + " is " + obi.toString() + " expression " + pExpr.toString() + " sort type " +sortType);
                    recurseExpression(pExpr, null, level + 1, level + 1, new ExpressionCallback() {
                        @Override
                        public void function(TExpression expr, TExpression parentExpr, int recursionDepth, int adjustedDepth, int levelsFromLeaf) throws Exception {
                            orderBy(expr, parentExpr, recursionDepth, adjustedDepth, levelsFromLeaf);
                        }

                        @Override
                        public String getKind() {
                            return "order by";
                        }
                    });

                    // Added once per ORDER BY item, after its nodes were added to orderByClauses,
                    // which keeps the two lists in step for single-node keys.
                    orderBySortTypes.add(sortType);
                }
                if (retval == 0) {
                    retval = 1;
                }
            }


            if (selectStmt.getForUpdateClause() != null) {
                if (limitedFunctionalityFlag) {
                    throw new UnsupportedOperationException("For update clause is not supported");
                }

                TForUpdate fu = selectStmt.getForUpdateClause();
                debugPrintf("\nFor update: \n%s\n", fu.toString());
            }


            // TOP and LIMIT are only logged; the returned rows are set by numRows and startRow.
            if (selectStmt.getTopClause() != null) {
                TTopClause tc = selectStmt.getTopClause();
                debugPrintf("\nTop clause: \n%s\n", tc.toString());
            }

            if (selectStmt.getLimitClause() != null) {
                TLimitClause lc = selectStmt.getLimitClause();
                debugPrintf("\nLimit clause: \n%s\n", lc.toString());
            }

        }

        // Restores the enclosing select's aliases.
        popTableAliases();

        debugPrintln("\nResulting pseudo-SQL statement: " + selectStmt.toString());

        // Overwritten by each nested select as it finishes, so after the outer call it holds the
        // outermost select.
        resultingStatement = selectStmt.toString();
        return retval;
    }

    protected ArrayList<TExpression> joinClauses = new ArrayList<TExpression>();

    public ArrayList<TExpression> getJoinClauses() {
        return joinClauses;
    }

    protected ArrayList<TExpression> nonJoinClauses = new ArrayList<TExpression>();

    public ArrayList<TExpression> getNonJoinClauses() {
        return nonJoinClauses;
    }

    protected ArrayList<TExpression> orderByClauses = new ArrayList<TExpression>();

    public ArrayList<TExpression> getOrderByClauses() {
        return orderByClauses;
    }

    protected ArrayList<Integer> orderBySortTypes = new ArrayList<Integer>();

    public ArrayList<Integer> getOrderBySortTypes() {
        return orderBySortTypes;
    }


    protected ArrayList<TExpression> resultColumns = new ArrayList<TExpression>();

    public ArrayList<TExpression> getResultColumns() {
        return resultColumns;
    }


    /**
     * Called in post-order for each WHERE node. It replaces the operator with its Solr form,
     * rewrites BETWEEN and LIKE, and turns single-quoted literals into double-quoted ones. At
     * adjusted depth 1, which covers the root and the operands of a top-level AND chain, it
     * classifies the node. For a.x = 1 AND a.id = b.aid, the equality between two columns of
     * different tables becomes a join clause, a.x = 1 becomes a non-join clause, and the AND nodes
     * themselves are not recorded.
     */
    public void whereCallback(TExpression expr, TExpression parentExpr, int recursionDepth, int adjustedDepth, int levelsFromLeaf) throws Exception {

        debugPrintln("Where callback " + expr.toString() + " depth " + recursionDepth + " adjusted " + adjustedDepth + " levelsFromLeaf " + levelsFromLeaf + " limitedFunctionality " + limitedFunctionalityFlag);

        Table t = getTable(expr);
        if (t != null) {
            debugPrintln("Table: " + t);
        }
        Column c = getColumn(expr);
        if (c != null) {
            debugPrintln("Column: " + c);
        }

        TSourceToken opToken = expr.getOperatorToken();

        TExpression left = expr.getLeftOperand();
        TExpression right = expr.getRightOperand();


        // transformToken returns true for NOT and for any operator it does not map, such as < or
        // IN, so such operators stop the translation.
        if (opToken != null) {
            if (transformToken(opToken)) {
                throw new Exception("SQL token " + opToken.toString() + " is not supported for conversion to a Solr query");
            }

            // The flags were set by the transformToken call just above for this same token.
            if (isBetween()) {
                debugPrintln("Between, right is: " + right.toString() + " expr is " + expr.toString() + " left is " + left.toString());
                transformBetween(expr);
            } else if (isLike()) {
                debugPrintln("Like, right is: " + right.toString() + " expr is " + expr.toString() + " left is " + left.toString());
                transformLike(expr);
            }
        }

        // transform quoted constants

        if (expr.isLeaf())
        {
            transformLeafExpression(expr);
        }

        // AND nodes keep their parent's adjusted depth, so depth 1 means a top-level conjunct or
        // the root itself.
        if (adjustedDepth == 1) {
            // The token type is checked rather than the text, because transformToken has already
            // changed the text of = to ":".
            if (opToken != null && isEqualsOperator(opToken) && left != null && right != null) {
                ArrayList<Table> tables = getChildTables(expr);
                ArrayList<Column> columns = getChildColumns(expr);
                if (columns.size() == 2
                        && tables.size() == 2
                        && columns.get(0) != null
                        && columns.get(1) != null
                        && tables.get(0) != tables.get(1)) {
                    debugPrintln("Join clause " + tables.get(0).getLongName() + "." + columns.get(0).getName() + " to " + tables.get(1).getLongName() + "." + columns.get(1).getName());
                    debugPrintln("Join clause (Solr): " + left.toString() + " to " + right.toString());
                    joinClauses.add(expr);
                } else {
                    addNonJoinClause(expr);
                }
            } else if (opToken == null || !isAndOperator(opToken)) {
                addNonJoinClause(expr);
            }
        }
    }

    /**
     * Post-order callback for sort keys. It quotes literals and then appends every visited node,
     * leaves included, to orderByClauses.
     */
    protected void orderBy(TExpression expr, TExpression parentExpr, int recursionDepth, int adjustedDepth, int levelsFromLeaf) throws Exception {

        debugPrintln("Order by callback " + expr.toString() + " depth " + recursionDepth + " adjusted " + adjustedDepth + " levelsFromLeaf " + levelsFromLeaf + " limitedFunctionality " + limitedFunctionalityFlag);

        Table t = getTable(expr);
        if (t != null) {
            debugPrintln("Table: " + t);
        }
        Column c = getColumn(expr);
        if (c != null) {
            debugPrintln("Column: " + c);
        }

        // transform quoted constants
        if (expr.isLeaf())
        {
            transformLeafExpression(expr);
        }

        // For a plain column this adds exactly one entry, the rewritten column name.
        addOrderByClause(expr);

    }


    /**
     * Rewrites a BETWEEN node, whose operator text is already ":", into a Solr range. The text up
     * to and including ": " is kept and the bounds follow. If the text reads "price : 1 and 5",
     * with 1 and 5 as the left and right operands, the result is "price : [1 TO 5]".
     */
    protected void transformBetween(TExpression expr) throws Exception {
        String s1 = expr.toString();
        int i1 = s1.indexOf(": ");
        if (i1 < 0) {
            throw new Exception("\"Between\" internal error, string: " + s1);
        }

        // Requires the token to be followed by a space in the expression text; otherwise the
        // indexOf above fails and throws.
        String throughBetween = s1.substring(0, i1 + 2);

        TExpression left = expr.getLeftOperand();
        TExpression right = expr.getRightOperand();
        if (left != null && right != null) {
            // Bounds keep their own text, so quoted bounds have already been turned into
            // double-quoted literals by the leaf callbacks.
            String result = throughBetween + "[" + left.toString() + " TO " + right.toString() + "]";
            expr.setString(result);
        } else {
            throw new Exception("Expecting left and right clauses in \"between\" statement " + expr.toString());
        }
    }


    /**
     * Turns a LIKE pattern into a Lucene wildcard term and sets the node text to "left : pattern".
     * The surrounding quotes are dropped, % becomes *, _ becomes ?, Lucene special characters are
     * backslash-escaped, and a character after the escape character is copied literally. For
     * example, 'a+b%' becomes a\+b*.
     */
    protected void transformLike(TExpression expr) throws Exception {
        String s1 = expr.toString();
        int i1 = s1.indexOf(": ");
        if (i1 < 0) {
            throw new Exception("\"Like\" internal error, string: " + s1);
        }

        String throughLike = s1.substring(0, i1 + 2);

        TExpression left = expr.getLeftOperand();
        TExpression right = expr.getRightOperand();
        String s = right.toString();

        // A pattern of two characters or fewer, such as an empty quoted string, is left unchanged.
        if (s.length() <= 2) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        // likeEscapeCharacter was set by recurseExpression for this node before the callback ran;
        // 0 means no escape clause.
        boolean escaped = false;
        // skip the starting and ending quotes
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (escaped) {
                escaped = false;
                sb.append(c);
            } else {
                // The escape character itself is dropped, and the next character is appended
                // without Lucene escaping. With escape '!', 'a!%' becomes a%.
                if (likeEscapeCharacter != 0 && c == likeEscapeCharacter) {
                    escaped = true;
                } else {
                    if (c == '%') {
                        c = '*';
                    } else if (c == '_') {
                        c = '?';
                    } else {
                        if (isLuceneSpecialCharacter(c)) {
                            sb.append('\\');
                        }
                    }

                    sb.append(c);
                }
            }
        }

        // The right operand's new text appears in the rebuilt expression text below.
        right.setString(sb.toString());

        // The rebuilt text no longer depends on the original spacing around the operator.
        expr.setString(left.toString() + " : " + right.toString());
    }

    /**
     * True for characters that must be backslash-escaped in a Lucene term; wildcard characters
     * produced from % and _ bypass this check.
     */
    protected boolean isLuceneSpecialCharacter(char c) {
        if (c == '+'
                || c == '-'
                || c == '&'
                || c == '|'
                || c == '!'
                || c == '('
                || c == ')'
                || c == '{'
                || c == '}'
                || c == '['
                || c == ']'
                || c == '^'
                || c == '\"'
                || c == '~'
                || c == '*'
                || c == '?'
                || c == ':'
                || c == '\\'
                ) {
            return true;
        }
        return false;
    }


    /**
     * First table met in a non-join clause; every later filter must use the same table. Cleared
     * only by reset.
     */
    protected Table startingTable = null;



    /**
     * Accepts a filter only if all its leaves belong to one table. Leaves with no table, such as
     * constants, are skipped, so a.x : 1 yields the tables [a, null] and passes.
     */
    protected void addNonJoinClause(TExpression expr) throws Exception {
        if (limitedFunctionalityFlag == false) {
            return;
        }

        ArrayList<Table> tables = recursiveGetChildTables(expr);
        for (Table table : tables) {
            // A constant leaf seen first sets startingTable to null, and the next column leaf then
            // sets it.
            if (startingTable == null) {
                startingTable = table;
            } else if (table != null && table != startingTable) {
                throw new Exception("Non-join clauses can only involve a single database table");
            }
        }
        nonJoinClauses.add(expr);
    }


    protected void addOrderByClause(TExpression expr) throws Exception {
        if (limitedFunctionalityFlag == false) {
            return;
        }

        debugPrintln("Order by: " + expr.toString());
        orderByClauses.add(expr);
    }
       

    /**
     * Debug counter, incremented on every recurseExpression call.
     */
    protected int count = 0;

    /**
     * Precondition: recurseExpression or analyzeSelectStmt must already have installed an
     * SQLParserWrapper on this expression, otherwise the cast throws.
     */
    protected Table getTable(TExpression expr) {
        SQLParserWrapper p = (SQLParserWrapper) expr.getGsqlparser();
        return p.getTable();
    }


    protected Column getColumn(TExpression expr) {
        SQLParserWrapper p = (SQLParserWrapper) expr.getGsqlparser();
        return p.getColumn();
    }

    /**
     * A null parent, as for a root expression, is ignored; otherwise the table is recorded on the
     * parent's wrapper for getChildTables.
     */
    protected void addChildTable(TExpression expr, Table t) {
        if (expr == null) {
            return;
        }
        SQLParserWrapper p = (SQLParserWrapper) expr.getGsqlparser();
        p.addChildTable(t);
    }

    protected void addChildColumn(TExpression expr, Column c) {
        if (expr == null) {
            return;
        }
        SQLParserWrapper p = (SQLParserWrapper) expr.getGsqlparser();
        p.addChildColumn(c);
    }

    /**
     * Returns what transformColumn recorded on this node through addChildTable, which covers
     * direct children only.
     */
    protected ArrayList<Table> getChildTables(TExpression expr) {
        SQLParserWrapper p = (SQLParserWrapper) expr.getGsqlparser();
        return p.getChildTables();
    }

    protected ArrayList<Column> getChildColumns(TExpression expr) {
        SQLParserWrapper p = (SQLParserWrapper) expr.getGsqlparser();
        return p.getChildColumns();
    }



    /**
     * Compares text ignoring case, so it still matches after transformToken has changed "and" to
     * "AND".
     */
    protected boolean isAndOperator(TSourceToken token)
    {
        if (token.toString().equalsIgnoreCase("and")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the token type, which stays the same after transformToken replaces the text with ":".
     */
    protected boolean isEqualsOperator(TSourceToken token)
    {
        if (token.tokentype == ETokenType.ttequals) {
            return true;
        }
        return false;
    }

    /**
     * Set to the character inside a LIKE ... ESCAPE literal; the value 0 means no escape clause.
     */
    protected char likeEscapeCharacter = 0;

    /**
     * Also reused by recurseExpression for a top-level equality when the FROM list does not hold
     * exactly one table.
     */
    protected final static String whereClauseRequired = "At least one (non-join) where clause is required";

    /**
     * Installs the wrapper, rewrites column references, then visits the left, between, right and
     * like-escape operands before calling the callback on this node. Returns the node's height: 0
     * for a leaf, otherwise one more than its tallest child, so in a.x = 1 the leaves get 0 and
     * the equality gets 1. That height is passed to the callback as levelsFromLeaf.
     */
    protected int recurseExpression(TExpression expr, TExpression parentExpr, int recursionDepth, int adjustedDepth, ExpressionCallback callback) throws Exception {

        int retval = 0;

        TGSqlParser p = expr.getGsqlparser();
        // Installed before anything else so that the callbacks and the get... helpers can cast the
        // parser of any visited node.
        SQLParserWrapper myParser = new SQLParserWrapper(p);
        expr.setGsqlparser(myParser);

        EExpressionType exprType = expr.getExpressionType();
        TSourceToken opToken = expr.getOperatorToken();

        debugPrintln("Level " + recursionDepth + " adjusted " + adjustedDepth + ", expr \"" + expr.toString() + "\", type " + exprType.toString() + (opToken == null ? ", no operator" : ", operator \"" + opToken.toString() + "\"") + ", count " + ++count + (parentExpr == null ? "" : ", parent \"" + parentExpr.toString() + "\""));

        // In limited mode, a WHERE root with an operator other than AND is allowed only when the
        // FROM list holds exactly one table.
        if (limitedFunctionalityFlag && callback != null && callback.getKind().equals("where")) {
            if (recursionDepth == 1) {
                if (opToken != null && !isAndOperator(opToken)) {
                    if (joinSourceTables.size() != 1) {
                        if (isEqualsOperator(opToken)) {
                            throw new Exception(whereClauseRequired);
                        } else {
                            throw new Exception("Either there is no join clause, or an operator other than \"and\" is used at the first level");
                        }
                    }
                }
            }
        }

        if (exprType == EExpressionType.simple_object_name_t) {
            if (!expr.isLeaf()) {
                throw new Exception("simple object name " + expr.toString() + " is not a leaf");
            }


            TObjectName objName = expr.getObjectOperand();
            int objType = objName.getObjectType();
            // object type 1 is a column reference
            if (objType == 1) {
                // Object type 1 is the column-reference case; any other object name is passed
                // whole to transformColumn.
                String columnName = objName.getColumnNameOnly();
                String dbObjectName = objName.getObjectString();
                // An unqualified column takes the single FROM table's long name, so x with table T
                // is transformed as "T.x". Without exactly one table it is an error in limited
                // mode, apart from *.
                if (dbObjectName == null) {
                    if (joinSourceTables.size() == 1 && !columnName.equals("*")) {
                        transformColumn(joinSourceTables.get(0).getLongName() + "." + columnName, expr, parentExpr);
                        debugPrintln("Final (non-join) column name: " + expr.toString());
                    } else {
                        if (limitedFunctionalityFlag && !columnName.equals("*")) {
                            throw new Exception("Column " + columnName + " is missing a table");
                        }
                        debugPrintln("Column " + columnName + " without a table");
                    }
                } else {
                    // A qualified column: the qualifier is resolved through the alias map, falling
                    // back to the written name, and the schema is kept in front if present.
                    String schemaName = objName.getSchemaString();

                    // For example, with alias e for emp, e.sal becomes emp.sal before
                    // transformation.
                    String actualTable = searchTableAliases(dbObjectName);
                    if (actualTable != null) { // if not found then used value as is
                        dbObjectName = actualTable;
                    }

                    if (schemaName == null) {
                        expr.setString(dbObjectName + "." + columnName);
                    } else {
                        expr.setString(schemaName + "." + dbObjectName + "." + columnName);
                    }
                    debugPrintln("Column transformed to: " + expr.toString());
                    transformColumn(expr.toString(), expr, parentExpr);
                    debugPrintln("Final column name: " + expr.toString());
                }
            } else {
                debugPrintln("Object name " + objName.toString() + " type " + objType);
                transformColumn(expr.toString(), expr, parentExpr);
                debugPrintln("Final object name: " + expr.toString());
            }
        }


        // A sub-query is analyzed as a full select and returned without reaching this node's
        // callback.
        if (expr.getSubQuery() != null) {

            if (limitedFunctionalityFlag) {
                throw new Exception("Sub-queries are not supported");
            }

            debugPrintln("\n***Analyzing subquery");
            int ret = analyzeSelectStmt(expr.getSubQuery(), null, parentExpr, recursionDepth) + 1;
            debugPrintln("***Finished with subquery");
            return ret;
        }

        // Leaves get the callback with a height of 0, and nothing below them is visited.
        if (expr.isLeaf()) {
            if (callback != null) {
                callback.function(expr, parentExpr, recursionDepth, adjustedDepth, 0);
            }
            return 0;
        }


        // go recursively left and right

        int nextLevel = recursionDepth + 1;
        // AND does not deepen the adjusted level, so every conjunct of an AND chain shares the
        // level of the chain's root.
        int nextAdjustedLevel = (opToken != null && isAndOperator(opToken)) ? adjustedDepth : adjustedDepth + 1;

        TExpression left = expr.getLeftOperand();
        if (left != null) {
            debugPrintln("Parsing left");
            int ret = recurseExpression(left, expr, nextLevel, nextAdjustedLevel, callback) + 1;
            if (ret > retval) {
                retval = ret;
            }
        }

        TExpression between = expr.getBetweenOperand();
        if (between != null) {
            debugPrintln("Parsing between");
            int ret = recurseExpression(between, expr, nextLevel, nextAdjustedLevel, callback) + 1;
            if (ret > retval) {
                retval = ret;
            }
        }

        TExpression right = expr.getRightOperand();
        if (right != null) {
            debugPrintln("Parsing right");
            int ret = recurseExpression(right, expr, nextLevel, nextAdjustedLevel, callback) + 1;
            if (ret > retval) {
                retval = ret;
            }
        }

        TExpression likeEscape = expr.getLikeEscapeOperand();
        // Reset on every non-leaf node, so the escape character seen by the callback always
        // belongs to this node's own LIKE.
        likeEscapeCharacter = 0;
        if (likeEscape != null)
        {
            debugPrintln("Parsing like escape operand");
            // Takes the second character, the one inside the quotes, so '!' gives !.
            likeEscapeCharacter = likeEscape.toString().charAt(1);
            int ret = recurseExpression(likeEscape, expr, nextLevel, nextAdjustedLevel, callback) + 1;
            if (ret > retval) {
                retval = ret;
            }
        }

        // Called after all children, which is why the children's names and child tables are
        // already in place when the callback inspects this node.
        if (callback != null) {
            callback.function(expr, parentExpr, recursionDepth, adjustedDepth, retval);
        }

        return retval;
    }

    /**
     * Renames the node through the transformer and stores the resolved Table and Column on its
     * wrapper. The same pair is also added to the parent's child lists, which is how whereCallback
     * sees the two columns of a join. Without a transformer, nothing is stored.
     */
    protected void transformColumn(String name, TExpression expr, TExpression parentExpr) {
        if (nameTransformer == null) {
            return;
        }
        String finalName = nameTransformer.transformColumn(name);

        SQLParserWrapper myParser = (SQLParserWrapper) expr.getGsqlparser();

        expr.setString(finalName);
        myParser.setTable(nameTransformer.getTable());
        myParser.setColumn(nameTransformer.getColumn());
        // Only the immediate parent is updated, so a join clause must compare two bare columns to
        // be detected.
        addChildTable(parentExpr, nameTransformer.getTable());
        addChildColumn(parentExpr, nameTransformer.getColumn());
    }


    /**
     * Collects the table of every leaf under expr, null for leaves without a table, concatenating
     * left, between, right and escape operands in that order. Any sub-query beneath expr makes it
     * throw.
     */
    protected ArrayList<Table> recursiveGetChildTables(TExpression expr) throws Exception {
        Table table = getTable(expr);

        ArrayList<Table> tables = null;

        if (expr.getSubQuery() != null) {
            throw new Exception("Found a sub-query beneath expression " + expr.toString());
        }

        // Leaves report their own table, even a null one, which addNonJoinClause then skips.
        if (expr.isLeaf()) {
            tables = new ArrayList<Table>();
            tables.add(table);
            return tables;
        }


        // go recursively left and right

        TExpression left = expr.getLeftOperand();
        if (left != null) {
            tables = recursiveGetChildTables(left);
        }

        TExpression between = expr.getBetweenOperand();
        if (between != null) {
            ArrayList<Table> tables2 = recursiveGetChildTables(between);
            if (tables == null) {
                tables = tables2;
            } else {
                for (Table table2 : tables2) {
                    tables.add(table2);
                }
            }
        }

        TExpression right = expr.getRightOperand();
        if (right != null) {
            ArrayList<Table> tables2 = recursiveGetChildTables(right);
            if (tables == null) {
                tables = tables2;
            } else {
                for (Table table2 : tables2) {
                    tables.add(table2);
                }
            }
        }

        TExpression likeEscape = expr.getLikeEscapeOperand();
        if (likeEscape != null) {
            ArrayList<Table> tables2 = recursiveGetChildTables(likeEscape);
            if (tables == null) {
                tables = tables2;
            } else {
                for (Table table2 : tables2) {
                    tables.add(table2);
                }
            }
        }

        return tables;
    }

    protected boolean likeFlag = false;
    protected boolean betweenFlag = false;

    /**
     * Rewrites the operator token into its Solr form and sets the BETWEEN and LIKE flags for the
     * caller. It returns true when the operator cannot be converted: NOT, or anything other than
     * AND, OR, =, BETWEEN and LIKE. Both flags are cleared first, so they describe only the latest
     * token.
     */
    protected boolean transformToken(TSourceToken token) {
        boolean bret = false;
        likeFlag = false;
        betweenFlag = false;

        String s1 = token.toString();
        if (s1.equalsIgnoreCase("and")) {
            token.setString("AND");
        } else if (s1.equalsIgnoreCase("or")) {
            token.setString("OR");
        } else if (s1.equalsIgnoreCase("not")) {
            token.setString("NOT");
            bret = true;
        } else if (s1.equals("=")) {
            token.setString(":");
        } else if (s1.equalsIgnoreCase("between")) {
            token.setString(":");
            betweenFlag = true;
        } else if (s1.equalsIgnoreCase("like")) {
            token.setString(":");
            likeFlag = true;
        } else {
            debugPrintln("Token " + token.toString() + " is illegal");
            bret = true;
        }
        return bret;
    }

    protected boolean isBetween() {
        return betweenFlag;
    }

    protected boolean isLike() {
        return likeFlag;
    }


    /**
     * Turns a single-quoted SQL literal into a double-quoted Solr phrase, so 'abc' becomes "abc".
     * Text that is not wrapped in single quotes is left alone.
     */
    protected void transformLeafExpression(TExpression expr)
    {
        String s1 = expr.toString();
        int len = s1.length();
        if (s1.startsWith("\'") && s1.endsWith("\'") && len >= 2)
        {
            String middle = s1.substring(1, len-1);
            String s2 = "\"" + middle + "\"";
            expr.setString(s2);
        }
    }



    /**
     * When true, the debug helpers print to standard output; the log buffer is separate and always
     * filled.
     */
    protected boolean debugPrintsFlag = false;

    public void setDebugPrintsFlag(boolean debugPrintsFlag)
    {
        this.debugPrintsFlag = debugPrintsFlag;
    }

    protected void debugPrintln(String s) {
        if (debugPrintsFlag == true) {
            System.out.println(s);
        }
    }

    protected void debugPrintf(String format, Object... args) {
        if (debugPrintsFlag == true) {
            System.out.printf(format, args);
        }
    }
}
