/*
 * Fetches one record by its sys_id through a SOAP query and turns the requested fields of the
 * reply into a Record. The constructor compiles one XPath expression per requested field in
 * retrieveFields order. It stores each field's name and getPosition() value at the same index, so
 * fieldNames, fieldTypes and xpaths stay aligned. lookup runs the query, checks that the reply has
 * a getRecordsResult element, and evaluates the stored expressions against the SOAP body.
 */
package app.idlookup;

import app.form.FieldDef;
import diagnostics.Logger;
import migration.ServerConnectException;
import migration.ServiceNowMigrator;
import migration.error.CancelledException;
import records.FieldValue;
import records.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapIdLookup extends IdLookup {

    private final String form2;
    private final ServiceNowMigrator server;
    private final int[] fieldTypes;
    private final List<String> fieldNames;
    private Node[] responseNodes = null;
    private final XPathExpression[] xpaths;

    ///
    ///Constructor
    /// 
    protected SoapIdLookup(ServiceNowMigrator server, String form, LinkedHashMap<String, FieldDef> retrieveFields) throws Exception {

        super(server, form, retrieveFields);

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        this.server = server;
        fieldTypes = new int[retrieveFields.size()];
        fieldNames = new ArrayList<>(retrieveFields.size());
        xpaths = new XPathExpression[retrieveFields.size()];
        int index = 0;
        for (FieldDef fld : retrieveFields.values()) {
            fieldTypes[index] = fld.getPosition();
            fieldNames.add(fld.getName());
            // The [1] predicate limits matches to getRecordsResult elements that are the first
            // such child of their parent, and text() selects the field's text node.
            xpaths[index++] = xpath.compile(String.format("//getRecordsResult[1]/%s/text()", fld.getName()));
        }

        // The string returned by listColumnsExcept for the requested field names is passed
        // unchanged as the third argument of queryRecords in lookup.
        this.form2 = server.listColumnsExcept(form, fieldNames);
    }

    private String buildQualification(String id) {
        // For id abc123 this yields sys_id=abc123, with the id inserted exactly as given.
        return String.format("%s=%s", "sys_id", id);

    }

    @Override
    public Record lookup(String id) throws Exception, CancelledException {

        String[] quals = new String[]{buildQualification(id)};

        serverInfo.log(String.format("##-Single Qry Lookup: %s", quals[0]), Logger.LogLevel.DETAIL);

        try {

            SOAPMessage response = server.queryRecords(form, quals, form2, 2);

            FieldValue[] values = new FieldValue[fieldNames.size()];

            NodeList responseSet = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//getRecordsResult", response.getSOAPBody(), XPathConstants.NODESET);

            // A reply with no getRecordsResult element means nothing matched, so the lookup is
            // cancelled instead of returning empty values.
            if (responseSet.getLength() <= 0) {
                throw new CancelledException();
            }

            for (int i = 0; i < fieldNames.size(); i++) {
                // Evaluating as STRING returns the text of the first matching node in document
                // order, or an empty string when the field is absent, so only the first returned
                // record supplies values.
                values[i] = new FieldValue(xpaths[i].evaluate(response.getSOAPBody(), XPathConstants.STRING), fieldTypes[i]);
            }
            return new Record(fieldNames, values);
            

        } catch (ServerConnectException ex) {
            throw ex;
        }
    }
}
