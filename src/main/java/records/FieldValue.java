/*
 * Pairs a value with a java.sql.Types code, and forces the code to Types.NULL whenever the value
 * is null.
 */
package records;

import java.sql.Types;

public class FieldValue {
  public final Object value;
  public final int type;

  public FieldValue(Object value, int type) {
    this.value = value;
    if (value == null) {
      this.type = Types.NULL;
    } else {
      this.type = type;
    }
  }

  @Override
  public String toString() {
    // Null values and null toString results both render as empty text.
    if (value == null) return "";
    String val = value.toString();
    if (val == null) return "";
    return val;
  }

}
