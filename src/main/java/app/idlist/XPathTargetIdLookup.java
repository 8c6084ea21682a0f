/*
 * Resolves target record IDs for a batch by turning each filled reference row into an encoded
 * query on the ServiceNow target and reading back the sys_id keys. assignTargets sends one query
 * per row in resultIterator order. parseTargetIds walks the entries and their IDs in that same
 * order and stores each answer in the entry's result slot.
 */
package app.idlist;

import migration.MigrationServer;
import migration.ServiceNowMigrator;

import java.util.Iterator;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathTargetIdLookup extends TargetIdLookup {
    public final ServiceNowMigrator server;

    private final XPathExpression keysXPath;
    private final XPathExpression sysIdXPath;

    public XPathTargetIdLookup(MigrationServer svr, String searchForm, String targetFieldName, String[] queryFieldNames) throws Exception {
        super(svr, searchForm, targetFieldName, queryFieldNames);
        this.server = (ServiceNowMigrator) svr;

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        // X-paths defined to parse response
        keysXPath = xpath.compile("//getKeysResponse");
        sysIdXPath = xpath.compile("sys_id/text()");
    }

    @Override
    public void assignTargets(IdListBatch batch) throws Exception {
        if (batch.getTotalIds() > 0) {
            String[] queryList = new String[batch.getTotalIds()];
            Iterator<String[]> sourceResultIterator = batch.resultIterator();

            int i = 0;
            while (sourceResultIterator.hasNext())
                queryList[i++] = buildQuery(queryFieldNames, sourceResultIterator.next());

            SOAPMessage msg = server.queryKeys(searchForm, queryList,  2);
            parseTargetIds(batch, msg.getSOAPBody());
        }
    }

    /**
     * Joins one condition per field with ^: a value gives field=value, and a null or empty value
     * gives fieldISEMPTY. Names name and code with values x and null give name=x^codeISEMPTY, once
     * the trailing ^ is cut off.
     */
    private String buildQuery(String[] fieldNames, String[] values) {
        StringBuilder str = new StringBuilder(500);
        for (int i = 0; i < fieldNames.length; i++) {
            str.append(fieldNames[i]);
            if (values[i] == null || values[i].isEmpty())
                str.append("ISEMPTY");
            else
                str.append("=").append(values[i]);
            str.append("^");
        }
        return str.substring(0, str.length() - 1);
    }

    private void parseTargetIds(IdListBatch batch, Node nList) throws Exception {
        try {
            NodeList recordResponseList = (NodeList) keysXPath.evaluate(nList, XPathConstants.NODESET);

            int responseCount = recordResponseList.getLength();
            // Each query yields one getKeysResponse, so the count must equal the number of IDs
            // sent.
            if (responseCount != batch.getTotalIds())
                throw new Exception("Incorrect number of records returned in batch");


            int resultIndex = 0;
            // Entries with no IDs consume no responses, which matches the way resultIterator skips
            // them.
            for (int entryIndex = 0; entryIndex < batch.size(); ++entryIndex) {
                IdListBatch.BatchEntry currentBatchEntry = batch.getEntry(entryIndex);

                // Target Id Results for the current Source Record
                int listItemCount = batch.getIdCount(entryIndex);
                for (int listItemIndex = 0; listItemIndex < listItemCount; ++listItemIndex) {
                    Node n = recordResponseList.item(resultIndex++);
                    String result = (String) sysIdXPath.evaluate(n, XPathConstants.STRING);
                    if (result != null && !result.isEmpty()) {
                        // Check for Duplicates
                        if (result.contains(",")) {
                            String[] results = result.split(",");
                            currentBatchEntry.markMatched(results[0], listItemIndex);
                        } else
                            currentBatchEntry.setResultId(result, listItemIndex);
                    } else
                        currentBatchEntry.markNotFound(listItemIndex);
                }
            }
        } catch (XPathExpressionException ex) {
            throw new Exception("X Path Expression could not be evaluated", ex);
        }
    }
}
