// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of GROUP BY items.
package gudusoft.gsqlparser.nodes;

public class TGroupByItemList extends TParseTreeNodeList<TGroupByItem> {

    public TGroupByItem getGroupByItem(int index) {
        return elements.get(index);
    }
}
