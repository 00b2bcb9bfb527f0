// Stand-in for the gudusoft.gsqlparser SQL parser library: an expression node. Columns, literals and function
// calls are leaves; operators keep their token and operands; "( e )" has e as left operand and no operator.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.EExpressionType;
import gudusoft.gsqlparser.TSourceToken;
import gudusoft.gsqlparser.stmt.TSelectSqlStatement;

public class TExpression extends TParseTreeNode {

    // Filled in by the parser.
    public final EExpressionType expressionType;
    public final boolean leaf;
    public TSourceToken operatorToken;
    public TExpression leftOperand;
    public TExpression rightOperand;
    public TExpression betweenOperand;
    public TExpression likeEscapeOperand;
    public TObjectName objectOperand;
    public TSelectSqlStatement subQuery;
    /** The items of a list "(a, b)" or the arguments of a function call. */
    public TExpressionList exprList;

    public TExpression(EExpressionType expressionType, boolean leaf) {
        this.expressionType = expressionType;
        this.leaf = leaf;
    }

    public EExpressionType getExpressionType() {
        return expressionType;
    }

    public TSourceToken getOperatorToken() {
        return operatorToken;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public TObjectName getObjectOperand() {
        return objectOperand;
    }

    public TSelectSqlStatement getSubQuery() {
        return subQuery;
    }

    public TExpression getLeftOperand() {
        return leftOperand;
    }

    public TExpression getRightOperand() {
        return rightOperand;
    }

    /** The tested value of "x BETWEEN lo AND hi" (lo and hi are the left and right operands). */
    public TExpression getBetweenOperand() {
        return betweenOperand;
    }

    public TExpression getLikeEscapeOperand() {
        return likeEscapeOperand;
    }
}
