/*
 * Fetches source field values for an ID batch through a SOAP record query on a ServiceNowMigrator
 * server, reading the response with XPath. fetchBatch builds the batch and sends one sys_id
 * qualification per ID. fillSourceValues then copies the first record of each response into the
 * matching reference row, so rows are filled in the same order in which the IDs were sent.
 */
package app.idlist;

import migration.MigrationServer;
import migration.ServiceNowMigrator;
import records.Record;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathSourceIdLookup extends SourceIdLookup {
    private final XPathExpression recordsXPath;
    private final XPathExpression countXPath;
    private final XPathExpression resultXPath;
    private final XPathExpression[] fieldXPaths;

    private final String soapQuery;
    private final ServiceNowMigrator server;
    private final String keyFormat = "sys_id=%s";

    private final boolean isTempVarSource;


    XPathSourceIdLookup(MigrationServer sourceServer, String listField, boolean isTempVarSource, String searchForm, List<String> retrieveFields, int maxIDListSize) throws Exception {
        super(sourceServer, listField, searchForm, retrieveFields, maxIDListSize);
        this.isTempVarSource = isTempVarSource;
        server = (ServiceNowMigrator) sourceServer;
        soapQuery = server.listColumnsExcept(searchForm, retrieveFields);

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        // X-paths defined to parse response
        recordsXPath = xpath.compile("//getRecordsResponse");
        countXPath = xpath.compile("count(getRecordsResult)");
        // Only the first getRecordsResult of each response is read; any further records for the
        // same ID are ignored.
        resultXPath = xpath.compile("getRecordsResult[1]");
        fieldXPaths = new XPathExpression[retrieveFields.size()];
        for (int i = 0; i < retrieveFields.size(); i++)
            fieldXPaths[i] = xpath.compile(String.format("%s/text()", retrieveFields.get(i)));
    }

    @Override
    protected IdListBatch fetchBatch(Record[] sourceEntries, Record[] targetEntries, int startEntryIndex) throws Exception {
        if (listFieldIndex == -1 && sourceEntries.length > 0)
            listFieldIndex = sourceEntries[0].indexOfField(listField);

        if (sourceEntries == null)
            throw new Exception("Source ID List Lookup not yet initialised");

        IdListBatch batch;
        // A temporary-variable source takes its ID lists from the target records instead of the
        // source records.
        if (isTempVarSource)
            batch = new IdListBatch(targetEntries, startEntryIndex, maxIdListSize, listField, listFieldIndex, retrieveFields.size());
        else
            batch = new IdListBatch(sourceEntries, startEntryIndex, maxIdListSize, listField, listFieldIndex, retrieveFields.size());

        if (batch.getTotalIds() > 0) {
            String[] quals = new String[batch.getTotalIds()];
            int index = 0;
            // One qualification is built per ID in idIterator order; ID abc, for example, gives
            // sys_id=abc.
            for (Iterator<String> iterator = batch.idIterator(); iterator.hasNext(); )
                quals[index++] = String.format(keyFormat, iterator.next());


            SOAPMessage msg = server.queryRecords(searchForm, quals, soapQuery, 2);
            fillSourceValues(batch, msg.getSOAPBody());
        }
        return batch;
    }

    private void fillSourceValues(IdListBatch batch, Node nList) throws Exception {
        try {
            NodeList recordResponseList = (NodeList) recordsXPath.evaluate(nList, XPathConstants.NODESET);
            // Responses are paired with IDs only by position, so their count must equal the
            // batch's ID count.
            if (recordResponseList.getLength() != batch.totalIdCount())
                throw new Exception("Source ID List lookup: Number of returned results do not match the number of list items in the current batch");

            // Assign all Source Results
            Iterator<String[]> batchResultIterator = batch.resultIterator();
            for (int i = 0; i < recordResponseList.getLength(); ++i) {
                Node n = recordResponseList.item(i);
                Node firstEntry = (Node)resultXPath.evaluate(n, XPathConstants.NODE);
                String[] sourceResults = batchResultIterator.next();
                // With no record for an ID, the row is left as nulls. A missing field element
                // gives an empty string, since XPath converts an empty node set to an empty
                // string.
                if (firstEntry != null)
                    for (int j = 0; j < fieldXPaths.length; j++)
                        sourceResults[j] = fieldXPaths[j].evaluate(firstEntry);
            }
        } catch (XPathExpressionException ex) {
            throw new Exception("X Path Expression could not be evaluated", ex);
        }
    }

    @Override
    public void reset() {
    }
}
