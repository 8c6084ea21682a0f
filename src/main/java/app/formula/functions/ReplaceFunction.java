/*
 * Replaces every match of a search pattern in a source string. evaluate() evaluates the source,
 * search and replacement arguments, passes all three to checkParams, then applies
 * String.replaceAll. Any failure is rethrown with the formatted call prepended.
 */
package app.formula.functions;

import app.form.FormCache;
import formula.Expression.DataType2;
import formula.Function;
import formula.Operand;
import records.Record;

/**
 * Function to support replacement of a (regex) pattern with another string in a
 * source
 * 
 *
 */
public class ReplaceFunction extends Function
{

	public ReplaceFunction()
	{
		super();
	}


	@Override
	public String getName2()
	{
		return "REPLACE";
	}


	@Override
	public DataType2[] getParamTypes()
	{
		return new DataType2[] {DataType2.STRING, DataType2.STRING, DataType2.STRING};
	}


	@Override
	public DataType2 getReturnType()
	{
		return DataType2.STRING;
	}


	@Override
	public String[] getParamTypeNames()
	{
		return new String[] {"STRING source", "STRING search", "STRING replace"};
	}


	@Override
	public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry,
		Record targetEntry, DataType2 targetDataType) throws Exception
	{
		// source, search,replace
		Operand sourceOp = paramList.getParam(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand searchOp = paramList.getParam(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		Operand replaceOp = paramList.getParam(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry,
			targetDataType);
		try
		{
			checkParams(sourceOp, searchOp, replaceOp);
			// replaceAll treats the search text as a Java regular expression and the replacement
			// as a template in which $ and backslash are special. Example:
			// REPLACE('IT_System','_',' ') gives 'IT System', but a search of '.' matches every
			// character. An invalid regex throws here and is wrapped below.
			return new Operand(sourceOp.asString().replaceAll(searchOp.asString(), replaceOp.asString()));
		}
		catch (Exception ex)
		{
			throw new Exception(formatCall(sourceOp, searchOp, replaceOp) + "\n"
				+ ex.getMessage());
		}
	}


	@Override
	public String describe()
	{
		StringBuilder builder = new StringBuilder(super.describe());
		builder.append("\n");
		builder
			.append("Function to replace all instances of a character sequence\n with another sequence in a source string.\n");
		builder
			.append("The first parameter is the source string.\n");
		builder.append("The second parameter is the character sequence to be replaced.\n");
		builder.append("The third parameter character sequence used in replacement.\n\n");
		builder.append("Example:  REPLACE('IT_System','_',' ') = 'IT System'");
		return builder.toString();
	}
}
