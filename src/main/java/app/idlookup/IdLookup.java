/*
 * Base for looking up a single record by id on a migration server, keeping the form name, the
 * fields to read and the server's logger for subclasses. The static create factory picks the
 * implementation from the server's runtime type and rejects every other server type. Callers then
 * call lookup once per id.
 */
package app.idlookup;

import app.form.FieldDef;
import diagnostics.Logger;
import migration.ArServer;
import migration.JdbcServer;
import migration.MigrationServer;
import migration.ServiceNowMigrator;
import migration.error.CancelledException;
import records.Record;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IdLookup {

    protected final String form;
    int position = 0;
    protected final Map<String, FieldDef> retrieveFields;
    protected final Logger serverInfo;

    ///
    ///Constructor
    ///
    protected IdLookup(MigrationServer server, String form, LinkedHashMap<String, FieldDef> retrieveFields) {

        this.form = form;
        this.retrieveFields = retrieveFields;
        this.serverInfo = server.getLog();

    }

    ///
    ///Creates an IdLookup Object
    ///
    public static IdLookup create(MigrationServer server, String form, LinkedHashMap<String, FieldDef> retrieveFields) throws Exception {


        // The checks run in this order, so a server that matches more than one type gets the first
        // matching implementation.
        if (server instanceof ServiceNowMigrator) {
            return new SoapIdLookup((ServiceNowMigrator) server, form, retrieveFields);
        } else if (server instanceof ArServer) {
            return new DirectIdLookup((ArServer) server, form, retrieveFields);
        } else if (server instanceof JdbcServer) {
            return new DbIdLookup((JdbcServer) server, form, retrieveFields);
        } else {
            throw new Exception("Server type does not support id based lookups");
        }
    }

    /**
     * DbIdLookup and DirectIdLookup throw CancelledException when no record matches the id.
     */
    public abstract Record lookup(String id) throws CancelledException, Exception;

}
