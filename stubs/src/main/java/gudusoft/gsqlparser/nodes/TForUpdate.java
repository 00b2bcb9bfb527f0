// Stand-in for the gudusoft.gsqlparser SQL parser library: "FOR UPDATE [OF cols] [NOWAIT | WAIT n | SKIP LOCKED]".
package gudusoft.gsqlparser.nodes;

public class TForUpdate extends TParseTreeNode {
}
