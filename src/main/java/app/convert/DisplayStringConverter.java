/*
 * Turns source Value objects into strings for a ServiceNowMigrator target. The formatting rule
 * comes from the source value's data type code and an integer target type code. Each public
 * convert method reads the source type and hands off to a private convertX method. That method's
 * inner switch on the target code either yields the string or throws through checkSupported. The
 * four-argument convert takes the target code directly and can use the entry ID and the source
 * field. The expression-typed convert first maps an Expression.DataType2 to a code. Several paths
 * cast the inherited target to ServiceNowMigrator and read the inherited useImportSet flag to pick
 * time zones and formats.
 */
package app.convert;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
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
import migration.DateFormatter;
import migration.MigrationServer;
import migration.ServiceNowMigrator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Iterator;

public class DisplayStringConverter extends DateTimeConverter {
    public DisplayStringConverter(Execution execution, MigrationServer.MigrationMethod migrationMethod) {
        super(execution, migrationMethod);
    }

    protected DisplayStringConverter(MigrationServer sourceServer, MigrationServer targetServer, AppSettings settings) {
        super(sourceServer, targetServer, settings);
    }

    /**
     * Always throws, because failUnsupported never returns, so each return null after a call here
     * only satisfies the compiler; the message names the source's data type, not its value.
     */
    private void checkSupported(Value srcVal, int targetType) throws Exception {
        failUnsupported(srcVal.getDataType().toString(), targetType);
    }

    /**
     * The %.20s pattern keeps at most 20 characters of the first argument, and the target name
     * comes from typeNameForBase, so target must be a ServiceNowMigrator or the cast fails before
     * the exception is built.
     */
    private void failUnsupported(String srcVal, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] conversion to  to %s is unsupported",
                srcVal, ((ServiceNowMigrator) target).typeNameForBase(targetType)));
    }

    /**
     * A Java null source yields an empty string, while a Value whose type code is 0 yields the
     * target's own null value, so the two cases give different results; sourceField is read only
     * for enums and sourceEntryID only for attachments.
     */
    @Override
    public Object convert(String sourceEntryID,
                          Object srcValue,
                          FieldDef sourceField,
                          int targetDataType) throws Exception {
        if (srcValue == null) {
            return "";
        }

        // The cast assumes srcValue is a Value; any other object raises ClassCastException here.
        Value remSrcValue = (Value) srcValue;

        switch (remSrcValue.getDataType().toInt()) {
            case 2:                                         // INTEGER
                return convertInteger(remSrcValue, targetDataType);

            case 3:                                         // REAL
                return convertDouble(remSrcValue, targetDataType);

            case 10:                                        // DECIMAL
                return convertDecimal(remSrcValue, targetDataType);

            case 7:                                         // TIMESTAMP
                return convertTimestamp(remSrcValue, targetDataType);

            case 13:                                        // DATE
                return convertDate(remSrcValue, targetDataType);

            case 0:                                         // NULL
                return target.getNullValue();

            case 4:                                         // CHAR
                return convertCharacter(remSrcValue, targetDataType);

            case 12:                                        // CURRENCY
                return convertCurrency(remSrcValue, targetDataType);

            case 6:                                         // ENUM
                /* Enum to */
                return convertEnum(remSrcValue, targetDataType, sourceField);

            case 14:                                        // TIME_OF_DAY
                    /* Time to */
                return convertTime(remSrcValue, targetDataType);

            case 5:                                         // DIARY
                /* Diary to */
                return convertDiary(remSrcValue, targetDataType);
            case 11:                                        // ATTACHMENT
                /* Attachment to */
                return convertAttachment(sourceEntryID, remSrcValue, targetDataType);

            default:
                /* Unsupported */
                checkSupported(remSrcValue, targetDataType);
                return null;
        }
    }

    /**
     * Codes 1, 2, 5, 6 and 10 all get the plain decimal form, so 42 becomes "42"; code 13 hands
     * the number to DateFormatter.formatDate.
     */
    private String convertInteger(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 10:
                return Integer.toString(srcVal.getIntValue());

            // Code 3 is the one the expression-typed convert uses for BOOLEAN; only 0 and 1 are
            // accepted and any other number raises the unsupported-conversion exception.
            case 3:
                switch (srcVal.getIntValue()) {
                    case 0:
                        return "0";
                    case 1:
                        return "1";
                    default:
                        checkSupported(srcVal, targetType);
                        return String.format("%s;%d", "USD", srcVal.getIntValue());
                }

            case 13:
                return DateFormatter.formatDate(srcVal.getIntValue());

            // Code 12, the CURRENCY code in the expression-typed convert, prefixes a fixed USD
            // code, so 42 becomes "USD;42".
            case 12:
                return String.format("%s;%d", "USD", srcVal.getIntValue());

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * Codes 1, 2, 6 and 10 use Double.toString, giving "3.5" or, for large values, "1.0E10". Code
     * 5, used for DECIMAL, rounds to two places, so 3.14159 gives "3.14", with the default locale
     * choosing the decimal mark. Code 12 uses %f, which prints six places, so 3.5 gives
     * "USD;3.500000".
     */
    private String convertDouble(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 2:
            case 6:
            case 10:
                return Double.toString(srcVal.getDoubleValue());

            case 5:
                return String.format("%.2f", srcVal.getDoubleValue());

            case 12:
                return String.format("%s;%f", "USD", srcVal.getDoubleValue());

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * Codes 1, 9, 10, 11 and 14 return the text unchanged. Code 3 asks the target's
     * toBooleanString to parse it, and a ParseException becomes the unsupported-conversion
     * exception. Code 13 passes the text to DateFormatter.formatDateString.
     */
    private String convertCharacter(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 9:
            case 10:
            case 11:
            case 14:
                return srcVal.toString();

            case 3:
                try {
                    /* Try to parse the value as a boolean */
                    return ((ServiceNowMigrator) target).toBooleanString(srcVal.toString());
                } catch (ParseException ex) {
                    /* Not a valid boolean, fail */
                    checkSupported(srcVal, targetType);
                }
                /* Fall through to format date conversion. */

            case 13:
                return DateFormatter.formatDateString(srcVal.toString());

            default:
                checkSupported(srcVal, targetType);
                return null;
        }

    }

    /**
     * Code 1 flattens the diary with ArServer.formatDiary and the target's date-time format, code
     * 11 uses the marked-up form from formatDiaryHtml, and every other code throws.
     */
    private String convertDiary(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return ArServer.formatDiary((DiaryListValue) srcVal.getValue(), target.getDateTimeFormat());

            case 11:
                return formatDiaryHtml((DiaryListValue) srcVal.getValue());

            default:
                checkSupported(srcVal, targetType);
                return null;
        }

    }


    /**
     * Only codes 1 and 10 are accepted. With a source field, the stored value string is swapped
     * for its label when getLabelForValue finds one. With no field, or no label, the value string
     * itself is returned.
     */
    private String convertEnum(Value srcVal, int targetType, FieldDef sourceField) throws Exception {
        switch (targetType) {
            case 1:
            case 10:
                    /* Enum to character */
                if (sourceField == null) {
                    return srcVal.toString();
                } else {
                    String valLabel = sourceField.getLabelForValue(srcVal.toString());
                    if (valLabel != null) {
                        return valLabel;
                    }
                    else {
                        return srcVal.toString();
                    }
                }

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * The Time value is added as seconds to midnight of 1 January 1970, in UTC or, when
     * useImportSet is set, in the target's time zone, and the instant is printed with the shared
     * DATE_TIME_FORMAT. For example 3600 in UTC gives the instant one hour past the epoch, which
     * the formatter then renders in its own zone. Code 2 returns the raw second count instead.
     */
    private String convertTime(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 8:
                SimpleDateFormat format = ServiceNowMigrator.DATE_TIME_FORMAT;

                ZonedDateTime d = ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0,
                        (!useImportSet) ? ZoneId.of("UTC") : ((ServiceNowMigrator) target).getTimeZone().toZoneId())
                        .plusSeconds(((Time) srcVal.getValue()).getValue());
                return format.format(Date.from(d.toInstant()));

            case 2:

                return Long.toString(((Time) srcVal.getValue()).getValue());

            // Code 4 repeats the code 1 computation exactly.
            case 4:
                d = ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0,
                        (!useImportSet) ? ZoneId.of("UTC") : ((ServiceNowMigrator) target).getTimeZone().toZoneId())
                        .plusSeconds(((Time) srcVal.getValue()).getValue());
                return ServiceNowMigrator.DATE_TIME_FORMAT.format(Date.from(d.toInstant()));

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Code 1 formats the timestamp's Date directly, while codes 4 and 8 first pass it through
     * toServerDate unless useImportSet is set. Code 7 never shifts the date and only switches
     * between DATE_TIME_FORMAT and DATE_FORMAT. Code 2 returns the stored number unchanged.
     */
    private String convertTimestamp(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return ServiceNowMigrator.DATE_TIME_FORMAT.format(((Timestamp) srcVal.getValue()).toDate());

            case 2:
                    /* Timestamp to integer, keep value */
                return Long.toString(((Timestamp) srcVal.getValue()).getValue());

            case 4:
                    /* Timestamp to character, create using formatter */
                Date d = ((Timestamp) srcVal.getValue()).toDate();
                return ServiceNowMigrator.DATE_TIME_FORMAT.format((useImportSet) ? d : toServerDate((d)));

            case 7:
                SimpleDateFormat format = (useImportSet) ?
                                        ServiceNowMigrator.DATE_TIME_FORMAT : ServiceNowMigrator.DATE_FORMAT;
                return format.format(((Timestamp) srcVal.getValue()).toDate());

            case 8:
                format = (useImportSet) ?
                        ServiceNowMigrator.DATE_TIME_FORMAT : ServiceNowMigrator.TIME_FORMAT;

                d = ((Timestamp)srcVal.getValue()).toDate();
                return format.format((useImportSet) ? d: toServerDate(d));

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * DateInfo holds a day number; subtracting 2440588 and multiplying by 86400 and then 1000
     * gives epoch milliseconds. So day 2440588 maps to millisecond 0 and day 2440589 to
     * 86,400,000. Code 2 stops at seconds, giving "86400" for that second day.
     */
    private String convertDate(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return ServiceNowMigrator.DATE_TIME_FORMAT.format(new Date((((DateInfo) srcVal.getValue()).getValue()
                        - 2440588L) * 86400L * 1000L));

            case 2:
                    /* Date to seconds since epoch */
                return Integer.toString((((DateInfo) srcVal.getValue()).getValue()
                        - 2440588) * 86400);

            // Code 4 shifts the date through toServerDate unless useImportSet is set, the same
            // rule convertTimestamp follows for code 4.
            case 4:
                    /* Date to */
                Date d = new Date(
                        (((DateInfo) srcVal.getValue()).getValue() - 2440588L) * 86400L * 1000);

                return  ServiceNowMigrator.DATE_TIME_FORMAT.format((useImportSet) ? d : toServerDate(d));


            case 7:
                SimpleDateFormat format = (useImportSet) ?
                            ServiceNowMigrator.DATE_TIME_FORMAT : ServiceNowMigrator.DATE_FORMAT;
                return format.format(new Date((((DateInfo) srcVal.getValue()).getValue()
                        - 2440588L) * 86400L * 1000L));

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Code 5 keeps the BigDecimal's own string, so no digits are lost. Codes 1, 2, 6 and 10 go
     * through a double and can lose precision. Code 12 prefixes a fixed USD code, so 12.50 gives
     * "USD;12.50".
     */
    private String convertDecimal(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 2:
            case 6:
            case 10:
                    /* Decimal to character */
                return Double.toString(srcVal.getDoubleValue());
            case 5:
                return ((BigDecimal) srcVal.getValue()).toString();

            case 12:
                return String.format("%s;%s", "USD", ((BigDecimal) srcVal.getValue()).toString());

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }


    /**
     * Codes 1, 2, 5, 6 and 10 return only the amount, so the currency code is dropped.
     */
    private String convertCurrency(Value srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 10:
                return ((CurrencyValue) srcVal.getValue()).getValue().toString();

            // For code 12, amounts in GBP, JPY, EUR and CHF keep their own code, so 10.00 EUR
            // gives "EUR;10.00". Any other currency is restated in USD through toFunctionalValue.
            // If that call returns null, the method returns null instead of throwing.
            case 12:
                switch (((CurrencyValue) srcVal.getValue()).getCurrencyCode())
                {
                    case "GBP":
                        return String.format("%s;%s", "GBP", ((CurrencyValue) srcVal.getValue()).getValue().toString());
                    case "JPY":
                        return String.format("%s;%s", "JPY", ((CurrencyValue) srcVal.getValue()).getValue().toString());
                    case "EUR":
                        return String.format("%s;%s", "EUR", ((CurrencyValue) srcVal.getValue()).getValue().toString());
                    case "CHF":
                        return String.format("%s;%s", "CHF", ((CurrencyValue) srcVal.getValue()).getValue().toString());
                    default:
                        BigDecimal d = ((CurrencyValue) srcVal.getValue()).toFunctionalValue("USD");
                        if (d == null) {
                            return null;
                        }
                        else{
                            return String.format("%s;%s", "USD", d.toString());
                        }
                }

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * The payload is cast to AttachmentValue before the switch, so a non-attachment payload fails
     * even for unsupported codes. Code 15 joins entry ID, file name and original size with #!#:
     * entry 7, file a.txt and size 120 give "7#!#a.txt#!#120".
     */
    private String convertAttachment(String sourceEntryID, Value srcVal, int targetType) throws Exception {
        AttachmentValue av = (AttachmentValue)srcVal.getValue();
        switch (targetType) {
            case 1:
                return av.getName();

            case 15:
                return String.format("%s#!#%s#!#%d", sourceEntryID, av.getName(), av.getOriginalSize());

            default:
                checkSupported(srcVal, targetType);
                return null;
        }
    }

    /**
     * Builds the message from two type names already in text form, with no length cut.
     */
    private void failUnsupported(String srcVal, String targetType) throws Exception {
        throw new Exception(String.format("%s to %s conversion is unsupported", srcVal, targetType));
    }

    /**
     * Starts with a fixed blue "#Imported Entries#" heading. Each diary item then follows in
     * iterator order as a bold [code] line holding the timestamp, printed with the target's
     * date-time format, and the user in brackets. The item's text and a blank line come after it.
     * An empty list yields only the heading line.
     */
    public String formatDiaryHtml(DiaryListValue diaryEntryList) {

        StringBuilder strBuilder = new StringBuilder(1000);

        strBuilder.append("[code]<font color=\"blue\">" ).append("#Imported Entries#").append("</font>[/code]\n");

        Iterator<DiaryItem> i = diaryEntryList.iterator();
        while ( i.hasNext()) {
            final DiaryItem item =  i.next();
            strBuilder.append("[code]<B>");
            strBuilder.append( target.getDateTimeFormat().format(item.getTimestamp().toDate()));
            strBuilder.append("  [");
            strBuilder.append(item.getUser());
            strBuilder.append("]</B>[/code]\n");
            strBuilder.append(item.getText());
            strBuilder.append("\n\n");
        }
        return strBuilder.toString();
    }

    /**
     * Requires target to be a ServiceNowMigrator; the shift itself is done by its utcToLocal.
     */
    private Date toServerDate(final Date utcDate) throws Exception {
        return  ((ServiceNowMigrator) target).utcToLocal(utcDate);
    }


    /**
     * Maps the expression type to one of the numeric target codes used above, e.g. DATE to 7 and
     * TIMESTAMP to 4, then dispatches on the source type much as the four-argument convert does,
     * but with no entry ID or field. Enums go through convertInteger, so their labels are never
     * looked up. Source types with no case, attachments among them, go to convertCharacter instead
     * of throwing.
     */
    @Override
    public Object convert(Object srcValue, Expression.DataType2 assDataType) throws Exception {
        Value val = (Value)srcValue;
        int tgtDataTypeInt = 0;
        switch(assDataType){
            case BOOLEAN:
                tgtDataTypeInt = 3;
                break;
            case CURRENCY:
                tgtDataTypeInt = 12;
                break;
            case DATE:
                tgtDataTypeInt = 7;
                break;
            case DECIMAL:
                tgtDataTypeInt = 5;
                break;
            // ENUM shares code 2 with INTEGER, so an enum target is handled as a number.
            case ENUM:
                tgtDataTypeInt = 2;
                break;
            case INTEGER:
                tgtDataTypeInt = 2;
                break;
            // A NULL expression type returns the target's null value before the source's data type
            // is read.
            case NULL:
                return target.getNullValue();
            case STRING:
                tgtDataTypeInt = 1;
                break;
            case SYSID:
                tgtDataTypeInt = 1;
                break;
            case SYSID_LIST:
                tgtDataTypeInt = 1;
                break;
            case TIME:
                tgtDataTypeInt = 8;
                break;
            case TIMESTAMP:
                tgtDataTypeInt = 4;
                break;
            default:
                tgtDataTypeInt = 1;
                break;

        }

        switch (val.getDataType().toInt()) {
            case 4:                                     // CHAR
                    /* Character to */
                return convertCharacter(val, tgtDataTypeInt);

            case 2:                                     // INTEGER
                    /* Integer to */
                return convertInteger(val, tgtDataTypeInt);

            case 3:                                     // REAL
                    /* Real to */
                return convertDouble(val, tgtDataTypeInt);

            case 10:                                    // DECIMAL
                    /* Decimal to */
                return convertDecimal(val, tgtDataTypeInt);

            case 7:                                     // TIMESTAMP
                    /* Timestamp to */
                return convertTimestamp(val, tgtDataTypeInt);

            case 13:                                    // DATE
                    /* Date to */
                return convertDate(val, tgtDataTypeInt);

            case 0:                                     // NULL
                    /* None to */
                return target.getNullValue();

            case 12:                                    // CURRENCY
                    /* Currency to */
                return convertCurrency(val, tgtDataTypeInt);

            case 6:                                     // ENUM
                    /* Enum to */
                return convertInteger(val, tgtDataTypeInt);

            case 14:                                    // TIME_OF_DAY
                    /* Time to */
                return convertTime(val, tgtDataTypeInt);

            case 5:                                     // DIARY
                    /* Diary to */
                return convertDiary(val, tgtDataTypeInt);

            default:
                /* Unsupported */
                return convertCharacter(val, tgtDataTypeInt);
        }
    }

}
