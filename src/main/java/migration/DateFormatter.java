package migration;

import app.form.FieldDef;
import app.form.FormCache;

import java.util.Date;

/**
 * Text formats of ServiceNow values: durations, and the conditions of encoded queries.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * Formats a number of seconds as a ServiceNow duration: days hours minutes seconds.
     */
    public static String formatDate(long totalSeconds) {
        int days = (int) (totalSeconds / (24 * 60 * 60));
        int hours = (int) ((totalSeconds % (24 * 60 * 60)) / (60 * 60));
        int mins = (int) (((totalSeconds % (24 * 60 * 60) - (hours * 60 * 60)) / 60));
        int secs = (int) ((totalSeconds % (24 * 60 * 60)) - (hours * 60 * 60) - (mins * 60));

        return String.format("%d %02d %02d %02d", days, hours, mins, secs);
    }

    /**
     * Formats text as a ServiceNow duration: either a number of seconds, or a date and time counted from 1970-01-01.
     *
     * @throws Exception if the text is neither
     */
    public static String formatDateString(String value) throws Exception {
        String text = value.trim();
        if (text.matches("-?\\d+")) {
            return formatDate(Long.parseLong(text));
        }
        Date date;
        synchronized (ServiceNowMigrator.DATE_TIME_FORMAT) {
            date = ServiceNowMigrator.DATE_TIME_FORMAT.parse(text);
        }
        return formatDate(date.getTime() / 1000);
    }

    /**
     * Appends the condition "field=value" (or "fieldISEMPTY" for no value) to an encoded query, joined with '^'
     * (AND). A choice label is replaced by its value; '^' in the value is escaped as '^^'.
     */
    public static void appendQualifier(ServiceNowMigrator.FieldCondition condition, FormCache cache, String value,
            StringBuilder encodedQuery) throws Exception {
        if (encodedQuery.length() > 0) {
            encodedQuery.append('^');
        }
        encodedQuery.append(condition.fieldName);
        if (value == null || value.isEmpty()) {
            encodedQuery.append("ISEMPTY");
            return;
        }
        FieldDef field = cache.getField(condition.table, condition.fieldName);
        String choiceValue = (field == null) ? null : field.getValueForLabel(value);
        encodedQuery.append('=').append(((choiceValue != null) ? choiceValue : value).replace("^", "^^"));
    }
}
