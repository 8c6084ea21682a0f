/*
 * Turns a source Value into a plain string for a JDBC target. The output is chosen mostly by the
 * source's own data type; the target code steers only currency and enum values. Dates and times
 * are printed with the target's formatters, and the unsupported-type error asks the target, cast
 * to JdbcServer, for the SQL type name. The expression-typed convert maps an Expression.DataType2
 * to a java.sql.Types code and calls the four-argument convert with no entry ID or field.
 */
package app.convert;

import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import app.execution.Execution;
import app.form.FieldDef;

import formula.Expression;

import mapping.AppSettings;

import migration.JdbcServer;
import migration.MigrationServer;

import java.util.Date;

public class PlainStringConverter extends ValueTransformer {
    public PlainStringConverter(Execution execution) {
        super(execution.getSourceConnection(), execution.getTargetConnection(), execution.getProject().getState());
    }

    protected PlainStringConverter(MigrationServer source, MigrationServer target, AppSettings settings) {
        super(source, target, settings);
    }


    /**
     * A Java null source gives an empty string, whereas a Value with type code 0 gives the
     * target's null value.
     */
    @Override
    public Object convert(String sourceEntryID,
                          Object srcValue,
                          FieldDef sourceField,
                          int targetDataType) throws Exception {
        if (srcValue == null) {
            return "";
        }

        Value remSrcValue = (Value)srcValue;

        switch (remSrcValue.getDataType().toInt()) {
            case 4:                                         // CHAR
                    /* Character to string */
                return remSrcValue.toString();

            case 2:                                         // INTEGER
                    /* Integer to */
                return Integer.toString(remSrcValue.getIntValue());

            case 3:                                         // REAL
                    /* Real to */
                return Double.toString(remSrcValue.getDoubleValue());

            case 10:                                        // DECIMAL
                    /* Decimal to */
                return Double.toString(remSrcValue.getDoubleValue());

            case 7:                                         // TIMESTAMP
                    /* Timestamp to */
                return target.getDateTimeFormat().format(((Timestamp) remSrcValue.getValue()).toDate());

            // Subtracting 2440588 from the day number and multiplying by 86400 and 1000 gives
            // epoch milliseconds, so day 2440589 becomes 86,400,000 ms before formatting.
            case 13:                                        // DATE
                    /* Date to */
                return target.getDateTimeFormat().format(
                        new Date((((DateInfo) remSrcValue.getValue()).getValue()
                                - 2440588L) * 86400L * 1000L));

            case 0:                                         // NULL
                    /* None to */
                return target.getNullValue();

            case 12:                                        // CURRENCY
                    /* Currency to */
                return convertCurrency(remSrcValue, targetDataType);

            case 6:                                         // ENUM
                    /* Enum to */
                return convertIntegerWithLabel(remSrcValue, targetDataType, sourceField);

            case 14:                                        // TIME_OF_DAY
                    /* Time to */
                return target.getTimeFormat().format(
                        ((Timestamp) remSrcValue.getValue()).toDate());

            // The diary is flattened to whatever getAppendedText returns; no timestamps or user
            // names are added here.
            case 5:                                         // DIARY
                    /* Diary to */
                return ((DiaryListValue) remSrcValue.getValue()).getAppendedText();

            default:
                    /* Unsupported */
                failUnsupported(remSrcValue.toString(),
                        remSrcValue.getDataType().toString(),
                        targetDataType);
                return null;
        }
    }


    /**
     * Codes 2 and 4 give the number. For any other code, a known field returns its label for the
     * number's string, so 3 with code 12 becomes the field's label for "3". Only a missing field
     * falls back to the number.
     */
    private String convertIntegerWithLabel(Value srcVal, int targetType, FieldDef sourceField) throws Exception {
        switch (targetType) {
            case 2:                                     // NUMERIC
                return Integer.toString(srcVal.getIntValue());

            case 4:                                     // INTEGER
                return Integer.toString(srcVal.getIntValue());

            default:
                if (sourceField != null) {
                    return sourceField.getLabelForValue(Integer.toString(srcVal.getIntValue()));
                } else {
                    /* No source field - use value */
                    return Integer.toString(srcVal.getIntValue());
                }
        }
    }


    /**
     * Code 2 uses toPlainString, which never uses exponent notation, so 1E+3 gives "1000". Code 4
     * truncates through intValue, so 12.99 gives "12". Other codes use getValueString.
     */
    private String convertCurrency(Value srcVal, int targetType) throws Exception {
        CurrencyValue cv = (CurrencyValue) srcVal.getValue();
        switch (targetType) {
            case 2:                                     // NUMERIC
                return cv.getValue().toPlainString();

            case 4:                                     // INTEGER
                return Integer.toString(cv.getValue().intValue());

            default:
                return cv.getValueString();
        }
    }


    /**
     * Because the field passed on is null, enum values never get labels on this path. The chosen
     * code matters only for currency, enums and error text; DATE maps to 91, and both TIME and
     * TIMESTAMP map to 93.
     */
    @Override
    public Object convert(Object srcValue, Expression.DataType2 assDataType) throws Exception {
        /* Target codes are java.sql.Types values */
        int tgtDataTypeInt = 0;
        switch(assDataType){
            case BOOLEAN:
                tgtDataTypeInt = 4;
                break;
            case CURRENCY:
                tgtDataTypeInt = 12;
                break;
            case DATE:
                tgtDataTypeInt = 91;
                break;
            case DECIMAL:
                tgtDataTypeInt = 2;
                break;
            case ENUM:
                tgtDataTypeInt = 4;
                break;
            case INTEGER:
                tgtDataTypeInt = 4;
                break;
            case NULL:
                return target.getNullValue();
            case STRING:
                tgtDataTypeInt = 12;
                break;
            case SYSID:
                tgtDataTypeInt = 12;
                break;
            case SYSID_LIST:
                tgtDataTypeInt = 12;
                break;
            case TIME:
                tgtDataTypeInt = 93;
                break;
            case TIMESTAMP:
                tgtDataTypeInt = 93;
                break;
            default:
                tgtDataTypeInt = 12;
                break;

        }
        return convert(null, srcValue, null, tgtDataTypeInt);
    }

    /**
     * The value text is cut to 20 characters by %.20s, and target must be a JdbcServer for
     * getSqlTypeName.
     */
    private void failUnsupported(String srcVal, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported",
                srcVal,
                srcType,
                ((JdbcServer) target).getSqlTypeName(targetType)));
    }

}
