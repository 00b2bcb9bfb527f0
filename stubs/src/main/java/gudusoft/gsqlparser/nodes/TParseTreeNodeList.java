// Stand-in for the gudusoft.gsqlparser SQL parser library: a node holding a list of nodes; it spans its elements.
package gudusoft.gsqlparser.nodes;

import java.util.ArrayList;

public class TParseTreeNodeList<T extends TParseTreeNode> extends TParseTreeNode {

    protected final ArrayList<T> elements = new ArrayList<T>();

    public int size() {
        return elements.size();
    }

    public void addElement(T element) {
        elements.add(element);
        setSpan(element.getGsqlparser(), elements.get(0).getStartToken(), element.getEndToken());
    }
}
