// Solr server of the project (stubs/solr): the "relationjoin" query parser that
// SQLSelectToSolrQuery sends, {!relationjoin a="<constraints>" ab.jf=A.x ba.jf=B.y bc.jf=B.z cb.jf=C.w}.
// It starts from the documents matching a; each hop, lettered a to b, b to c and so on, goes from
// field xy.jf of the current documents to the documents whose field yx.jf holds one of those values.
// Each hop is handed to Solr's own join parser, as in {!join from=B.z to=C.w}{!join from=A.x to=B.y}(a).
package solrserver;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.apache.solr.search.SyntaxError;

public class RelationJoinQParserPlugin extends QParserPlugin {

    public void init(NamedList args) {
    }

    public QParser createParser(String qstr, SolrParams localParams, SolrParams params,
            SolrQueryRequest req) {
        return new QParser(qstr, localParams, params, req) {
            public Query parse() throws SyntaxError {
                String a = getParam("a");
                if (a == null) {
                    throw new SyntaxError("relationjoin needs the starting query a");
                }
                String q = "(" + a + ")";
                for (char x = 'a'; x < 'z'; x++) {
                    char y = (char) (x + 1);
                    String from = getParam("" + x + y + ".jf");
                    String to = getParam("" + y + x + ".jf");
                    if (from == null && to == null) {
                        break;
                    }
                    if (from == null || to == null) {
                        throw new SyntaxError("relationjoin needs both " + x + y + ".jf and " + y + x + ".jf");
                    }
                    q = "{!join from=" + from + " to=" + to + "}" + q;
                }
                return subQuery(q, null).getQuery();
            }
        };
    }
}
