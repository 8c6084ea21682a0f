/*
 * Builds a search condition string from three string arguments: a field list, a value list and an
 * operator that joins the terms. evaluate() evaluates all three parameters and splits both lists
 * with splitValues using a limit of 100. It then checks the list sizes and the operator, and
 * writes one field=value term per value, separated by the operator. A single field is reused for
 * every value; otherwise fields and values are paired by position.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to build a condition expression based on a set of fields and values,
 * using an operator. This condition would be used in searches on an
 * ServiceNow server The fields and values are supplied as comma seperated lists
 * (using double quotes to delimit) The list of fields must be either a single
 * entry, or the same length as the list of values.<br>
 * e.g. <code> BUILD_CONDITION('field1,field2','a value,another value', '^')</code>
 * returns <code>field1=a value^field2=another value</code>
 *
 */
public class BuildConditionFunction extends Function
{


	@Override
	public String getName2()
	{
		return "BUILD_CONDITION";
	}


	@Override
	public DataType2 getReturnType()
	{
		return DataType2.STRING;
	}


	@Override
	public DataType2[] getParamTypes()
	{
		return new DataType2[] {DataType2.STRING, DataType2.STRING, DataType2.STRING};
	}


	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
		Record targetEntry, DataType2 targetDataType) throws Exception
	{
		Operand fieldList = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand valueList = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand operator = paramList.getParam(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		String[] fields = null;
		String[] values = null;
		try
		{
			fields = splitValues(fieldList.asString(), 100);

		}
		catch (Exception ex)
		{
			// Parse failures are rethrown with the raw list text, so the user can see which
			// argument was malformed; the original exception is kept as the cause.
			throw new Exception(String.format("Invalid csv list of fields.[%s]\n%s", fieldList.asString(),
				ex.getMessage()), ex);
		}
		try
		{
			values = splitValues(valueList.asString(), 100);
		}
		catch (Exception ex)
		{
			throw new Exception(String.format("Invalid csv list of values.[%s]\n%s", valueList.asString(),
				ex.getMessage()), ex);
		}
		// An empty value list means there is no condition. An empty Operand is returned before the
		// field count and operator are checked, so a missing operator does not fail in this case.
		if (values == null || values.length == 0)
		{
			return new Operand();
		}
		// Example: 3 values with 1 field is accepted and the field is repeated; 3 values with 2
		// fields throws here. An empty field list also throws whenever there are values. After
		// this check, fields[i] exists in the loop whenever fields has more than one entry.
		if (values.length > fields.length && fields.length != 1)
		{
			throw new Exception(String
				.format(
					"Field list must either contain one entry, or the same number of entries as the value list [field count=%d, value count=%d]",
					fields.length, values.length));
		}
		if (operator.isNull())
		{
			throw new Exception("No conditional operator supplied.");
		}
		// The capacity is only a sizing hint: the raw lengths of both lists plus room for
		// separators and repeated field names.
		StringBuilder builder = new StringBuilder(fieldList.asString().length() + valueList.asString().length() + 100);
		String condOp = operator.asString();
		// Every term is followed by the operator, including the last one; that trailing operator
		// is removed after the loop.
		for (int i = 0; i < values.length; i++)
		{
			if (fields.length == 1)
			{
				builder.append(fields[0]);
			}
			else
			{
				builder.append(fields[i]);
			}
			builder.append("=");
			builder.append(values[i]);
			builder.append(condOp);
		}
		// Strips the trailing operator; at least one term exists because an empty value list
		// returned earlier. Example: fields 'a,b', values '1,2' and operator '^' build 'a=1^b=2^',
		// which is trimmed to 'a=1^b=2'.
		builder.delete(builder.length() - condOp.length(), builder.length());
		return new Operand(builder.toString());
	}


	@Override
	public String[] getParamTypeNames()
	{
		return new String[] {"field list csv", "value list csv", "Conditional operator"};
	}

	@Override
	public String describe()
	{
		StringBuilder builder = new StringBuilder(super.describe());
		builder.append("\n");
		builder
			.append("Function to build a condition expression based on a set of fields and values\n");
		builder.append("Conditions generated are intended for use on a Service Now target server ONLY\n");
		builder.append("The first parameter is a comma seperated list of field names\n");
		builder.append("The second parameter is a comma seperated list of field values\n");
		builder.append("The third parameter is the Service Now conditional operator to be used\n");
		builder.append("The values in the lists may be delimeted using a double quote (\") character.\n");
		builder
			.append("The lists of fields should have the same length as the list of values, or be a single value (which will be repeated)\n");
		builder
			.append("Empty values will be shown as an empty string. A maximum of 100 values are supported\n");
		builder.append("\nExample: \n");
		builder
			.append(
				"    BUILD_CONDITION('\"field1\",\"field2\",\"field3\"','\"value1\",\"\",\"value3\"','^'\n");
		builder.append("Result:\n");
		builder
			.append("    field1=value1^field2=^field3=value3");
		return builder.toString();
	}

}
