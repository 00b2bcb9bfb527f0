// Stand-in for the gudusoft.gsqlparser SQL parser library: all tokens of the text in source order.
package gudusoft.gsqlparser;

import java.util.ArrayList;

public class TSourceTokenList extends ArrayList<TSourceToken> {

    @Override
    public boolean add(TSourceToken token) {
        token.posinlist = size();
        token.container = this;
        return super.add(token);
    }
}
