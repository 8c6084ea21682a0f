package formula;

import app.form.FormCache;
import app.formula.functions.BuildConditionFunction;
import app.formula.functions.DateDiffFunction;
import app.formula.functions.DateFormatFunction;
import app.formula.functions.FirstWithValueFunction;
import app.formula.functions.ImageTagFunction;
import app.formula.functions.LpadFunction;
import app.formula.functions.Lower;
import app.formula.functions.Proper;
import app.formula.functions.ReplaceFunction;
import app.formula.functions.RpadFunction;
import app.formula.functions.StrPosFunction;
import app.formula.functions.SubstringFunction;
import app.formula.functions.TextAfterFunction;
import app.formula.functions.ToDateFunction;
import app.formula.functions.Trunc;
import app.formula.functions.Upper;
import app.formula.functions.ValueMatchReplace;
import mapping.VariableProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.Segment;

/*
 * Base class for formula functions. Implementing classes declare the function name, the parameter types
 * and the return type. The return type is recorded when resolveType is called.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Function extends Fragment implements Operand2 {

  /**
   * This is null for instances made with the no-argument constructor until init runs. toString,
   * collectIdentifiers and the binding methods all read it.
   */
  protected ParamList paramList;

  /**
   * This stays null until resolveType succeeds, and getDataType throws until then.
   */
  protected Expression.DataType2 returnType = null;

  /**
   * Built once when the class loads. Keys are matched exactly, so lookups are case-sensitive.
   */
  private static Map<String, String> registry = buildRegistry();

  abstract public String getName2();

  abstract public Expression.DataType2 getReturnType();

  public abstract Expression.DataType2[] getParamTypes();

  @SuppressWarnings("unchecked")
  public static final Function create(Fragment parent, String type) throws Exception {
    Class<Function> cls;
    Function x;
    String fClass = registry.get(type);
    cls = (Class<Function>) Class.forName(fClass);
    x = instantiate(type);
    x.init(parent);
    return x;
  }


  /**
   * Get the number of supplied parameters for the current function. If the function is variadic, then the
   * number of mandatory parameters is one less than the number of entries in the function parameter type array.
   */
  public final int getParamCount() {
    // For a variadic function the last type entry is the type of all extra parameters. Example:
    // types {A, B, B} with isVariadic true gives 2 mandatory parameters.
    if (isVariadic()) {
      return getParamTypes().length - 1;
    } else {
      return getParamTypes().length;
    }
  }


  protected final ParamList parseParams(Fragment parent, String type) throws Exception {
    // The text at offset must start with the name exactly. The parameter list begins immediately
    // after the name.
    if ( type.equals(String.copyValueOf(chars, offset, type.length())) ) {
      int paramListStart = offset + type.length();
      return new ParamList(this, paramListStart);
    } else {
      throw new Exception("Function Type does not match name");
    }
  }


  /**
   * Returns the expression in the requested parameter. Note that parameter index is zero-based, i.e. first
   * parameter is parameter 0.
   *
   * @param index Index of the requested parameter
   */
  protected Expression getParam(int index) {  // index starts at 0
    return paramList.getParam(index);
  }


  /**
   * Constructor. The type parameter is mainly a check. It must match the name of the function (first part of
   * the string).
   *
   * @param parent The fragment containing the function call
   * @param type   Name of the function
   */
  protected Function(Fragment parent, String type) throws Exception {
    super(parent);
    this.chars = parent.chars;
    this.length = parent.length;
    this.offset = parent.offset;

    paramList = parseParams(parent, type); // Parses the parameter list
  }


  protected Function() {
    super();
  }


  @Override
  public Expression.DataType2 getDataType() throws Exception {
    if (returnType == null) {
      throw new Exception("Unknown Addignment Data Type");
    }
    return returnType;
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(getName2());
    builder.append(paramList.toString());
    return builder.toString();
  }


  /**
   * Get the types of the parameters in this function, and throw an error if they cannot be cast to the
   * required types.
   *
   * @return The return type for this function
   * @throws Exception Where parameters cannot be parsed
   */
  @Override
  public Expression.DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String form, Expression.DataType2 targetDataType) throws Exception {

    if (isVariadic()) {
      // A variadic function needs at least the mandatory count. Any other function needs exactly
      // that count.
      if (getParamCount() > paramList.getCount()) {
        throw new Exception(String.format("Function %s: Incorrect number of parameters. Expected a minimum of %d, found %d", this.getName2(), getParamCount(), paramList.getCount()));
      }
    } else {
      if (getParamCount() != paramList.getCount()) {
        throw new Exception(String.format("Function %s: Incorrect number of parameters. Expected %d, found %d", this.getName2(), getParamCount(), paramList.getCount()));
      }
    }
    for (int index = 0; index < paramList.getCount(); index++) {
      // If it is variadic, use the last entry in the expected parameters, if the required parameter exceeds
      // the number of mandatory parameters.
      int paramIndex;
      if (isVariadic()) {
        // Indexes past the mandatory parameters map onto the last type entry. Example: with 2
        // mandatory parameters, parameter index 4 uses type index 2.
        paramIndex = Integer.min(index, getParamCount());
      } else {
        paramIndex = index;
      }
      // Each parameter is resolved with its expected type as the target. A null result is accepted
      // without a compatibility check.
      Expression.DataType2 paramDataType = getParam(index).resolveType(fieldCache, variableCache, form, getParamTypes()[paramIndex]);
      if ((paramDataType != null) && (!Expression.isCompatible(paramDataType, getParamTypes()[paramIndex]))) {
        throw new Exception(String.format("Function %s: Parameter %d cannot be cast to data type %s.", this.getName2(), index + 1, getParamTypes()[paramIndex].name()));
      }
    }
    // The return type is recorded only after every parameter has passed.
    returnType = getReturnType();
    return returnType;
  }


  public String[] getParamTypeNames() {
    String[] names = new String[getParamTypes().length];
    for (int index=0; index < names.length; index++) {
      names[index] = getParamTypes()[index].name();
    }
    return names;
  }


  protected String describe() {
    StringBuilder builder = new StringBuilder();
    builder.append(getName2()).append("\n");
    for (int index=0; index < getParamTypes().length; index++) {
      builder.append(String.format("  Param %d:  %s\n", index + 1, getParamTypes()[index].name()));
    }
    if (isVariadic()) {
      builder.append("  ...\n");
    }
    builder.append("Returns: ").append(getReturnType().name()).append("\n");
    return builder.toString();
  }


  /**
   * Failures come back as text and are never thrown.
   */
  public static String describeType(String type) {
    try {
      Function instance = instantiate(type);
      return instance.describe();
    } catch (Exception ex) {
      return String.format("Error: %s", ex.getMessage());
    }
  }


  private void initFrom(Fragment parent, String type) throws Exception {

    this.chars = parent.chars;
    this.length = parent.length;
    this.offset = parent.offset;

    paramList = parseParams(parent, type); // Parses the parameter list
  }


  protected void init(Fragment parent) throws Exception {
    this.initFrom(parent, this.getName2());
  }


  /**
   * A new function needs an entry here. The key must equal its getName2 value, because init checks
   * the text against that name. The class must also have an accessible no-argument constructor for
   * instantiate.
   */
  public static Map<String, String> buildRegistry() {
    Map<String, String> map = new HashMap<>();
    map.put("SUBSTRING", SubstringFunction.class.getName());
    map.put("REPLACE", ReplaceFunction.class.getName());
    map.put("VALUE_MATCH_REPLACE", ValueMatchReplace.class.getName());
    map.put("STRPOS", StrPosFunction.class.getName());
    map.put("DATEDIFF", DateDiffFunction.class.getName());
    map.put("DATEFORMAT", DateFormatFunction.class.getName());
    map.put("UPPER", Upper.class.getName());
    map.put("LOWER", Lower.class.getName());
    map.put("PROPER", Proper.class.getName());
    map.put("TEXT_AFTER", TextAfterFunction.class.getName());
    map.put("FIRST_WITH_VALUE", FirstWithValueFunction.class.getName());
    map.put("TODATE", ToDateFunction.class.getName());
    map.put("TRUNC", Trunc.class.getName());
    map.put("LPAD", LpadFunction.class.getName());
    map.put("RPAD", RpadFunction.class.getName());
    map.put("BUILD_CONDITION", BuildConditionFunction.class.getName());
    map.put("SNOW_REPLACE_ARS_IMG_TAG", ImageTagFunction.class.getName());
    return map;
  }


  /**
   * Returns a String array containing the names of registered functions.
   */
  public static String[] getNameArray() {
    // HashMap key order is unspecified; getRegisteredNames returns them sorted.
    return registry.keySet().toArray(new String[0]);
  }


  /**
   * Create a new instance of the specified function
   *
   * @param type Name of the function
   * @return an instance of the Function with the specified name
   * @throws Exception If the function has not been registered
   */
  @SuppressWarnings("unchecked")
  protected static Function instantiate(String type) throws Exception {
    Class<Function> cls;
    String fClass = registry.get(type);
    if (fClass == null) {
      throw new Exception(String.format("Function %s has not been registered", type));
    }
    try {
      cls = (Class<Function>) Class.forName(fClass);
      return cls.newInstance();
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
      throw new Exception(String.format("Function %s has been incorrectly registered or could not be found", type));
    }
  }


  public static Iterator<String> getRegisteredIterator() {
    return registry.keySet().iterator();
  }


  /**
   * Return a string describing the function and its parameters. This can be used to display the call to
   * the user when the user is being prompted to provide function parameter values.
   *
   * @param type Name of the function
   * @return A string of the form "name(<<paramtype1>>,<<paramtype2>>)"
   * @throws Exception If the function name hasn't been registered
   */
  public static String getSignature(String type) throws Exception {
    // Example: parameter types A and B give NAME(<<A>>,<<B>>). With no parameters the last
    // character is '(' and the result is NAME().
    Function fn = instantiate(type);
    StringBuilder builder = new StringBuilder();
    builder.append(type).append("(");
    for (String param : fn.getParamTypeNames()) {
      builder.append("<<").append(param).append(">>").append(",");
    }
    if (builder.charAt(builder.length() - 1) == ',') {
      builder.deleteCharAt(builder.length() - 1);
    }
    builder.append(")");
    return builder.toString();
  }


  /**
   * Raise an error if an NULL parameter is found in this function
   *
   * @throws Exception If one of the parameters in the list is NULL
   */
  protected void checkParams(Operand... param) throws Exception {
    // Null references are skipped; only operands reporting isNull fail. The reported index is
    // zero-based.
    for (int index=0; index < param.length; index ++ ) {
      if ((param[index] != null) && (param[index].isNull())) {
        throw new Exception(String.format("Parameter %d in function %s is NULL", index, getName2()));
      }
    }
  }


  /**
   * Return a string describing the function being called with the specified list of parameters.
   *
   * @param params The parameter values to be provided for the function call.
   * @return String representation of the function call.
   */
  protected String formatCall(Operand... params) {
    StringBuilder builder = new StringBuilder();
    builder.append(getName2()).append("(");
    for (Operand operand : params) {
      builder.append("<").append(operand.asString()).append(">").append(",");
    }
    if (builder.charAt(builder.length() - 1) == ',') {
      builder.deleteCharAt(builder.length() - 1);
    }
    builder.append(")");
    return builder.toString();
  }


  public static List<String> getRegisteredNames() {
    List<String> list = new ArrayList<>();
    list.addAll(registry.keySet());
    Collections.sort(list);
    return list;
  }


  @Override
  public void collectIdentifiers(Set<String> set) {
    for (int index=0; index < paramList.getCount(); index++ ) {
      paramList.getParam(index).collectIdentifiers(set);
    }
  }


  /**
   * Find the segment delimited by << and >> that surrounds the specified position.
   *
   * @param expression Text being searched for a segment
   * @param searchPos  Start position for the search
   * @return The delimited segment, or null if the position is not inside such a segment.
   */
  public static Segment findSegment(String expression, int searchPos) {

    // A segment is a <<...>> placeholder, as produced by getSignature. The caret may sit on either
    // '<' or either '>', so each check runs twice to move it inside. Example: in "F(<<A>>,x)",
    // searchPos 4 gives startPos 2 and endPos 6, so the segment is "<<A>>".
    char[] chrExpression = expression.toCharArray();
    if (searchPos >= chrExpression.length) return null;
    int startPos = -1;
    int endPos = -1;

    // If we're on an opening < then step forward one
    if (searchPos < chrExpression.length - 1 && chrExpression[searchPos] == '<') {
      searchPos++;
    }

    // If we're on an opening < then step forward one
    if (searchPos < chrExpression.length - 1 && chrExpression[searchPos] == '<') {
      searchPos++;
    }

    // If we're on a closing > then step back one
    if (chrExpression[searchPos] == '>' && searchPos > 0) {
      searchPos--;
    }

    // If we're on a closing > then step back one
    if (chrExpression[searchPos] == '>' && searchPos > 0) {
      searchPos--;
    }

    // Move back from the search pos, looking for a starting position.
    for (int index = searchPos; index > 1 && startPos == -1; index--) {
      switch (chrExpression[index]) {
        case '(':   // Abort if an opening bracket is found
        case ')':   // Abort if an ending bkt is found
        case '>':   // Abort if an ending bkt is found
        case '[':   // Abort if an opening sql delim is found
        case '\'':   // Abort if an opening string delim is found
          index = 0;
          break;
        case '<':   // Possible Opening bkt
          if (chrExpression[index - 1] == '<') {
            startPos = index - 1; // Reached a starting point
          } else {
            index = 0; // No match end.
          } // starting point
      } // switch
    }
    if (startPos > 0) {
      // Stops one before the last character so that index + 1 is valid.
      for (int index = searchPos; index < chrExpression.length - 1 && endPos == -1; index++) {
        switch (chrExpression[index]) {
          case '(':   // Abort if an opening bracket is found
          case ')':   // Abort if an ending bkt is found
          case '<':   // Abort if an opening bkt is found
          case '[':   // Abort if an opening sql delim is found
          case ']':   // Abort if a closing sql delim is found
          case '\'':   // Abort if a string delim is found
            index = chrExpression.length;
            break;
          case '>':
            if (chrExpression[index + 1] == '>') {
              endPos = index + 1;
            } else {
              index = chrExpression.length;
            }
        } // switch
      }
      // Scan backwards again. If we find that we are inside a delim field,
      // then discount this as a segment
      if (endPos > 0 && !isInsideDelimiter(chrExpression, searchPos)) {
        return new Segment(chrExpression, startPos, endPos - startPos + 1);
      }
    }
    return null;
  }


  @Override
  public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
    paramList.bindValues(variableValues);
  }

  @Override
  public void bindVariables(Map<String, Variable> variableList) throws Exception {
    paramList.bindVariables(variableList);
  }

  @Override
  public boolean hasVariable(String variableIdentifier) {
    return paramList.hasVariable(variableIdentifier);
  }


  @Override
  public boolean hasVariableReference() {
    return paramList.hasVariableReference();
  }


  @Override
  public int renameIdentifier(String oldIdentifier, String newIdentifier) {
    return paramList.renameIdentifier(oldIdentifier, newIdentifier);
  }


  /**
   * Split the specified text into one or more values, based on comma separators.
   *
   * @param entry Text to be split.
   * @return Array of text values found in the entry.
   * @throws Exception If too many values are found, or the quoting in the line is malformed.
   */
  protected static String[] splitValues(String entry, int maxValCount) throws Exception {

    // Values are separated by commas, and spaces right after a comma are dropped. A value in
    // double quotes keeps its commas and turns "" into ". Example: a, "b,c", "d""e" gives [a, b,c,
    // d"e]. An empty entry gives one empty value, and a trailing comma adds an empty last value.
    // More than maxValCount values throws.
    int pos;
    int valStart = 0;
    boolean doubleQuoteDelim = false;
    boolean hasEscapes = false;
    int valFoundCount = 0;

    if (entry == null) {
      return null;
    }

    // Create an array to hold all the data values
    String[] values = new String[maxValCount];

    int lineLen = entry.length();

    // Iterate through the entire line. Values are separated by commas; a value may be enclosed in
    // double quotes, in which case commas inside it are kept and doubled quotes are unescaped.
    for (pos = 0; pos < lineLen; pos++) {
      switch (entry.charAt(pos)) {
        case ',':
          if (!doubleQuoteDelim) {
            if (valStart >= 0) {
              // Check the number of values found so far. We are about to add another one.
              if (valFoundCount == values.length) {
                throw new Exception(String.format("Too many values found in line\n" + "%s", entry));
              }
              values[valFoundCount++] = entry.substring(valStart, pos); // Capture valid +ve value
              valStart = -1;
            }
            valStart = pos + 1; // Ensure this might be another value
            if (pos < lineLen - 1) {
              // Jump plain spaces after delimiter
              while (pos < lineLen - 1 && entry.charAt(pos + 1) == ' ') {
                pos++;
                if (valStart >= 0) {
                  // Allow for space at beginning
                  valStart = valStart + 1;
                }
              }
            }
          }
          break;
        case '"':
          if (doubleQuoteDelim) {
            // Encountered a double quote inside a quoted value
            if (pos + 1 < lineLen && entry.charAt(pos + 1) == '"') {
              pos++;
              hasEscapes = true; // Found an escaped (i.e. double) quotes
            } else {
              // Check the number of values found so far. We are about to add another one.
              if (valFoundCount == values.length) {
                throw new Exception(String.format("Too many values found in line\n" + "%s", entry));
              }
              // Capture the delimited value, excluding the closing double quote
              values[valFoundCount] = entry.substring(valStart, pos);
              if (hasEscapes) {
                // Replace all doubled quotes with a single escape quote.
                values[valFoundCount] = values[valFoundCount].replace("\"\"", "\"");
              }
              valFoundCount++;
              doubleQuoteDelim = false;
              valStart = -1;
            }
          } else {
            // Encountered initial double quote. Set flag
            if (valStart < 0) {
              // This could be escaped, but this is bad formatting
              throw new Exception(String.format("Unexpected character '%c' at position pos %d\n" + "%s",
                  entry.charAt(pos), pos, entry));
            }
            doubleQuoteDelim = true;
            valStart = pos + 1; // Non-inclusive of initial double quotes
          }
          break;
      } // switch
    } // for
    // An opening quote with no closing quote is rejected.
    if (doubleQuoteDelim) {
      throw new Exception(String.format("Missing \" at position %d\n" + "%s", lineLen, entry));
    }
    if (valStart >= 0) {
      // Check the number of values found so far. We are about to add another one.
      if (valFoundCount == values.length) {
        throw new Exception(String.format("Too many values found in line\n" + "%s", entry));
      }
      if (valStart >= lineLen) {
        values[valFoundCount++] = "";
      } else {
        values[valFoundCount++] = entry.substring(valStart, lineLen);
      }
    }
    // The result is cut to the number of values actually found.
    return Arrays.copyOfRange(values, 0, valFoundCount);
  }


  /**
   * Subclasses that accept repeated trailing parameters override this.
   */
  public boolean isVariadic() {
    return false;
  }

}
