// Stand-in for the gudusoft.gsqlparser SQL parser library: "expr [ASC | DESC] [NULLS FIRST | LAST]".
package gudusoft.gsqlparser.nodes;

public class TOrderByItem extends TParseTreeNode {

    private final TExpression sortKey;
    private final int sortType;

    /** sortType: 0 none given, 1 ASC, 2 DESC. */
    public TOrderByItem(TExpression sortKey, int sortType) {
        this.sortKey = sortKey;
        this.sortType = sortType;
    }

    public TExpression getSortKey() {
        return sortKey;
    }

    public int getSortType() {
        return sortType;
    }
}
