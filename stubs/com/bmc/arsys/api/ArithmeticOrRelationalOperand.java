/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;

/**
 * An operand of a comparison or of an arithmetic operation: a field, a value (a keyword such as $NULL$ is a value
 * of data type KEYWORD) or an arithmetic operation.
 */
public class ArithmeticOrRelationalOperand {

    /** Operand types. */
    public static final int AR_FIELD = 1;
    public static final int AR_VALUE = 2;
    public static final int AR_ARITHMETIC = 3;

    private final int type;

    private final int fieldId;

    private Value value;

    private final ArithmeticOperationInfo arithmeticOperation;

    public ArithmeticOrRelationalOperand(int fieldId) {
        this(AR_FIELD, fieldId, null, null);
    }

    public ArithmeticOrRelationalOperand(Value value) {
        this(AR_VALUE, 0, value, null);
    }

    public ArithmeticOrRelationalOperand(ArithmeticOperationInfo arithmeticOperation) {
        this(AR_ARITHMETIC, 0, null, arithmeticOperation);
    }

    private ArithmeticOrRelationalOperand(int type, int fieldId, Value value, ArithmeticOperationInfo arithmeticOperation) {
        this.type = type;
        this.fieldId = fieldId;
        this.value = value;
        this.arithmeticOperation = arithmeticOperation;
    }

    public int getType() {
        return type;
    }

    public int getFieldId() {
        return fieldId;
    }

    /**
     * @return The value of a value operand, otherwise null.
     */
    public Value getValue() {
        return value;
    }

    /**
     * Replaces the value of a value operand.
     */
    public void setValue(Value value) {
        this.value = value;
    }

    public ArithmeticOperationInfo getArithmeticOperation() {
        return arithmeticOperation;
    }

    Result evaluate(FormStore form, Entry entry, String user) throws ARException {
        switch (type) {
            case AR_FIELD:
                Field field = form.getField(fieldId);
                Value fieldValue = (fieldId == 1) ? new Value(entry.getEntryId()) : entry.get(fieldId);
                return new Result(Result.normalize(fieldValue), field.getDataType(), field);
            case AR_ARITHMETIC:
                return arithmeticOperation.evaluate(form, entry, user);
            default:
                if (value != null && value.getDataType().toInt() == 1) {
                    return keyword(value.toString(), user);
                }
                return new Result(Result.normalize(value), (value == null) ? 0 : value.getDataType().toInt(), null);
        }
    }

    private static Result keyword(String name, String user) throws ARException {
        long now = System.currentTimeMillis() / 1000;
        switch (name.toUpperCase()) {
            case "NULL":
                return new Result(null, 0, null);
            case "TIMESTAMP":
                return new Result(BigDecimal.valueOf(now), 7, null);
            case "DATE":
                return new Result(BigDecimal.valueOf(LocalDate.now().toEpochDay() + 2440588), 13, null);
            case "TIME":
                return new Result(BigDecimal.valueOf(LocalTime.now().toSecondOfDay()), 14, null);
            case "USER":
                return new Result(user, 4, null);
            // Only $NULL$, $TIMESTAMP$, $DATE$, $TIME$ and $USER$ are evaluated in this stub. The
            // AR System server also knows other keywords, such as $WEEKDAY$, $GROUPS$ and
            // $SERVER$; here each of them ends in an ARException.
            default:
                throw new ARException(String.format("Keyword $%s$ is not supported", name));
        }
    }

    /**
     * The value of an operand for a comparison: null, a number (numeric, enum, date and time types, as the AR
     * System server compares them) or text.
     */
    static class Result {

        final Object value;

        final int dataType;

        final Field field;

        Result(Object value, int dataType, Field field) {
            this.value = value;
            this.dataType = dataType;
            this.field = field;
        }

        static Object normalize(Value v) {
            if (v == null || v.getValue() == null) {
                return null;
            }
            Object o = v.getValue();
            if (o instanceof BigDecimal) {
                return o;
            } else if (o instanceof Number) {
                return (o instanceof Double || o instanceof Float) ? BigDecimal.valueOf(((Number) o).doubleValue())
                        : BigDecimal.valueOf(((Number) o).longValue());
            } else if (o instanceof Timestamp) {
                return BigDecimal.valueOf(((Timestamp) o).getValue());
            } else if (o instanceof DateInfo) {
                return BigDecimal.valueOf(((DateInfo) o).getValue());
            } else if (o instanceof Time) {
                return BigDecimal.valueOf(((Time) o).getValue());
            } else if (o instanceof CurrencyValue) {
                return ((CurrencyValue) o).getValue();
            } else if (o instanceof DiaryListValue) {
                return ((DiaryListValue) o).getAppendedText();
            } else if (o instanceof AttachmentValue) {
                return ((AttachmentValue) o).getName();
            }
            return o.toString();
        }

        /**
         * @return This operand as a value of the other one's type, if this is text and the other is not.
         */
        Result coerce(Result other) throws ARException {
            if (!(value instanceof String) || other.dataType == 4 || other.dataType == 0) {
                return this;
            }
            String text = ((String) value).trim();
            try {
                switch (other.dataType) {
                    case 6:
                        if (other.field != null && other.field.getFieldLimit() instanceof SelectionFieldLimit) {
                            for (EnumItem item : ((SelectionFieldLimit) other.field.getFieldLimit()).getValues()) {
                                if (item.getEnumItemName().equals(text)) {
                                    return new Result(BigDecimal.valueOf(item.getEnumItemNumber()), 6, null);
                                }
                            }
                        }
                        return new Result(new BigDecimal(text), 6, null);
                    case 7:
                        if (text.matches("-?\\d+")) {
                            return new Result(new BigDecimal(text), 7, null);
                        }
                        Date d = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                        return new Result(BigDecimal.valueOf(d.getTime() / 1000), 7, null);
                    case 13:
                        return new Result(BigDecimal.valueOf(LocalDate.parse(text).toEpochDay() + 2440588), 13, null);
                    case 14:
                        return new Result(text.matches("\\d+") ? new BigDecimal(text)
                                : BigDecimal.valueOf(LocalTime.parse(text).toSecondOfDay()), 14, null);
                    case 2:
                    case 3:
                    case 10:
                    case 12:
                        return new Result(new BigDecimal(text), other.dataType, null);
                    default:
                        return this;
                }
            } catch (NumberFormatException | ParseException | java.time.DateTimeException ex) {
                throw new ARException(String.format("The value \"%s\" does not match the data type %s", text,
                        DataType.toDataType(other.dataType)));
            }
        }
    }
}
