// Stand-in for the gudusoft.gsqlparser SQL parser library: a SELECT, either one query block or two selects
// combined by a set operator (UNION, INTERSECT, MINUS, EXCEPT, each optionally ALL).
package gudusoft.gsqlparser.stmt;

import gudusoft.gsqlparser.ESqlStatementType;
import gudusoft.gsqlparser.TCustomSqlStatement;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;
import gudusoft.gsqlparser.nodes.TForUpdate;
import gudusoft.gsqlparser.nodes.TGroupBy;
import gudusoft.gsqlparser.nodes.TJoinList;
import gudusoft.gsqlparser.nodes.TLimitClause;
import gudusoft.gsqlparser.nodes.TOrderBy;
import gudusoft.gsqlparser.nodes.TResultColumnList;
import gudusoft.gsqlparser.nodes.TSelectDistinct;
import gudusoft.gsqlparser.nodes.TTopClause;
import gudusoft.gsqlparser.nodes.TWhereClause;

public class TSelectSqlStatement extends TCustomSqlStatement {

    // Filled in by the parser: the comma-separated FROM items and the select list (empty for a combined
    // select), then the clauses, null when absent.
    public final TJoinList joins = new TJoinList();
    public final TResultColumnList resultColumnList = new TResultColumnList();
    public TSelectDistinct selectDistinct;
    public TWhereClause whereClause;
    public TGroupBy groupByClause;
    public TOrderBy orderbyClause;
    public TForUpdate forUpdateClause;
    public TLimitClause limitClause;
    /** 0 for a query block; 1 union, 2 union all, 3 intersect, 4 intersect all, 5 minus, 6 minus all, 7 except, 8 except all. */
    public int setOperator;
    public TSelectSqlStatement leftStmt;
    public TSelectSqlStatement rightStmt;

    public TSelectSqlStatement() {
        super(ESqlStatementType.sstselect);
    }

    /** Empty lists (of a combined or not yet parsed select) get the parser too. */
    @Override
    public void setSpan(TGSqlParser parser, TSourceToken startToken, TSourceToken endToken) {
        super.setSpan(parser, startToken, endToken);
        if (joins.size() == 0) {
            joins.setGsqlparser(parser);
        }
        if (resultColumnList.size() == 0) {
            resultColumnList.setGsqlparser(parser);
        }
    }

    public TResultColumnList getResultColumnList() {
        return resultColumnList;
    }

    public TSelectDistinct getSelectDistinct() {
        return selectDistinct;
    }

    public TWhereClause getWhereClause() {
        return whereClause;
    }

    public TGroupBy getGroupByClause() {
        return groupByClause;
    }

    public TOrderBy getOrderbyClause() {
        return orderbyClause;
    }

    public TForUpdate getForUpdateClause() {
        return forUpdateClause;
    }

    /** Oracle has no TOP clause, so always null. */
    public TTopClause getTopClause() {
        return null;
    }

    public TLimitClause getLimitClause() {
        return limitClause;
    }

    public boolean isCombinedQuery() {
        return setOperator != 0;
    }

    public int getSetOperator() {
        return setOperator;
    }

    public TSelectSqlStatement getLeftStmt() {
        return leftStmt;
    }

    public TSelectSqlStatement getRightStmt() {
        return rightStmt;
    }
}
