package keycache;

import app.execution.MappingProcessor;
import mapping.FieldMapping;
import migration.MigrationServer;
import records.FieldValue;
import records.Record;

import java.util.List;

/**
 * Every key starts with '\0' and ends each component with '\0', for example "\0a\0b\0". This lets
 * hasNullKey match whole components.
 */
public class KeyUtils {

    public static String buildKeyFromMappings(MappingProcessor transformFactory, Record sourceData, List<FieldMapping> mappingFields) throws Exception {
        StringBuilder keyBuilder = new StringBuilder(500);
        keyBuilder.append('\0');
        for (FieldMapping mapping : mappingFields) {
            // Each mapped value must be non-null, since toString is called on it. The 500 passed
            // above is only an initial capacity.
            keyBuilder.append(transformFactory.mapEntry(mapping, sourceData).toString()).append('\0');
        }
        return keyBuilder.toString();
    }

    /**
     * values[i] takes keyDataTypes[i], so the second array must be at least as long as the first.
     */
    public static FieldValue[] buildKeyValues(MappingProcessor transformFactory, Record sourceData, FieldMapping[] fieldMappings, int[] keyDataTypes) throws Exception {
        FieldValue[] values = new FieldValue[fieldMappings.length];
        for (int i=0; i<fieldMappings.length; i++) {
            values[i] = new FieldValue(transformFactory.mapEntry(fieldMappings[i], sourceData), keyDataTypes[i]);
        }
        return values;
    }

    /**
     * Uses every value of the record, in record order.
     */
    public static String buildKeyFromTarget(Record targetData) {
        StringBuilder keyBuilder = new StringBuilder(500);
        keyBuilder.append('\0');
        for (FieldValue v : targetData.getValues())
            keyBuilder.append(v.toString()).append('\0');
        return keyBuilder.toString();
    }


    /**
     * Creates a key value for a record from a server based on the key value indexes.
     * Values the server reports through isValidValue are left out, keeping only their separator.
     * @param server Server the record comes from.
     * @param targetData Record that contains the needed values.
     * @param keyValueIndexes Fields that need to be included in the identifying key.
     * @return Values needed for the key, combined into a string.
     */
    public static String buildServerKey(MigrationServer server, Record targetData, Integer[] keyValueIndexes) {
        StringBuilder key = new StringBuilder("\0");
        for (int i=0; i<keyValueIndexes.length; i++) {
            FieldValue val = targetData.getValue(keyValueIndexes[i]);
            // A server null leaves an empty component. For example, "a", null, "c" gives
            // "\0a\0\0c\0", which hasNullKey detects as "\0\0".
            if (!server.isNullValue(val.value))
                key.append(targetData.getValue(keyValueIndexes[i]));
            key.append('\0');
        }
        return key.toString();
    }

    public static String buildKeyByFields(Record record, List<String> keyFieldNames) {
        StringBuilder key = new StringBuilder("\0");
        for (String fld : keyFieldNames) {
            key.append(record.getValue(fld).toString()).append('\0');
        }

        return key.toString();
    }

    public static String buildKeyFromValues(FieldValue[] values) {
        StringBuilder key = new StringBuilder("\0");
        for (int i=0; i<values.length; i++) {
            key.append(values[i].toString()).append('\0');
        }

        return key.toString();
    }


    /**
     * True for a literal "null" component, any empty component, or the server marker. For example,
     * "\0a\0null\0" gives true. A null key gives false.
     */
    public static boolean hasNullKey(String key, String serverNullKeyValue) {
        return key != null
                && ( key.contains("\0null\0")
                     || key.contains(("\0\0"))
                     || key.contains(serverNullKeyValue));
    }
}
