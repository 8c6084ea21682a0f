/*
 * Post-processes the date or time string that the base transformer produces, before it reaches a
 * ServiceNowMigrator target. Two flags fixed at construction drive the work: useImportSet pads
 * partial values to a full date-time, and a false isScripted shifts full date-times through the
 * target's utcToLocal and reformats them with DATE_TIME_FORMAT.
 */
package app.convert;

import formula.Expression;
import formula.Operand;

import migration.MigrationServer;
import migration.ServiceNowMigrator;

import mapping.AppSettings;

import app.execution.Execution;

import java.util.Date;
import java.util.Objects;

public abstract class DateTimeConverter extends ValueTransformer {

    /**
     * When true, type 7 and type 8 values are padded in convert, and type 8 is also shifted
     * whenever isScripted is false.
     */
    protected final boolean useImportSet;
    /**
     * When true, convert skips the shift, so only padding can change the value.
     */
    protected final boolean isScripted;

    /**
     * The target connection must be a ServiceNowMigrator or the casts throw ClassCastException;
     * useImportSet comes from getIdField and isScripted from getKeyField.
     */
    protected DateTimeConverter(
            Execution execution,
            MigrationServer.MigrationMethod migrateMethod) {
        super(
                execution.getSourceConnection(),
                execution.getTargetConnection(),
                execution.getProject().getState()
        );
        useImportSet = ((ServiceNowMigrator)execution.getTargetConnection()).getIdField(migrateMethod);
        isScripted = ((ServiceNowMigrator)execution.getTargetConnection()).getKeyField(migrateMethod);
    }

    protected DateTimeConverter(
            MigrationServer sourceServer,
            MigrationServer targetServer,
            AppSettings settings
    ) {
        // With both flags false there is no padding, and only type 4 values are shifted.
        super(sourceServer, targetServer, settings);
        useImportSet = false;
        isScripted = false;
    }

    protected DateTimeConverter(
            MigrationServer sourceServer,
            MigrationServer targetServer,
            AppSettings settings,
            boolean useImportSet,
            boolean isScripted
    ) {
        super(sourceServer, targetServer, settings);
        this.useImportSet = useImportSet;
        this.isScripted = isScripted;
    }

    @Override
    public Object convert(
            Operand rst,
            Expression.DataType2 assignmentDataType,
            int targetDataType
    ) throws Exception {
        // A value equal to the target's null marker is returned as is, so it is never padded or
        // parsed.
        String strVal = (String)super.convert(rst, assignmentDataType, targetDataType);
        if (Objects.equals(strVal, targetServer.getNullValue()))
            return strVal;
        if (useImportSet) {
            // pad date-only and time-only values to a full date-time
            switch (targetDataType) {
                case 7:
                    strVal += " 00:00:00";
                    break;
                case 8:
                    strVal = "1970-01-01 " + strVal;
                    break;
            }
        }
        if (!isScripted) {
            switch (targetDataType) {
                // Type 8 falls through to the type 4 shift only when import-set padding has made
                // it a full date-time; otherwise the bare time is left alone. Type 7 is padded
                // above but never shifted. With useImportSet true and isScripted false, "13:45:00"
                // is padded, parsed, passed through utcToLocal and reformatted.
                case 8:
                    if (!useImportSet)
                        break;
                case 4:
                    Date ts = ServiceNowMigrator.DATE_TIME_FORMAT.parse(strVal);
                    Date dt = toServerDate(ts);
                    strVal = ServiceNowMigrator.DATE_TIME_FORMAT.format(dt);
                    break;
            }
        }
        return strVal;
    }

    private Date toServerDate(Date userDate) throws Exception {
        // The target server must be a ServiceNowMigrator here.
        return ((ServiceNowMigrator)targetServer).utcToLocal(userDate);
    }
}
