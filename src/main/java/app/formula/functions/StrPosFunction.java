/*
 * Formula function STRPOS. It evaluates its two string argument expressions against the supplied
 * caches and records. It then returns the zero-based position of the first occurrence of the
 * second string within the first. When the second string does not occur, it returns an empty
 * Operand, which is the NULL result that describe mentions.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

public class StrPosFunction extends Function{

	@Override
	public String getName2() {
		return "STRPOS";
	}

	@Override
	public DataType2 getReturnType() {
		return DataType2.INTEGER;
	}

	@Override
	public DataType2[] getParamTypes() {
		return new DataType2[]{DataType2.STRING,	DataType2.STRING};
	}

	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache,
			String form, Record sourceEntry, Record targetEntry,DataType2 targetDataType)		
			throws Exception {

		// Both arguments are evaluated before the try, so failures here propagate unwrapped; only
		// errors from checking or searching get the call text prepended.
		Operand param1 = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);
		Operand param2 = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,targetDataType);

		try{			
			checkParams(param1,param2);
			// With 'Hello World' and 'or', indexOf gives 7; with 'xyz' it gives -1 and the empty
			// Operand is returned; an empty search string gives 0.
			int rst = param1.asString().indexOf(param2.asString());
			if(rst < 0)
				return new Operand();
			else
				return new Operand(rst);
		}catch(Exception ex){
			throw new Exception(formatCall(param1,param2) + "\n" + ex.getMessage());
		}
	}

	@Override
	public String[] getParamTypeNames() {
		return new String[]{"STRING source","STRING search_value"};
	}
	
	@Override
	public String describe() {
		StringBuilder str = new StringBuilder(super.describe());
		str.append("\n");
		str.append("Gives the position of a character sequence within a string.\n");
		str.append("The first parameter is the source string.\n");
		str.append("The second parameter is the character sequence.\n");
		str.append("If the sequence is found, the zero based index of the \n");
		str.append("first instance of the character string is returned.\n");
		str.append("If not found, NULL is returned.\n");
		str.append("Example:  STRPOS('Hello World','or') = 7");
		return str.toString();
	}
}
