package formula;

/**
 * a comparison between two expressions in a qualification, e.g. [Status] &lt; 3 or [Name] LIKE 'A%'
 */
public class Relational extends BinaryFragment {

    /**
     * the comparison operators
     */
    public enum Operator {
        EQUAL("="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * get the operator as written in a qualification
         * @return the operator symbol
         */
        public String getSymbol() {
            return symbol;
        }

        /**
         * the operator with its operands swapped: a &lt; b is b &gt; a
         * @return the swapped operator (the same for the symmetric ones)
         */
        public Operator reverse() {
            switch (this) {
                case LESS:
                    return GREATER;
                case LESS_EQUAL:
                    return GREATER_EQUAL;
                case GREATER:
                    return LESS;
                case GREATER_EQUAL:
                    return LESS_EQUAL;
                default:
                    return this;
            }
        }
    }

    private final Operator operator;

    /**
     * constructor - splits the comparison at the operator into its two expressions
     * @param parent the condition holding the comparison (positioned on its text)
     * @param operatorPos the position of the operator
     * @param operatorLength the number of characters of the operator as written
     * @param operator the operator
     * @throws Exception if either side is not a valid expression
     */
    Relational(Fragment parent, int operatorPos, int operatorLength, Operator operator) throws Exception {
        super(parent);
        chars = parent.chars;
        offset = parent.offset;
        length = parent.length;
        this.operator = operator;

        int rightStart = operatorPos + operatorLength;
        if (operatorPos <= offset || rightStart > getEnd()) {
            throw new EvalException(this, String.format("Expression expected on both sides of '%s'. [position %d]%n%s",
                    operator.getSymbol(), operatorPos + 1, describePosition(operatorPos + 1)), null);
        }
        left = new Expression(new Fragment(this, chars, offset, operatorPos - offset));
        right = new Expression(new Fragment(this, chars, rightStart, getEnd() - rightStart + 1));
    }

    /**
     * get the comparison operator
     * @return the operator
     */
    public Operator getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", left.toString(), operator.getSymbol(), right.toString());
    }
}
