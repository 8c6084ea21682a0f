/*
 * Pads a string on the right to a minimum length with a repeated padding string. evaluate()
 * evaluates the source, padding and length, validates the padding and length, and returns a null
 * source unchanged. Otherwise it appends whole copies of the padding and cuts the result back to
 * the requested length.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Implements the SQL RPAD function
 * 
 *
 */
public class RpadFunction extends Function
{

	public RpadFunction()
	{
		super();
	}


	@Override
	public String getName2()
	{
		return "RPAD";
	}


	@Override
	public DataType2[] getParamTypes()
	{
		return new DataType2[] {DataType2.STRING, DataType2.STRING, DataType2.INTEGER};
	}


	@Override
	public DataType2 getReturnType()
	{
		return DataType2.STRING;
	}


	@Override
	public String[] getParamTypeNames()
	{
		return new String[] {"STRING source", "STRING padding", "INTEGER length"};
	}


	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
		Record targetEntry, DataType2 targetDataType) throws Exception
	{
		Operand sourceOp = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand padOp = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand lengthOp = paramList.getParam(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		try
		{
			// The source slot is passed as null, so checkParams receives only the padding and the
			// length; a null source is handled separately below.
			checkParams(null, padOp, lengthOp);
			// An empty padding string would never advance the loop counter below, so it is
			// rejected here.
			if (padOp.asString().length() == 0)
			{
				throw new Exception("Padding String is a zero length string");
			}
			if (sourceOp.isNull())
			{
				return sourceOp;
			}
			final int len = lengthOp.asInt();
			final String padStr = padOp.asString();
			StringBuilder builder = new StringBuilder(sourceOp.asString());
			// Whole copies of the padding are appended until the length reaches len, which may
			// overshoot. Example: 'Hello' with 'ab' and length 8 grows from 5 to 7 to 9
			// characters, giving 'Helloabab'.
			for (int i = builder.length(); i < len; i += padStr.length())
			{
				builder.append(padStr);
			}
			// The overshoot is cut only when padding was needed, so 'Helloabab' becomes
			// 'Helloaba'. A source already at or beyond len, or a zero or negative len, skips the
			// loop and is returned whole.
			if (sourceOp.asString().length() < len)
			{
				return new Operand(builder.substring(0, len));
			}
			return new Operand(builder.toString());
		}
		catch (Exception ex)
		{
			throw new Exception(formatCall(sourceOp, padOp, lengthOp) + "\n"
				+ ex.getMessage());
		}
	}


	@Override
	public String describe()
	{
		StringBuilder builder = new StringBuilder(super.describe());
		builder.append("\n");
		builder
			.append("Function to pad a string to a minimum length by adding characters to the end\n");
		builder
			.append("The first parameter is the source string.\n");
		builder.append("The second parameter is the string that will be used as padding.\n");
		builder.append("The third parameter is the minimum length of the returned string.\n");
		builder
			.append("If the string is longer than <length> it will be returned unchanged.\n\n");
		builder
			.append("If the string NULL it will be returned unchanged.\n\n");
		builder.append("Example:  RPAD('Hello','-',8) = 'Hello---'");
		return builder.toString();

	}
}
