// Stand-in for the gudusoft.gsqlparser SQL parser library: a list of JOIN items of a FROM item.
package gudusoft.gsqlparser.nodes;

public class TJoinItemList extends TParseTreeNodeList<TJoinItem> {

    public TJoinItem getJoinItem(int index) {
        return elements.get(index);
    }
}
