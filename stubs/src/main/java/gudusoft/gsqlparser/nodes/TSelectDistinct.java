// Stand-in for the gudusoft.gsqlparser SQL parser library: the DISTINCT, UNIQUE or ALL keyword of a select.
package gudusoft.gsqlparser.nodes;

public class TSelectDistinct extends TParseTreeNode {

    private final int distinctType;

    /** distinctType: 1 DISTINCT, 2 UNIQUE, 3 ALL. */
    public TSelectDistinct(int distinctType) {
        this.distinctType = distinctType;
    }

    public int getDistinctType() {
        return distinctType;
    }

    /** The expressions of a DISTINCT ON list; Oracle has none, so always null. */
    public TExpressionList getExpressionList() {
        return null;
    }
}
