// Stand-in for the gudusoft.gsqlparser SQL parser library: one GROUP BY expression.
package gudusoft.gsqlparser.nodes;

public class TGroupByItem extends TParseTreeNode {

    private final TExpression expr;

    public TGroupByItem(TExpression expr) {
        this.expr = expr;
    }

    public TExpression getExpr() {
        return expr;
    }
}
