/*
 * Wraps one formula value with a DataType2 tag so that callers can read it back through typed
 * accessors that cast according to the tag. The constructors fix the tag. The accessors asInt,
 * asDecimal, asDate and asBoolean either convert the value or throw Exception when the tag does
 * not fit. asString renders each tag as text, and dates use MigrationServer's formats. A STRING
 * may carry an amount and a currency code separated by a space, which asDecimal and getCurrency
 * read separately.
 */
package formula;

import migration.MigrationServer;

import java.math.BigDecimal;
import java.util.Date;

public class Operand {

  public final Expression.DataType2 type;

  /**
   * Null for the NULL tag, and also for a STRING built from a null string, which asString turns
   * into "".
   */
  private final Object value;

  public Operand() {
    type = Expression.DataType2.NULL;
    value = null;
  }

  public Operand(int intValue) {
    type = Expression.DataType2.INTEGER;
    value = intValue;
  }

  public Operand(String strValue) {
    type = Expression.DataType2.STRING;
    value = strValue;
  }

  public Operand(BigDecimal dblValue) {
    type = Expression.DataType2.DECIMAL;
    value = dblValue;
  }

  /**
   * The tag is taken as given; asDate and asString treat the value as a Date only under TIMESTAMP,
   * DATE or TIME.
   */
  public Operand(Date dtValue, Expression.DataType2 dateTimeType) {
    type = dateTimeType;
    value = dtValue;
  }

  public Operand( Boolean boolValue) {
    type = Expression.DataType2.BOOLEAN;
    value = boolValue;
  }


  // Return a numeric value. Cast from a decimal if required.
  public int asInt() throws Exception {
    switch (type) {
    case INTEGER:
      return ((Integer) value).intValue();
    case DECIMAL:
      // BigDecimal.intValue drops the fraction, so 3.9 gives 3, and a value too large for an int
      // keeps only its low-order 32 bits.
      return ((BigDecimal) value).intValue();
    case NULL:
     throw new Exception("Null Integer Value");
    default:
      throw new Exception("Value is not an Integer");
    }
  }


  public Object getValue() {
    return value;
  }


  public Expression.DataType2 getType() {
    return type;
  }


  public String asString() {
    switch (type) {
      case INTEGER:
        return Integer.toString( (Integer) value);
      case DECIMAL:
        return ((BigDecimal) value).toPlainString();
      case STRING:
      case ENUM:
        if (this.value == null) {
          return "";
        } else {
          return (String) value;
        }
      case TIMESTAMP:
        return MigrationServer.DATE_TIME_FORMAT.format((Date) value);
      case DATE:
        return MigrationServer.DATE_FORMAT.format((Date) value);
      case TIME:
        return MigrationServer.TIME_FORMAT.format((Date) value);
      case BOOLEAN:
        return Boolean.toString( (Boolean) value );
      // NULL and any tag not listed above yield null rather than an empty string.
      default:
        return null;
    }
  }


  // Return a decimal value, converting from an integer or from the leading number of a string.
  public BigDecimal asDecimal() throws Exception {
    switch (type) {
      case INTEGER:
        return new BigDecimal( (Integer) value );
      case DECIMAL:
        return (BigDecimal) value;
      case NULL:
       throw new Exception("Null Numeric Value");
     case STRING:   // Isolate the first numeric value in the String. Split by space
          // For "12.50 USD" this gives ["12.50", "USD"] and returns 12.50; an empty string gives
          // [""], which fails parsing and throws "No Numeric Value found".
          String[] parts = ((String) this.value).split(" ");
          // A string of only spaces splits to an empty array and reaches the null branch.
          if (parts.length > 0 ) {
            try {
              return new BigDecimal(parts[0]);
            } catch (NumberFormatException ex) {
              throw new Exception("No Numeric Value found");
            }
          } else {
            throw new Exception("Null Numeric Value");
          }
      default:
        throw new Exception("Value is not a Double");
    }
  }


  // Returns a date value, or throws an exception if the value requested
  // is not a Date type.
  public Date asDate() throws Exception  {
    if (type != Expression.DataType2.TIMESTAMP && type != Expression.DataType2.TIME
        && type != Expression.DataType2.DATE) {
      throw new Exception("Value is not a Date/Time");
    }
    return (Date) value;
  }


  public Boolean asBoolean() throws Exception {
    if (type == Expression.DataType2.BOOLEAN) {
      return (Boolean) this.value;
    } else {
      throw new Exception("Value is not a Boolean");
    }
  }

  public boolean isNull () {
    return (type == Expression.DataType2.NULL);
  }

  public String getCurrency() throws Exception {
    // "12.50 USD" returns "USD" if MigrationServer recognises it, "12.50" returns "", and any
    // parts after the second are ignored.
    String[] parts = ((String) this.value).split(" ");
    if (parts.length > 1) {
      // Check that the currency type is a valid currency code
      if (MigrationServer.isCurrencyCode(parts[1])) {
        return parts[1];
      } else {
        throw new Exception("Currency Code not Recognised");
      }
    } else {
      return "";
    }
  }

}
