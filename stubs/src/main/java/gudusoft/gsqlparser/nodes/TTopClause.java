// Stand-in for the gudusoft.gsqlparser SQL parser library: the TOP clause of other dialects. Oracle has none, so
// the parser never builds one.
package gudusoft.gsqlparser.nodes;

public class TTopClause extends TParseTreeNode {
}
