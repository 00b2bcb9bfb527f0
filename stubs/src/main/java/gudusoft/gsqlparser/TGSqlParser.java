// Stand-in for the gudusoft.gsqlparser SQL parser library: the parser object. It tokenizes the SQL text (or the
// file or stream given instead), splits it into statements at ";", recognises each statement by its leading
// keywords and parses SELECT statements fully.
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.stmt.TSelectSqlStatement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TGSqlParser {

    /** The input: sqltext when set, else the file sqlfilename, else the stream set by setSqlInputStream. */
    public String sqltext;
    public String sqlfilename;
    /** Results of the last parse, getrawsqlstatements or tokenizeSqltext. */
    public TStatementList sqlstatements = new TStatementList();
    public TSourceTokenList sourcetokenlist = new TSourceTokenList();

    private final EDbVendor dbVendor;
    private final TCustomLexer lexer = new TCustomLexer();
    private final ArrayList<TSyntaxError> syntaxErrors = new ArrayList<TSyntaxError>();
    private IMetaDatabase metaDatabase;
    private InputStream sqlInputStream;
    private ITokenHandle tokenHandle;
    private boolean partialParsing;

    public TGSqlParser(EDbVendor dbVendor) {
        this.dbVendor = dbVendor;
    }

    /**
     * Parses the input; returns 0 on success, else the number of errors (see getErrormessage). Without partial
     * parsing it stops at the first statement in error; with it, it goes on, and a statement in error stays in
     * sqlstatements unparsed.
     */
    public int parse() {
        getrawsqlstatements();
        if (!syntaxErrors.isEmpty() && !partialParsing) {
            return syntaxErrors.size();
        }
        for (int i = 0; i < sqlstatements.size(); i++) {
            TCustomSqlStatement raw = sqlstatements.get(i);
            if (raw.sqlstatementtype != ESqlStatementType.sstselect) {
                continue;
            }
            List<TSourceToken> tokens = significantTokens(raw.getStartToken(), raw.getEndToken());
            try {
                sqlstatements.set(i, new SelectParser(this, tokens).parseStatement());
            } catch (SelectParser.Failure f) {
                TSourceToken t = f.token;
                if (t == null) {
                    TSourceToken end = raw.getEndToken();
                    syntaxErrors.add(new TSyntaxError("", end.lineNo, end.columnNo + end.toString().length(), f.getMessage()));
                } else {
                    syntaxErrors.add(new TSyntaxError(t.toString(), t.lineNo, t.columnNo, f.getMessage()));
                }
                if (!partialParsing) {
                    break;
                }
            }
        }
        return syntaxErrors.size();
    }

    /** The same as parse: the returned count is 0 when the text is valid. */
    public int checkSyntax() {
        return parse();
    }

    public EDbVendor getDbVendor() {
        return dbVendor;
    }

    public int getErrorCount() {
        return syntaxErrors.size();
    }

    /** One line per error, each with the offending token, its line and column, and what was expected. */
    public String getErrormessage() {
        StringBuilder sb = new StringBuilder();
        for (TSyntaxError e : syntaxErrors) {
            sb.append(sb.length() == 0 ? "" : "\n").append(e.toString());
        }
        return sb.toString();
    }

    public ArrayList<TSyntaxError> getSyntaxErrors() {
        return syntaxErrors;
    }

    public TCustomLexer getFlexer() {
        return lexer;
    }

    public IMetaDatabase getMetaDatabase() {
        return metaDatabase;
    }

    public void setMetaDatabase(IMetaDatabase metaDatabase) {
        this.metaDatabase = metaDatabase;
    }

    public TSourceTokenList getSourcetokenlist() {
        return sourcetokenlist;
    }

    public InputStream getSqlInputStream() {
        return sqlInputStream;
    }

    public void setSqlInputStream(InputStream sqlInputStream) {
        this.sqlInputStream = sqlInputStream;
    }

    public String getSqlfilename() {
        return sqlfilename;
    }

    public void setSqlfilename(String sqlfilename) {
        this.sqlfilename = sqlfilename;
    }

    public TStatementList getSqlstatements() {
        return sqlstatements;
    }

    public String getSqltext() {
        return sqltext;
    }

    public void setSqltext(String sqltext) {
        this.sqltext = sqltext;
    }

    public void setEnablePartialParsing(boolean enable) {
        this.partialParsing = enable;
    }

    public void setTokenHandle(ITokenHandle tokenHandle) {
        this.tokenHandle = tokenHandle;
    }

    /** Fills a new sourcetokenlist from the input and clears the errors; the token handle sees every token. */
    public void tokenizeSqltext() {
        syntaxErrors.clear();
        sourcetokenlist = new TSourceTokenList();
        sqlstatements = new TStatementList();
        String text = sqltext;
        try {
            if (text == null && sqlfilename != null) {
                text = new String(Files.readAllBytes(Paths.get(sqlfilename)), StandardCharsets.UTF_8);
            } else if (text == null && sqlInputStream != null) {
                text = new String(sqlInputStream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            syntaxErrors.add(new TSyntaxError("", 0, 0, "cannot read the SQL input: " + e.getMessage()));
        }
        lexer.tokenize(text == null ? "" : text, sourcetokenlist, syntaxErrors);
        if (tokenHandle != null) {
            for (TSourceToken t : sourcetokenlist) {
                tokenHandle.processToken(t);
            }
        }
    }

    /**
     * Tokenizes and splits the input into statements at ";" without parsing their bodies: each entry has its
     * type from the leading keywords (a SELECT entry is an empty TSelectSqlStatement). Returns the error count.
     */
    public int getrawsqlstatements() {
        tokenizeSqltext();
        TSourceToken first = null;
        TSourceToken last = null;
        for (int i = 0; i <= sourcetokenlist.size(); i++) {
            TSourceToken t = i < sourcetokenlist.size() ? sourcetokenlist.get(i) : null;
            if (t == null || t.tokentype == ETokenType.ttsemicolon) {
                if (first != null) {
                    addRawStatement(first, last);
                }
                first = null;
            } else if (isSignificant(t)) {
                first = first == null ? t : first;
                last = t;
            }
        }
        return syntaxErrors.size();
    }

    private void addRawStatement(TSourceToken first, TSourceToken last) {
        ESqlStatementType type = statementType(significantTokens(first, last));
        if (type == null) {
            syntaxErrors.add(new TSyntaxError(first.toString(), first.lineNo, first.columnNo, "statement not recognised"));
            return;
        }
        TCustomSqlStatement stmt = type == ESqlStatementType.sstselect ? new TSelectSqlStatement() : new TCustomSqlStatement(type);
        stmt.setSpan(this, first, last);
        sqlstatements.add(stmt);
    }

    /** The leading words of each statement kind recognised; CREATE modifiers (OR REPLACE, UNIQUE, ...) are left out. */
    private static final String[][] LEADING_WORDS = {
        {"SELECT", "sstselect"}, {"(", "sstselect"}, {"INSERT", "sstinsert"}, {"UPDATE", "sstupdate"},
        {"DELETE", "sstdelete"}, {"MERGE", "sstmerge"}, {"CREATE TABLE", "sstcreatetable"}, {"CREATE VIEW", "sstcreateview"},
        {"CREATE INDEX", "sstcreateindex"}, {"ALTER TABLE", "sstaltertable"}, {"DROP TABLE", "sstdroptable"},
        {"DROP VIEW", "sstdropview"}, {"DROP INDEX", "sstdropindex"}, {"TRUNCATE TABLE", "ssttruncatetable"},
        {"GRANT", "sstgrant"}, {"REVOKE", "sstrevoke"}, {"COMMIT", "sstcommit"}, {"ROLLBACK", "sstrollback"}};

    private static final List<String> CREATE_MODIFIERS = List.of("OR", "REPLACE", "GLOBAL", "TEMPORARY", "FORCE", "NOFORCE", "UNIQUE", "BITMAP");

    /** The statement kind named by the leading keywords, or null when they name none this parser knows. */
    private static ESqlStatementType statementType(List<TSourceToken> tokens) {
        StringBuilder words = new StringBuilder();
        for (TSourceToken t : tokens.subList(0, Math.min(tokens.size(), 6))) {
            String w = t.toString().toUpperCase();
            if (words.indexOf("CREATE ") != 0 || !CREATE_MODIFIERS.contains(w)) {
                words.append(w).append(' ');
            }
        }
        for (String[] entry : LEADING_WORDS) {
            if (words.indexOf(entry[0] + " ") == 0) {
                return ESqlStatementType.valueOf(entry[1]);
            }
        }
        return null;
    }

    private static boolean isSignificant(TSourceToken t) {
        return t.tokentype != ETokenType.ttwhitespace && t.tokentype != ETokenType.ttcomment;
    }

    private List<TSourceToken> significantTokens(TSourceToken first, TSourceToken last) {
        List<TSourceToken> list = new ArrayList<TSourceToken>();
        for (int i = first.posinlist; i <= last.posinlist; i++) {
            if (isSignificant(sourcetokenlist.get(i))) {
                list.add(sourcetokenlist.get(i));
            }
        }
        return list;
    }
}
