package migration.reference;

import app.form.FieldDef;
import app.lookup.QueryLookup;
import lookup.reference.KeyMappingReferenceLookup;
import mapping.LookupQuery;
import migration.MigrationServer;
import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Finds, one key at a time, the target record whose key fields hold given values; used by a key mapping cache that
 * has not been loaded with all target records.
 */
public class ReferenceLookup {

    private final QueryLookup resolver;
    private final List<String> refFieldNames;
    private final List<String> keyFieldNames;

    private ReferenceLookup(QueryLookup resolver, List<String> refFieldNames, List<String> keyFieldNames) {
        this.resolver = resolver;
        this.refFieldNames = refFieldNames;
        this.keyFieldNames = keyFieldNames;
    }

    /**
     * @param target        the target server
     * @param targetForm    the target form to query
     * @param refFieldNames the fields returned for a match
     * @param keyFieldNames the key fields the query matches on
     * @return a lookup of the target form by its key fields
     */
    public static ReferenceLookup create(MigrationServer target, String targetForm, List<String> refFieldNames,
                                         List<String> keyFieldNames) throws Exception {
        LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
        FieldDef idField = target.getCache().getKeyField(targetForm);
        fields.put(idField.getName(), idField);
        for (String name : refFieldNames) {
            fields.put(name, target.getCache().getForm(targetForm).getField(name));
        }
        MigrationServer.QueryContext query = KeyMappingReferenceLookup.buildReferenceQuery(target, targetForm, keyFieldNames);
        return new ReferenceLookup(QueryLookup.create(target, target, null, targetForm, query, fields),
                refFieldNames, keyFieldNames);
    }

    /**
     * @param keyValues the values of the key fields, in the order of the key field names
     * @return the number of matches (0, 1, or 2 for several) and, for one match, the target record with the
     * reference fields
     */
    public MigrationServer.MatchResult match(FieldValue[] keyValues) throws Exception {
        resolver.setEntries(new Record[]{new Record(keyFieldNames, keyValues)});
        try {
            String id = resolver.getString(0, LookupQuery.ConcatMode.Log_Error);
            FieldValue[] values = new FieldValue[refFieldNames.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = resolver.getLookupValue(0, refFieldNames.get(i), LookupQuery.ConcatMode.Log_Error);
            }
            return new MigrationServer.MatchResult(1, new Record(refFieldNames, values, id));
        } catch (CancelledException noMatch) {
            return new MigrationServer.MatchResult(0, null);
        } catch (DuplicateIdException multiMatch) {
            return new MigrationServer.MatchResult(2, null);
        }
    }
}
