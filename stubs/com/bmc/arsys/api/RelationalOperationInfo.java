/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A comparison of two operands in a qualification.
 */
public class RelationalOperationInfo {

    /** Operations. */
    public static final int AR_REL_OP_EQUAL = 1;
    public static final int AR_REL_OP_GREATER = 2;
    public static final int AR_REL_OP_GREATER_EQUAL = 3;
    public static final int AR_REL_OP_LESS = 4;
    public static final int AR_REL_OP_LESS_EQUAL = 5;
    public static final int AR_REL_OP_NOT_EQUAL = 6;
    public static final int AR_REL_OP_LIKE = 7;

    private final int operation;

    private final ArithmeticOrRelationalOperand leftOperand;

    private final ArithmeticOrRelationalOperand rightOperand;

    public RelationalOperationInfo(int operation, ArithmeticOrRelationalOperand leftOperand,
            ArithmeticOrRelationalOperand rightOperand) {
        this.operation = operation;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }

    public int getOperation() {
        return operation;
    }

    public ArithmeticOrRelationalOperand getLeftOperand() {
        return leftOperand;
    }

    public ArithmeticOrRelationalOperand getRightOperand() {
        return rightOperand;
    }

    boolean matches(FormStore form, Entry entry, String user) throws ARException {
        ArithmeticOrRelationalOperand.Result left = leftOperand.evaluate(form, entry, user);
        ArithmeticOrRelationalOperand.Result right = rightOperand.evaluate(form, entry, user);
        // a text literal compared with a typed value is read as a value of that type
        left = left.coerce(right);
        right = right.coerce(left);
        if (left.value == null || right.value == null) {
            boolean same = left.value == null && right.value == null;
            return (operation == AR_REL_OP_EQUAL) ? same : (operation == AR_REL_OP_NOT_EQUAL) && !same;
        }
        if (operation == AR_REL_OP_LIKE) {
            return toPattern(right.value.toString()).matcher(left.value.toString()).matches();
        }
        int order;
        if (left.value instanceof BigDecimal && right.value instanceof BigDecimal) {
            order = ((BigDecimal) left.value).compareTo((BigDecimal) right.value);
        } else {
            order = left.value.toString().compareTo(right.value.toString());
        }
        switch (operation) {
            case AR_REL_OP_EQUAL:
                return order == 0;
            case AR_REL_OP_NOT_EQUAL:
                return order != 0;
            case AR_REL_OP_LESS:
                return order < 0;
            case AR_REL_OP_LESS_EQUAL:
                return order <= 0;
            case AR_REL_OP_GREATER:
                return order > 0;
            case AR_REL_OP_GREATER_EQUAL:
                return order >= 0;
            default:
                throw new ARException("Unknown relational operation " + operation);
        }
    }

    /**
     * A LIKE pattern: % any text, _ any character, [..] a set of characters.
     */
    private static Pattern toPattern(String like) {
        StringBuilder regex = new StringBuilder();
        boolean inSet = false;
        for (char c : like.toCharArray()) {
            if (inSet) {
                regex.append(c == '\\' ? "\\\\" : String.valueOf(c));
                inSet = c != ']';
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else if (c == '[') {
                regex.append('[');
                inSet = true;
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
