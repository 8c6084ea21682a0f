/*
 * Parses one formula fragment into a single operand and then stands in for it. Parsing trims
 * whitespace and enclosing parentheses and looks for a top-level arithmetic operator. Without one,
 * it picks a quoted value, bracketed field reference, '#' variable, number, function call or
 * keyword from the leading characters. The chosen object becomes the delegate, and its kind is
 * kept in assignmentType. Evaluation, type resolution, variable binding and renaming are forwarded
 * to that delegate. resolveType must run before getDataType, since only it fills resultType, and
 * isCompatible decides whether a resolved type may be cast to a target.
 */
package formula;

import app.form.FormCache;
import mapping.VariableProperty;
import records.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * Expression
 * 		Keyword
 * 		Variable
 * 		Function
 * 		FieldReference
 * 		Value
 * 		Operation
 *
 */

public class Expression extends Fragment implements Operand2 {
    /**
     * Kind of operand chosen by parse; parse never sets NONE, and evaluate rejects it.
     */
    public enum AssignmentType {
        NONE, FIELD, VALUE, KEYWORD, ARITH, FUNCTION, TEMP_VARIABLE
    }    

    /**
     * Table of allowed casts from a source type to a target type, where a null on either side is
     * accepted. For CURRENCY the break drops to the final return, so any target except BOOLEAN
     * passes; for example, CURRENCY to DATE gives true.
     */
    public static boolean isCompatible(DataType2 source, DataType2 target) {
    	if ((source == null) || (target == null))
    		return true;
    	switch (source) {
			case STRING:
    			if (target == DataType2.SYSID     || target == DataType2.SYSID_LIST ||
    				target == DataType2.STRING    || target == DataType2.ENUM       || 
    				target == DataType2.BOOLEAN   || target == DataType2.CURRENCY)
    				return true;
    			return false;
			case INTEGER:
    			if (target == DataType2.STRING   || target == DataType2.DECIMAL ||
    				target == DataType2.INTEGER  || target == DataType2.CURRENCY)
    				return true;
    			return false;
			case DECIMAL:
    			if (target == DataType2.STRING   || target == DataType2.DECIMAL ||
    				target == DataType2.INTEGER  || target == DataType2.CURRENCY)
    				return true;
    			return false;
			case DATE:
    			if (target == DataType2.DATE     || target == DataType2.STRING ||
    				target == DataType2.TIMESTAMP)
    				return true;
    			return false;
			case TIME:
    			if (target == DataType2.TIME     || target == DataType2.STRING ||
    				target == DataType2.TIMESTAMP)
    				return true;
    			return false;
			case BOOLEAN:
    			if (target == DataType2.STRING   || target == DataType2.BOOLEAN ||
    				target == DataType2.INTEGER)
    				return true;
    			return false;
			case ENUM:
    			if (target == DataType2.STRING   || target == DataType2.ENUM)
    				return true;
    			return false;
			case TIMESTAMP:
    			if (target == DataType2.TIME     || target == DataType2.DATE    || 
        				target == DataType2.STRING || target == DataType2.TIMESTAMP)
        				return true;
    			return false;
			case CURRENCY:
    			if (target == DataType2.CURRENCY || target == DataType2.DECIMAL ||
    				target == DataType2.INTEGER)
    				return true;
    			break;
			// CLOB and NULL sources accept every target except BOOLEAN; the STRING test before the
			// return gives the same answer as the return itself.
			case CLOB:
			case NULL:
				if (target == DataType2.STRING)
					return true;
				return (target != DataType2.BOOLEAN);
    		case SYSID:
    		case SYSID_LIST:
    		case BINARY:
    		default:
    			return false;
    	}
        // Reached only from the CURRENCY case, since every other case returns directly.
        return (target != DataType2.BOOLEAN);
    }    

    public enum DataType2 {
    	NULL, INTEGER, STRING, DECIMAL, ENUM, TIMESTAMP, DATE, TIME, BOOLEAN, CURRENCY, SYSID, SYSID_LIST, BINARY, CLOB
	}

    /**
     * The parsed operand that evaluation, typing and binding calls are passed on to.
     */
    private Operand2 delegate;
    private AssignmentType assignmentType;
    /**
     * Set only by resolveType; null means the type has not been resolved yet.
     */
    private DataType2 resultType = null;

    /**
     * A null formula is parsed as empty text, which parse rejects with the "expected" message. An
     * EvalException passes through unchanged, and any other parse failure is wrapped in an
     * EvalException that refers to this expression.
     */
    public Expression(String assignmentExpression) throws Exception {
        if (assignmentExpression == null)
            assignmentExpression = "";
        this.chars = assignmentExpression.toCharArray();
        this.offset = 0;
        this.length = assignmentExpression.length();
        this.kind = Fragment.Purpose.ASSIGNMENT;
        try {
            parse();
        } catch (EvalException ex) {
            throw ex;
        } catch (Exception ex) {
            // a malformed formula
            throw new EvalException(this, ex.getMessage(), ex);
        }
    }
    
    /**
     * Builds a sub-expression over the same character array as the enclosing fragment, limited to
     * its offset and length, so positions in error messages count from the start of the whole
     * formula. Unlike the public constructor, this one does not wrap parse failures.
     */
    protected Expression(Fragment assignmentFrag) throws Exception {
    	super(assignmentFrag);
    	kind = Fragment.Purpose.ASSIGNMENT;
    	chars = assignmentFrag.chars;
    	length = assignmentFrag.length;
    	offset = assignmentFrag.offset;
        // keep the purpose of an enclosing qualification (filter or lookup) so variables take its scope
        this.kind = (assignmentFrag.kind != null) ? assignmentFrag.kind : Fragment.Purpose.ASSIGNMENT;
        parse();
    }

    @Override
    public void collectIdentifiers(Set<String> result) { delegate.collectIdentifiers(result); }
    
    /**
     * The operator scan runs first, so "'a' + [b]" becomes arithmetic rather than a plain value;
     * the first character is examined only when no top-level operator exists.
     */
    private void parse() throws Exception {
        trimWhitespace();
        trimParens();
        if (length <= 0)
            throw new Exception(String.format("Field, Temporary Varable, Value, Function or Keyword expected. [position %d]%n%s", (offset+1), describePosition(offset)));

        // For "2*3+4" this returns the position of '+', so the arithmetic delegate is built around
        // that split with 2*3 on one side and 4 on the other.
        int opPos = getRegisteredNames();
        if (opPos >= 0) {
            assignmentType = AssignmentType.ARITH;
            delegate = new Arithmetic(this, opPos);
            return;
        }
        if (isDelimiter(offset)) {
            //variable or value
            if (chars[offset] == '\'') {
                assignmentType = AssignmentType.VALUE;
                delegate = new Value2(this);
                return;
            }
            if (chars[offset] == '[') {
                assignmentType = AssignmentType.FIELD;
                delegate = new FieldReference(this);
                return;
            }
            if (chars[offset] == '#') {
            	// In a plain assignment, '#' must be followed by the temporary-variable prefix;
            	// inside a filter or lookup qualification, any '#' name is allowed.
            	if (kind == Fragment.Purpose.ASSIGNMENT && chars[offset + 1] != Variable.tempPrefixChar)
            		throw new Exception(String.format("Field, Temporary Varable, Value, Function or Keyword expected. [position %d]%n%s", (offset+1), describePosition(offset)));
                assignmentType = AssignmentType.TEMP_VARIABLE;
                delegate = new Variable(this);
                return;
            }            
            return;
        } else if (isDecimal()) {
            assignmentType = AssignmentType.VALUE;
            delegate = new Value2(this);
            return;
        }

        // Function names are tried before keywords, so a keyword spelled like a function name and
        // followed by '(' or a space is parsed as a function.
        String function = isVariadic();
        if (function != null) {
            //function
            assignmentType = AssignmentType.FUNCTION;
            delegate = Function.create(this, function);
            return;
        } else {
            try {
                delegate = new Keyword(this);
                assignmentType = AssignmentType.KEYWORD;
                return;
            } catch (Exception e) {
                throw new Exception(String.format("Field, Temporary Variable, Value, Function or Keyword expected. [position %d]%n%s", (offset+1), describePosition(offset)));
            }
        }
    }

    /**
     * Typed accessors: each returns the delegate cast to its class only when assignmentType
     * matches and throws otherwise, so callers check buildRegistry first.
     */
    public Value2 getName2() throws Exception {
        if (assignmentType == AssignmentType.VALUE)
            return (Value2) delegate;
        else
            throw new Exception("Invalid assignment type");
    }

    public FieldReference getReturnType() throws Exception {
        if (assignmentType == AssignmentType.FIELD)
            return (FieldReference) delegate;
        else
            throw new Exception("Invalid assignment type");
    }

    public Keyword getParamTypes() throws Exception {
        if (assignmentType == AssignmentType.KEYWORD)
            return (Keyword) delegate;
        else
            throw new Exception("Invalid assignment type");
    }

    public Arithmetic getParamCount() throws Exception {
        if (assignmentType == AssignmentType.ARITH)
            return (Arithmetic) delegate;
        else
            throw new Exception("Invalid assignment type");
    }

    public Function getParamTypeNames() throws Exception {
        if (assignmentType == AssignmentType.FUNCTION)
            return (Function) delegate;
        else
            throw new Exception("Invalid assignment type");
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry, Record targetEntry, Expression.DataType2 targetDataType) throws Exception {
    	switch (assignmentType) {
		case ARITH:
		case FIELD:
		case FUNCTION:
		case KEYWORD:
		case TEMP_VARIABLE:
		case VALUE:
			return delegate.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
		default:
			throw new Exception("Unrecognised Assignment Type");
    	}
    }


    /**
     * Returns the position of the last top-level operator regardless of precedence; for "a+b*c"
     * that is the '*'. Text inside delimiters and inside parentheses is skipped.
     */
    int describe() throws Exception {
        int bracketIndex = 0;
        int opPos = -1;
        for (int i = offset; i < offset + length; i++) {
            // findClosingDelim returns the closing index, so the loop's increment resumes just
            // after the quoted or bracketed text and operators inside it are ignored.
            if (isDelimiter(i))
                i = findClosingDelim(i);
            else if (chars[i] == '(')
                ++bracketIndex;
            else if (chars[i] == ')') {
                // A ')' with no open '(' at this level is reported immediately with its position.
                if (bracketIndex > 0)
                    --bracketIndex;
                else
                    throw new Exception(String.format("Unexpected ')' found. [position %d]%n%s", (i + 1), describePosition(i + 1)));
            } else if (bracketIndex == 0) {
                switch (chars[i]) {
                    case '+':
                    case '-':
                    case '*':
                    case '/':
                        opPos = i;
                        break;

                    case 'M':
                        //MOD operator
                        if ((i <= getEnd() - "MOD".length()) && String.copyValueOf(chars, i, "MOD".length()).equals("MOD")) {
                            opPos = i;
                            i += 2;
                        }
                        break;
                }
            }
        }
        return opPos;
    }

    /**
     *
     * @return index of Arithmetic operator (+,-,*,/,MOD) or -1 for other expression types
     * @throws Exception
     */
    private int getRegisteredNames() throws Exception {
        int bracketIndex = 0;
        int opPos = -1;
        int addPos = -1; // last + or -: these bind more loosely than *, / and MOD
        for (int i = offset; i < offset + length; i++) {
            if (isDelimiter(i))
                i = findClosingDelim(i);
            else if (chars[i] == '(')
                ++bracketIndex;
            else if (chars[i] == ')') {
                // A ')' with no matching '(' before it is reported immediately rather than
                // skipped.
                if (bracketIndex > 0)
                    --bracketIndex;
                else
                    throw new Exception(String.format("Unexpected ')' found. [position %d]%n%s", (i + 1), describePosition(i + 1)));
            } else if (bracketIndex == 0) {
                switch (chars[i]) {
                    case '+':
                    case '-':
                        addPos = i;
                        break;
                    case '*':
                    case '/':
                        opPos = i;
                        break;

                    case 'M':
                        //MOD operator
                        if ((i <= getEnd() - "MOD".length()) && String.copyValueOf(chars, i, "MOD".length()).equals("MOD")) {
                            opPos = i;
                            i += 2;
                        }
                        break;
                }
            }
        }
        // Splitting at the last operator of the loosest level makes evaluation left-associative.
        // "a-b+c" yields the '+', grouping as (a-b)+c, while "a*b/c", with no + or -, yields the
        // '/'.
        return (addPos >= 0) ? addPos : opPos;
    }

    /**
     * Returns the first name from Function.getNameArray() that the fragment starts with, provided
     * the next character is '(' or a space. With a name "SUM", "SUMX(1)" does not match because
     * 'X' follows. A null result means no function.
     */
    private String isVariadic() {
        for (String fName : Function.getNameArray()) {
            char[] name = fName.toCharArray();
            int i = 0;
            while ((i < name.length) && (offset + i <= getEnd()) && (chars[offset + i] == name[i]))
                i++;

            if (i == name.length)
                if ((chars[offset + i] == '(') || (chars[offset + i] == ' '))
                    return fName;
        }
        return null;
    }

    /**
     * Returns the kind chosen by parse, which tells callers which typed accessor is valid.
     */
    public AssignmentType buildRegistry() {
        return assignmentType;
    }

    /**
     * Exact, case-sensitive match on the constant name: "DATE" gives DATE, while "date", an
     * unknown name or null gives NULL.
     */
    public static DataType2 describeType(String strType) {
        for (DataType2 value: DataType2.values())
            if (value.name().equals(strType))
                return value;
        return DataType2.NULL;
    }

    @Override
    public DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String formName, DataType2 castDataType2) throws Exception {
    	// Caches the result so that getDataType can report it later.
    	resultType = delegate.resolveType(fieldCache, variableCache, formName, castDataType2);
    	return resultType;
    }
    
    /**
     * Resolves the expression against the given caches and form, then checks whether the resolved
     * type can be cast to castDataType. A null type on either side passes.
     */
    public static void checkCompatibility(Expression dataResolver, FormCache fieldCache, FormCache variableCache, String form, DataType2 castDataType) throws Exception {    	
    	DataType2 resolverDataType = dataResolver.resolveType(fieldCache, variableCache, form, castDataType);
        if (!isCompatible(resolverDataType, castDataType))
        	throw new Exception(String.format("Incompatible data types. Cannot cast the Expression from %s to %s", resolverDataType, castDataType));    		
    }

    @Override
    public DataType2 getDataType() throws Exception {
    	// Throws until resolveType has run at least once.
    	if (resultType == null)
    		throw new Exception("Unknown Assignment Data Type");
    	return resultType;
    }
    
	@Override
	public String toString() {
		return this.delegate.toString();
	}
	
	@Override
	public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
		this.delegate.bindValues(variableValues);
	}

	@Override
	public int renameIdentifier(String oldIdent, String newIdent) {
		return this.delegate.renameIdentifier(oldIdent, newIdent);
	}

	@Override
	public boolean hasVariable(String identifier) {
		return this.delegate.hasVariable(identifier);
	}
	
	/**
	 * Collects variables into a fresh map through bindVariables and returns its key set, so a name
	 * referenced several times appears once.
	 */
	public Set<String> getNameArray() throws Exception {
		Map<String, Variable> vars = new HashMap<String, Variable>();
		this.bindVariables(vars);
		return vars.keySet();
	}

	@Override
	public void bindVariables(Map<String, Variable> bindList) throws Exception {
		this.delegate.bindVariables(bindList);
	}

	@Override
	public boolean hasVariableReference() {
		return delegate.hasVariableReference();
	}
}
