/*
 * Splits an expression at a known operator position into left and right sub-expressions, works out
 * a result type from the two operand types, then evaluates both sides and applies the operator.
 * resolveType records the type that getDataType later returns; evaluate works the type out again
 * from the actual operand values. When the left side is a timestamp, date or time, the right side
 * is resolved and evaluated with INTEGER as its target, since it counts seconds or days. A '+'
 * with a text side concatenates and treats null as empty; any other null operand gives a null
 * Operand.
 */
package formula;

import app.form.FormCache;
import formula.Expression.DataType2;
import records.Record;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

/**
 * an arithmetic operation (+, -, *, / or MOD) between two expressions.
 * Strings are concatenated with '+'; seconds are added to or subtracted from a timestamp or time, and days
 * to or from a date.
 */
public class Arithmetic extends BinaryFragment implements Operand2 {

    /**
     * the supported operators
     */
    public enum Operator {
        PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), MOD("MOD");

        /**
         * The symbol's length sets how many characters the constructor skips past the operator, so
         * MOD skips three.
         */
        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * get the operator as written in a formula
         * @return the operator symbol
         */
        public String getSymbol() {
            return symbol;
        }
    }

    private final Operator operator;
    private DataType2 dataType = null;

    /**
     * constructor - splits the parent expression at the operator into its two operands
     * @param parent the expression holding the operation
     * @param operatorPos the position of the operator in the expression
     * @throws Exception if there were syntax errors
     */
    public Arithmetic(Expression parent, int operatorPos) throws Exception {
        super(parent);
        // Uses the parent's character array and window, so both operand fragments index the same
        // array as the parent.
        chars = parent.chars;
        length = parent.length;
        offset = parent.offset;

        int opLength = 1;
        switch (chars[operatorPos]) {
            case '+':
                operator = Operator.PLUS;
                break;
            case '-':
                operator = Operator.MINUS;
                break;
            case '*':
                operator = Operator.MULTIPLY;
                break;
            case '/':
                operator = Operator.DIVIDE;
                break;
            case 'M':
                operator = Operator.MOD;
                opLength = Operator.MOD.getSymbol().length();
                break;
            default:
                throw new Exception(String.format("Arithmetic operator expected. [position %d]%n%s", operatorPos + 1, describePosition(operatorPos + 1)));
        }
        // The operator needs at least one character before it inside the window and one after it
        // up to getEnd, which is inclusive. For "a+" with offset 0, getEnd is 1 and 1 + 1 > 1, so
        // this throws.
        if (operatorPos <= offset || operatorPos + opLength > getEnd()) {
            throw new Exception(String.format("Operand expected for '%s'. [position %d]%n%s", operator.getSymbol(), operatorPos + 1, describePosition(operatorPos + 1)));
        }
        // The left operand covers offset up to the operator; the right runs from just past the
        // operator to getEnd. For "a MOD b" at offset 0 with the operator at 2: left is 2
        // characters, and right starts at 5 with length 6 - 5 + 1 = 2.
        left = new Expression(new Fragment(this, chars, offset, operatorPos - offset));
        right = new Expression(new Fragment(this, chars, operatorPos + opLength, getEnd() - (operatorPos + opLength) + 1));
    }

    /**
     * get the operator
     * @return the operator
     */
    public Operator getOperator() {
        return operator;
    }

    @Override
    public DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String form, DataType2 targetDataType) throws Exception {
        DataType2 leftType = left.resolveType(fieldCache, variableCache, form, targetDataType);
        DataType2 rightType = right.resolveType(fieldCache, variableCache, form, isTemporal(leftType) ? DataType2.INTEGER : targetDataType);
        // A side with no resolved type takes the other side's type, so the result is null only
        // when both sides are null.
        if (leftType == null) {
            leftType = rightType;
        }
        if (rightType == null) {
            rightType = leftType;
        }
        dataType = resultType(leftType, rightType);
        return dataType;
    }

    /**
     * Checks run in this order: temporal, numeric, text. INTEGER + DECIMAL gives DECIMAL, CURRENCY
     * * CURRENCY gives DECIMAL, STRING + INTEGER gives STRING, and DATE - INTEGER gives DATE.
     * INTEGER + DATE reaches the final throw, because only a temporal left side allows a numeric
     * right side.
     */
    private DataType2 resultType(DataType2 leftType, DataType2 rightType) throws Exception {
        if (leftType == null) {
            return null;
        }
        if (isTemporal(leftType)) {
            if ((operator != Operator.PLUS && operator != Operator.MINUS) || !isNumeric(rightType)) {
                throw new Exception(String.format("Only an INTEGER can be added to or subtracted from a %s value%n[%s]", leftType, this));
            }
            return leftType;
        }
        if (isNumeric(leftType) && isNumeric(rightType)) {
            if (leftType == DataType2.INTEGER && rightType == DataType2.INTEGER) {
                return DataType2.INTEGER;
            }
            return DataType2.DECIMAL;
        }
        if (isText(leftType) || isText(rightType)) {
            if (operator != Operator.PLUS) {
                throw new Exception(String.format("String Arithmetic only supports the '+' (Concatenate) operator%n[%s]", this));
            }
            return DataType2.STRING;
        }
        throw new Exception(String.format("Data types %s and %s cannot be used in an arithmetic operation%n[%s]", leftType, rightType, this));
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry, Record targetEntry, DataType2 targetDataType) throws Exception {
        Operand l = left.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Operand r = right.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, isTemporal(l.getType()) ? DataType2.INTEGER : targetDataType);

        // A null operand counts as untyped, so the other side's type decides the operation.
        DataType2 leftType = l.isNull() ? null : l.getType();
        DataType2 rightType = r.isNull() ? null : r.getType();
        DataType2 type = resultType(leftType != null ? leftType : rightType, rightType != null ? rightType : leftType);

        // Concatenation happens before the null check, so "ab" + null yields "ab" and not a null
        // Operand.
        if (type == DataType2.STRING) {
            return new Operand(textOf(l) + textOf(r));
        }
        if (l.isNull() || r.isNull()) {
            return new Operand();
        }
        switch (type) {
            case TIMESTAMP:
            case TIME:
                // The right operand counts seconds: for a TIME of 10:00:00, subtracting 90 adds
                // -90 * 1000 = -90000 ms, giving 09:58:30.
                return new Operand(new Date(l.asDate().getTime() + sign() * r.asInt() * 1000L), type);
            case DATE:
                // The right operand counts days of 86400000 ms each, so adding 2 moves the instant
                // forward by 172800000 ms.
                return new Operand(new Date(l.asDate().getTime() + sign() * r.asInt() * 86400000L), type);
            case INTEGER:
                return new Operand(calculate(l.asInt(), r.asInt()));
            default:
                return new Operand(calculate(l.asDecimal(), r.asDecimal()));
        }
    }

    private int sign() {
        return (operator == Operator.MINUS) ? -1 : 1;
    }

    /**
     * Java int semantics apply: 7 / 2 gives 3, and -7 MOD 3 gives -1, because the remainder takes
     * the sign of the dividend.
     */
    private int calculate(int a, int b) throws Exception {
        switch (operator) {
            case PLUS:
                return a + b;
            case MINUS:
                return a - b;
            case MULTIPLY:
                return a * b;
            case DIVIDE:
                if (b == 0) throw new Exception(String.format("Division by zero%n[%s]", this));
                return a / b;
            default:
                if (b == 0) throw new Exception(String.format("Division by zero%n[%s]", this));
                return a % b;
        }
    }

    /**
     * Division is rounded to DECIMAL64's 16 significant digits, so 1 / 3 gives 0.3333333333333333.
     * remainder, like %, takes the sign of the dividend.
     */
    private BigDecimal calculate(BigDecimal a, BigDecimal b) throws Exception {
        switch (operator) {
            case PLUS:
                return a.add(b);
            case MINUS:
                return a.subtract(b);
            case MULTIPLY:
                return a.multiply(b);
            case DIVIDE:
                if (b.signum() == 0) throw new Exception(String.format("Division by zero%n[%s]", this));
                return a.divide(b, MathContext.DECIMAL64);
            default:
                if (b.signum() == 0) throw new Exception(String.format("Division by zero%n[%s]", this));
                return a.remainder(b);
        }
    }

    /**
     * Gives "" both for a null operand and for a null asString, so concatenation never inserts the
     * text "null".
     */
    private static String textOf(Operand value) {
        String text = value.isNull() ? null : value.asString();
        return (text == null) ? "" : text;
    }

    private static boolean isTemporal(DataType2 type) {
        return type == DataType2.TIMESTAMP || type == DataType2.DATE || type == DataType2.TIME;
    }

    private static boolean isNumeric(DataType2 type) {
        return type == DataType2.INTEGER || type == DataType2.DECIMAL || type == DataType2.CURRENCY;
    }

    /**
     * ENUM, CLOB, SYSID and SYSID_LIST count as text as well, so '+' with any of them
     * concatenates.
     */
    private static boolean isText(DataType2 type) {
        return type == DataType2.STRING || type == DataType2.ENUM || type == DataType2.CLOB
                || type == DataType2.SYSID || type == DataType2.SYSID_LIST;
    }

    /**
     * Throws until resolveType has set the type.
     */
    @Override
    public DataType2 getDataType() throws Exception {
        if (dataType == null) throw new Exception("Unknown Assignment Data Type");
        return dataType;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", operandText(left), operator.getSymbol(), operandText(right));
    }

    /**
     * an operand that is itself an operation is enclosed in brackets, so the text parses back the same way
     */
    private static String operandText(Expression operand) {
        // A nested operation as the left operand of MULTIPLY prints as "(a + b) * c", which keeps
        // its grouping when the text is parsed again.
        if (operand.buildRegistry() == Expression.AssignmentType.ARITH) {
            return String.format("(%s)", operand.toString());
        }
        return operand.toString();
    }
}
