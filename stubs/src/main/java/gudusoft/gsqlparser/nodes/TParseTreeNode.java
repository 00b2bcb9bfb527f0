// Stand-in for the gudusoft.gsqlparser SQL parser library: the base of every parse tree node. A node spans its
// first to last token; its text is the current text of those tokens, so rewrites of inner nodes show through.
package gudusoft.gsqlparser.nodes;

import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;
import gudusoft.gsqlparser.TSourceTokenList;

public class TParseTreeNode {

    private TGSqlParser gsqlparser;
    private TSourceToken startToken;
    private TSourceToken endToken;

    /** Set by the parser: the parser that built the node and the node's first and last token. */
    public void setSpan(TGSqlParser parser, TSourceToken startToken, TSourceToken endToken) {
        this.gsqlparser = parser;
        this.startToken = startToken;
        this.endToken = endToken;
    }

    public TGSqlParser getGsqlparser() {
        return gsqlparser;
    }

    public void setGsqlparser(TGSqlParser gsqlparser) {
        this.gsqlparser = gsqlparser;
    }

    public TSourceToken getStartToken() {
        return startToken;
    }

    public TSourceToken getEndToken() {
        return endToken;
    }

    /** Gives the first token the text s and every other token of the node the empty text. */
    public void setString(String s) {
        if (startToken == null) {
            return;
        }
        TSourceTokenList list = startToken.container;
        startToken.setString(s);
        for (int i = startToken.posinlist + 1; i <= endToken.posinlist; i++) {
            list.get(i).setString("");
        }
    }

    @Override
    public String toString() {
        if (startToken == null) {
            return "";
        }
        TSourceTokenList list = startToken.container;
        StringBuilder sb = new StringBuilder();
        for (int i = startToken.posinlist; i <= endToken.posinlist; i++) {
            sb.append(list.get(i).toString());
        }
        return sb.toString();
    }
}
