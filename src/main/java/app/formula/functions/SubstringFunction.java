/*
 * Formula function SUBSTRING. It evaluates a string and two integer argument expressions, then
 * slices the string with Java's substring, treating an end index of 0 as "to the end of the
 * string". Any failure while checking or slicing is rethrown with the formatted call text ahead of
 * the original message.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

public class SubstringFunction extends Function{


	@Override
	public DataType2[] getParamTypes() {
		return new DataType2[] {DataType2.STRING,DataType2.INTEGER, DataType2.INTEGER};
	}

	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache,
			String form, Record sourceEntry, Record targetEntry,DataType2 targetDataType)		
			throws Exception {
		
		Operand param1 = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
		Operand param2 = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
		Operand param3 = paramList.getParam(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
		
		try{			
			checkParams(param1,param2,param3);
			// An end of 0 selects the one-argument substring: SUBSTRING('Hamburger',3,0) gives
			// substring(3) = 'burger'.
			if (param3.asInt()==0){
				return new Operand(param1.asString().substring(param2.asInt()));
			}else{
				// Start is inclusive and end exclusive, so ('Hamburger',4,8) gives 'urge'. A
				// negative start, an end past the length or a start after the end makes substring
				// throw, and the catch below rewraps that error.
				return new Operand(param1.asString().substring(param2.asInt(),param3.asInt()));
			}
		}catch(Exception ex){
			throw new Exception(formatCall(param1,param2,param3) + "\n" + ex.getMessage());
		}
	}
	@Override
	public final String getName2() {
		return "SUBSTRING";
	}

	@Override
	public final DataType2 getReturnType() {
		return DataType2.STRING;
	}
	
	@Override
	public String[] getParamTypeNames(){
		return new String[]{"STRING source", "INTEGER start_index", "INTEGER end_index"};
	}

	@Override
	public String describe() {
		StringBuilder str = new StringBuilder(super.describe());
		str.append("\n");
		str.append("Function to obtain a part of a given source string.\n");
		str.append("The first parameter is the source string\n");
		str.append("The second parameter is the index of the start character (zero based, inclusive).\n");
		str.append("The third parameter is the index of the end character (zero based,exclusive.\n\n");
		str.append("If the third parameter 0, the start character to the end of the string will be included.\n\n");
		str.append("Example SUBSTRING('Hamburger',4,8) = 'urge'");
		str.append("Example SUBSTRING('Hamburger',3,0) = 'burger'");
		return str.toString();
	}
}
