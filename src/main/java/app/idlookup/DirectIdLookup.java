/*
 * Looks up one record by id on an ArServer, fetching a fixed set of fields through fetchValues.
 * The constructor turns each field definition, in map order, into a numeric field id parsed from
 * its label plus a type code. lookup returns the fetched values as a Record that also carries the
 * id.
 */
package app.idlookup;

import app.form.FieldDef;
import migration.ArServer;
import migration.error.CancelledException;
import records.FieldValue;
import records.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DirectIdLookup extends IdLookup {

    private final int[] fieldIds;
    private final int[] fieldTypes;
    private final ArServer server;
    private final List<String> fieldNames;

    ///
    ///Constructor
    /// 
    protected DirectIdLookup(ArServer server, String form, LinkedHashMap<String, FieldDef> retrieveFields) {

        super(server, form, retrieveFields);
        this.server = server;
        fieldIds = new int[retrieveFields.size()];
        fieldTypes = new int[retrieveFields.size()];
        fieldNames = new ArrayList<>(retrieveFields.size());
        int i = 0;
        for (FieldDef fld : retrieveFields.values()) {
            // Labels must hold integers; any other text makes Integer.parseInt throw
            // NumberFormatException, and the constructor fails.
            int id = Integer.parseInt(fld.getLabel());
            fieldIds[i] = id;
            fieldTypes[i] = fld.getPosition();
            fieldNames.add(fld.getName());
            i++;
        }

    }

    @Override
    public Record lookup(String id) throws CancelledException, Exception {

        try {

            FieldValue[] values = server.fetchValues(form, id, fieldIds, fieldTypes);

            // A null result from fetchValues means no record matched, and it is reported as
            // CancelledException.
            if (values == null) {
                throw new CancelledException();
            }

            return new Record(fieldNames, values, id);

        } catch (Exception ex) {

            throw ex;
        }
    }
}
