// Stand-in for the gudusoft.gsqlparser SQL parser library: a table of a FROM clause, a name or a parenthesised
// subquery; its text is the name as written, without the alias.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.stmt.TSelectSqlStatement;

public class TTable extends TParseTreeNode {

    // Filled in by the parser.
    public TAliasClause aliasClause;
    public TSelectSqlStatement subquery;

    public TAliasClause getAliasClause() {
        return aliasClause;
    }
}
