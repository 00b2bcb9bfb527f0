// Stand-in for the gudusoft.gsqlparser SQL parser library: one item of the select list, "expr [[AS] alias]".
package gudusoft.gsqlparser.nodes;

public class TResultColumn extends TParseTreeNode {

    private final TExpression expr;
    private final TAliasClause aliasClause;

    public TResultColumn(TExpression expr, TAliasClause aliasClause) {
        this.expr = expr;
        this.aliasClause = aliasClause;
    }

    public TExpression getExpr() {
        return expr;
    }

    public TAliasClause getAliasClause() {
        return aliasClause;
    }
}
