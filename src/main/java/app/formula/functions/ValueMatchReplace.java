/*
 * Implements the VALUE_MATCH_REPLACE formula function. It compares the first parameter with the
 * match part of each further pair parameter, in order. It returns the replacement of the first
 * equal match, or the original operand when none matches. Each pair is evaluated and split only
 * when it is reached, so pairs after a match are never checked.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to replace a value by the first matching entry of a list of match/replacement pairs. Each pair is
 * a comma separated string (use double quotes around a value containing a comma).<br>
 * e.g. <code>VALUE_MATCH_REPLACE([Priority],'1,Critical','2,High')</code> returns <code>High</code> for 2
 */
public class ValueMatchReplace extends Function {

    public ValueMatchReplace() {
        super();
    }

    @Override
    public String getName2() {
        return "VALUE_MATCH_REPLACE";
    }

    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    public DataType2 getReturnType() {
        return DataType2.STRING;
    }

    @Override
    public DataType2[] getParamTypes() {
        return new DataType2[] {DataType2.STRING, DataType2.STRING, DataType2.STRING};
    }

    @Override
    public String[] getParamTypeNames() {
        return new String[] {"STRING value", "STRING match,replacement", "STRING match,replacement"};
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
            Record targetEntry, DataType2 targetDataType) throws Exception {
        Operand valueOp = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        // A NULL value is compared as "", which is how a pair with an empty match part matches
        // NULL.
        String value = valueOp.isNull() ? "" : valueOp.asString();
        for (int p = 1; p < paramList.getCount(); p++) {
            Operand pairOp = paramList.getParam(p).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
            // A pair that evaluates to NULL is skipped rather than treated as an error.
            if (pairOp.isNull()) {
                continue;
            }
            String[] pair;
            try {
                // The class comment says double quotes let a match or replacement hold a comma. A
                // string that splitValues cannot parse is reported with the pair text.
                pair = splitValues(pairOp.asString(), 2);
            } catch (Exception ex) {
                throw new Exception(String.format("%s: Invalid match,replacement pair [%s]%n%s", getName2(), pairOp.asString(), ex.getMessage()));
            }
            // The parameter number is 1-based and counts the value as parameter 1, so the first
            // pair is reported as parameter 2.
            if (pair.length != 2) {
                throw new Exception(String.format("%s: Parameter %d must hold a match and a replacement value separated by a comma [%s]", getName2(), p + 1, pairOp.asString()));
            }
            // String.equals is exact and case-sensitive, so "high" does not match "High". For the
            // value "2" with '1,Critical','2,High', the first pair's "1" fails and the second pair
            // gives "High".
            if (pair[0].equals(value)) {
                return new Operand(pair[1]);
            }
        }
        // With no match the original operand is returned, so a NULL value stays NULL rather than
        // becoming "".
        return valueOp;
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append("Function to replace a value using a list of match/replacement pairs.\n");
        builder.append("The first parameter is the value.\n");
        builder.append("Each further parameter is a pair 'match,replacement'.\n");
        builder.append("The replacement of the first pair whose match equals the value is returned;\n");
        builder.append("if none matches, the value is returned unchanged. An empty match matches NULL.\n\n");
        builder.append("Example:  VALUE_MATCH_REPLACE('2','1,Critical','2,High') = 'High'");
        return builder.toString();
    }
}
