package app.lookup;

import migration.ServerConnectException;
import migration.ServiceNowMigrator;

import app.form.FieldDef;
import diagnostics.Logger;
import records.FieldValue;
import records.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object for retrieving display values from target server
 * <p>
 * The DisplayValueLookup does not initially evaluate the eventual display value
 * before adding an id, but stores the id with no display value.
 * When the id value is requested through lookup, the display values of a batch of pending ids
 * are retrieved from the target table and are updated in the lookup map
 */
public class DisplayValueLookup
{
    private static final int BATCH_SIZE = 250;   // max size of a batch
    private final String query;   // batch query to target server for retrieve display value
    private final ServiceNowMigrator server;
    private final List<String> fieldNames;
    private final XPathExpression recordsPath;
    private final XPathExpression displayPath;
    private final XPathExpression keyPath;
    private final String qualFormat;
    private final String referenceName;
    private final FieldDef referenceField;
    private final FieldDef displayField;

    /** 
     * Mapping form id to display values
     * <p>
     * Used to determine whether a requested lookup id has already been retrieved.
     * If not, it is added to the next batch.
     */
    private LinkedHashMap<String, String> valueMap;
    private Iterator<Map.Entry<String, String>> pendingEntries;     // iterator over ids pending display value retrieval
    protected final Logger logger;  // diagnostics log

    /**
     * Creates an instance of the DisplayValueLookup
     *
     * @param server    Target MigrationServer Object
     * @param refFormName             Form containing the reference field to be looked up
     * @param refFieldName            Field containing the reference to be looked up
     * @throws Exception No display field found on form
     */
    public DisplayValueLookup(ServiceNowMigrator server, String refFormName, String refFieldName) throws Exception
    {
        this.server = server;
        referenceField = server.getCache().getField(refFormName, refFieldName);
        referenceName = referenceField.getAttribute("Reference", true);
        // The doubled percent sign leaves a literal %s for a second format call. For example, key
        // name k gives "k=%s", and id 42 then gives "k=42".
        qualFormat = String.format("%s=%%s", server.getCache().getKeyName(referenceName));
        this.logger = server.getLog();
        displayField = server.getFieldByName(referenceName);
        fieldNames = new ArrayList<>(2);
        // Checked before getName is called on the display field just below.
        if (displayField == null)
        {
            throw new Exception("No display field found on form");
        }
        fieldNames.add(displayField.getName());
        fieldNames.add(server.getCache().getKeyName(referenceName));
        query = server.listColumnsExcept(referenceName, fieldNames);
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        recordsPath = xpath.compile("//getRecordsResult");
        // This is a relative path, evaluated against each record node that recordsPath finds.
        displayPath = xpath.compile(String.format("%s/text()", displayField.getName()));
        /** Used to link retrieved names with corresponding ids */
        keyPath = xpath.compile(String.format("%s/text()", server.getCache().getKeyName(referenceName)));
    }

    /**
     * Initialises the lookup with a set of source entries, for which the display values are requested
     *
     * @param currentValues Targeted source data for retrieving values from
     */
    public void load(Record[] currentValues)
    {
        // Keyed by id, so repeated ids collapse into one entry. Insertion order is kept, so
        // batches follow record order.
        valueMap = new LinkedHashMap<>(currentValues.length / 2);
        if (currentValues.length > 0)
        {
            // The field index is taken from the first record and used for all of them, so every
            // record must share the same field layout.
            int refFieldIndex = currentValues[0].indexOfField(referenceField.getName());
            for (int i = 0; i < currentValues.length; i++)
            {
                FieldValue val = currentValues[i].getValue(refFieldIndex);
                if (val != null)
                {
                    String id = val.toString();
                    if (id != null)
                    {
                        if (!id.isEmpty())
                        {
                            // Stored with a null value so that it is treated as pending. Empty ids
                            // are never queried.
                            valueMap.put(id, null);
                        }
                    }
                }
            }
        }
        // This iterator is the batch cursor. Each batch continues from where the previous one
        // stopped.
        pendingEntries = valueMap.entrySet().iterator();
    }

    /**
     * Initialises a batched collection of identifiers.
     * The list proceeds from the current index of the entry iterator, but
     * may be preceeded by an extra comparison value if specified overrideID
     *
     * @param overrideID Comparison value to prepend to batch. Used to manually prioritise an ID in a batch request
     * @return The number of ids in the batch
     * @throws Exception Query Lookup with target server failed
     */
    private int retrieveBatch(String overrideID) throws Exception
    {
        String[] idBatch = new String[BATCH_SIZE];
        String[] quals = new String[BATCH_SIZE];
        String[] errors = new String[BATCH_SIZE];
        if (valueMap == null)
        {
            throw new Exception("Display Value Lookup not yet initialised");
        }

        if (logger.isDetailEnabled())
        {
            logger.log(Logger.LogLevel.DETAIL, "Display Value Batch Retrieve-Start");
        }
        // Add the entry to this batch
        int qualCount = 0;
        // An id that was not part of load is placed first, so the caller's value is always in the
        // batch that is sent.
        if (overrideID != null)
        {
            idBatch[qualCount] = overrideID;
            quals[qualCount++] = String.format(qualFormat, overrideID);
        }
        // A batch holds at most 250 ids, including the override. Unused array slots stay null.
        while (qualCount < BATCH_SIZE && pendingEntries.hasNext())
        {
            Map.Entry<String, String> e = pendingEntries.next();
            // Pull next non-looked up value/
            if (e.getValue() == null && !Objects.equals(e.getKey(), overrideID))
            {
                idBatch[qualCount] = e.getKey();
                quals[qualCount] = String.format(qualFormat, idBatch[qualCount]);
                qualCount++;
            }
        }
        // Go to the server and retrieve the names
        SOAPMessage msg;
        try
        {
            msg = server.queryRecords(referenceName, quals, query, 2);
            parseBatch(msg.getSOAPBody(), errors);
        } catch (ServerConnectException r)
        {
            // Restart pending iteration from the first entry, so ids already taken into this
            // failed batch are picked up again by the next batch. Entries that still hold null are
            // the ones retried.
            pendingEntries = valueMap.entrySet().iterator();
            throw r;
        } catch (Exception ex)
        {
            logger.log(Logger.LogLevel.WARNING, "SNow Batch Lookup Error. Retrying individually");
            for (int i = 0; i < qualCount; i++)
            {
                try
                {
                    // Ids resolved before the batch failed already have values and are not queried
                    // again.
                    if (valueMap.get(idBatch[i]) == null)
                    {
                        retryIndividually(idBatch[i], quals[i]);
                    }
                } catch (ServerConnectException r)
                {
                    throw r;
                } catch (Exception e)
                {
                    logger.log(String.format("[qual=%s] SNow Display Value Lookup Error. \n%s",
                            quals[i], ex.getMessage()), ex);
                }
            }
        }

        if (logger.isDetailEnabled())
        {
            logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-End");
        }
        // The count includes the override id, if one was given.
        return qualCount;
    }

    /**
     * Retrieves the display value from a form table identifier
     * <p>
     * If the display value has not yet been retrieved, retrieves the next batch of pending
     * display values, starting with the requested id, and returns the requested value.
     *
     * @param id Identifier whose display value is retrieved
     * @return Display value returned from lookup
     * @throws Exception Query Lookup with target server failed
     */
    protected String lookup(String id) throws Exception
    {
        if (id == null || id.isEmpty())
        {
            return id;
        }
        // Requires load to have run first; after reset the map is null.
        String dv = valueMap.get(id);
        // An id with no match on the server keeps a null value. Each later lookup of that id
        // causes another server round trip.
        if (dv == null)
        {
            retrieveBatch(id);
            dv = valueMap.get(id);
        }
        return dv;
    }

    /**
     * Parses the display values from a batched SOAP message
     * <p>
     * The record responses are located through the pre-compiled Xpath expression <i>recordsPath</i>.
     * For each response, the key and display value are stored in the lookup map.
     *
     * @param nList    Top level element containing a response for each batch entry
     * @param errors   An array that maps values in the node list.
     *                 Each non-null value indicates that the node was a SOAP error
     *                 In this case, the value in the lookup map will not be updated
     * @throws Exception XPath Expression could not be evaluated
     */
    private void parseBatch(Node nList, String[] errors) throws Exception
    {
        try
        {
            NodeList recordResponseList = (NodeList) recordsPath.evaluate(nList, XPathConstants.NODESET);
            for (int i = 0; i < recordResponseList.getLength(); i++)
            {
                if (errors[i] == null)
                {
                    Node n = recordResponseList.item(i);
                    // Results are matched to ids by the key inside each response, so the response
                    // order does not have to follow the request order.
                    String key = (String) keyPath.evaluate(n, XPathConstants.STRING);
                    boolean isNew = !valueMap.containsKey(key);
                    valueMap.put(key, (String) displayPath.evaluate(n, XPathConstants.STRING));
                    if (isNew)
                    {
                        pendingEntries = valueMap.entrySet().iterator();
                    }
                }
            }
        } catch (XPathExpressionException ex)
        {
            throw new Exception("X Path Expression could not be evaluated", ex);
        }
    }

    /**
     * Retry a single display value retrieval after a batch error
     *
     * @param id       ID that was previously returned as a SOAP error in the batch
     * @param qualStr Formatted qualifier using the id as key value
     * @throws Exception SOAP Connection error.
     */
    private void retryIndividually(String id, String qualStr) throws Exception
    {
        String[] quals = {qualStr};
        String[] errors = {null};
        try
        {
            SOAPMessage msg = server.queryRecords(referenceName, quals, query, 2);
            parseBatch(msg.getSOAPBody(), errors);
        } catch (ServerConnectException r)
        {
            throw r;
        }
    }

    /**
     * Clears all evaluated and pending ids, in preparation for new batch request
     */
    public void reset()
    {
        // After reset, load must be called again before any lookup.
        valueMap = null;
        pendingEntries = null;
    }
}
