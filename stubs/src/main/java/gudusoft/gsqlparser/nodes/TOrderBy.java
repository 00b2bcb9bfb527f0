// Stand-in for the gudusoft.gsqlparser SQL parser library: "ORDER BY items".
package gudusoft.gsqlparser.nodes;

public class TOrderBy extends TParseTreeNode {

    private final TOrderByItemList items;

    public TOrderBy(TOrderByItemList items) {
        this.items = items;
    }

    public TOrderByItemList getItems() {
        return items;
    }
}
