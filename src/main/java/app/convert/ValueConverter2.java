package app.convert;

import formula.Expression;

import app.execution.Execution;
import app.form.FieldDef;

import mapping.AppSettings;

import migration.DateFormatter;
import migration.MigrationServer;
import migration.ServiceNowMigrator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Converts source values to target-typed values, choosing the converter by the source field's
 * position and the branch by the target type index.
 */
public class ValueConverter2 extends DateTimeConverter {
    
    public ValueConverter2( Execution execution, MigrationServer.MigrationMethod migrationMethod){
        super(execution, migrationMethod);
    }
    
    public ValueConverter2(MigrationServer source, MigrationServer target, AppSettings settings) {
        super(source, target, settings);
    }
    public ValueConverter2(MigrationServer source, MigrationServer target, AppSettings settings, boolean useimportSet, boolean isScriptedTransformMap){
        super(source, target, settings, useimportSet, isScriptedTransformMap);
    }

    @Override
    public Object convert( Object srcValue, Expression.DataType2 dataType){
        return srcValue;
    }
    /**
     *
     * Converts the given  value from:
     *
     * @param sourceEntryID
     * @param srcValue - Object as retrieved from the source backend
     * @param sourceField - field schema definition for value associated with entryID (or null if unknown)
     * @param targetDataType - The backend datatype to convert to
     *
     * @return Converted String value
     *
     * @throws Exception
     */
    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDef sourceField, int targetDataType) throws Exception {

        // A null source becomes the target's null value before any dispatch, so no converter below
        // receives null.
        if( srcValue == null){
            return target.getNullValue();
        }

        // With no field schema the value is treated as position 1 text; a non-String value then
        // fails the cast with ClassCastException.
        if( sourceField == null){
            return convertText((String)srcValue, 1, targetDataType );
        }

        switch ( sourceField.getPosition() ) {
            case 1:
                return convertText((String)srcValue, sourceField.getPosition(), targetDataType );
            case 2:
                return convertIntegerValue((String)srcValue, sourceField.getPosition(), targetDataType);
            case 3:
                return convertHexInteger((String)srcValue, sourceField.getPosition(), targetDataType);
            case 4:
                return convertDate((String) srcValue, sourceField.getPosition(), targetDataType);
            case 5:
            case 6:
                return convertDecimalValue((String)srcValue, sourceField.getPosition(), targetDataType);

            case 7:
                return convertDateTime((String) srcValue, sourceField.getPosition(), targetDataType);

            case 8:
                return convertShortDate((String) srcValue, sourceField.getPosition(), targetDataType);

            case 9:
                return convertPlainText((String) srcValue, sourceField.getPosition(), targetDataType);

            case 10:
                return convertTextValue((String) srcValue, sourceField.getPosition(), targetDataType);

            // Position 11 is the only source whose value is a List of journal entries rather than
            // a String; the cast is unchecked.
            case 11:
                return convertJournalList((List<ServiceNowMigrator.JournalEntry>) srcValue, sourceField.getPosition(), targetDataType);

            case 12:
                return convertSplitDecimal((String) srcValue, sourceField.getPosition(), targetDataType);
                
            case 13:
                return convertTimeValue((String) srcValue, sourceField.getPosition(), targetDataType);

            case 14:
                return convertCodeText((String) srcValue, sourceField.getPosition(), targetDataType);
                
            case 15:
                // Position 15 always yields the target's null value, whatever the source value or
                // target type.
                return target.getNullValue();

            default:
                // reportUnsupported always throws, so no default branch in this class returns
                // normally.
                reportUnsupported(srcValue.toString(), sourceField.getPosition(), targetDataType);
        }

        return null;
    }

    /**
     * Always throws an exception describing the unsupported conversion.
     */
    private void reportUnsupported(String sourceValue, int srcType, int targetType) throws Exception {
        // %.20s keeps only the first 20 characters of the value; a 25-character value shows its
        // first 20. Both servers must be ServiceNowMigrator instances or the casts throw.
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported",
                sourceValue, ((ServiceNowMigrator) source).typeNameForBase(srcType), ((ServiceNowMigrator) target).typeNameForBase(targetType)));
    }

    /**
     *
     * @param srcVal Integer string value from source
     * @param srcType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertIntegerValue(String srcVal, int srcType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
                return srcVal;

            case 13:
                // The integer is read as a count of seconds; parseLong accepts the full long
                // range.
                return formatDuration( Long.parseLong(srcVal) );

            case 12:
                // Builds "USD;<amount>", so "42" becomes "USD;42". parseInt throws for values
                // outside the int range.
                return String.format("%s;%d", "USD", Integer.parseInt(srcVal));

            case 3:
                // Only "1" and "0" are accepted for target 3; any other value throws.
                switch(srcVal){
                    case "1":
                        return "1";
                    case "0":
                        return "0";
                    default:
                        reportUnsupported(srcVal, 2, targetType);
                }
                return formatDuration( Long.parseLong( srcVal ));

            default:
                reportUnsupported(srcVal, srcType, targetType);
        }

        return null;
    }

    /**
     *
     * @param srcVal Decimal string value from source
     * @param srcType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertDecimalValue(String srcVal, int srcType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
                return srcVal;
            case 12:
                // %f always prints six decimals: "3.5" becomes "USD;3.500000".
                return String.format("%s;%f", "USD", Double.parseDouble(srcVal));

            default:
                reportUnsupported(srcVal, srcType, targetType);
        }
        return null;
    }

    /**
     *
     * @param srcVal Hex decimal string value from source
     * @param srcType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertHexInteger(String srcVal, int srcType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
            case 3:
            case 9:
                return srcVal;

            case 2:
                // Integer.decode also reads "0x"/"#" hex and leading-zero octal: "0x1F" gives "31"
                // and "017" gives "15"; values beyond int range throw.
                return Integer.decode(srcVal).toString();

            default:
                reportUnsupported(srcVal, srcType, targetType);
        }

        return null;
    }
    /**
     * The source is either "<code>;<amount>" or a bare amount; text targets and 12 keep it whole.
     */
    private String convertSplitDecimal(String srcVal, int srcType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
            case 9:
            case 12:
                return srcVal;
            
            case 2:
            case 5:
            case 6:
                // (last) second component is amount
                String [] str = srcVal.split ("\\;");
                // "USD;12.50" gives "12.50" and "12.50" gives "12.50". With three or more parts
                // the first part is parsed. split drops trailing empty strings, so "USD;" leaves
                // only "USD" and BigDecimal throws NumberFormatException.
                if ( str.length == 2 )
                    return new BigDecimal(str[1]).toString();
                else
                    return new BigDecimal(str[0]).toString();
                
            default:
                reportUnsupported(srcVal, srcType, targetType);
        }

        return null;
    }

    /**
     *
     * @param srcVal Date/Time string value from source
     * @param srcDataType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertDateTime(String srcVal, int srcDataType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
                // Position 7 values are parsed with DATE_FORMAT, while positions 4 and 8 use
                // DATE_TIME_FORMAT.
                Date d1 = ServiceNowMigrator.DATE_FORMAT.parse( srcVal );
                return String.format("%s%s",target.getDateFormat().format( d1 ), useImportSet? " 00:00:00":"");
            case 4:
                d1 = ServiceNowMigrator.DATE_FORMAT.parse( srcVal );
                // Scripted transforms keep the parsed date; otherwise it is shifted through the
                // target's utcToLocal.
                return ServiceNowMigrator.DATE_TIME_FORMAT.format( isScripted? d1 : toServerDate(d1) );
            case 7:
                d1 = ServiceNowMigrator.DATE_FORMAT.parse( srcVal );
                // provide dummy time of 00:00:00
                return String.format( "%s%s", ServiceNowMigrator.DATE_FORMAT.format( d1 ), useImportSet? " 00:00:00":"");

            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }
    /**
     *
     * @param srcVal Date/Time string value from source
     * @param srcDataType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertDate(String srcVal, int srcDataType, int targetType) throws Exception {

        switch( targetType ){
            case 4:
                // Targets 1, 4 and 9 produce the same output string.
                Date d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );
                
                return ServiceNowMigrator.DATE_TIME_FORMAT.format( isScripted? d1 : toServerDate(d1) );
            case 1:
                d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );
                return ServiceNowMigrator.DATE_TIME_FORMAT.format( isScripted? d1 : toServerDate(d1) );
                
            case 7:
                d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );
                // provide dummy time of 00:00:00
                return String.format( "%s%s", ServiceNowMigrator.DATE_FORMAT.format( d1 ), useImportSet? " 00:00:00":"");
                
            case 8:
                d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );
                // provide dummy date of 1970-01-01
                return String.format( "%s%s", useImportSet? "1970-01-01 " : "", ServiceNowMigrator.TIME_FORMAT.format( isScripted? d1 : toServerDate(d1) ) );
            
            case 9:
                d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );
                return ServiceNowMigrator.DATE_TIME_FORMAT.format( isScripted? d1 : toServerDate(d1) );
                
            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }

    /**
     *
     * @param srcVal Date-only string value from source
     * @param srcDataType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertShortDate(String srcVal, int srcDataType, int targetType) throws Exception {

        switch( targetType ){
            case 9:
            case 1:
            {
                // The braces scope d1 to this case so case 8 can declare its own d1. These targets
                // use the target's time format without the server-time shift.
                Date d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );

                return target.getTimeFormat().format(d1);
            }

            case 8:
                Date d1 = ServiceNowMigrator.DATE_TIME_FORMAT.parse( srcVal );
                // provide dummy date of 1970-01-01
                return String.format( "%s%s", useImportSet? "1970-01-01 ":"", ServiceNowMigrator.TIME_FORMAT.format( isScripted? d1 : toServerDate(d1) ) );

            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }

    /**
     *
     * @param srcVal String value from source
     * @param srcDataType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertText(String srcVal, int srcDataType, int targetType) throws Exception {

        // Only targets 1, 9 and 10 are accepted, and the text passes unchanged.
        switch ( targetType ) {
            case 1:
            case 9:
            case 10:
                return srcVal;

            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }

    /**
     *
     * @param srcVal String value from source
     * @param srcDataType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertPlainText(String srcVal, int srcDataType, int targetType) throws Exception {

        switch ( targetType ) {
            case 1:
            case 9:
            case 14:
                return srcVal;

            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }
    
    /**
     *
     * @param srcVal String value from source
     * @param srcDataType source data type index
     * @param targetType target data type index
     *
     * @return Result string
     * @throws Exception
     */
    private String convertCodeText(String srcVal, int srcDataType, int targetType) throws Exception {

        switch ( targetType ) {
            case 1:
            case 14:
                return srcVal;

            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }
    /**
     *
     * @param srcVal Text value from source
     * @param targetType target data type index
     *
     * @return Result string
     */
    private String convertTextValue(String srcVal, int srcDataType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
            case 9:
            case 10:
                return srcVal;

            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }

        return null;
    }
    /**
     *
     * @param srcVal Journal entry list from source
     * @param targetType target data type index
     *
     * @return Result string
     */
    private String convertJournalList( List<ServiceNowMigrator.JournalEntry> srcVal, int srcDataType, int targetType) throws Exception {
       
        switch( targetType ){
            case 1:
                // An empty list gives the string form of the target's null value instead of an
                // entry.
                if( srcVal.isEmpty() ){
                    return target.getNullValue().toString();
                }
                
                // Return first journal entry:
                return srcVal.get(0).value;
                
            case 11:
                // Target 11 keeps every entry, joined into one summary.
                return buildJournalSummary(srcVal);

            default:
                reportUnsupported("<Journal Entry List>", srcDataType, targetType);
        }

        return null;
    }
    
    private String convertTimeValue(String srcVal, int srcDataType, int targetType) throws Exception {

        switch( targetType ){
            case 1:
            case 13:

                // The parsed date's epoch seconds are used as the duration: a date 5,400,000 ms
                // after the epoch gives 5400 seconds.
                return formatDurationFromDate( ServiceNowMigrator.DATE_TIME_FORMAT.parse(  srcVal ) );
            default:
                reportUnsupported(srcVal, srcDataType, targetType);
        }
        return null;
    }

    private java.util.Date toServerDate( java.util.Date utcDate ) throws Exception {
        // Requires the target server to be a ServiceNowMigrator.
        return ((ServiceNowMigrator)target).utcToLocal( utcDate );
    }
    
    private String formatDuration(long totalSeconds) throws Exception {
        return DateFormatter.formatDate(totalSeconds);
    }

    private String formatDurationFromDate( java.util.Date utcDate ) throws Exception {

        // Integer division drops the milliseconds: 5,400,999 ms gives 5400 seconds.
        long totalSeconds = utcDate.getTime() / 1000;

        return formatDuration(totalSeconds);
    }

    /**
     * Emits a header line, then for each entry a bold "timestamp  [submitter]" line followed by
     * its value and a blank line. An empty list yields only the header.
     */
    public static String buildJournalSummary( List<ServiceNowMigrator.JournalEntry> journalEntryList){
        final String importSummarySeparator = "#Imported Entries#";
        StringBuilder strBuilder = new StringBuilder(1000);
        strBuilder.append("[code]<font color=\"blue\">").append(importSummarySeparator ).append( "</font>[/code]\n");
        Iterator<ServiceNowMigrator.JournalEntry> i = journalEntryList.iterator();
        ServiceNowMigrator.JournalEntry item;
        while( i.hasNext() ) {
            item = i.next();
            strBuilder.append("[code]<B>");
            strBuilder.append( item.timestamp ).append("  [").append( item.submitter).append("]");
            strBuilder.append("</B>[/code]\n");
            strBuilder.append( item.value).append("\n\n");

        }

        return strBuilder.toString();
    }

}
