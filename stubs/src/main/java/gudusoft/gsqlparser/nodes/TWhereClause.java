// Stand-in for the gudusoft.gsqlparser SQL parser library: "WHERE condition".
package gudusoft.gsqlparser.nodes;

public class TWhereClause extends TParseTreeNode {

    private final TExpression condition;

    public TWhereClause(TExpression condition) {
        this.condition = condition;
    }

    public TExpression getCondition() {
        return condition;
    }
}
