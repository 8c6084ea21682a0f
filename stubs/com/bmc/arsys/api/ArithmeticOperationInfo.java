/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An arithmetic operation in a qualification: numbers (dates and times count in seconds or days) are added,
 * subtracted, multiplied, divided or taken modulo; text is concatenated by +.
 */
public class ArithmeticOperationInfo {

    /** Operations. */
    public static final int AR_ARITH_OP_ADD = 1;
    public static final int AR_ARITH_OP_SUBTRACT = 2;
    public static final int AR_ARITH_OP_MULTIPLY = 3;
    public static final int AR_ARITH_OP_DIVIDE = 4;
    public static final int AR_ARITH_OP_MODULO = 5;
    public static final int AR_ARITH_OP_NEGATE = 6;

    private final int operation;

    private final ArithmeticOrRelationalOperand leftOperand;

    private final ArithmeticOrRelationalOperand rightOperand;

    public ArithmeticOperationInfo(int operation, ArithmeticOrRelationalOperand leftOperand,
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

    /**
     * @return The right operand; null for a negation.
     */
    public ArithmeticOrRelationalOperand getRightOperand() {
        return rightOperand;
    }

    ArithmeticOrRelationalOperand.Result evaluate(FormStore form, Entry entry, String user) throws ARException {
        ArithmeticOrRelationalOperand.Result left = leftOperand.evaluate(form, entry, user);
        if (operation == AR_ARITH_OP_NEGATE) {
            return new ArithmeticOrRelationalOperand.Result(
                    (left.value == null) ? null : toNumber(left).negate(), left.dataType, null);
        }
        ArithmeticOrRelationalOperand.Result right = rightOperand.evaluate(form, entry, user);
        if (left.value == null || right.value == null) {
            return new ArithmeticOrRelationalOperand.Result(null, 0, null);
        }
        if (operation == AR_ARITH_OP_ADD && (!(left.value instanceof BigDecimal) || !(right.value instanceof BigDecimal))) {
            return new ArithmeticOrRelationalOperand.Result(left.value.toString() + right.value.toString(), 4, null);
        }
        BigDecimal a = toNumber(left);
        BigDecimal b = toNumber(right);
        BigDecimal result;
        switch (operation) {
            case AR_ARITH_OP_ADD:
                result = a.add(b);
                break;
            case AR_ARITH_OP_SUBTRACT:
                result = a.subtract(b);
                break;
            case AR_ARITH_OP_MULTIPLY:
                result = a.multiply(b);
                break;
            case AR_ARITH_OP_DIVIDE:
                result = a.divide(b, MathContext.DECIMAL64);
                break;
            case AR_ARITH_OP_MODULO:
                result = a.remainder(b);
                break;
            default:
                throw new ARException("Unknown arithmetic operation " + operation);
        }
        // date and time values keep their type when seconds or days are added
        int type = (left.dataType == 7 || left.dataType == 13 || left.dataType == 14) ? left.dataType
                : (left.dataType == 4) ? right.dataType : left.dataType;
        return new ArithmeticOrRelationalOperand.Result(result, type, null);
    }

    private static BigDecimal toNumber(ArithmeticOrRelationalOperand.Result r) throws ARException {
        if (r.value instanceof BigDecimal) {
            return (BigDecimal) r.value;
        }
        try {
            return new BigDecimal(r.value.toString().trim());
        } catch (NumberFormatException ex) {
            throw new ARException(String.format("\"%s\" is not a number", r.value));
        }
    }
}
