// Stand-in for the gudusoft.gsqlparser SQL parser library: the tokenizer of Oracle SQL text. Every character
// ends up in exactly one token, so concatenating the tokens gives back the text.
package gudusoft.gsqlparser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TCustomLexer {

    /** Words that are never names or aliases unless quoted. */
    static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
            "ALL", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CONNECT", "CROSS", "DESC", "DISTINCT",
            "ELSE", "END", "ESCAPE", "EXCEPT", "EXISTS", "FETCH", "FOR", "FROM", "FULL", "GROUP", "HAVING", "IN",
            "INNER", "INTERSECT", "IS", "JOIN", "LEFT", "LIKE", "MINUS", "NATURAL", "NOT", "NULL", "OFFSET", "ON",
            "OR", "ORDER", "OUTER", "PRIOR", "RIGHT", "SELECT", "START", "THEN", "UNION", "UNIQUE", "USING",
            "WHEN", "WHERE", "WITH"));

    private static final String[] TWO_CHAR_OPERATORS = {"<>", "!=", "^=", "<=", ">=", "||"};

    /** Appends the tokens of text to out; unterminated strings and comments are reported in errors. */
    public void tokenize(String text, TSourceTokenList out, List<TSyntaxError> errors) {
        int n = text.length();
        int i = 0;
        int line = 1;
        int col = 1;
        while (i < n) {
            char c = text.charAt(i);
            char d = i + 1 < n ? text.charAt(i + 1) : 0;
            int j = i + 1;
            ETokenType type;
            String unterminated = null;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(text.charAt(j))) {
                    j++;
                }
                type = ETokenType.ttwhitespace;
            } else if (c == '-' && d == '-') {
                while (j < n && text.charAt(j) != '\n') {
                    j++;
                }
                type = ETokenType.ttcomment;
            } else if (c == '/' && d == '*') {
                int end = text.indexOf("*/", i + 2);
                j = end < 0 ? n : end + 2;
                unterminated = end < 0 ? "unterminated comment" : null;
                type = ETokenType.ttcomment;
            } else if (c == '\'' || c == '"') {
                // '' inside a string literal is a quote, not its end
                boolean closed = false;
                while (j < n && !closed) {
                    if (text.charAt(j) == c && c == '\'' && j + 1 < n && text.charAt(j + 1) == '\'') {
                        j++;
                    } else if (text.charAt(j) == c) {
                        closed = true;
                    }
                    j++;
                }
                type = c == '\'' ? ETokenType.ttstring : ETokenType.ttquotedidentifier;
                unterminated = closed ? null : c == '\'' ? "unterminated string literal" : "unterminated quoted name";
            } else if (Character.isLetter(c)) {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_$#".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
                type = KEYWORDS.contains(text.substring(i, j).toUpperCase()) ? ETokenType.ttkeyword : ETokenType.ttidentifier;
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(d))) {
                j = digits(text, i);
                if (j < n && text.charAt(j) == '.' && c != '.') {
                    j = digits(text, j);
                }
                if (j < n && (text.charAt(j) == 'e' || text.charAt(j) == 'E')) {
                    int k = j + 1 < n && (text.charAt(j + 1) == '+' || text.charAt(j + 1) == '-') ? j + 2 : j + 1;
                    if (k < n && Character.isDigit(text.charAt(k))) {
                        j = digits(text, k);
                    }
                }
                type = ETokenType.ttnumber;
            } else {
                String two = text.substring(i, Math.min(i + 2, n));
                if (Arrays.asList(TWO_CHAR_OPERATORS).contains(two)) {
                    j = i + 2;
                    type = ETokenType.ttoperator;
                } else {
                    // A colon is not one of these characters, so a bind variable such as :id
                    // becomes an unknown token followed by an identifier, whereas the library's
                    // Oracle lexer reads it as a bind variable.
                    int k = "=(),.;".indexOf(c);
                    type = k >= 0 ? new ETokenType[] {ETokenType.ttequals, ETokenType.ttleftparenthesis,
                            ETokenType.ttrightparenthesis, ETokenType.ttcomma, ETokenType.ttperiod, ETokenType.ttsemicolon}[k]
                            : "+-*/<>".indexOf(c) >= 0 ? ETokenType.ttoperator : ETokenType.ttunknown;
                }
            }
            String s = text.substring(i, j);
            out.add(new TSourceToken(s, type, line, col));
            if (unterminated != null) {
                errors.add(new TSyntaxError(s, line, col, unterminated));
            }
            for (int k = i; k < j; k++) {
                if (text.charAt(k) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            i = j;
        }
    }

    /** Index just after the run of digits starting at i (a leading "." is part of the run). */
    private static int digits(String text, int i) {
        int j = i + 1;
        while (j < text.length() && Character.isDigit(text.charAt(j))) {
            j++;
        }
        return j;
    }
}
