/*
 * Formula function TODATE. It parses a date string with a caller-supplied SimpleDateFormat pattern
 * and returns the resulting instant as a TIMESTAMP Operand. Both arguments are evaluated first.
 * Checking, parsing and conversion then run inside one try, so any pattern or parse error is
 * rethrown with the formatted call text ahead of the original message.
 */
package app.formula.functions;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

public class ToDateFunction extends Function {

	@Override
	public String getName2() {
		return "TODATE";
	}

	@Override
	public DataType2 getReturnType() {
		return DataType2.TIMESTAMP;
	}

	@Override
	public DataType2[] getParamTypes() {
		return new DataType2[] { DataType2.STRING, DataType2.STRING };
	}

	@Override
	public String[] getParamTypeNames() {
		return new String[] { "STRING Date_String", "STRING format_pattern" };
	}

	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
			Record targetEntry, DataType2 targetDataType) throws Exception {

		Operand param1 = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
				targetDataType);
		Operand param2 = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
				targetDataType);

		try {
			checkParams(param1, param2);

			// A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
			// shared between evaluations; an invalid pattern throws IllegalArgumentException here.
			SimpleDateFormat format = new SimpleDateFormat(param2.asString());
			// Text without zone information is read as UTC instead of the JVM default zone, while
			// a zone field in the pattern, such as zz, applies the parsed zone instead. For
			// '07/11/15 17:10' with 'dd/MM/yy HH:mm' the result is 2015-11-07 17:10:00 UTC.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// DateFormat.parse throws ParseException when the start of the text does not match the
			// pattern, and it may leave trailing text unused.
			return new Operand(format.parse(param1.asString()), DataType2.TIMESTAMP);

		} catch (Exception ex) {
			throw new Exception(formatCall(param1, param2) + "\n" + ex.getMessage());
		}

	}

	@Override
	public String describe() {
		StringBuilder str = new StringBuilder(super.describe());
		str.append("\n");
		str.append("Outputs the date/time created by formatting the given string to the given pattern.\n");
		str.append("The first parameter is the string from which the date/time will be created.\n");
		str.append("The second parameter is the format pattern to be used.\n");
		str.append(" The examples below show the characters that can be used in the pattern.\n");
		str.append("\nExample 1:  TODATA('20150101','yyyyMMdd') = 2015-07-15 00:00:00");
		str.append("\nExample 2:  TODATA('07/11/15 17:10','dd/MM/yy HH:mm') =  2015-11-07 17:10:00");
		str.append("\nExample 3:  TODATA('23 Apr, 2018','dd MMM,yyyy') = 2018-04-21 00:00:00");
		str.append("\nExample 4:  TODATA('20150609T100000','yyyyMMdd''T''hhmmss') = 2015-06-09 10:00:00");
		str.append("\nExample 5:  TODATA('Jul 7, 2015 1:10:05 PM EST','MMM d, yyyy h:mm a zz')");
		str.append(" = 2015-07-15 13:10:05");
		return str.toString();
	}
}
