package formula;

import mapping.VariableProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Parameter List for a function call.
 */
public class ParamList extends Fragment {

  private List<Expression> params = new ArrayList<>();

  /**
   * Parse the specified sub-string into a parameter list. The list of parameters will be enclosed
   * in brackets and therefore an opening bracket is expected at the start position. Mandatory parameters
   * must be supplied for the declared function, but additional parameters are permitted in the case of
   * a variadic function.
   *
   * @param parent             The parent expression or function call
   * @param paramListStartPos  The starting point of the parameter list in the formula string.
   * @throws Exception If the parameter list structure is found to be invalid.
   */
  ParamList(Fragment parent, int paramListStartPos) throws Exception {
    super(parent);

    chars = parent.chars;
    offset = paramListStartPos;
    // The window runs from the parameter start to the parent's end. Example: parent "UPPER(ab)" at
    // offset 0 with length 9, starting at 5, gives length 4, "(ab)".
    length = parent.length - paramListStartPos + parent.offset;

    // Spaces between the function name and '(' and after ')' are allowed.
    trimWhitespace();

    if (chars[offset] != '(') {
      throw new Exception(String.format("Expected '(' at position %d to open function parameter list\n" + "%s",
          offset + 1, this.describePosition(offset)));
    }
    int closeBktPos = findClosingParen(offset);
    // The matching ')' must be the last character, so nothing may follow the call.
    if (closeBktPos < getEnd()) {
      throw new Exception(String.format("Unexpected Characters found after ')'. [position %d]\n" + "%s", closeBktPos + 1,
          this.describePosition(closeBktPos + 1)));
    }

    // Removes the list's own brackets. For "()" this leaves an empty window, and the loop below
    // adds no parameters.
    trimParens();

    int paramStart = offset;
    while (paramStart <= getEnd()) {
      int paramLen = findParamEnd(paramStart);
      params.add(new Expression(new Fragment(this, chars, paramStart, paramLen)));
      // Steps over the separating comma.
      paramStart = paramStart + paramLen + 1;
    }
  }

  // This method finds the end of an expression. While scanning forward, it recognises
  // opening brackets and delimited fields and will search to the end of these.
  private int findParamEnd(int startPos) throws Exception {
    // Nested brackets and delimited runs are jumped whole, so their commas do not split
    // parameters. The returned length excludes the comma. Example: "a,f(b,c)" yields lengths 1 and
    // 6.
    for (int index=startPos ; index < getEnd(); index++) {
      if (chars[index] == '(') {
        index=findClosingParen(index);
      } else if (isDelimiter( index )) {
       index=findClosingDelim( index );
      } else if (chars[index] == ',') {
        return (index - startPos);
      }
    }
    return (getEnd() - startPos+1);
  }


  /**
   * Get the specified parameter at the specified index
   * @param index The index of the requested parameter
   * @return The parameter expression.
   */
  public Expression getParam(int index) {
    return params.get(index);
  }


  public int getCount() {
    return params.size();
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder().append('(');
    for (Expression expression : params) {
      builder.append(expression.toString());
      builder.append(',');
    }
    if (params.size() > 0) {
      // Replace last comma with the closing bracket
      builder.replace(builder.length()-1, builder.length(), ")");
    } else {
      builder.append(')');
    }
    return builder.toString();
  }


  @Override
  public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
    for (Expression expression : params) {
      expression.bindValues(variableValues);
    }
  }

  @Override
  public boolean hasVariable(String variableIdentifier) {
    boolean found = false;
    for (Expression expression : params) {
      found |= expression.hasVariable(variableIdentifier);
    }
    return found;
  }


  @Override
  public void bindVariables(Map<String, Variable> variableList) throws Exception {
    boolean found = false;
    for (Expression expression : params) {
      expression.bindVariables(variableList);
    }
  }


  @Override
  public boolean hasVariableReference() {
    boolean found = false;
    for (Expression expression : params) {
      found |= expression.hasVariableReference();
    }
    return found;
  }


  @Override
  public int renameIdentifier(String oldIdentifier, String newIdentifier) {
    int count = 0;
    for (Expression expression : params) {
      count += expression.renameIdentifier(oldIdentifier, newIdentifier);
    }
    return count;
  }

}
