package formula;

import mapping.VariableProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A qualification (filter or lookup query), parsed into a tree of conditions: AND, OR, NOT and comparisons
 * (=, !=, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=, LIKE) between expressions, e.g.
 * <code>[Status] &lt; 3 AND NOT ([Name] LIKE 'A%' OR [Group] = #grp#)</code>.
 * OR binds most loosely, then AND, then NOT. The keywords are not case sensitive.
 * <p>
 * The variables of the qualification record where their values come from (see {@link #getLocation()}).
 */
public class Qualifier extends Fragment {

    /**
     * A node of the condition tree.
     */
    public static class Condition {

        /**
         * the kind of condition
         */
        public enum Kind {
            AND, OR, NOT, RELOP
        }

        private final Kind kind;
        private final Condition left;
        private final Condition right;
        private final Relational relational;

        /**
         * constructor - parses a section of the qualification text
         * @param parent the enclosing fragment
         * @param start the first character of the condition
         * @param count the number of characters of the condition
         * @throws Exception if there were syntax errors
         */
        Condition(Fragment parent, int start, int count) throws Exception {
            Fragment text = new Fragment(parent, parent.chars, start, count);
            text.trimWhitespace();
            text.trimParens();
            if (text.length <= 0) {
                throw new EvalException(text, String.format("Condition expected. [position %d]%n%s", start + 1, text.describePosition(start)), null);
            }

            int pos;
            if ((pos = findWord(text, "OR")) >= 0) {
                kind = Kind.OR;
                left = new Condition(text, text.offset, pos - text.offset);
                right = new Condition(text, pos + 2, text.getEnd() - pos - 1);
                relational = null;
            } else if ((pos = findWord(text, "AND")) >= 0) {
                kind = Kind.AND;
                left = new Condition(text, text.offset, pos - text.offset);
                right = new Condition(text, pos + 3, text.getEnd() - pos - 2);
                relational = null;
            } else if (isWordAt(text, text.offset, "NOT")) {
                kind = Kind.NOT;
                left = new Condition(text, text.offset + 3, text.length - 3);
                right = null;
                relational = null;
            } else {
                kind = Kind.RELOP;
                left = null;
                right = null;
                relational = parseRelational(text);
            }
        }

        /**
         * get the kind of condition
         * @return AND, OR, NOT or RELOP
         */
        public Kind getKind() {
            return kind;
        }

        /**
         * get the comparison of a RELOP condition
         * @return the {@link Relational}, or null for AND, OR and NOT
         */
        public Object getPayload() {
            return relational;
        }

        /**
         * get the first operand of AND or OR, or the operand of NOT
         * @return the condition, or null for RELOP
         */
        public Condition getLeft() {
            return left;
        }

        /**
         * get the second operand of AND or OR
         * @return the condition, or null for NOT and RELOP
         */
        public Condition getRight() {
            return right;
        }

        private static Relational parseRelational(Fragment text) throws Exception {
            char[] chars = text.chars;
            for (int index = text.offset; index <= text.getEnd(); index++) {
                char c = chars[index];
                if (text.isDelimiter(index)) {
                    index = text.findClosingDelim(index);
                } else if (c == '(') {
                    index = text.findClosingParen(index);
                } else if (c == '=') {
                    return new Relational(text, index, 1, Relational.Operator.EQUAL);
                } else if (c == '!' && index < text.getEnd() && chars[index + 1] == '=') {
                    return new Relational(text, index, 2, Relational.Operator.NOT_EQUAL);
                } else if (c == '<' || c == '>') {
                    char next = (index < text.getEnd()) ? chars[index + 1] : '\0';
                    if (c == '<' && next == '>') {
                        return new Relational(text, index, 2, Relational.Operator.NOT_EQUAL);
                    } else if (next == '=') {
                        return new Relational(text, index, 2, c == '<' ? Relational.Operator.LESS_EQUAL : Relational.Operator.GREATER_EQUAL);
                    }
                    return new Relational(text, index, 1, c == '<' ? Relational.Operator.LESS : Relational.Operator.GREATER);
                } else if (isWordAt(text, index, "LIKE")) {
                    return new Relational(text, index, 4, Relational.Operator.LIKE);
                }
            }
            throw new EvalException(text, String.format("Relational operator expected. [position %d]%n%s",
                    text.offset + 1, text.describePosition(text.offset)), null);
        }

        /**
         * find the first occurrence of a keyword outside brackets and delimiters
         */
        private static int findWord(Fragment text, String word) throws Exception {
            for (int index = text.offset; index <= text.getEnd(); index++) {
                if (text.isDelimiter(index)) {
                    index = text.findClosingDelim(index);
                } else if (text.chars[index] == '(') {
                    index = text.findClosingParen(index);
                } else if (text.chars[index] == ')') {
                    throw new EvalException(text, String.format("Unexpected ')' found. [position %d]%n%s", index + 1, text.describePosition(index + 1)), null);
                } else if (index > text.offset && isWordAt(text, index, word)) {
                    return index;
                }
            }
            return -1;
        }

        private static boolean isWordAt(Fragment text, int index, String word) {
            int end = index + word.length();
            if (end > text.getEnd() + 1) {
                return false;
            }
            if (index > text.offset && isWordChar(text.chars[index - 1])) {
                return false;
            }
            if (end <= text.getEnd() && isWordChar(text.chars[end])) {
                return false;
            }
            return String.copyValueOf(text.chars, index, word.length()).equalsIgnoreCase(word);
        }

        private static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }

        void bindVariables(Map<String, Variable> variableList) throws Exception {
            if (relational != null) relational.bindVariables(variableList);
            if (left != null) left.bindVariables(variableList);
            if (right != null) right.bindVariables(variableList);
        }

        void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
            if (relational != null) relational.bindValues(variableValues);
            if (left != null) left.bindValues(variableValues);
            if (right != null) right.bindValues(variableValues);
        }

        int renameIdentifier(String oldIdentifier, String newIdentifier) {
            int count = 0;
            if (relational != null) count += relational.renameIdentifier(oldIdentifier, newIdentifier);
            if (left != null) count += left.renameIdentifier(oldIdentifier, newIdentifier);
            if (right != null) count += right.renameIdentifier(oldIdentifier, newIdentifier);
            return count;
        }

        boolean hasVariableReference() {
            return (relational != null && relational.hasVariableReference())
                    || (left != null && left.hasVariableReference())
                    || (right != null && right.hasVariableReference());
        }

        boolean hasVariable(String variableIdentifier) {
            return (relational != null && relational.hasVariable(variableIdentifier))
                    || (left != null && left.hasVariable(variableIdentifier))
                    || (right != null && right.hasVariable(variableIdentifier));
        }

        @Override
        public String toString() {
            switch (kind) {
                case OR:
                    return String.format("%s OR %s", left, right);
                case AND:
                    return String.format("%s AND %s", operandText(left, Kind.OR), operandText(right, Kind.OR));
                case NOT:
                    return String.format("NOT %s", operandText(left, Kind.AND));
                default:
                    return relational.toString();
            }
        }

        /**
         * an operand of lower precedence is enclosed in brackets, so the text parses back the same way
         */
        private static String operandText(Condition operand, Kind lowest) {
            if (operand.kind == Kind.OR || operand.kind == lowest) {
                return String.format("(%s)", operand);
            }
            return operand.toString();
        }
    }

    private Condition condition = null;

    private Location location = Location.NONE;

    /**
     * constructor - parses a qualification
     * @param purpose what the qualification is used for (a source or target filter or lookup)
     * @param qualification the qualification text; empty for no condition
     * @throws Exception (an EvalException) if there were syntax errors
     */
    public Qualifier(Fragment.Purpose purpose, String qualification) throws Exception {
        super();
        if (qualification == null) {
            qualification = "";
        }
        chars = qualification.toCharArray();
        offset = 0;
        length = chars.length;
        kind = purpose;
        trimWhitespace();
        if (length > 0) {
            try {
                condition = new Condition(this, offset, length);
            } catch (EvalException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new EvalException(this, ex.getMessage(), ex);
            }
        }
    }

    /**
     * get the root of the condition tree
     * @return the root condition, or null if the qualification is empty
     */
    public Condition getCondition() {
        return condition;
    }

    /**
     * get whether the qualification holds a condition
     * @return true if the qualification is not empty
     */
    public boolean isComplete() {
        return condition != null;
    }

    /**
     * Records where the values of the qualification's variables come from. A qualification cannot take values
     * from both the source and the target record.
     */
    @Override
    public void propagateScope(Location scope) throws Exception {
        if (scope == Location.NONE || scope == location || scope == Location.EXEC && location != Location.NONE) {
            return;
        }
        if (location == Location.NONE || location == Location.EXEC) {
            location = scope;
        } else {
            throw new EvalException(this, "A qualification cannot use values from both the source and the target entry", null);
        }
    }

    @Override
    public Location getScope() {
        return location;
    }

    /**
     * get where the values of the qualification's variables come from
     * @return NONE (no variables), EXEC (execution variables), SOURCE or TARGET (the current source or target entry)
     */
    public Location getLocation() {
        return location;
    }

    /**
     * get whether the qualification is run against the target
     * @return true for a target filter or target lookup
     */
    public boolean isTargetQualified() {
        return kind == Purpose.TARGET_FILTER || kind == Purpose.TARGET_LOOKUP;
    }

    /**
     * get whether the qualification takes values from the current source entry
     * @return true if variables refer to the source entry
     */
    public boolean isSourceQualified() {
        return location == Location.SOURCE;
    }

    /**
     * get whether the qualification uses temporary variables
     * @return true if temporary variables are referenced
     */
    public boolean isTemporaryQualified() {
        return hasVariableReference();
    }

    /**
     * get whether current entry values (#field#) can be used: true for lookups
     * @return true if the qualification is a lookup query
     */
    public boolean supportsCurrentFields() {
        return kind == Purpose.SOURCE_LOOKUP || kind == Purpose.TARGET_LOOKUP;
    }

    /**
     * get the variables of the qualification
     * @return the variables, by name
     * @throws Exception if the variables cannot be collected
     */
    public Map<String, Variable> getVariableMap() throws Exception {
        Map<String, Variable> variables = new LinkedHashMap<>();
        bindVariables(variables);
        return variables;
    }

    /**
     * get the fields of the current source entry that the qualification uses
     * @return the field names
     * @throws Exception if the variables cannot be collected
     */
    public Iterable<String> getFieldIds() throws Exception {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, Variable> entry : getVariableMap().entrySet()) {
            if (entry.getValue().getReturnType()) {
                fields.add(entry.getKey());
            }
        }
        return fields;
    }

    /**
     * get whether the qualification uses the variable
     * @param variableIdentifier the variable name
     * @return true if the variable is referenced
     */
    public boolean usesVariable(String variableIdentifier) {
        return condition != null && condition.hasVariable(variableIdentifier);
    }

    /** Same as {@link #usesVariable(String)}. */
    public boolean references(String variableIdentifier) {
        return usesVariable(variableIdentifier);
    }

    /** Same as {@link #usesVariable(String)}. */
    public boolean usesIdentifier(String variableIdentifier) {
        return usesVariable(variableIdentifier);
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        return usesVariable(variableIdentifier);
    }

    /**
     * renames a variable; {@link #toString()} then gives the changed qualification
     * @return the number of references renamed
     */
    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier) {
        return (condition == null) ? 0 : condition.renameIdentifier(oldIdentifier, newIdentifier);
    }

    /** Same as {@link #renameIdentifier(String, String)}. */
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        return renameIdentifier(oldIdentifier, newIdentifier);
    }

    @Override
    public boolean hasVariableReference() {
        return condition != null && condition.hasVariableReference();
    }

    @Override
    public void bindVariables(Map<String, Variable> variableList) throws Exception {
        if (condition != null) condition.bindVariables(variableList);
    }

    @Override
    public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
        if (condition != null) condition.bindValues(variableValues);
    }

    /**
     * get the qualification text, rebuilt from the condition tree (e.g. after a rename)
     */
    @Override
    public String toString() {
        return (condition == null) ? "" : condition.toString();
    }
}
