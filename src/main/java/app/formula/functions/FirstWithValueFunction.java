/*
 * Returns the first argument that is neither null nor an empty string, accepting any number of
 * STRING arguments. evaluate() evaluates the parameters in order and stops at the first one with a
 * value, so later arguments are never evaluated. If none qualifies, it returns a no-argument
 * Operand, which describe() presents as NULL.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Returns the first non-blank or null value from a set of input strings
 * 
 *
 */
public class FirstWithValueFunction extends Function
{

	public FirstWithValueFunction()
	{
		super();
	}


	@Override
	public String getName2()
	{
		return "FIRST_WITH_VALUE";
	}


	/**
	 * Returning true marks the function as taking a variable number of arguments, while
	 * getParamTypes() and getParamTypeNames() each list a single STRING entry.
	 */
	@Override
	public boolean isVariadic()
	{
		return true;
	}


	@Override
	public DataType2 getReturnType()
	{
		return DataType2.STRING;
	}


	@Override
	public DataType2[] getParamTypes()
	{
		return new DataType2[] {DataType2.STRING};
	}


	@Override
	public String[] getParamTypeNames()
	{
		return new String[] {"STRING value1"};
	}


	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
		Record targetEntry, DataType2 targetDataType) throws Exception
	{
		try
		{
			Operand value = null;
			for (int p = 0; p < paramList.getCount(); p++)
			{
				value = paramList.getParam(p).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
					targetDataType);
				// Null is tested first, so asString() is only called on a non-null operand. A
				// string made only of spaces is not empty and is returned as the value.
				if (!value.isNull() && !value.asString().isEmpty())
				{
					return value;
				}
			}
			return new Operand();
		}
		catch (Exception ex)
		{
			// An error from evaluating any argument is wrapped with the function name; only its
			// message text is carried over.
			throw new Exception("Failure during FIRST_WITH_VALUE calculation\n" + ex.getMessage());
		}
	}


	@Override
	public String describe()
	{
		StringBuilder builder = new StringBuilder(super.describe());
		builder.append("\n");
		builder
			.append(
				"Outputs the first string in the set of  input strings that has a value (i.e not null or empty string)\n");
		builder.append("If no strings have a value, NULL is returned\n");
		builder.append("There can be any number of input strings as parameters\n");
		builder.append("The first parameter is the first string value\n");
		builder.append("There can be any number of further string value parameters\n");
		builder.append(" Examples:\n");
		builder.append("\nExample 1:  FIRST_WITH_VALUE('',NULL,'Hello World') = 'Hello World'");
		builder.append("\nExample 2:  FIRST_WITH_VALUE('Hello UK',NULL,'Hello World',NULL) = 'Hello UK'");
		builder.append("\nExample 3:  FIRST_WITH_VALUE(NULL,NULL) = NULL\n");
		builder.append("\nExample 4:  FIRST_WITH_VALUE('Hello England','Hello UK','Hello World) = 'Hello England'\n");
		return builder.toString();
	}

}
