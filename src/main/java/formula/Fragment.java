package formula;

import mapping.VariableProperty;

import java.util.Map;

/**
 * A fragment represents a sub-string of an expression, held as a reference to the expression's
 * character array together with an offset and length. The offset / length values are adjusted as
 * characters are stripped from the front and back of the remaining string being processed, which
 * avoids creating multiple, nested sub-strings.
 */
@SuppressWarnings("WeakerAccess")
public class Fragment {

  /**
   * What the formula is used for; a child fragment takes its parent's kind.
   */
  public enum Purpose {ASSIGNMENT, SOURCE_FILTER, TARGET_FILTER, SOURCE_LOOKUP, TARGET_LOOKUP}

  public enum Location {NONE, EXEC, SOURCE, TARGET}

  /**
   * Holds the whole expression, shared with the parent. Only the offset..offset+length-1 window
   * belongs to this fragment.
   */
  protected char[] chars = null;

  /**
   * This is an absolute index into chars, not relative to the parent's window.
   */
  protected int offset = 0;

  protected int length = 0;

  protected Purpose kind;

  protected final Fragment parent;


  /**
   * The Purpose specifies what type of data transformation activity is using the expression.
   *
   * @return The purpose of the formula containing this fragment.
   */
  public Purpose getKind() {
    return kind;
  }


  /**
   * Returns the calculation location of the formula containing this fragment, as reported by the
   * parent fragment, or NONE if there is no parent.
   */
  public Location getScope() {
    // Scope is resolved up the parent chain. A root fragment reports NONE unless a subclass
    // overrides this.
    if (parent != null) {
      return parent.getScope();
    } else {
      return Location.NONE;
    }
  }


  /**
   * Set the calculation location for the formula fragment by passing it to the parent fragment.
   *
   * @param scope The applicable location in the ETL processing cycle.
   * @throws Exception If the location cannot be applied.
   */
  public void propagateScope(Location scope) throws Exception {
    if (parent != null) {
      parent.propagateScope(scope);
    }
  }


  /**
   * Associate the values of variables with their location. This makes them available for cross reference
   * checking.
   *
   * @param variableValues Map where the variable property name is the key.
   * @throws EvalException Where there is an inconsistent calculation
   */
  public void bindValues(Map<String, VariableProperty> variableValues) throws EvalException {
  }


  /**
   * Returns true if the specified identifier is found in the Expression, or its sub-calculations
   *
   * @param variableIdentifier Identifier being searched for
   * @return True if the identifier is found in the expression.
   */
  public boolean hasVariable(String variableIdentifier) {
    return false;
  }


  /**
   * For renaming an identifier to another value. Returns a count of the replacement references.
   *
   * @param oldIdentifier Original property name.
   * @param newIdentifier New property name.
   * @return Number of values changed by the name change.
   */
  public int renameIdentifier(String oldIdentifier, String newIdentifier) {
    return 0;
  }


  public boolean hasVariableReference() {
    return false;
  }


  /**
   * Bind the expression and its child parameters to registered variables.
   *
   * @param variableList Variable List.
   * @throws Exception where a variable cannot be bound.
   */
  public void bindVariables(Map<String, Variable> variableList) throws Exception {
  }


  /**
   * Create a reference to another Fragment. This copies the references to the parent expression structure
   * and parent/chars properties.
   *
   * @param source The parent from which a reference will be created.
   */
  public Fragment(Fragment source) {
    // A null source gives a fragment with null chars and kind and no parent.
    if (source != null) {
      this.chars = source.chars;
      this.offset = source.offset;
      this.length = source.length;
      this.kind = source.kind;
    }
    this.parent = source;
  }


  /**
   * Create a Fragment referencing a section of the text in the specified array. The offset provides
   * the starting point and length indicates the total number to read.
   *
   * @param qualStr The string to be subset
   * @param offset  The starting point for the Fragment
   * @param length  The of the fragment
   */
  protected Fragment(Fragment parent, char[] qualStr, int offset, int length) {
    chars = qualStr;
    this.offset = offset;
    this.length = length;
    // The parent must be non-null here because its kind is read.
    this.kind = parent.kind;
    this.parent = parent;
  }


  protected Fragment() {
    parent = null;
  }


  protected boolean isDelimiter(int pos) {
    return ((this.chars[pos] == '[') || (this.chars[pos] == '\'') || (this.chars[pos] == '#'));
  }


  /**
   * Double.parseDouble ignores surrounding whitespace and accepts exponents, so " 2 " and "1e3"
   * count as decimal while isLong rejects both.
   */
  protected boolean isDecimal() {
    try {
      Double.parseDouble(String.copyValueOf(chars, offset, length));
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }


  protected boolean isLong() {
    try {
      Long.parseLong(String.copyValueOf(chars, offset, length));
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }


  /**
   * Trim any leading and trailing spaces from the current expression.
   */
  protected final void trimWhitespace() {
    // Each loop checks length first, so chars[getEnd()] is never read on an empty window.
    while (length > 0 && Character.isWhitespace(chars[offset])) {
      advance(1);
    }
    while (length > 0 && Character.isWhitespace(chars[getEnd()])) {
      shorten(1);
    }
  }


  /**
   * Trim any redundant opening and closing brackets. This is repeated while there are enclosing brackets.
   */
  // Move along finding open brackets, jump to the end, and see if that is the last
  // character in the string.
  protected final void trimParens() throws Exception {
    // The scan index is measured from the starting offset. Each stripped pair moves offset forward
    // by one, so index keeps pointing at the next possible '('. Example: "((a))" is stripped twice
    // to "a", while "(a)+(b)" stays as it is because the first ')' is not the last character.
    int initialOffset = offset;
    for (int index=0; index < length; index++ ) {
      if (this.chars[initialOffset + index] == '(') {
        int pos = this.findClosingParen(initialOffset + index);
        if (pos == getEnd()) {
          advance(1);
          shorten(1);
          trimWhitespace();
        } else {
          return;
        }
      } else {
        // We found a char that is not an opening bracket
        return;
      }
    }


  }


  protected int findClosingParen( int startIndex ) throws Exception {
    int bracketDepth = 0;
    assert this.chars[startIndex] == '(';
    // Quoted, bracketed and #-delimited runs are skipped, so brackets inside them do not change
    // the depth. This throws if no balancing ')' occurs before the fragment end.
    for ( int index = startIndex; index <= getEnd(); index++ ) {
      if ( isDelimiter( index))  {
        // The loop increment then steps past the closing delimiter.
        index=findClosingDelim( index );
      } else if ( this.chars[index] == '(' ) {
        // Increment the depth counter
        bracketDepth++;
      } else if ( this.chars[index] == ')' ) {
        // Decrement the depth counter and check if we've found the end
        bracketDepth--;
        if ( bracketDepth == 0 ) {
          return index;
        }
      }
    }
    throw new Exception(
      String.format("Expected ')' not found for '('. [position %d] %n" +
        "%s", startIndex+1, this.describePosition(startIndex+1) ));
  }


  protected int findClosingDelim( int delimStartPos ) throws Exception {
    char delimEndChar;
    switch (this.chars[delimStartPos]) {
      case '[':
        delimEndChar = ']';
        break;
      case '\'':
        delimEndChar = '\'';
        break;
      case '#':
        delimEndChar = '#';
        break;
      default:
        return (0);
    }
    for (int index = delimStartPos+1; index <= getEnd(); index++ ) {
      if (this.chars[index] == delimEndChar) {
        // A doubled closing character is an escaped literal, so 'it''s' is one quoted run. The
        // index < getEnd() test keeps the look-ahead inside the window.
        if (index < getEnd() && this.chars[index + 1] == delimEndChar ) {
          // Skip two characters: Ignore doubled-delim characters inside the delimiter.
          index++;
        } else {
          return index;
        }
      }
    }
    // Error positions are reported one-based.
    throw new Exception(
      String.format(" Matching %c not found for %c. [position %d] %n" +
        "%s", delimEndChar, this.chars[delimStartPos], delimStartPos+1, this.describePosition( delimStartPos+1 ) ));
  }


  // ============================================================================
  // Output
  // ============================================================================

  /**
   * Provide the parameter value as a String.
   */
  @Override
  public String toString() {
    return String.copyValueOf(chars, offset, length);
  }


  /**
   * Return the text portion of the expression which this fragment represents.
   *
   * @return The fragment in String form.
   */
  protected String getText() {
    return String.copyValueOf(chars, offset, length);
  }


  // ============================================================================
  // Base Methods
  // ============================================================================

  /**
   * Advance the starting point and reduce the formula length accordingly. A key method
   * which allows for sub-expression processing.
   *
   * @param trimCount Number of characters to advance.
   */
  protected void advance(int trimCount) {
    // Offset still moves when length is clamped at zero.
    offset += trimCount;
    length = length - trimCount;
    if (length < 0) {
      length = 0;
    }
  }


  /**
   * Shorten the string.
   *
   * @param trimCount number of characters to be removed from the end.
   */
  protected void shorten(int trimCount) {
    length = length - trimCount;
    if (length < 0) {
      length = 0;
    }
  }


  /**
   * Return the 'end' position of the string.
   */
  protected int getEnd() {
    // An empty fragment gives offset - 1.
    return offset + length - 1;
  }


  /**
   * Produce a description including chararcters encountered before and after the current position.
   * This show the preceeding and following 15 characters.
   *
   * @param errorPos Location of the error in the expression
   * @return A formatted string with a pointer marking the error location.
   */
  protected String describePosition(int errorPos) {
    StringBuilder builder = new StringBuilder();
    // This works on the whole chars array, not the window. Example: errorPos 20 in a 40-character
    // expression shows "..." + chars 5-19 + "^" + chars 20-34 + "...".
    if (errorPos > 15) {
      builder.append("...");
      builder.append(String.copyValueOf(chars, errorPos - 15, 15));
    } else {
      builder.append(String.copyValueOf(chars, 0, errorPos));
    }
    builder.append("^");
    if (errorPos < chars.length - 15) {
      builder.append(String.copyValueOf(chars, errorPos, 15));
      builder.append("...");
    } else {
      builder.append(String.copyValueOf(chars, errorPos, chars.length - errorPos));
    }
    return builder.toString();
  }

  /**
   * Determine if the specified position in the text is inside a delimiter. We search from
   * the start of the expression to the specified location.
   *
   * @param expression The expression being tested
   * @param pos The location being tested
   * @return True if the position is inside a delimiter.
   */
  public static boolean isInsideDelimiter (char [] expression, int pos) {
     // This always scans from index 0, so delimiters opened before a fragment's offset are
     // honoured. The result is true when an opening delimiter at or before pos has no unescaped
     // closer at or before pos. Example: for "a 'b' c", pos 3 gives true and pos 5 gives false.
     char delimEndChar = '\0';
     for (int index=0; index <= pos; index++) {
       switch (expression[index]) {
         case '[':
            delimEndChar = ']';
            break;
         case '\'':
           delimEndChar = '\'';
           break;
         case '#':
           delimEndChar = '#';
           break;
       }
       if (delimEndChar != '\0') {
         // We found the start of a delim. Search for the end
         for ( index ++; index <= pos; index++) {
           if (expression[index] == delimEndChar) {
             if ((index + 1 < expression.length) && (expression[index + 1] == delimEndChar)) {
               // Skip the doubled-delim character inside the delimiter
               index++;
             } else {
               // Found an ending delim not followed by another one
               delimEndChar = '\0';
               break;
             }
           } // found delim
         } // Search for end delim
       } // found a delim char
     } // loop through chars to specified pos
     return !(delimEndChar == '\0');
   }

}
