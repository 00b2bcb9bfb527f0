// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of select list items.
package gudusoft.gsqlparser.nodes;

public class TResultColumnList extends TParseTreeNodeList<TResultColumn> {

    public TResultColumn getResultColumn(int index) {
        return elements.get(index);
    }
}
