package app.convert;

import java.util.Date;

import app.execution.Execution;
import app.form.FieldDef;
import formula.Expression;
import formula.Operand;
import mapping.AppSettings;
import migration.JdbcServer;
import migration.MigrationServer;

/**
 * Converts values read from the source server into values the target server accepts. The converter for a
 * source/target pair is chosen by create().
 */
public abstract class ValueTransformer {

    /**
     * Both the public and the protected pair hold the same two servers, because the constructor
     * sets both pairs from the same arguments.
     */
    public final MigrationServer sourceServer;
    public final MigrationServer targetServer;
    protected final MigrationServer source;
    protected final MigrationServer target;
    protected AppSettings settings;

    protected ValueTransformer(MigrationServer src, MigrationServer tgt, AppSettings settings) {
        this.sourceServer = src;
        this.targetServer = tgt;
        this.source = src;
        this.target = tgt;
        this.settings = settings;
    }

    /**
     * Creates the converter for the execution's source and target servers.
     *
     * @param context The running execution
     * @param migrationMethod The migration method in effect (import sets change the ServiceNow formats)
     */
    public static ValueTransformer create(Execution context, MigrationServer.MigrationMethod migrationMethod) throws Exception {
        MigrationServer src = context.getSourceConnection();
        MigrationServer tgt = context.getTargetConnection();
        int tgtType = tgt.getServerType();
        // The source type is checked first, then the target type. Any source that is neither
        // Remedy nor ServiceNow gets DbValueConverter, whatever the target is.
        switch (src.getServerType()) {
            case MigrationServer.REMEDY_SERVER:
                if (tgtType == MigrationServer.REMEDY_SERVER) return new ValueTypeConverter(context);
                if (tgtType == MigrationServer.SNOW_SERVER) return new DisplayStringConverter(context, migrationMethod);
                // Any target other than Remedy or ServiceNow gets the plain string form.
                return new PlainStringConverter(context);
            case MigrationServer.SNOW_SERVER:
                if (tgtType == MigrationServer.REMEDY_SERVER) return new ValueConverter(context);
                if (tgtType == MigrationServer.SNOW_SERVER) return new ValueConverter2(context, migrationMethod);
                return new TextValueConverter(context);
            default:
                // Database sources take the project state as settings, and the migration method is
                // not passed on.
                return new DbValueConverter(src, tgt, context.getProject().getState());
        }
    }

    /**
     * Creates the converter for a pair of servers, without the import set formats.
     */
    static ValueTransformer create(MigrationServer src, MigrationServer tgt, AppSettings settings) {
        int tgtType = tgt.getServerType();
        switch (src.getServerType()) {
            case MigrationServer.REMEDY_SERVER:
                if (tgtType == MigrationServer.REMEDY_SERVER) return new ValueTypeConverter(src, tgt, settings);
                if (tgtType == MigrationServer.SNOW_SERVER) return new DisplayStringConverter(src, tgt, settings);
                return new PlainStringConverter(src, tgt, settings);
            case MigrationServer.SNOW_SERVER:
                if (tgtType == MigrationServer.REMEDY_SERVER) return new ValueConverter(src, tgt, settings);
                if (tgtType == MigrationServer.SNOW_SERVER) return new ValueConverter2(src, tgt, settings);
                return new TextValueConverter(src, tgt, settings);
            default:
                return new DbValueConverter(src, tgt, settings);
        }
    }

    /**
     * @return the converter from the target server's values back to the source server's.
     */
    public ValueTransformer reverse() {
        // The sides are swapped and the settings are kept, but no import set formats apply, since
        // the migration method is not passed on.
        return create(targetServer, sourceServer, settings);
    }

    /**
     * @return the converter of the target server's values to its own types (assignment results, target lookups).
     */
    public ValueTransformer getConfiguration() {
        // The target is on both sides, so values are read and written in the target's own formats.
        return create(targetServer, targetServer, settings);
    }

    public Object transform(String sourceEntryID, Object srcValue, FieldDef sourceField, int targetDataType) throws Exception {
        return convert(sourceEntryID, srcValue, sourceField, targetDataType);
    }

    public Object transform(Object srcValue, Expression.DataType2 dataType) throws Exception {
        return convert(srcValue, dataType);
    }

    public Object transformResult(Operand rst, Expression.DataType2 assignmentDataType, int targetDataType) throws Exception {
        return convert(rst, assignmentDataType, targetDataType);
    }

    /**
     * Converts a source value to the target server's data type.
     *
     * @param sourceField the source field of the value, or null if unknown
     */
    public abstract Object convert(String sourceEntryID, Object srcValue, FieldDef sourceField, int targetDataType) throws Exception;

    /**
     * Converts a source value to a value of the formula data type.
     */
    public abstract Object convert(Object srcValue, Expression.DataType2 dataType) throws Exception;

    /**
     * Converts the result of an assignment to the target: its text form, or the target's null marker.
     */
    public Object convert(Operand rst, Expression.DataType2 assignmentDataType, int targetDataType) throws Exception {
        // A missing operand or a null result becomes the target's null marker, never a Java null.
        if (rst == null || rst.isNull()) {
            return targetServer.getNullValue();
        }
        // a date-time as the target reads its own text (ServiceNow's is UTC); into a date field, the date it shows in
        // the program's zone
        if (rst.getType() == Expression.DataType2.TIMESTAMP && targetDataType == target.getNativeType(Expression.DataType2.DATE))
            return MigrationServer.DATE_FORMAT.format((Date) rst.getValue());
        if (rst.getType() == Expression.DataType2.TIMESTAMP)
            return target.getDateTimeFormat().format((Date) rst.getValue());
        return rst.asString();
    }

    /**
     * Database sources: a value as its server writes it (JdbcServer.formatValue), read by the target as it reads its
     * own text: the AR API's values for Remedy, ServiceNow's formats.
     */
    private static class DbValueConverter extends ValueTransformer {

        DbValueConverter(MigrationServer src, MigrationServer tgt, AppSettings settings) {
            super(src, tgt, settings);
        }

        @Override
        public Object convert(String sourceEntryID, Object srcValue, FieldDef sourceField, int targetDataType) throws Exception {
            // An unknown source field is read as a string.
            Expression.DataType2 type = (sourceField == null) ? Expression.DataType2.STRING : source.mapFieldType(null, sourceField);
            // a date column into a date-time field: the date at midnight
            if (type == Expression.DataType2.DATE && targetDataType == target.getNativeType(Expression.DataType2.TIMESTAMP))
                return target.parseValue(format(srcValue, Expression.DataType2.TIMESTAMP), targetDataType);
            return parse(srcValue, type, targetDataType);
        }

        @Override
        public Object convert(Object srcValue, Expression.DataType2 dataType) throws Exception {
            return parse(srcValue, dataType, target.getNativeType(dataType));
        }

        private Object parse(Object srcValue, Expression.DataType2 dataType, int targetDataType) throws Exception {
            String text = format(srcValue, dataType);
            // a date-time, read in the program's zone: the same instant in the target's own text (ServiceNow's is UTC);
            // into a date field, the date it shows in the program's zone
            if (text != null && dataType == Expression.DataType2.TIMESTAMP && targetDataType != target.getNativeType(Expression.DataType2.DATE))
                text = target.getDateTimeFormat().format(source.getDateTimeFormat().parse(text));
            return target.parseValue(text, targetDataType);
        }

        private String format(Object srcValue, Expression.DataType2 dataType) throws Exception {
            // The null check comes first, so formatValue never sees the source's null marker. The
            // source must be a JdbcServer.
            return source.isNullValue(srcValue) ? null : ((JdbcServer) source).formatValue(srcValue, dataType);
        }
    }
}
