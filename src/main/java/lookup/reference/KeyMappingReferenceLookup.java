package lookup.reference;

import migration.MigrationServer;

import keycache.KeyMappingCache;
import app.form.FieldDef;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class KeyMappingReferenceLookup extends ReferenceLookup
{
    protected final MigrationServer.QueryContext referenceQuery;    // Reference Query for target system
    protected final  KeyMappingCache idCache4;   // ID mapping cache to be used for lookups
    protected LinkedHashMap<String, FieldDef> fieldsByName;

    /**
     * Produces the reference query for the target system.
     * Generates a qualifier using the AND chaining of field name and input fields
     * @param targetServer  Server object for the target system
     * @param referenceTable    Table to be queried on the target system
     * @param keyFieldList Input field name. Used to generate the source field variables in the query
     * @return Query built from the qualification strings for the key fields
     * @throws Exception No key fields
     */
    public static MigrationServer.QueryContext buildReferenceQuery(MigrationServer targetServer,
            String referenceTable, List<String> keyFieldList) throws Exception
    {
        if (keyFieldList.isEmpty())
        {
            throw new Exception("Cannot create target reference query. No key fields.");
        }
        StringBuilder qualBuilder = new StringBuilder(300);
        for (String fldName : keyFieldList)
        {
            qualBuilder.append(" [").append(fldName)
                    .append("]=#").append(fldName).append("# AND");
        }
        // Remove the trailing " AND"
        qualBuilder.delete(qualBuilder.length() - 4, qualBuilder.length());
        return targetServer.buildQualifier(targetServer.getCache(),
                    referenceTable, qualBuilder.toString(), true);
    }

    /**
     * Creates an instance of the KeyMappingReferenceLookup
     *
     * @param tgtServer          Instance of target migration server
     *                           Used to define the target key fields and the target reference fields
     * @param idCache        Instance of ID Cache
     * @param batchSize Max size of a batch that will be made
     * @throws Exception No key fields
     */
    public KeyMappingReferenceLookup(MigrationServer tgtServer, KeyMappingCache idCache, int batchSize)
            throws Exception
    {
        super(tgtServer, idCache, batchSize);
        idCache4 = idCache;
        referenceQuery = buildReferenceQuery(targetServer, idCache.getFormName(),
                    idCache.getTargetKeyFields());
    }
}
