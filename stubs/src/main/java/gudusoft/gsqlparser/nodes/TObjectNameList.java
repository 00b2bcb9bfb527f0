// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of names (the columns of USING).
package gudusoft.gsqlparser.nodes;

public class TObjectNameList extends TParseTreeNodeList<TObjectName> {
}
