// Stand-in for the gudusoft.gsqlparser SQL parser library: one syntax error with where it was found.
package gudusoft.gsqlparser;

public class TSyntaxError {

    /** The offending token's text, empty at the end of a statement; lineNo is 0 for unreadable input. */
    public String tokentext;
    public long lineNo;
    public long columnNo;
    public String hint;

    public TSyntaxError(String tokentext, long lineNo, long columnNo, String hint) {
        this.tokentext = tokentext;
        this.lineNo = lineNo;
        this.columnNo = columnNo;
        this.hint = hint;
    }

    @Override
    public String toString() {
        if (lineNo == 0) {
            return hint;
        }
        // only the first line of a multi-line token, so that the message stays on one line
        String near = tokentext.isEmpty() ? "at end of statement" : "near \"" + tokentext.split("\n")[0] + "\"";
        return "syntax error " + near + " (line " + lineNo + ", column " + columnNo + "): " + hint;
    }
}
