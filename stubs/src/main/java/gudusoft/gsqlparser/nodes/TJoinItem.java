// Stand-in for the gudusoft.gsqlparser SQL parser library: "[kind] JOIN table [ON cond | USING (cols)]".
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.EJoinType;

public class TJoinItem extends TParseTreeNode {

    // Filled in by the parser.
    public EJoinType joinType;
    public TTable table;
    public TExpression onCondition;
    public TObjectNameList usingColumns;

    public EJoinType getJoinType() {
        return joinType;
    }

    public TTable getTable() {
        return table;
    }

    public TExpression getOnCondition() {
        return onCondition;
    }

    public TObjectNameList getUsingColumns() {
        return usingColumns;
    }
}
