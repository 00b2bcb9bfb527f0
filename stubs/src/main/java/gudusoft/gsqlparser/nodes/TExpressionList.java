// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of expressions.
package gudusoft.gsqlparser.nodes;

public class TExpressionList extends TParseTreeNodeList<TExpression> {

    public TExpression getExpression(int index) {
        return elements.get(index);
    }
}
