/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the AR System qualification syntax into a {@link QualifierInfo}: 'Field' (name or id) and "text",
 * numbers, $NULL$ $TIMESTAMP$ $DATE$ $TIME$ $USER$, the comparisons = != &lt; &lt;= &gt; &gt;= LIKE, AND OR NOT
 * (also &amp;&amp; || !), + - * / % and parentheses.
 */
class QualificationParser {

    private final FormStore form;

    private final List<String> tokens = new ArrayList<>();

    private int pos = 0;

    QualificationParser(FormStore form, String text) throws ARException {
        this.form = form;
        tokenize(text);
    }

    QualifierInfo parse() throws ARException {
        if (tokens.isEmpty()) {
            return new QualifierInfo();
        }
        QualifierInfo q = parseOr();
        if (pos < tokens.size()) {
            throw error("unexpected " + tokens.get(pos));
        }
        return q;
    }

    private void tokenize(String text) throws ARException {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"' || c == '$') {
                // quoted: 'field', "text" ("" is a quote), $keyword$
                StringBuilder token = new StringBuilder().append(c);
                int j = i + 1;
                while (true) {
                    if (j >= text.length()) {
                        throw new ARException("Unterminated " + c + " in qualification: " + text);
                    }
                    if (text.charAt(j) == c) {
                        if (c == '"' && j + 1 < text.length() && text.charAt(j + 1) == '"') {
                            token.append('"');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    token.append(text.charAt(j++));
                }
                tokens.add(token.append(c).toString());
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if (Character.isLetter(c)) {
                int j = i;
                while (j < text.length() && Character.isLetter(text.charAt(j))) {
                    j++;
                }
                tokens.add(text.substring(i, j).toUpperCase());
                i = j;
            } else {
                String two = (i + 1 < text.length()) ? text.substring(i, i + 2) : "";
                if (two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("&&") || two.equals("||") || two.equals("<>")) {
                    tokens.add(two.equals("<>") ? "!=" : two);
                    i += 2;
                } else if ("=<>!()+-*/%".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw new ARException(String.format("Unexpected character '%s' in qualification: %s", c, text));
                }
            }
        }
    }

    private String peek() {
        return (pos < tokens.size()) ? tokens.get(pos) : "";
    }

    private ARException error(String what) {
        return new ARException(String.format("Syntax error in qualification (%s): %s", what, String.join(" ", tokens)));
    }

    private QualifierInfo parseOr() throws ARException {
        QualifierInfo left = parseAnd();
        while (peek().equals("OR") || peek().equals("||")) {
            pos++;
            left = new QualifierInfo(QualifierInfo.AR_COND_OP_OR, left, parseAnd());
        }
        return left;
    }

    private QualifierInfo parseAnd() throws ARException {
        QualifierInfo left = parseNot();
        while (peek().equals("AND") || peek().equals("&&")) {
            pos++;
            left = new QualifierInfo(QualifierInfo.AR_COND_OP_AND, left, parseNot());
        }
        return left;
    }

    private QualifierInfo parseNot() throws ARException {
        if (peek().equals("NOT") || peek().equals("!")) {
            pos++;
            return new QualifierInfo(QualifierInfo.AR_COND_OP_NOT, parseNot(), null);
        }
        if (peek().equals("(")) {
            // a parenthesised condition, unless the parentheses hold an arithmetic operand of a comparison
            int start = pos;
            try {
                pos++;
                QualifierInfo q = parseOr();
                if (peek().equals(")")) {
                    pos++;
                    if (relationalOperation(peek()) == 0 && "+-*/%".indexOf(peek().isEmpty() ? ' ' : peek().charAt(0)) < 0) {
                        return q;
                    }
                }
            } catch (ARException ex) {
                // not a condition
            }
            pos = start;
        }
        ArithmeticOrRelationalOperand left = parseSum();
        int op = relationalOperation(peek());
        if (op == 0) {
            throw error("comparison expected at " + (peek().isEmpty() ? "end" : peek()));
        }
        pos++;
        return new QualifierInfo(new RelationalOperationInfo(op, left, parseSum()));
    }

    private static int relationalOperation(String token) {
        switch (token) {
            case "=":
                return RelationalOperationInfo.AR_REL_OP_EQUAL;
            case "!=":
                return RelationalOperationInfo.AR_REL_OP_NOT_EQUAL;
            case "<":
                return RelationalOperationInfo.AR_REL_OP_LESS;
            case "<=":
                return RelationalOperationInfo.AR_REL_OP_LESS_EQUAL;
            case ">":
                return RelationalOperationInfo.AR_REL_OP_GREATER;
            case ">=":
                return RelationalOperationInfo.AR_REL_OP_GREATER_EQUAL;
            case "LIKE":
                return RelationalOperationInfo.AR_REL_OP_LIKE;
            default:
                return 0;
        }
    }

    private ArithmeticOrRelationalOperand parseSum() throws ARException {
        ArithmeticOrRelationalOperand left = parseProduct();
        while (peek().equals("+") || peek().equals("-")) {
            int op = peek().equals("+") ? ArithmeticOperationInfo.AR_ARITH_OP_ADD : ArithmeticOperationInfo.AR_ARITH_OP_SUBTRACT;
            pos++;
            left = new ArithmeticOrRelationalOperand(new ArithmeticOperationInfo(op, left, parseProduct()));
        }
        return left;
    }

    private ArithmeticOrRelationalOperand parseProduct() throws ARException {
        ArithmeticOrRelationalOperand left = parsePrimary();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            int op = peek().equals("*") ? ArithmeticOperationInfo.AR_ARITH_OP_MULTIPLY
                    : peek().equals("/") ? ArithmeticOperationInfo.AR_ARITH_OP_DIVIDE : ArithmeticOperationInfo.AR_ARITH_OP_MODULO;
            pos++;
            left = new ArithmeticOrRelationalOperand(new ArithmeticOperationInfo(op, left, parsePrimary()));
        }
        return left;
    }

    private ArithmeticOrRelationalOperand parsePrimary() throws ARException {
        String token = peek();
        if (token.isEmpty()) {
            throw error("operand expected at end");
        }
        pos++;
        if (token.equals("(")) {
            ArithmeticOrRelationalOperand inner = parseSum();
            if (!peek().equals(")")) {
                throw error(") expected");
            }
            pos++;
            return inner;
        }
        if (token.equals("-")) {
            return new ArithmeticOrRelationalOperand(
                    new ArithmeticOperationInfo(ArithmeticOperationInfo.AR_ARITH_OP_NEGATE, parsePrimary(), null));
        }
        char c = token.charAt(0);
        if (c == '\'') {
            String name = token.substring(1, token.length() - 1);
            Field field = form.findField(name);
            if (field == null) {
                throw new ARException(String.format("Field does not exist on form %s: '%s'", form.getName(), name));
            }
            return new ArithmeticOrRelationalOperand(field.getFieldID());
        }
        if (c == '"') {
            return new ArithmeticOrRelationalOperand(new Value(token.substring(1, token.length() - 1)));
        }
        if (c == '$') {
            return new ArithmeticOrRelationalOperand(new Value(token.substring(1, token.length() - 1), DataType.toDataType(1)));
        }
        if (Character.isDigit(c) || c == '.') {
            if (token.indexOf('.') >= 0) {
                return new ArithmeticOrRelationalOperand(new Value(new BigDecimal(token)));
            }
            return new ArithmeticOrRelationalOperand(new Value(Long.parseLong(token)));
        }
        throw error("unexpected " + token);
    }
}
