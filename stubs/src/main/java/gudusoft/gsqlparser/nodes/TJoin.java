// Stand-in for the gudusoft.gsqlparser SQL parser library: one item of the comma-separated FROM list. Kind 1 is a
// table standing alone, 2 a table followed by JOIN items, 3 a parenthesised join (getJoin) maybe followed by more.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;

public class TJoin extends TParseTreeNode {

    // Filled in by the parser.
    public int kind;
    /** The table; for kind 3 the first table of the inner join. */
    public TTable table;
    public TJoin join;
    public final TJoinItemList joinItems = new TJoinItemList();

    @Override
    public void setSpan(TGSqlParser parser, TSourceToken startToken, TSourceToken endToken) {
        super.setSpan(parser, startToken, endToken);
        if (joinItems.size() == 0) {
            joinItems.setGsqlparser(parser);
        }
    }

    public int getKind() {
        return kind;
    }

    public TTable getTable() {
        return table;
    }

    public TJoin getJoin() {
        return join;
    }

    public TJoinItemList getJoinItems() {
        return joinItems;
    }
}
