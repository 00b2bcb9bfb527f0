// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of ORDER BY items.
package gudusoft.gsqlparser.nodes;

public class TOrderByItemList extends TParseTreeNodeList<TOrderByItem> {

    public TOrderByItem getOrderByItem(int index) {
        return elements.get(index);
    }
}
