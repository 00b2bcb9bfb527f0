// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of FROM items.
package gudusoft.gsqlparser.nodes;

public class TJoinList extends TParseTreeNodeList<TJoin> {

    public TJoin getJoin(int index) {
        return elements.get(index);
    }
}
