/*
 * Builds arsys API Value objects from source values. The first convert picks a helper by the
 * source field's getPosition() code, and each helper switches on the target data type code to
 * choose the payload: text, int, double, BigDecimal, CurrencyValue, Timestamp, DateInfo, Time or a
 * diary list. The second convert maps an assignment data type onto one fixed pair of source and
 * target codes and calls the same helpers. Every unsupported pair ends in throwUnsupported, which
 * always throws, so the trailing return null lines are not reached in normal flow.
 */
package app.convert;

import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Value;

import formula.Expression;

import migration.ArServer;
import migration.MigrationServer;
import migration.ServiceNowMigrator;

import mapping.AppSettings;

import app.execution.Execution;
import app.form.FieldDef;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ValueConverter extends ValueTransformer {

    public ValueConverter(Execution execution) {
        super(
                execution.getSourceConnection(),
                execution.getTargetConnection(),
                execution.getProject().getState()
        );
    }

    protected ValueConverter(MigrationServer src, MigrationServer tgt, AppSettings settings) { super(src, tgt, settings); }

    @Override
    public Object convert(String sourceEntryID,
                          Object srcValue,
                          FieldDef sourceField,
                          int targetDataType) throws Exception {
        // Null, and any string the source server reports as its null value, become an empty Value;
        // a non-String value skips the null test and goes on to dispatch.
        if (srcValue == null || (srcValue instanceof String && sourceServer.isNullValue(srcValue)))
            return new Value();
        // Without field metadata the value is handled as character code 1, so it must be a String.
        if (sourceField == null)
            return toCharacterValue((String)srcValue, 1, targetDataType);

        switch (sourceField.getPosition()) {
            case 1:
                return toCharacterValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 2:
                return toNumberValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 3:
                return toBooleanValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 4:
                return toTimestampValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 5:
            case 6:
                return toDecimalValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 7:
                return toDateValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 8:
                return toTimeValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 9:
                return toPlainStringValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 10:
                return toSimpleValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 11:
                // Code 11 carries a list of journal entries; the cast checks only that it is a
                // List, not its element type.
                return toJournalValue((List<ServiceNowMigrator.JournalEntry>) srcValue, sourceField.getPosition(), targetDataType);
            case 12:
                return toCurrencyValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 13:
                return toUnixTimeValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 14:
                return toPlainStringValue((String)srcValue, sourceField.getPosition(), targetDataType);
            default:
                throwUnsupported(srcValue.toString(), sourceField.getPosition(), targetDataType);
        }
        return null;
    }

    // targetType values are AR System data type codes (see DataType.toDataType)
    private void throwUnsupported(String sourceValue, int srcType, int targetType) throws Exception {
        // %.20s keeps the first 20 characters of the value; the target code is named through
        // DataType.toDataType.
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported",
                sourceValue,
                ((ServiceNowMigrator)sourceServer).typeNameForBase(srcType),
                DataType.toDataType(targetType).toString()));
    }

    private Value toNumberValue(
            String srcVal,
            int srcType,
            int targetType
    ) throws Exception {
        switch (targetType) {
            // Target 3 parses as double and targets 2 and 6 use Integer.parseInt, so "3.0" or a
            // value outside the int range throws NumberFormatException; target 10 keeps full
            // precision and target 4 keeps the text.
            case 3:
                return new Value(Double.parseDouble(srcVal));
            case 2:
            case 6:
                return new Value(Integer.parseInt(srcVal));
            case 10:
                return new Value(new BigDecimal(srcVal));
            case 4:
                return new Value(srcVal);
            default:
                throwUnsupported(srcVal, srcType, targetType);
        }
        return null;
    }

    private Value toDecimalValue(
            String srcVal, int srcType, int targetType)
            throws Exception {
        switch (targetType) {
            case 3:
                return new Value(new BigDecimal(srcVal).doubleValue());
            case 2:
                // Target 2 truncates toward zero instead of rejecting a fraction: "7.9" gives 7,
                // unlike toNumberValue.
                return new Value(new BigDecimal(srcVal).intValue());
            case 10:
                return new Value(new BigDecimal(srcVal));
            case 4:
                return new Value(srcVal);
            default:
                throwUnsupported(srcVal, srcType, targetType);
        }
        return null;
    }

    private Value toBooleanValue(
            String srcVal, int srcType, int targetType
    ) throws Exception {
        switch (targetType) {
            case 2:
                return new Value(Integer.parseInt(srcVal));
            case 4:
                // Only the exact string "1" maps to "True"; "0", "true" or anything else maps to
                // "False".
                switch(srcVal) {
                    case "1":
                        return new Value("True");
                    default:
                        return new Value("False");
                }
            default:
                throwUnsupported(srcVal, srcType, targetType);
        }
        return null;
    }

    private Value toCurrencyValue(
            String srcVal,
            int srcType,
            int targetType
    ) throws Exception {
        BigDecimal amount;
        String code;
        // The value is read as code;amount when it splits into exactly two parts and as a bare
        // amount otherwise: "USD;12.50" gives amount 12.50 with code USD, while "12.50" gives code
        // "". Parsing runs before the target switch, so a bad amount throws NumberFormatException
        // for every target; split drops trailing empty strings, so "USD;" yields one part and
        // parsing "USD" fails.
        String[] parts = srcVal.split("\\;");
        if (parts.length == 2) {
            amount = new BigDecimal(parts[1]);
            code = parts[0];
        } else {
            amount = new BigDecimal(parts[0]);
            code = "";
        }
        switch (targetType) {
            case 10:
                return new Value(amount);
            case 3:
                return new Value(amount.doubleValue());
            case 2:
                return new Value(amount.intValue());
            case 4:
                // A space precedes the code only when one exists: "12.50 USD" or just "12.50".
                return new Value(String.format("%s%s%s",
                        amount.toString(), code.isEmpty() ? "" : " ", code));
            case 12:
                // Only the amount and code are passed; the other two CurrencyValue arguments are
                // null.
                return new Value(new CurrencyValue(amount, code, null, null));
            default:
                throwUnsupported(srcVal, srcType, targetType);
        }
        return null;
    }

    private Value toDateValue(
            String srcVal,
            int srcDataType,
            int targetType
    ) throws Exception {
        switch(targetType) {
            case 4:
                return new Value(srcVal);
            case 7:
                // Target 7 parses with DATE_FORMAT, while target 13 uses LocalDate.parse, which
                // takes ISO yyyy-MM-dd text and no time zone.
                return new Value(new com.bmc.arsys.api.Timestamp(ServiceNowMigrator.DATE_FORMAT.parse(srcVal)));
            case 13:
                LocalDate date = java.time.LocalDate.parse(srcVal);
                return new Value(new DateInfo(date.getYear(), date.getMonthValue(), date.getDayOfMonth()));
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toTimestampValue(
            String srcVal,
            int srcDataType,
            int targetType
    ) throws Exception {
        switch(targetType) {
            case 4:
                return new Value(srcVal);
            case 7:
                return new Value(new com.bmc.arsys.api.Timestamp(ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal)));
            case 13:
                Date di = ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal);
                // Target 13 counts whole days since the epoch by integer division of the epoch
                // milliseconds and adds 2440588: 86,400,000 ms is day 1, giving 2440589. Division
                // truncates toward zero, so a time less than a day before the epoch also gives
                // 2440588.
                return new Value(new DateInfo((int)((di.getTime() / 1000 / 60 / 60 / 24) + 2440588)));
            case 14:
                Date d = ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal);
                // Target 14 keeps only the offset within the day, the epoch milliseconds modulo
                // 86,400,000: 90,061,000 ms leaves 3,661,000 ms, so Time(3661); pre-epoch times
                // give a negative remainder.
                return new Value(new Time((d.getTime() % 86400000) / 1000));
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toTimeValue(
            String srcVal,
            int srcDataType,
            int targetType
    ) throws Exception {
        switch(targetType) {
            case 4:
                return new Value(srcVal);
            case 14:
                Date d = ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal);
                // Unlike toTimestampValue, the Time here holds the full epoch seconds of the
                // parsed value, not the seconds within the day.
                return new Value(new Time((d.getTime() / 1000)));
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toUnixTimeValue(
            String srcVal, int srcDataType, int targetType
    ) throws Exception {
        switch(targetType) {
            case 2:
                Date d = ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal);
                // Only target 2 is accepted, and it wraps the epoch seconds in a Time value.
                return new Value(new Time((d.getTime() / 1000)));
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toCharacterValue(
            String srcVal,
            int srcDataType,
            int targetType
    ) throws Exception {
        switch(targetType) {
            case 4:
                return new Value(srcVal);
            case 5:
                // For target 5 under the MERGE migration method, the string is run as a query on
                // the target, which must then be an ArServer, and the query result becomes the
                // Value; other methods keep the string.
                return (settings.getMigrateMethod() == MigrationServer.MigrationMethod.MERGE)
                        ? new Value(((ArServer)targetServer).executeQuery((String)srcVal))
                        : new Value(srcVal);
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toPlainStringValue(
            String srcVal,
            int srcDataType,
            int targetType
    ) throws Exception {
        // Accepts only target 4, keeping the text unchanged; toSimpleValue below follows the same
        // rule.
        switch(targetType) {
            case 4:
                return new Value(srcVal);
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toSimpleValue(String srcVal, int srcDataType, int targetType) throws Exception {
        switch(targetType) {
            case 4:
                return new Value(srcVal);
            default:
                throwUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private Value toJournalValue(
            List<ServiceNowMigrator.JournalEntry> srcVal,
            int srcDataType,
            int targetType
    ) throws Exception {
            switch(targetType) {
                case 4:
                    return new Value(toJournalText(srcVal));
                case 5:
                    // Target 5 yields a diary list only under MERGE; other migration methods get
                    // an empty Value.
                    return (settings.getMigrateMethod() == MigrationServer.MigrationMethod.MERGE)
                            ? new Value(toDiaryList(srcVal))
                            : new Value();
                default:
                    // A placeholder stands in for the value in the error text, since the list has
                    // no short string form.
                    throwUnsupported("<Journal Entry List>", srcDataType, targetType);
            }
        return null;
    }

    public static DiaryListValue
    toDiaryList(List<ServiceNowMigrator.JournalEntry> journalEntryList) {
        DiaryListValue dlv = new DiaryListValue();
        // Entries keep list order; an empty list gives an empty DiaryListValue.
        for (Iterator<ServiceNowMigrator.JournalEntry> i = journalEntryList.iterator(); i.hasNext(); ) {
            ServiceNowMigrator.JournalEntry item = i.next();
            com.bmc.arsys.api.Timestamp ts;
            try {
                ts = new com.bmc.arsys.api.Timestamp(ServiceNowMigrator.DATE_TIME_FORMAT.parse(item.timestamp));
            } catch (ParseException e) {
                // A timestamp that DATE_TIME_FORMAT cannot parse does not abort the list: that
                // entry gets a Timestamp from the no-argument constructor instead.
                ts = new com.bmc.arsys.api.Timestamp();
            }
            dlv.add(new DiaryItem(item.value, item.submitter, ts));
        }
        return dlv;
    }

    public static String
    toJournalText(List<ServiceNowMigrator.JournalEntry> journalEntryList) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<ServiceNowMigrator.JournalEntry> i = journalEntryList.iterator(); i.hasNext(); ) {
            ServiceNowMigrator.JournalEntry item = i.next();
            // Each entry becomes the bracketed timestamp, a space and the submitter on one line,
            // then the value and a blank line; an empty list gives "".
            builder.append('[').append(item.timestamp).append(']');
            builder.append(' ').append(item.submitter).append('\n');
            builder.append(item.value).append('\n').append('\n');
        }
        return builder.toString();
    }

    @Override
    public Object convert(Object srcValue, Expression.DataType2 assDataType) throws Exception {
        // There is no null check here: the value goes straight to the helpers, so a null reaching
        // a numeric branch throws from the parser.
        String val = (String)srcValue;
        switch (assDataType) {
            // Each assignment type maps to one fixed pair matching the source codes of the first
            // convert: BOOLEAN goes to target 2 as an int, DECIMAL to 10 as a BigDecimal, INTEGER
            // to 2 and ENUM to 6 through Integer.parseInt.
            case BOOLEAN:
                return toBooleanValue(val,
                        3,
                        2
                );
            case DECIMAL:
                return toDecimalValue(val,
                        5,
                        10
                );
            case INTEGER:
                return toNumberValue(val,
                        2,
                        2
                );
            case ENUM:
                return toNumberValue(val,
                        2,
                        6
                );
            case TIMESTAMP:
                // TIMESTAMP and DATE both go to target 7 as a Timestamp, while TIME goes to target
                // 14 with full epoch seconds.
                return toTimestampValue(val,
                        4,
                        7
                );
            case DATE:
                return toDateValue(val,
                        7,
                        7
                );
            case TIME:
                return toTimeValue(val,
                        8,
                        14
                );
            case CURRENCY:
                // CURRENCY goes to target 12 as a CurrencyValue, split as code;amount in
                // toCurrencyValue.
                return toCurrencyValue(val,
                        12,
                        12
                );
            case NULL:
                return new Value();
            // STRING, SYSID, SYSID_LIST and any type not listed fall to character code 1 with
            // target 4, so the text is kept as is.
            case STRING:
            case SYSID:
            case SYSID_LIST:
            default:
                return toCharacterValue(val,
                        1,
                        4
                );
        }
    }
}
