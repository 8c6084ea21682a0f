/*
 * Turns source field values into text or numbers for a JDBC target. The first convert dispatches
 * on the source field's getPosition() code, passes some codes straight through, converts numbers
 * with BigDecimal, and hands date, time, convertUnixTime and currency codes to helpers that switch
 * on the java.sql.Types target code. The second convert maps an assignment data type onto those
 * same helpers with fixed codes. Date-like values bound for DATE or TIMESTAMP columns pass through
 * toUtcDate, which chains the target's toUtcDate and the source's localToUtc, and every
 * unsupported pair ends in throwUnsupported, which always throws.
 */
package app.convert;

import formula.Expression;

import migration.JdbcServer;
import migration.MigrationServer;
import migration.ServiceNowMigrator;

import mapping.AppSettings;

import app.execution.Execution;
import app.form.FieldDef;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

public class TextValueConverter extends ValueTransformer {

    public TextValueConverter(Execution execution) {
        super(
                execution.getSourceConnection(),
                execution.getTargetConnection(),
                execution.getProject().getState()
        );
    }

    protected TextValueConverter(
            MigrationServer src,
            MigrationServer tgt,
            AppSettings settings
    ) {
        super(src, tgt, settings);
    }

    @Override
    public Object convert(
            String sourceEntryID,
            Object srcValue,
            FieldDef sourceField,
            int targetDataType
    ) throws Exception {
        // A missing value becomes an empty string rather than null; without field metadata the
        // value passes through unconverted.
        if (srcValue == null)
            return "";
        if (sourceField == null)
            return srcValue;

        switch (sourceField.getPosition()) {
            case 1:
            case 9:
            case 10:
            case 14:
                return srcValue;

            // Codes 2 and 3 parse as BigDecimal and truncate toward zero: "3.9" gives "3" and
            // "-2.7" gives "-2"; a non-numeric string throws NumberFormatException.
            case 2:
            case 3:
                return Integer.toString(new BigDecimal((String)srcValue).intValue());

            case 12:
                return convertCurrency((String)srcValue, sourceField.getPosition(), targetDataType);
            // Codes 5 and 6 return a BigDecimal object rather than a string.
            case 5:
            case 6:
                return new BigDecimal((String)srcValue);

            case 4:
                return convertTimestamp((String)srcValue, sourceField.getPosition(), targetDataType);

            case 7:
                return convertDate((String)srcValue, sourceField.getPosition(), targetDataType);

            case 8:
                return convertTime((String)srcValue, sourceField.getPosition(), targetDataType);

            case 13:
                return convertUnixTime((String)srcValue, sourceField.getPosition(), targetDataType);
            // Naming the target type casts targetServer to JdbcServer, so this path needs a
            // JdbcServer target.
            default:
                throwUnsupported(srcValue.toString(), sourceField.getPosition(), ((JdbcServer)targetServer).getSqlTypeName(targetDataType));
        }
        // Only the default branch gets here, and throwUnsupported always throws first, so null is
        // not returned in normal flow.
        return null;
    }

    private String convertDate(
            String srcVal,
            int sourceDataType,
            int targetType
    ) throws Exception {
        // Character targets (NCHAR, NVARCHAR, CHAR, VARCHAR, CLOB) receive the source string
        // unchanged, as in each helper below.
        switch (targetType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return srcVal;
            // DATE parses with DATE_FORMAT, applies toUtcDate, then formats with the target's own
            // getDateTimeFormat, while TIMESTAMP uses the shared MigrationServer.DATE_TIME_FORMAT.
            case Types.DATE:
                return targetServer.getDateTimeFormat()
                        .format(toUtcDate(ServiceNowMigrator.DATE_FORMAT.parse(srcVal)));
            case Types.TIMESTAMP:
                return MigrationServer.DATE_TIME_FORMAT
                        .format(toUtcDate(ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal)));
            // INTEGER gives epoch seconds with no UTC shift; the long is cast to int, so seconds
            // above Integer.MAX_VALUE wrap to a negative number.
            case Types.INTEGER:
                return Integer.toString(
                        (int)(MigrationServer.DATE_FORMAT.parse(srcVal).getTime() / 1000)
                );
            default:
                throwUnsupported(srcVal, sourceDataType, ((JdbcServer)targetServer).getSqlTypeName(targetType));
                return null;
        }
    }

    private String convertTimestamp(
            String srcVal,
            int sourceDataType,
            int targetType
    ) throws Exception {
        switch (targetType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return srcVal;
            case Types.TIMESTAMP:
            // TIMESTAMP and DATE targets both get MigrationServer.DATE_TIME_FORMAT text after the
            // UTC shift.
            case Types.DATE:
                return MigrationServer.DATE_TIME_FORMAT
                        .format(toUtcDate(ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal)));
            case Types.INTEGER:
                return Integer.toString(
                        (int)(MigrationServer.DATE_TIME_FORMAT.parse(srcVal).getTime() / 1000)
                );
            default:
                throwUnsupported(srcVal, sourceDataType, ((JdbcServer)targetServer).getSqlTypeName(targetType));
                return null;
        }
    }

    private String convertTime(
            String srcVal, int sourceDataType, int targetType
    ) throws Exception {
        switch (targetType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return srcVal;
            case Types.TIMESTAMP:
            case Types.DATE:
                return MigrationServer.DATE_TIME_FORMAT
                        .format(toUtcDate(ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal)));
            case Types.INTEGER:
                // The time string is parsed with TIME_FORMAT; the parsed Date's epoch milliseconds
                // are divided by 1000 and cast to int, without a UTC shift.
                return Integer.toString(
                        (int)(MigrationServer.TIME_FORMAT.parse(srcVal).getTime() / 1000)
                );
            default:
                throwUnsupported(srcVal, sourceDataType, ((JdbcServer)targetServer).getSqlTypeName(targetType));
                return null;
        }
    }

    private String convertUnixTime(
            String srcVal, int sourceDataType, int targetType
    ) throws Exception {
        switch (targetType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return srcVal;
            // Unlike the other INTEGER branches, the seconds stay a long and are printed with
            // String.valueOf, so there is no int wrap-around; no UTC shift is applied.
            case Types.INTEGER:
                Date d = ServiceNowMigrator.DATE_TIME_FORMAT.parse(srcVal);
                return String.valueOf(d.getTime() / 1000);
            default:
                throwUnsupported(srcVal, sourceDataType, ((JdbcServer)targetServer).getSqlTypeName(targetType));
                return null;
        }
    }

    private String convertCurrency(
            String srcVal,
            int sourceDataType,
            int targetType
    ) throws Exception {
        // Currency goes only to character columns; any other target type throws.
        switch (targetType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return srcVal;
            default:
                throwUnsupported(srcVal, sourceDataType, ((JdbcServer)targetServer).getSqlTypeName(targetType));
                return null;
        }
    }

    @Override
    public Object convert(Object srcValue, Expression.DataType2 assDataType) throws Exception {
        String val = (String)srcValue;
        // A non-String value fails the cast above with ClassCastException; null and the literal
        // "NULL" both map to "NULL".
        if (srcValue == null || "NULL".equals(srcValue))
            return "NULL";
        switch (assDataType) {
            case BOOLEAN:
                return Integer.toString(new BigDecimal((String) srcValue).intValue());
            case DECIMAL:
                // Double.toString drops trailing zeros, so "2.50" gives "2.5", and values of ten
                // million or more print in exponent form such as "1.0E7".
                return Double.toString(new BigDecimal((String) srcValue).doubleValue());
            case INTEGER:
            case ENUM:
                return Integer.toString(new BigDecimal((String) srcValue).intValue());
            case CURRENCY:
                // Passing VARCHAR makes convertCurrency return the value unchanged.
                return convertCurrency(val,
                        12,
                        Types.VARCHAR
                );
            // All three date-like types pass Types.DATE, so TIMESTAMP and TIME give
            // MigrationServer.DATE_TIME_FORMAT text and DATE gives the target's getDateTimeFormat
            // text, each after the UTC shift.
            case TIMESTAMP:
                return convertTimestamp(val,
                        4,
                        Types.DATE
                );
            case DATE:
                return convertDate(val,
                        7,
                        Types.DATE
                );
            case TIME:
                return convertTime(val,
                        8,
                        Types.DATE
                );
            case STRING:
            case SYSID:
            case SYSID_LIST:
                return srcValue;
            case NULL:
                return "NULL";
            default:
                return srcValue;
        }
    }

    /**
     * Applies the target's JdbcServer.toUtcDate first and then the source's
     * ServiceNowMigrator.localToUtc to that result, so both casts must hold.
     */
    private Date
    toUtcDate(Date utcDate) throws Exception {
        return ((ServiceNowMigrator)sourceServer).localToUtc(
                ((JdbcServer)targetServer).toUtcDate(utcDate)
        );
    }

    private void throwUnsupported(String sourceValue, int srcType, String targetType) throws Exception {
        // %.20s keeps only the first 20 characters of the value in the message; the source type
        // name comes from the source server's typeNameForBase.
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported",
                sourceValue,
                ((ServiceNowMigrator)sourceServer).typeNameForBase(srcType),
                targetType));
    }
}
