/*
 * Formula function TEXT_AFTER, which returns the part of the source string that follows the last
 * occurrence of the search string. A NULL source yields NULL, while a NULL or absent search leaves
 * the source unchanged. Unlike STRPOS and SUBSTRING there is no try block, so evaluation and
 * conversion errors propagate without the formatted call text.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

public class TextAfterFunction extends Function {

	@Override
	public String getName2() {
		return "TEXT_AFTER";
	}

	@Override
	public DataType2 getReturnType() {
		return DataType2.STRING;
	}

	@Override
	public DataType2[] getParamTypes() {
		return new DataType2[] { DataType2.STRING, DataType2.STRING };
	}

	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
			Record targetEntry, DataType2 targetDataType) throws Exception {

		Operand param1 = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
				targetDataType);
		Operand param2 = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
				targetDataType);

		// The source check comes first, so a NULL source gives an empty Operand even when the
		// search is also NULL.
		if (param1.isNull())
			return new Operand();

	

		if (param2.isNull()) {
			return new Operand(param1.asString());
		}
		// For 'C:\Users\Robin' and '\', lastIndexOf gives 8, and skipping the one-character
		// separator leaves substring(9) = 'Robin'. An empty search gives the string length, so the
		// result is an empty string.
		int startIndex = param1.asString().lastIndexOf(param2.asString());
		if (startIndex < 0) {
			return new Operand(param1.asString());
		}
		return new Operand(param1.asString().substring(startIndex + param2.asString().length()));

	}

	@Override
	public String[] getParamTypeNames() {
		return new String[] { "STRING source", "STRING search" };
	}

	@Override
	public String describe() {
		StringBuilder str = new StringBuilder(super.describe());
		str.append("\n");
		str.append("Function to return all characters following the last instance of the search string\n");
		str.append("The first parameter is the source string\n");
		str.append("The second parameter is search string.\n");
		str.append("If the first parameter is NULL, NULL is returned.\n\n");
		str.append("If the second parameter is NULL, the first parameter is returned.\n\n");
		str.append("Example TEXT_AFTER('C:\\Users\\Robin','\\') = 'Robin'");
		str.append("Example TEXT_AFTER('Hamburger','m') = 'burger'");
		str.append("Example TEXT_AFTER('Hamburger','i') = 'Hamburger'");
		return str.toString();
	}
}
