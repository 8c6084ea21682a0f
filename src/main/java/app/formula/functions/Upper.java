package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to convert a string to upper case
 */
public class Upper extends Function {

    public Upper() {
        super();
    }

    @Override
    public String getName2() {
        return "UPPER";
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
        return new Operand(sourceOp.asString().toUpperCase());
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append("Function to convert a string to upper case.\n");
        builder.append("If the string is NULL it will be returned unchanged.\n\n");
        builder.append("Example:  UPPER('Hello World') = 'HELLO WORLD'");
        return builder.toString();
    }
}
