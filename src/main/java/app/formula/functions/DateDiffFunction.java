/*
 * Returns the whole-unit difference between two timestamps as an INTEGER. evaluate() evaluates the
 * two dates and a unit code, subtracts the first date from the second in milliseconds, and divides
 * by the size of the chosen unit. Any failure is rethrown with the formatted call prepended.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to return the difference between two dates/times
 * 
 *
 */
public class DateDiffFunction extends Function
{

	/**
	 * Standard constructor
	 */
	public DateDiffFunction()
	{
		super();
	}


	@Override
	public String getName2()
	{
		return "DATEDIFF";
	}


	@Override
	public DataType2 getReturnType()
	{
		return DataType2.INTEGER;
	}


	@Override
	public DataType2[] getParamTypes()
	{
		return new DataType2[] {DataType2.TIMESTAMP, DataType2.TIMESTAMP, DataType2.INTEGER};
	}


	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
		Record targetEntry, DataType2 targetDataType) throws Exception
	{
		Operand date1 = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand date2 = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand unitType = paramList.getParam(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		try
		{
			checkParams(date1, date2, unitType);
			// The result is positive when date 2 is later and negative when date 1 is later.
			long diff = (date2.asDate().getTime() - date1.asDate().getTime());
			// Codes 1 to 4 select seconds, minutes, hours or days. Any other code matches no case
			// and leaves the result in milliseconds.
			switch (unitType.asInt())
			{
			case 1:
				diff = diff / 1000L;
				break;
			case 2:
				diff = diff / (60 * 1000L);
				break;
			case 3:
				diff = diff / (60 * 60 * 1000L);
				break;
			case 4:
				// Long division truncates toward zero, so partial units are dropped for both
				// signs. Example: 2015-07-15 12:00:00 to 2015-07-19 11:00:00 is 95 hours, giving 3
				// days; 12:00:00 to 11:54:10 is -350,000 ms, giving -5 minutes, not -6.
				diff = diff / (24 * 60 * 60 * 1000L);
				break;
			}
			return new Operand((int) diff);
		}
		catch (Exception ex)
		{
			// The formatted call is prepended so the message shows the arguments that were being
			// processed.
			throw new Exception(formatCall(date1, date2, unitType) + "\n"
				+ ex.getMessage());
		}
	}


	@Override
	public String[] getParamTypeNames()
	{
		return new String[] {"TIMESTAMP_Date_1", "TIMESTAMP_Date_2", "INTEGER_Time_Unit"};
	}

	@Override
	public String describe()
	{
		StringBuilder builder = new StringBuilder(super.describe());
		builder.append("\n");
		builder.append("Function to obtain the difference between two dates.\n");
		builder.append("The first parameter is the first date.\n");
		builder.append("The second parameter is the second date.)\n");
		builder.append("The third parameter is an integer indicating the type of unit to return.\n");
		builder.append("  4 = Days\n");
		builder.append("  3 = Hours\n");
		builder.append("  2 = Minutes\n");
		builder.append("  1 = Seconds\n");
		builder.append("If date 1 is greater than date 2, the result will be negative.\n");
		builder.append("Only whole units are returned.\n");
		builder.append("\nExample 1:  DATEDIFF('2015-07-15 12:00:00','2015-07-19 11:00:00',4) = 3");
		builder.append("\nExample 2:  DATEDIFF('2015-07-15 12:00:00','2015-07-15 11:54:10',2) = -5");
		return builder.toString();
	}
}
