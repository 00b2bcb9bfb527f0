// Stand-in for the gudusoft.gsqlparser SQL parser library: the recursive-descent parser of one Oracle SELECT
// statement, working on the statement's tokens without whitespace and comments. Precedence, loosest first:
// OR, AND, NOT, predicates (comparisons, IS [NOT] NULL, [NOT] BETWEEN/LIKE/IN), + - ||, * /, unary + -.
package gudusoft.gsqlparser;

import gudusoft.gsqlparser.nodes.*;
import gudusoft.gsqlparser.stmt.TSelectSqlStatement;

import java.util.ArrayList;
import java.util.List;

final class SelectParser {

    /** A syntax error at token (null at the end of the statement); the message says what was expected. */
    static final class Failure extends RuntimeException {
        final TSourceToken token;

        Failure(TSourceToken token, String message) {
            super(message, null, false, false);
            this.token = token;
        }
    }

    private static final List<String> COMPARISONS = List.of("=", "<>", "!=", "^=", "<", ">", "<=", ">=");

    private final TGSqlParser owner;
    private final List<TSourceToken> tokens;
    private int pos = 0;

    SelectParser(TGSqlParser owner, List<TSourceToken> tokens) {
        this.owner = owner;
        this.tokens = tokens;
    }

    /**
     * Only a SELECT is parsed here. A statement that opens with a WITH clause fails at
     * expect("SELECT"), whereas General SQL Parser accepts WITH ... SELECT for Oracle.
     */
    TSelectSqlStatement parseStatement() {
        TSelectSqlStatement s = parseSelect();
        if (pos < tokens.size()) {
            throw fail("end of statement");
        }
        return s;
    }

    // ---- token helpers

    private TSourceToken peek(int k) {
        return pos + k < tokens.size() ? tokens.get(pos + k) : null;
    }

    private boolean is(int k, String word) {
        TSourceToken t = peek(k);
        return t != null && t.toString().equalsIgnoreCase(word);
    }

    private boolean is(String word) {
        return is(0, word);
    }

    private TSourceToken next() {
        if (pos >= tokens.size()) {
            throw fail("more text");
        }
        return tokens.get(pos++);
    }

    private TSourceToken last() {
        return tokens.get(pos - 1);
    }

    private TSourceToken accept(String word) {
        return is(word) ? next() : null;
    }

    private TSourceToken expect(String word) {
        if (!is(word)) {
            throw fail(word);
        }
        return next();
    }

    private Failure fail(String expected) {
        return new Failure(peek(0), "expected " + expected);
    }

    private boolean isName(TSourceToken t) {
        return t != null && (t.tokentype == ETokenType.ttidentifier || t.tokentype == ETokenType.ttquotedidentifier);
    }

    private TSourceToken name() {
        if (!isName(peek(0))) {
            throw fail("a name");
        }
        return next();
    }

    private <T extends TParseTreeNode> T node(T n, TSourceToken start, TSourceToken end) {
        n.setSpan(owner, start, end);
        return n;
    }

    private TExpression expr(EExpressionType type, boolean leaf, TSourceToken start, TSourceToken end) {
        return node(new TExpression(type, leaf), start, end);
    }

    private TExpression binary(EExpressionType type, TSourceToken op, TExpression left, TExpression right) {
        TExpression e = expr(type, false, left.getStartToken(), right.getEndToken());
        e.operatorToken = op;
        e.leftOperand = left;
        e.rightOperand = right;
        return e;
    }

    private TExpression unary(EExpressionType type, TSourceToken op, TExpression operand) {
        TExpression e = expr(type, false, op, operand.getEndToken());
        e.operatorToken = op;
        e.rightOperand = operand;
        return e;
    }

    // ---- selects

    /** A query block or parenthesised select, then set operators, ORDER BY, row limit and FOR UPDATE. */
    private TSelectSqlStatement parseSelect() {
        TSelectSqlStatement s = parseSetOperand();
        while (is("UNION") || is("INTERSECT") || is("MINUS") || is("EXCEPT")) {
            int op = 1 + 2 * List.of("UNION", "INTERSECT", "MINUS", "EXCEPT").indexOf(next().toString().toUpperCase());
            op += accept("ALL") != null ? 1 : 0;
            TSelectSqlStatement right = parseSetOperand();
            TSelectSqlStatement c = node(new TSelectSqlStatement(), s.getStartToken(), right.getEndToken());
            c.setOperator = op;
            c.leftStmt = s;
            c.rightStmt = right;
            s = c;
        }
        int tail = pos;
        if (is("ORDER")) {
            if (s.orderbyClause != null) {
                throw fail("a single ORDER BY");
            }
            s.orderbyClause = parseOrderBy();
        }
        if (is("OFFSET") || is("FETCH")) {
            s.limitClause = parseLimit();
        }
        if (is("FOR")) {
            s.forUpdateClause = parseForUpdate();
        }
        return pos > tail ? node(s, s.getStartToken(), last()) : s;
    }

    private TSelectSqlStatement parseSetOperand() {
        if (is("(")) {
            TSourceToken lp = next();
            TSelectSqlStatement s = parseSelect();
            return node(s, lp, expect(")"));
        }
        return parseQueryBlock();
    }

    private TSelectSqlStatement parseQueryBlock() {
        TSourceToken start = expect("SELECT");
        TSelectSqlStatement s = new TSelectSqlStatement();
        int distinct = List.of("DISTINCT", "UNIQUE", "ALL").indexOf(peek(0) == null ? "" : peek(0).toString().toUpperCase());
        if (distinct >= 0) {
            s.selectDistinct = node(new TSelectDistinct(distinct + 1), peek(0), next());
        }
        do {
            TExpression e = is("*") ? nameExpression(next()) : parseExpr();
            TAliasClause alias = null;
            if (accept("AS") != null || isName(peek(0))) {
                alias = node(new TAliasClause(), name(), last());
            }
            s.resultColumnList.addElement(node(new TResultColumn(e, alias), e.getStartToken(), last()));
        } while (accept(",") != null);
        expect("FROM");
        do {
            s.joins.addElement(parseFromItem());
        } while (accept(",") != null);
        if (is("WHERE")) {
            TSourceToken w = next();
            TExpression condition = parseExpr();
            s.whereClause = node(new TWhereClause(condition), w, last());
        }
        if (is("GROUP")) {
            TSourceToken g = next();
            expect("BY");
            TGroupByItemList items = new TGroupByItemList();
            do {
                TExpression e = parseExpr();
                items.addElement(node(new TGroupByItem(e), e.getStartToken(), e.getEndToken()));
            } while (accept(",") != null);
            TGroupBy groupBy = new TGroupBy(items);
            if (accept("HAVING") != null) {
                groupBy.havingCondition = parseExpr();
            }
            s.groupByClause = node(groupBy, g, last());
        }
        // No START WITH or CONNECT BY clause is read. Those words stay unconsumed, so
        // parseStatement fails with "expected end of statement", whereas the library parses Oracle
        // hierarchical queries.
        return node(s, start, last());
    }

    /** One item of the FROM list: a table or parenthesised join, then any JOIN items. */
    private TJoin parseFromItem() {
        TSourceToken start = peek(0);
        TJoin j = new TJoin();
        j.kind = 1;
        if (is("(") && !is(1, "SELECT")) {
            // "((" may open a parenthesised select used as a table, or nested joins
            int save = pos;
            if (is(1, "(")) {
                try {
                    j.table = parseTableRef();
                } catch (Failure f) {
                    pos = save;
                }
            }
            if (j.table == null) {
                next();
                j.join = parseFromItem();
                expect(")");
                j.kind = 3;
                j.table = j.join.getTable();
            }
        } else {
            j.table = parseTableRef();
        }
        while (is("JOIN") || is("INNER") || is("LEFT") || is("RIGHT") || is("FULL") || is("CROSS") || is("NATURAL")) {
            j.joinItems.addElement(parseJoinItem());
            j.kind = j.kind == 1 ? 2 : j.kind;
        }
        return node(j, start, last());
    }

    /** A table name or parenthesised select, with an optional alias (Oracle takes no AS here). */
    private TTable parseTableRef() {
        TSourceToken start = peek(0);
        TTable t = new TTable();
        if (accept("(") != null) {
            t.subquery = parseSelect();
            expect(")");
        } else {
            name();
            while (accept(".") != null) {
                name();
            }
        }
        node(t, start, last());
        if (isName(peek(0))) {
            t.aliasClause = node(new TAliasClause(), next(), last());
        }
        return t;
    }

    private TJoinItem parseJoinItem() {
        TSourceToken start = peek(0);
        boolean natural = accept("NATURAL") != null;
        String kind = "inner";
        for (String k : List.of("CROSS", "LEFT", "RIGHT", "FULL", "INNER")) {
            if (accept(k) != null) {
                kind = k.toLowerCase();
                break;
            }
        }
        boolean outer = !kind.equals("inner") && !kind.equals("cross") && accept("OUTER") != null;
        if (natural && kind.equals("cross")) {
            throw new Failure(last(), "expected JOIN after NATURAL");
        }
        expect("JOIN");
        TJoinItem item = new TJoinItem();
        item.joinType = EJoinType.valueOf(natural ? (kind.equals("inner") ? "natural" : "natural_" + kind) : kind + (outer ? "outer" : ""));
        item.table = parseTableRef();
        if (!natural && !kind.equals("cross")) {
            if (accept("ON") != null) {
                item.onCondition = parseExpr();
            } else if (accept("USING") != null) {
                expect("(");
                item.usingColumns = new TObjectNameList();
                do {
                    TSourceToken n = name();
                    item.usingColumns.addElement(node(new TObjectName(List.of(n), 1), n, n));
                } while (accept(",") != null);
                expect(")");
            } else {
                throw fail("ON or USING");
            }
        }
        return node(item, start, last());
    }

    private TOrderBy parseOrderBy() {
        TSourceToken start = next();
        expect("BY");
        TOrderByItemList items = new TOrderByItemList();
        do {
            TExpression e = parseExpr();
            int sortType = accept("ASC") != null ? 1 : accept("DESC") != null ? 2 : 0;
            if (accept("NULLS") != null && accept("FIRST") == null) {
                expect("LAST");
            }
            items.addElement(node(new TOrderByItem(e, sortType), e.getStartToken(), last()));
        } while (accept(",") != null);
        return node(new TOrderBy(items), start, last());
    }

    private TLimitClause parseLimit() {
        TSourceToken start = peek(0);
        if (accept("OFFSET") != null) {
            parseAdditive();
            if (accept("ROW") == null) {
                expect("ROWS");
            }
        }
        if (accept("FETCH") != null) {
            if (accept("FIRST") == null) {
                expect("NEXT");
            }
            if (!is("ROW") && !is("ROWS")) {
                parseAdditive();
                accept("PERCENT");
            }
            if (accept("ROW") == null) {
                expect("ROWS");
            }
            if (accept("ONLY") == null) {
                expect("WITH");
                expect("TIES");
            }
        }
        return node(new TLimitClause(), start, last());
    }

    private TForUpdate parseForUpdate() {
        TSourceToken start = next();
        expect("UPDATE");
        if (accept("OF") != null) {
            do {
                name();
                while (accept(".") != null) {
                    name();
                }
            } while (accept(",") != null);
        }
        if (accept("NOWAIT") == null) {
            if (accept("WAIT") != null) {
                if (peek(0) == null || peek(0).tokentype != ETokenType.ttnumber) {
                    throw fail("a number of seconds");
                }
                next();
            } else if (accept("SKIP") != null) {
                expect("LOCKED");
            }
        }
        return node(new TForUpdate(), start, last());
    }

    // ---- expressions

    private TExpression parseExpr() {
        TExpression left = parseAnd();
        while (is("OR")) {
            TSourceToken op = next();
            left = binary(EExpressionType.logical_or_t, op, left, parseAnd());
        }
        return left;
    }

    private TExpression parseAnd() {
        TExpression left = parseNot();
        while (is("AND")) {
            TSourceToken op = next();
            left = binary(EExpressionType.logical_and_t, op, left, parseNot());
        }
        return left;
    }

    private TExpression parseNot() {
        if (is("NOT")) {
            TSourceToken op = next();
            return unary(EExpressionType.logical_not_t, op, parseNot());
        }
        return parsePredicate();
    }

    /** A negated BETWEEN, LIKE or IN keeps NOT as its operator token, so that it is not taken for the plain form. */
    private TExpression parsePredicate() {
        TExpression left = parseAdditive();
        TSourceToken t = peek(0);
        if (t != null && COMPARISONS.contains(t.toString())) {
            next();
            return binary(EExpressionType.simple_comparison_t, t, left, parseAdditive());
        }
        if (is("IS")) {
            next();
            accept("NOT");
            TSourceToken n = expect("NULL");
            return binary(EExpressionType.null_t, t, left, expr(EExpressionType.simple_constant_t, true, n, n));
        }
        TSourceToken not = is("NOT") && (is(1, "BETWEEN") || is(1, "LIKE") || is(1, "IN")) ? next() : null;
        if (is("BETWEEN")) {
            TSourceToken op = next();
            TExpression low = parseAdditive();
            expect("AND");
            TExpression e = binary(EExpressionType.between_t, not != null ? not : op, low, parseAdditive());
            e.betweenOperand = left;
            return node(e, left.getStartToken(), last());
        }
        if (is("LIKE")) {
            TSourceToken op = next();
            TExpression e = binary(EExpressionType.pattern_matching_t, not != null ? not : op, left, parseAdditive());
            if (accept("ESCAPE") != null) {
                e.likeEscapeOperand = parseAdditive();
                node(e, left.getStartToken(), last());
            }
            return e;
        }
        if (is("IN")) {
            TSourceToken op = next();
            TExpression list = parseParenthesised(true);
            TExpression e = binary(EExpressionType.in_t, not != null ? not : op, left, list);
            e.subQuery = list.subQuery;
            return e;
        }
        return left;
    }

    private TExpression parseAdditive() {
        TExpression left = parseMultiplicative();
        for (;;) {
            EExpressionType type = is("+") ? EExpressionType.arithmetic_plus_t : is("-") ? EExpressionType.arithmetic_minus_t
                    : is("||") ? EExpressionType.concatenate_t : null;
            if (type == null) {
                return left;
            }
            TSourceToken op = next();
            left = binary(type, op, left, parseMultiplicative());
        }
    }

    private TExpression parseMultiplicative() {
        TExpression left = parseUnary();
        for (;;) {
            EExpressionType type = is("*") ? EExpressionType.arithmetic_times_t : is("/") ? EExpressionType.arithmetic_divide_t : null;
            if (type == null) {
                return left;
            }
            TSourceToken op = next();
            left = binary(type, op, left, parseUnary());
        }
    }

    private TExpression parseUnary() {
        if (is("-") || is("+")) {
            TSourceToken op = next();
            return unary(op.toString().equals("-") ? EExpressionType.unary_minus_t : EExpressionType.unary_plus_t, op, parseUnary());
        }
        return parsePrimary();
    }

    /**
     * Several expression forms the library handles for Oracle are not parsed by this stub. A CASE
     * expression falls through to "expected an expression", since CASE is a keyword and not a
     * name. The same happens to a comparison with ANY or ALL, as in x = ANY (SELECT ...).
     */
    private TExpression parsePrimary() {
        TSourceToken t = peek(0);
        if (t != null && (t.tokentype == ETokenType.ttnumber || t.tokentype == ETokenType.ttstring || is("NULL"))) {
            next();
            return expr(EExpressionType.simple_constant_t, true, t, t);
        }
        if (isName(t)) {
            return parseNameOrCall();
        }
        if (is("(")) {
            return parseParenthesised(false);
        }
        if (is("EXISTS")) {
            next();
            TExpression q = parseParenthesised(true);
            if (q.subQuery == null) {
                throw new Failure(q.getStartToken(), "expected a subquery after EXISTS");
            }
            TExpression e = unary(EExpressionType.exists_t, t, q);
            e.subQuery = q.subQuery;
            return e;
        }
        throw fail("an expression");
    }

    /** A column reference (a leaf with its object name) or a function call (a leaf spanning its arguments). */
    private TExpression parseNameOrCall() {
        TSourceToken first = next();
        List<TSourceToken> parts = new ArrayList<TSourceToken>();
        parts.add(first);
        while (accept(".") != null) {
            if (is("*")) {
                parts.add(next());
                return nameExpression(parts);
            }
            parts.add(name());
        }
        // Oracle's outer-join marker, as in t.c(+), is taken here for a call whose argument + then
        // fails at the closing parenthesis. The library instead accepts it as an old-style outer
        // join.
        if (!is("(")) {
            return nameExpression(parts);
        }
        next();
        TExpression call = expr(EExpressionType.function_t, true, first, first);
        call.exprList = new TExpressionList();
        if (accept("*") == null && !is(")")) {
            if (accept("DISTINCT") == null) {
                accept("ALL");
            }
            do {
                call.exprList.addElement(parseExpr());
            } while (accept(",") != null);
        }
        expect(")");
        return node(call, first, last());
    }

    private TExpression nameExpression(TSourceToken token) {
        return nameExpression(List.of(token));
    }

    private TExpression nameExpression(List<TSourceToken> parts) {
        TSourceToken start = parts.get(0);
        TSourceToken end = parts.get(parts.size() - 1);
        TExpression e = expr(EExpressionType.simple_object_name_t, true, start, end);
        e.objectOperand = node(new TObjectName(parts, 1), start, end);
        return e;
    }

    /** "( select )", "( e )", or a list "( e, ... )"; after IN even one element makes a list. */
    private TExpression parseParenthesised(boolean list) {
        TSourceToken lp = expect("(");
        if (is("SELECT")) {
            TSelectSqlStatement q = parseSelect();
            TExpression e = expr(EExpressionType.subquery_t, false, lp, expect(")"));
            e.subQuery = q;
            return e;
        }
        TExpressionList items = new TExpressionList();
        do {
            items.addElement(parseExpr());
        } while (accept(",") != null);
        TSourceToken rp = expect(")");
        if (items.size() == 1 && !list) {
            TExpression e = expr(EExpressionType.parenthesis_t, false, lp, rp);
            e.leftOperand = items.getExpression(0);
            return e;
        }
        TExpression e = expr(EExpressionType.list_t, false, lp, rp);
        e.exprList = items;
        return e;
    }
}
