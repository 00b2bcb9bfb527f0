// Stand-in for the gudusoft.gsqlparser SQL parser library: the alias of a table or select list item; it spans
// the alias name only (not AS).
package gudusoft.gsqlparser.nodes;

public class TAliasClause extends TParseTreeNode {
}
