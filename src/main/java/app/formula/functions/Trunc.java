/*
 * Implements the TRUNC formula function. It evaluates both parameters, checks the length and then
 * cuts the source string to at most that many characters. Any error raised along the way is
 * rethrown with the formatted call in front of its message.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to truncate a string to a maximum length, e.g. to fit a shorter target field
 */
public class Trunc extends Function {

    public Trunc() {
        super();
    }

    @Override
    public String getName2() {
        return "TRUNC";
    }

    @Override
    public DataType2 getReturnType() {
        return DataType2.STRING;
    }

    @Override
    public DataType2[] getParamTypes() {
        return new DataType2[] {DataType2.STRING, DataType2.INTEGER};
    }

    @Override
    public String[] getParamTypeNames() {
        return new String[] {"STRING source", "INTEGER length"};
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
            Record targetEntry, DataType2 targetDataType) throws Exception {
        Operand sourceOp = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        // Both parameters are evaluated before any check, so an error in either one appears before
        // the NULL test.
        Operand lengthOp = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        try {
            checkParams(null, lengthOp);
            // A NULL source is returned as it is, but only after the length parameter has passed
            // checkParams.
            if (sourceOp.isNull()) {
                return sourceOp;
            }
            int len = lengthOp.asInt();
            // A negative length is an error; a length of 0 gives "".
            if (len < 0) {
                throw new Exception("Length is negative");
            }
            String source = sourceOp.asString();
            // For 'Hamburger' and 3 the length is 9 > 3, so "Ham" is returned. With a length of 9
            // or more the string comes back whole.
            return new Operand(source.length() > len ? source.substring(0, len) : source);
        } catch (Exception ex) {
            // Puts the formatted call in front of the original message, so the failing arguments
            // appear in the error.
            throw new Exception(formatCall(sourceOp, lengthOp) + "\n" + ex.getMessage());
        }
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append("Function to truncate a string to a maximum length.\n");
        builder.append("The first parameter is the source string.\n");
        builder.append("The second parameter is the maximum length of the returned string.\n");
        builder.append("If the string is not longer than <length> or is NULL it will be returned unchanged.\n\n");
        builder.append("Example:  TRUNC('Hamburger',3) = 'Ham'");
        return builder.toString();
    }
}
