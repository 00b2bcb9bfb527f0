/*
 * Callback that receives a parsed expression, its parent and three depth values, and reports a
 * kind string.
 */
package sqlselect;

import gudusoft.gsqlparser.nodes.TExpression;

public interface ExpressionCallback {
	public void function(TExpression expr, TExpression parentExpr, int recursionDepth, int adjustedDepth, int levelsFromLeaf) throws Exception;
	
	public String getKind();
}
