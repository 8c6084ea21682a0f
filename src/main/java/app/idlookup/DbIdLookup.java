/*
 * Looks up one record by id in a form held on a JDBC server, reading a fixed set of fields. The
 * constructor builds an SQL SELECT template once from the field definitions and the form's key
 * expression. lookup fills the id into that template, runs it and turns the first row into a
 * Record whose values follow the field order.
 */
package app.idlookup;

import app.form.FieldDef;
import migration.JdbcServer;
import migration.ServerConnectException;
import migration.error.CancelledException;
import records.FieldValue;
import records.Record;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DbIdLookup extends IdLookup {

    private final JdbcServer dbServer;
    private final int[] fieldTypes;
    private final List<String> fieldNames;
    private final String query;

    ///
    ///Constructor
    /// 
    protected DbIdLookup(JdbcServer server, String form, LinkedHashMap<String, FieldDef> retrieveFields) throws Exception {


        super(server, form, retrieveFields);
        dbServer = server;
        fieldTypes = new int[retrieveFields.size()];
        fieldNames = new ArrayList<>(retrieveFields.size());

        int i = 0;
        for (FieldDef fld : retrieveFields.values()) {
            // Fields are taken in map order, so column i+1 of the result set matches index i of
            // fieldNames and fieldTypes.
            fieldTypes[i] = fld.getPosition();
            fieldNames.add(fld.getName());
            i++;
        }

        // The id placeholder is filled in per lookup; the id is the record key the server gives its records
        String keyExpression = dbServer.getFormKeyExpression(dbServer.getCache().getForm(form));
        // The key expression is cut before its last " AS ", so an aliased expression such as
        // "key_col AS id" gives the condition key_col='%s', with the %s left for lookup to fill.
        query = String.format("SELECT %s FROM %s WHERE %s %s",
                dbServer.buildSelectColumns(fieldNames, (String) null /* idField */),
                form,
                keyExpression.substring(0, keyExpression.lastIndexOf(" AS ")) + "='%s'",
                "");
    }

    @Override
    public Record lookup(String id) throws Exception, CancelledException {

        ResultSet rs = null;
        try {

            // Single quotes in the id are doubled so the id stays inside the quoted literal: a'b
            // becomes a''b.
            String sql = String.format(query, id.replace("'", "''"));
            rs = dbServer.executeQuery(sql);

            FieldValue[] values = new FieldValue[fieldNames.size()];

            // A missing row ends the lookup with CancelledException, and any rows after the first
            // are ignored.
            if (!rs.next()) {
                throw new CancelledException();
            }

            for (int i = 0; i < fieldNames.size(); i++) {
                values[i] = new FieldValue(rs.getObject(i + 1), fieldTypes[i]);
            }
            return new Record(fieldNames, values);

        } catch (ServerConnectException ex) {
            throw ex;

        } finally {
            if (rs != null) {
                rs.getStatement().close();
                rs.close();
            }
        }
    }
}
