// Stand-in for the gudusoft.gsqlparser SQL parser library: a dotted name such as COL, T.COL, S.T.COL or T.*.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TSourceToken;

import java.util.ArrayList;
import java.util.List;

public class TObjectName extends TParseTreeNode {

    private final List<TSourceToken> parts;
    private final int objectType;

    /** parts are the name tokens without the dots; objectType 1 is a column reference. */
    public TObjectName(List<TSourceToken> parts, int objectType) {
        this.parts = new ArrayList<TSourceToken>(parts);
        this.objectType = objectType;
    }

    public int getObjectType() {
        return objectType;
    }

    /** The last part: the column name, or "*". */
    public String getColumnNameOnly() {
        return part(0);
    }

    /** The part before the column (table or alias), null when unqualified. */
    public String getObjectString() {
        return part(1);
    }

    /** The part before the table, null without one. */
    public String getSchemaString() {
        return part(2);
    }

    private String part(int fromEnd) {
        int i = parts.size() - 1 - fromEnd;
        return i >= 0 ? parts.get(i).toString() : null;
    }
}
