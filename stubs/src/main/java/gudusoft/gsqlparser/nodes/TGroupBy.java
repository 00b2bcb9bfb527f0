// Stand-in for the gudusoft.gsqlparser SQL parser library: "GROUP BY items [HAVING condition]".
package gudusoft.gsqlparser.nodes;

public class TGroupBy extends TParseTreeNode {

    private final TGroupByItemList items;
    /** Filled in by the parser; null without HAVING. */
    public TExpression havingCondition;

    public TGroupBy(TGroupByItemList items) {
        this.items = items;
    }

    public TGroupByItemList getItems() {
        return items;
    }
}
