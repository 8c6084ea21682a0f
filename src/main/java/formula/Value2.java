package formula;

import migration.MigrationServer;

import app.form.FormCache;
import formula.Expression.DataType2;
import records.Record;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

/**
 * an embedded value (e.g. a number or a quoted string)
 */
public class Value2 extends Fragment implements Operand2.NamedOperand, ServerEvaluable {

    /**
     * The parsing constructor runs against the parent's text first, so it throws unless that text
     * is a quoted string or a number. Every field is then overwritten, and the char array is
     * shared rather than duplicated.
     */
    public static Value2 copyOf(Value2 source) throws Exception {
        Value2 c = new Value2(source.parent);
        c.length = source.length;
        c.dataType = source.dataType;
        c.chars = source.chars;
        c.offset = source.offset;
        c.kind = source.kind;
        c.value = source.value;

        return c;
    };

    /**
     * the data type of the value
     */
    private DataType2 dataType =null;
    /**
     * the text data stored in the value. This can be a Date, Number, String or other user defined data type
     */
    private String value = null;

    protected Value2(Fragment parent, String value, DataType2 dataType){
        super(parent);
        this.value = value;
        this.dataType = dataType;
    }

    /**
     * constructor - creates a new instance
     * @param parent the parent fragment
     * @throws Exception if there were syntax errors
     */
    public Value2(Fragment parent) throws Exception{
        super(parent);

        chars = parent.chars;
        length = parent.length;
        offset = parent.offset;

        // A quoted string must close exactly at the end of the fragment. The reported position is
        // 1-based and points just past the closing quote.
        if (chars[offset] == '\''){
            int delimEnd = findClosingDelim(offset);
            if (delimEnd != this.getEnd())
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", delimEnd+2, describePosition(delimEnd+2)));
            advance(1);
            shorten(1);

            dataType = DataType2.STRING;
            // Doubled quotes inside the literal are unescaped, so 'it''s' is stored as it's.
            value = String.copyValueOf(chars,offset,length).replace("''","'");

        } else if (isDecimal()) {
            // "12" is typed INTEGER and "1.5" is typed DECIMAL; the text is kept as written.
            if (isLong()) dataType =DataType2.INTEGER;
            else dataType = DataType2.DECIMAL;
            value = String.copyValueOf(chars,offset,length);
        } else {
            throw new Exception(String.format("Value expected. [position %d]%n%s", offset+1, describePosition(offset+1)));
        }
    }

    @Override
    public Operand evaluate(FormCache fieldCache, FormCache variableCache, String form, Record sourceEntry, Record targetEntry, DataType2 targetDataType) throws Exception {
        // A literal needs no server, so it evaluates without one.
        return evaluateOnServer((MigrationServer)null);
    }

    @Override
    public Operand evaluateOnServer(MigrationServer svr) throws Exception {
        switch(dataType){
            case NULL:
                return new Operand();
            case STRING:
                return new Operand(value);
            case INTEGER:
                // INTEGER text is parsed as a long. It becomes an Integer only when it fits in an
                // int; "3000000000" becomes a BigDecimal instead.
                long longValue = Long.parseLong(value);
                if (longValue == (int) longValue) return new Operand(Integer.valueOf(value));
                return new Operand(new BigDecimal(value));
            case DECIMAL:
                return new Operand(new BigDecimal(value));

            case TIMESTAMP:
                return new Operand(MigrationServer.DATE_TIME_FORMAT.parse(value), DataType2.TIMESTAMP);
            case DATE:
                return new Operand(MigrationServer.DATE_FORMAT.parse(value), DataType2.DATE);
            case TIME:
                return new Operand(MigrationServer.TIME_FORMAT.parse(value), DataType2.TIME);

            case CURRENCY:
                // Validates the currency text, then returns it unchanged as a string operand.
                describeType(value);
                return new Operand(value);
            case BOOLEAN:
                return new Operand(instantiate(value));
            default:
                throw new Exception("Value data type not supported)");
        }
    }

    /**
     * TIMESTAMP and DATE default to the current moment in the server formats. BOOLEAN defaults to
     * "False", which instantiate accepts; any other type gets a null value.
     */
    public static Value2 defaultValue(Fragment parent, DataType2 dt){
        switch (dt) {
            case STRING:
            case ENUM:
                return new Value2(parent, "", dt);
            case INTEGER:
            case DECIMAL:
                return new Value2(parent, "0", dt);
            case TIMESTAMP:
                return new Value2(parent, MigrationServer.DATE_TIME_FORMAT.format(new Date()), dt);
            case DATE:
                return new Value2(parent, MigrationServer.DATE_FORMAT.format(new Date()), dt);
            case TIME:
                return new Value2(parent, "00:00:00", dt);
            case CURRENCY:
                return new Value2(parent, "0", dt);
            case BOOLEAN:
                return new Value2(parent, "False", dt);
            default:
                return new Value2(parent, null, dt);
        }
    }

    @Override
    public DataType2 getDataType() throws Exception {
        if (dataType == null)  throw new Exception("Unknown Assignment Data Type");
        return dataType;

    }

    @Override
    public DataType2 resolveType(FormCache fieldCache, FormCache variableCache, String form, DataType2 targetDataType) throws Exception {
        // Only STRING literals are retyped, and only for a temporal or currency target. The stored
        // text is unchanged, and a failed conversion throws while the type stays STRING.
        if (dataType == DataType2.STRING && targetDataType != null) {
            switch (targetDataType) {
                default -> {}

                case TIMESTAMP -> convertToTimestamp(this);
                case DATE -> convertToDate(this);
                case TIME -> convertToTime(this);
                case CURRENCY -> convertToCurrency(this);
            }
        }
        return dataType;
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers) {}

    @Override
    public String toString(){
        // Single quotes are doubled again so the output parses back to the same text. CURRENCY
        // text is quoted without escaping, and untyped cases print the type name, e.g. NULL.
        switch (dataType){
            case STRING:
            case TIMESTAMP:
            case DATE:
            case TIME:
            case ENUM:
                return String.format("'%s'", value.replace("'","''"));
            case INTEGER:
            case DECIMAL:
                return String.format("%s", value);
            case CURRENCY:
                return String.format("'%s'", value);
            default:
                return dataType.name();
        }
    }

    /**
     * get the current value of the Value instance as a boolean
     * @return the current value of the Value instance
     */
    public Boolean getBooleanValue() throws ParseException {
        return instantiate(value);
    }

    /**
     * get the current value of the Value instance as a double
     * @return the current value of the Value instance
     */
    public double getDoubleValue(){
        return Double.parseDouble(value);
    }

    /**
     * get the current value of the Value instance as a long
     * @return the current value of the Value instance
     */
    public long getIntegerValue(){
        return Long.parseLong(value);
    }

    /**
     * get the current value of the Value instance as a timestamp in milliseconds
     * @return the current value of the Value instance
     */
    public long getTimestampValue() throws Exception {
        // Milliseconds since the epoch, as returned by Date.getTime.
        return MigrationServer.DATE_TIME_FORMAT.parse(value).getTime();
    }

    public LocalDate getDateValue() throws Exception {
        // Parses with the ISO-8601 form of LocalDate, not with MigrationServer.DATE_FORMAT.
        return LocalDate.parse(value);
    }

    public long getTimeValue() throws Exception {
        return MigrationServer.TIME_FORMAT.parse(value).getTime();
    }

    /**
     * get the value's representation
     * @return the value's representation
     */
    public String getStringValue(){
        return value;
    }

    /**
     * get the value's representation
     * @return the value's representation
     */
    @Override
    public String getNameArray(){
        return value;
    }

    /**
     * checks that a string is a valid timestamp and marks it as a timestamp
     * @param value the thing to convert to a timestamp
     */
    public static void convertToTimestamp(Value2 value) throws Exception {
        SimpleDateFormat format = MigrationServer.DATE_TIME_FORMAT;
        try {
            // The parse only validates; the stored text keeps its original form.
            format.parse(value.getStringValue());

            value.dataType = DataType2.TIMESTAMP;
        } catch (ParseException ex){
            throw new Exception(String.format("Unable to convert '%s' into a Date/Time value with format %s", value.getStringValue() , format.toPattern()));
        }
    }

    /**
     * checks that a string is a valid date and marks it as a date
     * @param value the thing to convert to a date
     */
    public static void convertToDate(Value2 value) throws Exception {
        SimpleDateFormat format = MigrationServer.DATE_FORMAT;
        try {
            format.parse(value.getStringValue());

            value.dataType = DataType2.DATE;
        } catch (ParseException ex){
            throw new Exception(String.format("Unable to convert '%s' into a Date value with format %s", value.getStringValue(), format.toPattern()));
        }
    }

    /**
     * checks that a string is a valid currency amount and marks it as a currency
     * @param value the thing to convert to a currency
     */
    public static void convertToCurrency(Value2 value) throws Exception {
        describeType(value.getStringValue());

        value.dataType = DataType2.CURRENCY;
    }

    /**
     * checks that a string is a valid time and marks it as a time
     * @param value the thing to convert to a time
     */
    public static void convertToTime(Value2 value) throws Exception {
        SimpleDateFormat format = MigrationServer.TIME_FORMAT;
        try {
            format.parse(value.getStringValue());

            value.dataType = DataType2.TIME;
        } catch (ParseException ex){
            throw new Exception(String.format("Unable to convert '%s' into a Time value with format %s", value.getStringValue(), format.toPattern()));
        }
    }

    public static void describeType(String value) throws Exception {
        // Null or empty text passes without checks.
        if (value == null || value.isEmpty()) return;
        String[] parts = value.trim().split(" ");
        Double val = null;
        String code = null;
        try {
            val = Double.parseDouble(parts[0]);
            // A number with no code is treated as USD, so "12.50" passes.
            code = (parts.length>1)?parts[1]:"USD";
        } catch (NumberFormatException ex) {
            val = 0.0;
            code = parts[0];
        }

        // The code is checked only when there are two or more space-separated parts, so a lone
        // "EUR" or "abc" passes. "12.50 AUD" throws, and so does "12.50  EUR" because the double
        // space makes the second part empty.
        if (parts.length>1)
            switch (code) {
                case "CHF":
                case "USD":
                case "GBP":
                case "EUR":
                case "JPY":
                    break;
                default:
                    throw new Exception(String.format("Expected currency format is <optional decimal><space><optional currency code>. The currency code '%s' is not supported", code));
            }
    }

    @Override
    public int renameIdentifier(String oldIdentifier, String newIdentifier){
        return 0;
    }

    public static Boolean instantiate(String val) throws ParseException {
        // Matching ignores case. Note that "-1" maps to false; any other text throws a
        // ParseException whose error offset is the text length.
        switch (val.toUpperCase()){
            case "TRUE": case "YES": case "T": case "Y": case "1":
                return true;
            case "FALSE": case "F": case "NO": case "N": case "0": case "-1":
                return false;
            default:
                throw new ParseException("Unable to convert to Boolean value", val.length());
        }
    }
}
