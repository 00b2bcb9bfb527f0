package sqlselect;

import gudusoft.gsqlparser.nodes.TExpression;

/**
 * Implementations may throw any checked exception, so callers must handle Exception.
 */
public interface ExpressionCallback {
	public void function(TExpression expr, TExpression parent, int lev, int fix_begin, int fix_end) throws Exception;
	
	public String getKind();
}
