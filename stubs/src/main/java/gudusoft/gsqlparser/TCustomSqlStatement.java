// Stand-in for the gudusoft.gsqlparser SQL parser library: a statement; only SELECT bodies are parsed further.
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.nodes.TParseTreeNode;

public class TCustomSqlStatement extends TParseTreeNode {

    public ESqlStatementType sqlstatementtype;

    public TCustomSqlStatement(ESqlStatementType sqlstatementtype) {
        this.sqlstatementtype = sqlstatementtype;
    }
}
