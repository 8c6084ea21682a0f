package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to convert a string to proper case: the first letter of each word in upper case, the others in lower case
 */
public class Proper extends Function {

    public Proper() {
        super();
    }

    @Override
    public String getName2() {
        return "PROPER";
    }

    @Override
    public DataType2 getReturnType() {
        return DataType2.STRING;
    }

    @Override
    public DataType2[] getParamTypes() {
        return new DataType2[] {DataType2.STRING};
    }

    @Override
    public String[] getParamTypeNames() {
        return new String[] {"STRING source"};
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
            Record targetEntry, DataType2 targetDataType) throws Exception {
        Operand sourceOp = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        if (sourceOp.isNull()) {
            return sourceOp;
        }
        return new Operand(toProperCase(sourceOp.asString()));
    }

    private static String toProperCase(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '\'') {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            } else {
                builder.append(c);
                wordStart = true;
            }
        }
        return builder.toString();
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append("Function to convert a string to proper case: the first letter of each word in upper case, the others in lower case.\n");
        builder.append("If the string is NULL it will be returned unchanged.\n\n");
        builder.append("Example:  PROPER('hELLO wORLD') = 'Hello World'");
        return builder.toString();
    }
}
