package app.util;

import UI.ITSMBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A collection of constants used by the ITSM Application
 */
public class AppConstants {

    public static final int SECONDS_PER_DAY = 86400;
    public static final int UNIX_EPOCH_JULIAN_DAY = 2440588;

    public static final String ILLEGAL_FILENAME_CHARS = new String(new char[]
            {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|','\"', ':'});
    public static String APP_NAME = "Precision Bridge";
    public static String RUN_CLASS_NAME = "TalneRo.UI.TalneRo";
    public static final String STARTUP_LOG_FILE="startup.log";

    public static String FILTER_ALL_UNMAPPED = "All Unmapped";
    public static String FILTER_ALL_MAPPED = "All Mapped";

    public static String FILTER_ALL_MANDATORY = "All Mandatory";
    public static String FILTER_MANDATORY_UNMAPPED = "Mandatory Unmapped";
    public static String FILTER_MANDATORY_MAPPED = "Mandatory Mapped";

    public static String USER_GUIDE_FILE = "Precision Bridge User Guide.pdf";
    public static String DOCUMENTATION_FOLDER = "Documentation";

    public static String LOGS_FOLDER = "logs";
    public static String REPORTS_FOLDER = "reports";

    public static String EXECUTION_FOLDER = "execution";

    public static String BACKUPS_FOLDER = "backups";
    public static String ID_HISTORY_FOLDER = "IDHistory";
    public static String MIGRATION_REPORT_PREFIX = "migration_report_";
    public static String FORM_MAPPING_SUMMARY_NAME = "form_mapping_summary_report";
    public static String SUMMARY_REPORT_NAME = "summary_report";
    public static String EXECUTION_PREFIX = "execution_";


    public static final String SETTINGS_SUFFIX = "_settings";

    public static final SimpleDateFormat FILE_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
    public static final int FILE_TIMESTAMP_LENGTH = FILE_TIMESTAMP_FORMAT.toPattern().length();

    public static SimpleDateFormat LOG_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static DateTimeFormatter LOG_DATETIME_FORMATTER =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);

    // Display prefixes for the log levels

    public static String  LEVEL_ERROR="ERROR";
    public static String  LEVEL_INFO="INFO";
    public static String  LEVEL_WARNING="WARNING";

    public static String LINE_SEPARATOR = System.lineSeparator();

    public static final int INT_13 = 13;
    public static final int INT_12 = 12;
    public static final int INT_11 = 11;
    public static final int INT_10 = 10;
    public static final int INT_9 = 9;
    public static final int INT_8 = 8;
    public static final int INT_7 = 7;
    public static final int INT_6 = 6;
    public static final int INT_5 = 5;
    public static final int INT_4 = 4;
    public static final int INT_3 = 3;
    public static final int INT_2 = 2;
    public static final int INT_1 = 1;
    public static final int INT_0 = 0;
    public static final int INT_ONE_FIRST = 1;
    public static final int INT_ONE_SECOND = 1;
    public static final int INT_ONE_THIRD = 1;
    public static final int INT_ONE_FOURTH = 1;
    public static final int INT_ZERO_FIRST = 0;
    public static final int INT_ZERO_SECOND = 0;
    public static final int INT_MINUS_ONE_FIRST = -1;
    public static final int INT_TWO_SECOND = 2;
    public static final int INT_MINUS_ONE_SECOND = -1;

    public static String EXEC_FILE_PREFIX = "exec_";

    public static String LOG_EXTENSION = "log";

    public static String[] ACTION_NAMES = { "Not Completed", "Created", "Updated", "Deleted", "Failed" };

    public static int MAX_ROWS = 10000;


    /**
     * Convenience method to test if two Strings match each other
     * trapping nulls and empty strings as equal.  If just one
     * String is null and the other has a value it is not considered
     * equal.  The equality test is done with an equals()
     * test on the values of the Strings involved.
     *
     * @param s1 The first String to test
     * @param s2 The second String to test
     * @return <code>true</code> if both Strings are equal or both are empty (i.e.
     * <code>null</code> or the empty string), <code>false</code>
     * otherwise.
     */
    public static boolean equalsOrBothEmpty(String s1, String s2) {

        if (s1 == null || s1.isEmpty()) {

            return s2 == null || s2.isEmpty();
        }

        return s1.equals(s2);
    }



    /**
     * Convenience method for testing if two objects return the same
     * value when the string value is tested using toString().
     * @param o1 the first object to test
     * @param o2 the second object to test
     * @return <code>true</code> if the objects return the same value
     * when the string representation is tested.
     */
    public static boolean equalsAsStrings(Object o1, Object o2) {

        if (o1 == null) {

            return o2 == null;
        }

        if (o2 == null) {

            return false;
        }

        return o1.toString().equals(o2.toString());
    }

    /**
     * Returns <code>true</code> if an array contains a particular
     * string.
     *
     * @param array An array of strings
     * @param val the string to be searched for in the array
     * @return <code>true</code> if the value exists in the array.
     */
    public static boolean containsValue(String[] array, String val) {

        for (String s : array) {

            if (Objects.equals(s, val)) {

                return true;
            }

        }

        return false;
    }

    /**
     * Returns a sorted list of elements from a collection.
     *
     * @param collection the collection of elements to be sorted and returned as a list.
     * @param <T>        the expected type of element.
     * @return the collection, sorted as a list.
     */
    public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> collection) {

        List<T> list = new ArrayList<T>(collection);
        Collections.sort(list);
        return list;
    }


    /**
     * Returns the part of the string starting at the index given by
     * <code>maxLen</code> to the very end of the string, if the string
     * is longer than <code>maxLen</code>; otherwise the string itself.
     * For example, if the length is 1 then the returned string will be
     * from the second character to the end of the string.
     *
     * @param source the string to be returned as a substring.
     * @param maxLen the index from which the substring starts.
     *
     * @return the substring starting at <code>maxLen</code>, the source
     * itself if it is not longer, or null if the source is null.
     */
    public static String substringFrom(String source, int maxLen) {

        if (source == null) {

            return null;
        }

        if (source.length() > maxLen) {

            return source.substring(maxLen);
        }
        else {

            return source;
        }

    }


    public static String readStream(InputStream inputStream, String encoding) throws Exception {

        if (encoding == null) {

            encoding = "UTF-8";
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        while ((length = inputStream.read(buffer)) != -1) {

            result.write(buffer, 0, length);
        }

        return result.toString(encoding);
    }

    /**
     * Returns the earliest date that is not before the given minimum.  If the date is today
     * and a time is given that is not after the current time, the next day is returned.
     *
     * @param date the minimum LocalDate that is acceptable; today is used if only a time is given
     * @param time the minimum time.
     * @param tz the Time Zone
     * @return the resulting date, or null if both date and time are null.
     */
    public static LocalDate nextAvailableDate(LocalDate date, LocalTime time, TimeZone tz) {

        LocalDate dateNow = (tz == null) ? LocalDate.now(): LocalDate.now(tz.toZoneId());

        if (date == null) {

            if (time == null) {

                return null;
            }
            else {

                date = dateNow;
            }
        }

        if(date.isBefore(dateNow)) {

            return dateNow;  // Return the    earliest date
        }
        else if (date.equals(dateNow)) {

            if (time == null) {

                return date;
            }

            LocalTime timeNow = (tz == null) ? LocalTime.now(): LocalTime.now(tz.toZoneId());

            if  (time.isAfter(timeNow)) {

                return date; // The time is resolved
            }
            else {

                return date.plusDays(1);
            }

        }
        else  {

            // The given dated is in the future

            return date;
        }

    }

    /**
     * Returns the path to the ITSM Bridge Program Jar File.
     * @return the path to the ITSM Bridge Program Jar File.
     */
    public static String getJarPath() {

        File f = null;

        try {
            try {
                f = new File(ITSMBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            } catch (URISyntaxException ex) {

                System.err.printf(String.format("ERROR: Unable to obtain URI using Protection Domain \n%s\n", ex.getMessage()));
                ex.printStackTrace(System.err);
            }

            if (f == null) {

                try {
                    f = new File(ITSMBridge.class.getResource("").toURI().getPath());
                } catch (URISyntaxException ex) {
                    System.err.printf("ERROR: Unable to obtain URI using getResource\n%s\n", ex.getMessage());
                    ex.printStackTrace(System.err);
                }
            }

        } catch (Exception ex) {
            System.err.printf("ERROR: Unable to obtain URI using getResource\n");
            ex.printStackTrace(System.err);
        }

        if (f == null) {

            return null;
        }
        else {

            return String.format("%s%s%s", f.getParentFile().getAbsolutePath(), File.separator, "PrecisionBridge.jar");
        }
    }

}
