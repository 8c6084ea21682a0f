/*
 * Formats a timestamp as text using a pattern supplied by the caller. evaluate() evaluates the
 * date and the pattern and passes both to checkParams. It then builds a SimpleDateFormat from the
 * pattern and formats the date in UTC. Any failure, including an invalid pattern rejected by
 * SimpleDateFormat, is rethrown with the formatted call prepended.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Formats a date/time value to a string based on a pattern
 * 
 *
 */
public class DateFormatFunction extends Function
{

	/**
	 * Constructor
	 */
	public DateFormatFunction()
	{
		super();
	}


	@Override
	public String getName2()
	{
		return "DATEFORMAT";
	}


	@Override
	public DataType2 getReturnType()
	{
		return DataType2.STRING;
	}


	@Override
	public DataType2[] getParamTypes()
	{
		return new DataType2[] {DataType2.TIMESTAMP, DataType2.STRING};
	}


	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
		Record targetEntry, DataType2 targetDataType) throws Exception
	{
		Operand date = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand pattern = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		try
		{
			checkParams(date, pattern);
			// A new formatter is built on every evaluation because the pattern comes from an
			// evaluated argument and may differ each time.
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern.asString());
			// Fixing the zone to UTC makes the output independent of the JVM default zone. Hour,
			// AM/PM and zone letters in the pattern therefore reflect UTC, not local time.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new Operand(dateFormat.format(date.asDate()));
		}
		catch (Exception ex)
		{
			throw new Exception(formatCall(date, pattern) + "\n" + ex.getMessage());
		}
	}


	@Override
	public String[] getParamTypeNames()
	{
		return new String[] {"TIMESTAMP Date", "STRING pattern"};
	}


	@Override
	public String describe()
	{
		StringBuilder builder = new StringBuilder(super.describe());
		builder.append("\n");
		builder.append("Outputs a string representing a date/time value formatted to a given pattern.\n");
		builder.append("The first parameter is the date/time to be formatted.\n");
		builder.append("The second parameter is the format pattern.\n");
		builder.append(" The examples below show the characters that can be used in the pattern.\n");
		builder.append("\nExample 1:  DATEFORMAT('2015-07-15 12:10:05','dd/MM/yyyy') = 15/7/2015");
		builder.append("\nExample 2:  DATEFORMAT('2015-07-15 17:10:05','HH:mm:ss') = '17:10:05'");
		builder.append("\nExample 3:  DATEFORMAT('2015-07-15 13:10:05','hh:mm a') = '5:10 PM'");
		builder.append("\nExample 4:  DATEFORMAT('2015-07-15 13:10:05','MMM d, yyyy h:mm a zz')");
		builder.append(" = 'Jul 7, 2015 1:10:05 PM EST'");
		return builder.toString();
	}


}
