// Stand-in for the gudusoft.gsqlparser SQL parser library: the statements of the text, one per ";"-separated part.
package gudusoft.gsqlparser;

import java.util.ArrayList;

public class TStatementList extends ArrayList<TCustomSqlStatement> {
}
