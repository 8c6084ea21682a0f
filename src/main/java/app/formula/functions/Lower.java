/*
 * Implements the LOWER formula function. It evaluates its single string parameter, passes NULL
 * through unchanged and otherwise returns the result of convert. Upper and Proper reuse evaluate
 * and the describe template and override only convert, the name and the example text.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to convert a string to lower case
 */
public class Lower extends Function {

    public Lower() {
        super();
    }

    @Override
    public String getName2() {
        return "LOWER";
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
        // Returning the NULL operand itself means convert never receives a null string.
        if (sourceOp.isNull()) {
            return sourceOp;
        }
        return new Operand(convert(sourceOp.asString()));
    }

    /**
     * @return The text in this function's case
     */
    protected String convert(String text) {
        return text.toLowerCase();
    }

    @Override
    public String describe() {
        return describe("lower case", "LOWER('Hello World') = 'hello world'");
    }

    /**
     * Fills the shared help text with a case name and an example, so subclasses change only those
     * two parts.
     */
    protected String describe(String caseName, String example) {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append(String.format("Function to convert a string to %s.\n", caseName));
        builder.append("If the string is NULL it will be returned unchanged.\n\n");
        builder.append("Example:  ").append(example);
        return builder.toString();
    }
}
