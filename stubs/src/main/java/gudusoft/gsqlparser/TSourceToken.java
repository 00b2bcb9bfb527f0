// Stand-in for the gudusoft.gsqlparser SQL parser library: one token of the statement text, whitespace and
// comments included; its text can be replaced, and the nodes spanning it show the new text.
package gudusoft.gsqlparser;

public class TSourceToken {

    public ETokenType tokentype;
    /** 1-based line and column of the token's first character. */
    public int lineNo;
    public int columnNo;
    /** Index in container, set when the token is added to its list. */
    public int posinlist;
    public TSourceTokenList container;

    private String text;

    public TSourceToken(String text, ETokenType tokentype, int lineNo, int columnNo) {
        this.text = text;
        this.tokentype = tokentype;
        this.lineNo = lineNo;
        this.columnNo = columnNo;
    }

    public void setString(String s) {
        text = s;
    }

    @Override
    public String toString() {
        return text;
    }
}
