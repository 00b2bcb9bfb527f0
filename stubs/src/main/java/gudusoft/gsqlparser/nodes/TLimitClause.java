// Stand-in for the gudusoft.gsqlparser SQL parser library: Oracle's row limiting clause,
// "[OFFSET n ROWS] [FETCH FIRST | NEXT [n [PERCENT]] ROWS ONLY | WITH TIES]".
package gudusoft.gsqlparser.nodes;

public class TLimitClause extends TParseTreeNode {
}
