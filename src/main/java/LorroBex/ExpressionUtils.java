/*
 * A recursive-descent parser that turns a token stream into a SqlStatement for SELECT, INSERT or
 * UPSERT, UPDATE, and DELETE or GETDELETED, with optional WHERE, ORDER BY and LIMIT. Conditions
 * are parsed by precedence, OR above AND above single predicates; each level folds to the left
 * into LogicalExpression trees, and parentheses are kept as GroupExpression. Tokens are read only
 * through peek and next. accept consumes a token that matches a keyword without regard to case,
 * and expect turns a miss into an RSB syntax error naming the token found.
 */
package LorroBex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExpressionUtils {

    /**
     * The comparison symbols tried after a left operand, matched by their sql text without regard
     * to case.
     */
    private static final Operator[] COMPARISONS = { Operator.EQUAL, Operator.NOT_EQUAL, Operator.SMALLER, Operator.SMALLER_EQUAL,
            Operator.BIGGER, Operator.BIGGER_EQUAL, Operator.LIKE };

    public static boolean isParameter(SqlExpression expression) {
        if (!(expression instanceof TypedValue)) {
            return false;
        }
        TypedValue value = (TypedValue) expression;
        // A quoted '@Id' has type STRING and so does not count; only the untyped @Id token does.
        return value.getType() == ValueType.UNKNOWN && value.getText() != null && value.getText().startsWith("@");
    }

    public static ColumnReference parseColumn(SqlTokenizer tokens) throws LoadException {
        // An empty stream gives null instead of a syntax error.
        if (tokens.peek() == null) {
            return null;
        }
        return parseName(tokens);
    }

    public static SqlStatement parseStatement(SqlTokenizer tokens) throws LoadException {
        SqlStatement statement = parseQuery(tokens);
        // Allows one trailing semicolon; any token after it is an error, so "SELECT * FROM t; x"
        // fails at x.
        accept(tokens, ";");
        if (tokens.peek() != null) {
            throw syntaxError(tokens.peek());
        }
        return statement;
    }

    private static SqlStatement parseQuery(SqlTokenizer tokens) throws LoadException {
        String keyword = tokens.next();
        SqlStatement statement;
        if (is(keyword, "SELECT")) {
            statement = new SqlStatement(StatementType.SELECT);
            do {
                statement.columns.add(parseSelectItem(tokens));
            } while (accept(tokens, ","));
            expect(tokens, "FROM");
            statement.table = parseTable(tokens);
        } else if (is(keyword, "INSERT") || is(keyword, "UPSERT")) {
            statement = new SqlStatement(is(keyword, "INSERT") ? StatementType.INSERT : StatementType.UPSERT);
            expect(tokens, "INTO");
            statement.table = parseTable(tokens);
            List<ColumnReference> columns = new ArrayList<ColumnReference>();
            expect(tokens, "(");
            do {
                columns.add(parseName(tokens));
            } while (accept(tokens, ","));
            expect(tokens, ")");
            expect(tokens, "VALUES");
            expect(tokens, "(");
            // VALUES must give exactly one value per listed column: a missing or extra value fails
            // at expect.
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    expect(tokens, ",");
                }
                // Each value is paired with its column by position.
                statement.columns.add(parseAssignment(columns.get(i), tokens));
            }
            expect(tokens, ")");
            // INSERT returns here, so a WHERE, ORDER BY or LIMIT after VALUES is left in the
            // stream and parseStatement then fails on it.
            return statement;
        } else if (is(keyword, "UPDATE")) {
            statement = new SqlStatement(StatementType.UPDATE);
            statement.table = parseTable(tokens);
            expect(tokens, "SET");
            do {
                ColumnReference column = parseName(tokens);
                expect(tokens, "=");
                statement.columns.add(parseAssignment(column, tokens));
            } while (accept(tokens, ","));
        } else if (is(keyword, "DELETE") || is(keyword, "GETDELETED")) {
            statement = new SqlStatement(is(keyword, "DELETE") ? StatementType.DELETE : StatementType.GETDELETED);
            expect(tokens, "FROM");
            statement.table = parseTable(tokens);
        } else {
            throw syntaxError(keyword);
        }
        // SELECT, UPDATE and DELETE share these clauses, in the fixed order WHERE, ORDER BY,
        // LIMIT.
        if (accept(tokens, "WHERE")) {
            statement.criteria = parseCondition(tokens);
        }
        if (accept(tokens, "ORDER")) {
            expect(tokens, "BY");
            do {
                // Only the column name is kept; a qualifier such as the t in t.name is dropped.
                String column = parseName(tokens).getName();
                // DESC is tried first; without it, an ASC is optional and either way the direction
                // is ascending.
                SortDirection direction = accept(tokens, "DESC") ? SortDirection.Desc : SortDirection.Asc;
                if (direction == SortDirection.Asc) {
                    accept(tokens, "ASC");
                }
                statement.orderBy.add(new SortItem(column, direction));
            } while (accept(tokens, ","));
        }
        if (accept(tokens, "LIMIT")) {
            // LIMIT takes one value, which may be a number or an @ parameter.
            statement.limit = parseValue(tokens);
        }
        return statement;
    }

    private static SelectColumn parseSelectItem(SqlTokenizer tokens) throws LoadException {
        if (accept(tokens, "*")) {
            // A bare * becomes a column named * with no table.
            return new ColumnReference(null, "*", null, null);
        }
        String name = tokens.peek();
        SqlExpression item = parseOperand(tokens);
        // Literals cannot be select items: "SELECT 1 FROM t" fails naming the 1.
        if (!(item instanceof SelectColumn)) {
            throw syntaxError(name);
        }
        // An alias needs AS; a bare alias is left in the stream and fails later at expect FROM.
        String alias = accept(tokens, "AS") ? identifier(tokens) : null;
        if (item instanceof ColumnReference) {
            // Rebuilt so the alias can be attached, since parseOperand never sets one.
            return new ColumnReference(item.getTableName(), item.getName(), alias, null);
        }
        // Any COUNT call becomes a CountSelector, which drops its arguments; other functions keep
        // theirs.
        return is(item.getName(), "COUNT") ? new CountSelector(alias) : new FunctionCall(item.getName(), ((FunctionCall) item).args, alias);
    }

    private static TableRef parseTable(SqlTokenizer tokens) throws LoadException {
        List<String> parts = new ArrayList<String>();
        do {
            parts.add(identifier(tokens));
        } while (parts.size() < 3 && accept(tokens, "."));
        String[] names = new String[3];
        for (int i = 0; i < parts.size(); i++) {
            names[3 - parts.size() + i] = parts.get(i);
        }
        TableRef table = new TableRef(names[0], names[1], names[2]);
        return accept(tokens, "AS") ? table.with(identifier(tokens)) : table;
    }

    private static ParameterExpression parseAssignment(ColumnReference column, SqlTokenizer tokens) throws LoadException {
        // An assignment is stored as an equality between the column and the parsed value.
        return new ParameterExpression(Operator.EQUAL, column.getName(), column.getTableName(), parseValue(tokens));
    }

    private static SqlExpression parseCondition(SqlTokenizer tokens) throws LoadException {
        SqlExpression condition = parseAnd(tokens);
        // Each OR operand is a whole AND chain, so AND binds tighter: a OR b AND c parses as a OR
        // (b AND c).
        while (accept(tokens, "OR")) {
            condition = new LogicalExpression(LogicType.Or, condition, parseAnd(tokens));
        }
        return condition;
    }

    private static SqlExpression parseAnd(SqlTokenizer tokens) throws LoadException {
        SqlExpression condition = parsePredicate(tokens);
        while (accept(tokens, "AND")) {
            // Folds left, so a AND b AND c becomes ((a AND b) AND c).
            condition = new LogicalExpression(LogicType.And, condition, parsePredicate(tokens));
        }
        return condition;
    }

    private static SqlExpression parsePredicate(SqlTokenizer tokens) throws LoadException {
        // A leading parenthesis opens a nested condition, which is kept as a GroupExpression so
        // the grouping survives.
        if (accept(tokens, "(")) {
            SqlExpression inner = parseCondition(tokens);
            expect(tokens, ")");
            return new GroupExpression(inner);
        }
        SqlExpression left = parseOperand(tokens);
        if (accept(tokens, "IS")) {
            Operator operator = accept(tokens, "NOT") ? Operator.IS_NOT : Operator.IS;
            expect(tokens, "NULL");
            // The right side of IS [NOT] NULL is always a NULL literal.
            return new Comparison(left, operator, new TypedValue(ValueType.NULL, null));
        }
        // NOT here can only begin NOT IN; any other NOT fails at expect IN.
        boolean negated = accept(tokens, "NOT");
        if (negated || accept(tokens, "IN")) {
            if (negated) {
                expect(tokens, "IN");
            }
            expect(tokens, "(");
            SqlExpression right;
            if (is(tokens.peek(), "SELECT")) {
                // The nested query goes through parseQuery, not parseStatement, so the semicolon
                // and end-of-input checks do not apply to it.
                right = new SubqueryExpression(parseQuery(tokens));
            } else {
                List<SqlExpression> items = new ArrayList<SqlExpression>();
                do {
                    // List items may be any operand, including columns and function calls, not
                    // only literals.
                    items.add(parseOperand(tokens));
                } while (accept(tokens, ","));
                right = new ValueList(items.toArray(new SqlExpression[0]));
            }
            expect(tokens, ")");
            return new Comparison(left, negated ? Operator.NOT_IN : Operator.IN, right);
        }
        String symbol = tokens.next();
        // != is mapped to the NOT_EQUAL symbol before the lookup, so both spellings give the same
        // operator.
        symbol = "!=".equals(symbol) ? Operator.NOT_EQUAL.sql : symbol;
        for (Operator operator : COMPARISONS) {
            if (is(symbol, operator.sql)) {
                return new Comparison(left, operator, parseOperand(tokens));
            }
        }
        // The error names the token read, which is null when input ends right after the left
        // operand.
        throw syntaxError(symbol);
    }

    private static SqlExpression parseOperand(SqlTokenizer tokens) throws LoadException {
        String token = tokens.peek();
        // A token that begins with a quote, @, a minus sign or a digit, or that is NULL, TRUE or
        // FALSE, starts a literal; any other token is read as a name.
        if (token != null && (token.startsWith("'") || token.startsWith("@") || token.equals("-") || Character.isDigit(token.charAt(0))
                || is(token, "NULL") || is(token, "TRUE") || is(token, "FALSE"))) {
            return parseValue(tokens);
        }
        ColumnReference column = parseName(tokens);
        // A qualified name such as t.f is never treated as a function call, so the parse stops
        // before a following parenthesis.
        if (column.getTableName() != null || !accept(tokens, "(")) {
            return column;
        }
        List<SqlExpression> args = new ArrayList<SqlExpression>();
        // An immediate ) gives a call with no arguments.
        if (!accept(tokens, ")")) {
            do {
                // A * argument, as in COUNT(*), becomes a column named *.
                args.add(accept(tokens, "*") ? new ColumnReference(null, "*", null, null) : parseOperand(tokens));
            } while (accept(tokens, ","));
            expect(tokens, ")");
        }
        return new FunctionCall(column.getName(), args.toArray(new SqlExpression[0]), null);
    }

    private static TypedValue parseValue(SqlTokenizer tokens) throws LoadException {
        String token = tokens.next();
        if (token == null) {
            // A value required at end of input gives a syntax error near null.
            throw syntaxError(token);
        }
        // Removes the outer quotes and turns each doubled quote into one: 'it''s' gives it's.
        if (token.startsWith("'") && token.length() > 1 && token.endsWith("'")) {
            return new TypedValue(ValueType.STRING, token.substring(1, token.length() - 1).replace("''", "'"));
        }
        if (token.startsWith("@")) {
            return new TypedValue(token);
        }
        if (is(token, "NULL")) {
            return new TypedValue(ValueType.NULL, null);
        }
        if (is(token, "TRUE") || is(token, "FALSE")) {
            // Booleans are stored in lower case, so TRUE gives the text true.
            return new TypedValue(ValueType.BOOLEAN, token.toLowerCase());
        }
        // A lone - joins the next token, so - 5 becomes -5; the result must parse as a BigDecimal,
        // so 1e3 passes and 12abc fails.
        String number = token.equals("-") ? "-" + tokens.next() : token;
        try {
            new BigDecimal(number);
        } catch (NumberFormatException e) {
            throw syntaxError(token);
        }
        return new TypedValue(ValueType.NUMBER, number);
    }

    private static ColumnReference parseName(SqlTokenizer tokens) throws LoadException {
        String tableName = null;
        String name = identifier(tokens);
        // Each dot shifts the previous name into the table slot: a.b.c ends with table b and name
        // c, and a is dropped.
        while (accept(tokens, ".")) {
            tableName = name;
            name = identifier(tokens);
        }
        return new ColumnReference(tableName, name, null, null);
    }

    private static String identifier(SqlTokenizer tokens) throws LoadException {
        String token = tokens.next();
        // Bracketed or double-quoted identifiers lose their delimiters and get no further checks,
        // so [order date] may hold spaces or keywords.
        if (token != null && token.length() > 1 && (token.startsWith("[") && token.endsWith("]") || token.startsWith("\"") && token.endsWith("\""))) {
            return token.substring(1, token.length() - 1);
        }
        // An unquoted identifier must begin with a letter or an underscore; a number or symbol
        // here is a syntax error.
        if (token == null || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')) {
            throw syntaxError(token);
        }
        return token;
    }

    private static boolean is(String token, String keyword) {
        // Matches keywords case-insensitively, and a null token never matches.
        return token != null && token.equalsIgnoreCase(keyword);
    }

    private static boolean accept(SqlTokenizer tokens, String keyword) {
        // Consumes the token only on a match, so a failed accept leaves the stream unchanged.
        if (is(tokens.peek(), keyword)) {
            tokens.next();
            return true;
        }
        return false;
    }

    private static void expect(SqlTokenizer tokens, String keyword) throws LoadException {
        if (!accept(tokens, keyword)) {
            // The error names the token actually found, or null at end of input.
            throw syntaxError(tokens.peek());
        }
    }

    private static LoadException syntaxError(String token) {
        // StringUtils.format fills {0} with the token, giving for example "Syntax error near
        // [FROM]."
        return ErrorFactory.create(ErrorCategory.RSB, "Syntax error near [{0}].", new Object[] { token });
    }
}
