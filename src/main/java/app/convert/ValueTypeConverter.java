/*
 * Converts a source Value into another Value of a requested data type code, keeping the result
 * inside the same Value model instead of producing text. The four-argument convert picks a
 * convertX method from the source type. Each of those returns an empty Value for code 0 and builds
 * a new Value for the conversions it allows; every other code throws through checkSupported. For a
 * same-type request most of them return srcVal.clone(); diaries do so only under MERGE. The
 * expression-typed convert returns its input as is.
 */
package app.convert;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import app.execution.Execution;
import app.form.FieldDef;

import formula.Expression;

import mapping.AppSettings;

import migration.ArServer;
import migration.MigrationServer;

import java.math.BigDecimal;
import java.util.Date;

public class ValueTypeConverter extends ValueTransformer {

    ValueTypeConverter(Execution execution) {
        super(execution.getSourceConnection(), execution.getTargetConnection(), execution.getProject().getState());
    }


    protected ValueTypeConverter(MigrationServer source, MigrationServer target, AppSettings settings) {
        super(source, target, settings);
    }

    /**
     * Always throws, naming the source's data type and the target type as DataType.toDataType
     * prints it; the return null after each call is only for the compiler.
     */
    private void checkSupported(Value srcVal, int targetType) throws Exception {
        failUnsupported(srcVal.getDataType().toString(), targetType);
    }


    /**
     * The %.20s pattern keeps at most 20 characters of the first argument.
     */
    private void failUnsupported(String srcVal, int targetType) throws Exception {
        throw new Exception(String.format("%.20s conversion to %s is unsupported",
                srcVal, DataType.toDataType(targetType).toString()));
    }

    /**
     * A Java null source becomes a new Value of DataType.NULL, and a Value already typed NULL is
     * returned as its clone.
     */
    @Override
    public Object convert(String sourceEntryID,
                          Object srcValue,
                          FieldDef sourceField,
                          int targetDataType) throws Exception {
        if (srcValue == null) {
            return new Value(null, DataType.NULL);
        }

        Value remSrcValue = (Value) srcValue;

        switch (remSrcValue.getDataType().toInt()) {
            case 4:                                     // CHAR
                /* Character to */
                return convertCharacter(remSrcValue, targetDataType);

            case 2:                                     // INTEGER
                /* Integer to */
                return convertInteger(remSrcValue, targetDataType);

            case 3:                                     // REAL
                /* Real to */
                return convertReal(remSrcValue, targetDataType);

            case 10:                                    // DECIMAL
                /* Decimal to */
                return convertDecimal(remSrcValue, targetDataType);

            case 7:                                     // TIMESTAMP
                /* Timestamp to */
                return convertTimestamp(remSrcValue, targetDataType);

            case 13:                                    // DATE
                /* Date to */
                return convertDate(remSrcValue, targetDataType);

            case 0:                                     // NULL
                /* None to */
                return remSrcValue.clone();

            case 12:                                    // CURRENCY
                /* Currency to */
                return convertCurrency(remSrcValue, targetDataType);

            case 6:                                     // ENUM
                /* Enum to */
                return convertEnum(remSrcValue, targetDataType, sourceField);

            case 14:                                    // TIME_OF_DAY
                /* Time to */
                return convertTime(remSrcValue, targetDataType);

            case 5:                                     // DIARY
                /* Diary to */
                return convertDiary(remSrcValue, targetDataType);

            case 11:                                    // ATTACHMENT
                /* Attach to */
                return convertAttachment(remSrcValue, targetDataType);

            default:
                /* Unsupported */
                checkSupported(remSrcValue, targetDataType);
                return null;
        }
    }

    /**
     * Code 4 keeps only the attachment's name as a string Value.
     */
    private Value convertAttachment(Value srcVal, int targetType) throws Exception {
        switch(targetType){
            case 0:                                     // NULL
                return new Value();

            case 4:                                     // CHAR
                return new Value(((AttachmentValue)srcVal.getValue()).getName());

            case 11:                                    // ATTACHMENT
                return (Value) srcVal.clone();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * Code 10 builds the BigDecimal from the int, which is exact, so 7 gives 7 with scale 0. Code
     * 3 reads the number through getDoubleValue.
     */
    private Value convertInteger(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:                                     // CHAR
                    /* Integer to character */
                return new Value(srcVal.toString());

            case 2:                                     // INTEGER
                return (Value) srcVal.clone();

            case 3:                                     // REAL
                    /* Integer to real */
                return new Value(srcVal.getDoubleValue());

            case 10:                                    // DECIMAL
                    /* Integer to decimal */
                return new Value(new BigDecimal(srcVal.getIntValue()));

            case 0:                                     // NULL
                return new Value();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Code 2 casts the double to int, which truncates toward zero, so -2.7 becomes -2; values past
     * the int range clamp to Integer.MIN_VALUE or MAX_VALUE. Code 10 uses new BigDecimal(double),
     * which keeps the full binary expansion, so 0.1 becomes
     * 0.1000000000000000055511151231257827021181583404541015625.
     */
    private Value convertReal(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:                                     // CHAR
                    /* Real to character */
                return new Value(srcVal.toString());

            case 2:                                     // INTEGER
                    /* Real to integer */
                return new Value((int) srcVal.getDoubleValue());

            case 3:                                     // REAL
                return (Value) srcVal.clone();

            case 10:                                    // DECIMAL
                    /* Real to decimal */
                return new Value(new BigDecimal(srcVal.getDoubleValue()));

            case 0:                                     // NULL
                return new Value();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * Text can only stay text, become an empty Value or become a diary. Under MERGE the text goes
     * through the target's toArValue, so target must then be an ArServer. Under any other method
     * the text is wrapped as a plain string Value.
     */
    private Value convertCharacter(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                return new Value();

            case 4:                                     // CHAR
                return (Value) srcVal.clone();

            case 5:                                     // DIARY
                if (settings.getMigrateMethod() == MigrationServer.MigrationMethod.MERGE) {
                    return new Value(((ArServer) target).toArValue(srcVal.toString()));
                } else {
                    return new Value(srcVal.toString());
                }

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Code 4 flattens the entries with formatDiary. For code 5 the diary is cloned only under
     * MERGE; any other method returns an empty Value, so no diary content is carried over.
     */
    private Value convertDiary(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                return new Value();

            case 4:                                     // CHAR
                    /* Diary to character */
                DiaryListValue v = (DiaryListValue) srcVal.getValue();
                return new Value(formatDiary(v));

            case 5:                                     // DIARY
                if (settings.getMigrateMethod() == MigrationServer.MigrationMethod.MERGE) {
                    return (Value) srcVal.clone();
                } else {
                    return new Value();
                }

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * Code 4 swaps the stored value string for the source field's label when one exists and keeps
     * the value string otherwise. Code 2 keeps the number.
     */
    private Value convertEnum(Value srcVal, int targetType, FieldDef sourceField) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                return new Value();

            case 4:                                     // CHAR
                    /* Enum to character */
                if (sourceField == null) {
                    return new Value(srcVal.toString());
                } else {
                    String valLabel = sourceField.getLabelForValue(srcVal.toString());
                    if (valLabel != null) {
                        return new Value(valLabel);
                    } else {
                        return new Value(srcVal.toString());
                    }
                }

            case 2:                                     // INTEGER
                    /* Enum to integer */
                return new Value((srcVal.getIntValue()));

            case 6:                                     // ENUM
                return (Value) srcVal.clone();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Timestamp values are handled as seconds since the epoch. Code 13 adds the whole days, found
     * by integer division, to 2440588: 90000 seconds gives 2440588 + 1 = 2440589. Code 14 keeps
     * the remainder, so the same 90000 gives a Time of 3600. Code 2 narrows the seconds to int.
     */
    private Value convertTimestamp(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                return new Value();

            // The seconds are multiplied by 1000 for java.util.Date and printed with the shared
            // MigrationServer pattern.
            case 4:                                     // CHAR
                    /* Timestamp to character, create using formatter */
                return new Value(MigrationServer.DATE_TIME_FORMAT.format(
                        new Date(((Timestamp) srcVal.getValue()).getValue() * 1000L)));

            case 2:                                     // INTEGER
                    /* Timestamp to integer, keep value */
                return new Value((int) ((Timestamp) srcVal.getValue()).getValue());

            case 7:                                     // TIMESTAMP
                return (Value) srcVal.clone();
            case 13:                                    // DATE
                    /* Convert timestamp to date */
                return new Value(new DateInfo(2440588
                        + (int) (((Timestamp) srcVal.getValue()).getValue() / 86400L)));

            case 14:                                    // TIME_OF_DAY
                    /* Timestamp to time of day */
                return new Value(new Time(((Timestamp)srcVal.getValue()).getValue() % 86400));

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Codes 2 and 3 go through a double, so digits beyond double precision are lost; code 2 then
     * truncates toward zero, so 9.99 becomes 9.
     */
    private Value convertDecimal(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:                                     // CHAR
                    /* Decimal to character */
                return new Value(srcVal.toString());

            case 2:                                     // INTEGER
                    /* Decimal to integer */
                return new Value((int) srcVal.getDoubleValue());

            case 3:                                     // REAL
                    /* Decimal to real */
                return new Value(srcVal.getDoubleValue());

            case 10:                                    // DECIMAL
                return (Value) srcVal.clone();

            case 0:                                     // NULL
                return new Value();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Code 2 returns the raw day number, not seconds. Code 7 turns it into epoch seconds, so day
     * 2440589 gives a Timestamp of 86400. Code 4 goes on to milliseconds before formatting.
     */
    private Value convertDate(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                    /* Date to */
                return new Value();

            case 4:                                     // CHAR
                    /* Date to */
                return new Value(MigrationServer.DATE_TIME_FORMAT.format(
                        new Date((((DateInfo) srcVal.getValue()).getValue()
                                - 2440588L) * 86400 * 1000)));

            case 2:                                     // INTEGER
                    /* Date to */
                return new Value(((DateInfo) srcVal.getValue()).getValue());

            case 7:                                     // TIMESTAMP
                return new Value(new Timestamp((((DateInfo) srcVal.getValue()).getValue()
                        - 2440588) * 86400));

            case 13:                                    // DATE
                return (Value) srcVal.clone();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Codes 2 and 7 both wrap the Time's raw seconds count the same way, without building a
     * Timestamp object.
     */
    private Value convertTime(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                return new Value();

            case 2:                                     // INTEGER
                    /* Time to integer, keep value */
                return new Value(((Time)srcVal.getValue()).getValue());

            case 7:                                     // TIMESTAMP
                return new Value(((Time)srcVal.getValue()).getValue());

            case 14:                                    // TIME_OF_DAY

                return (Value) srcVal.clone();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Code 4 takes its text from the Value's own toString.
     */
    private Value convertCurrency(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 0:                                     // NULL
                return new Value();

            case 4:                                     // CHAR
                return new Value(srcVal.toString());

            case 12:                                    // CURRENCY
                return (Value) srcVal.clone();

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Walks the list from the last index to the first, writing each item as "[date - user]" on one
     * line and its text on the next, with %n as the platform line separator. The final character
     * is then removed when the text is longer than one character, which drops the closing line
     * feed. Where %n is a carriage return and line feed, the carriage return stays. An empty list
     * gives an empty string.
     */
    private String formatDiary(DiaryListValue val) {
        StringBuilder builder = new StringBuilder();

        for (int i = val.size() - 1; i >= 0; i--) {
            DiaryItem item = (DiaryItem) val.get(i);
            String date = MigrationServer.DATE_TIME_FORMAT.format(
                    new Date(item.getTimestamp().getValue() * 1000L));
            builder.append(String.format("[%s - %s]%n%s%n",
                    date,
                    item.getUser(),
                    item.getText()));
        }
        if (builder.length() > 1) {
            builder.delete(builder.length() - 1, builder.length());
        }

        return builder.toString();
    }


    /**
     * Returns the same object it receives, with no type mapping and no clone.
     */
    @Override
    public Object convert(Object srcValue, Expression.DataType2 assDataType) {
        return srcValue;
    }
}
