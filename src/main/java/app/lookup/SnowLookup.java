/*
 * Looks up records on a ServiceNowMigrator server for a batch of rows and serves field values from
 * the XML of the SOAP response. The constructor compiles XPath expressions once and prepares
 * display-value lookups for flagged query conditions. loadBatch builds one qualifier string per
 * row and sends them in a single queryRecords call. parseResults then maps each getRecordsResponse
 * element, by position, to a Result. If the combined call fails, every row is queried on its own,
 * and a timeout also shrinks later batches. Reads then go through getMatchNode or matchNodes,
 * which turn a Result's match count into a node, a node list or an exception.
 */
package app.lookup;

import migration.DateFormatter;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.ServerTimeoutException;
import migration.ServiceNowMigrator;

import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import migration.error.MessageException;

import diagnostics.Logger;

import mapping.LookupQuery;

import app.convert.ValueTransformer;
import app.form.FieldDef;

import records.FieldValue;
import records.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SnowLookup extends QueryLookup {

  private final String formName;
  private final ServiceNowMigrator snowServer;
  /**
   * The server named by the source side when the qualifier is source-qualified; display-value
   * lookups are created only when it is a ServiceNowMigrator.
   */
  private final MigrationServer queryServer;

  private final List<Integer> fieldIds;
  private final List<String> fieldNames;
  /**
   * One Result per row of the current batch, indexed by offset from the batch start.
   */
  private Result[] results = null;
  private final XPathExpression recordsExpr, countExpr, firstEntryExpr;
  private XPathExpression entriesExpr;
  private final XPathExpression[] fieldExprs;
  private final XPathExpression idExpr;
  private final Map<String, DisplayValueLookup> displayLookups = new HashMap<>();
  private final boolean hasDisplayLookups;
  /**
   * Set when the combined query fails; it switches the batch to per-row queries and makes
   * getBatchSize report 1.
   */
  private boolean batchFailed = false;
  private boolean displayInitialised = false;
  private boolean csvMode = false;
  private int batchLimit = 2;
  /**
   * Qualifier strings of the current batch, kept aligned with the rows even when a row's qualifier
   * could not be built.
   */
  String[] qualifiers = null;

  protected SnowLookup(MigrationServer sourceServer, MigrationServer targetServer, ValueTransformer s2tTransformer, String form, MigrationServer.QueryContext qualTemplate, LinkedHashMap<String, FieldDef> retrieveFields, int batchSize) throws Exception {
    super(targetServer, sourceServer, s2tTransformer, form, qualTemplate, retrieveFields, batchSize);

    snowServer = qualTemplate.qualifier.isTargetQualified() ? (ServiceNowMigrator) targetServer : (ServiceNowMigrator) sourceServer;
    queryServer = qualTemplate.qualifier.isSourceQualified() ? sourceServer : targetServer;
    String idField = snowServer.getCache().getKeyName(form);
    XPathFactory xPathFactory = XPathFactory.newInstance();
    XPath xpath = xPathFactory.newXPath();

    recordsExpr = xpath.compile("//getRecordsResponse");
    countExpr = xpath.compile("count(getRecordsResult)");
    firstEntryExpr = xpath.compile("getRecordsResult[1]");
    entriesExpr = xpath.compile("getRecordsResult");

    // Extracts the text of the form's key field from a record node.
    idExpr = xpath.compile(String.format("%s/text()", snowServer.getCache().getKeyName(form)));
    fieldIds = new  ArrayList<>(retrieveFields.size() + 1);
    fieldNames = new  ArrayList<>(retrieveFields.size() + 1);
    fieldExprs = new XPathExpression[retrieveFields.size()];
    int i = 0;
    for (FieldDef fieldDef : retrieveFields.values()) {
      fieldIds.add(fieldDef.getPosition());
      fieldNames.add(fieldDef.getName());
      fieldExprs[i++] = xpath.compile(String.format("%s/text()", fieldDef.getName()));
    }
    // When the key field is not among the retrieved fields, it is appended to the name list with
    // id 1 so the query still requests it. This entry has no matching XPath in fieldExprs.
    if (retrieveFields.get(idField) == null) {
      fieldNames.add(idField);
      fieldIds.add(1);
    }
    // The returned string is passed as the column argument to every queryRecords call.
    formName = snowServer.listColumnsExcept(form, fieldNames);


    // Creates one DisplayValueLookup per flagged field name, so that conditions on the same field
    // share it.
    for (MigrationServer.EvaluatedValue qualComponent: qualTemplate.variableMap.keySet()) {
      ServiceNowMigrator.FieldCondition fieldCondition = (ServiceNowMigrator.FieldCondition) qualComponent.value;
      if (queryServer instanceof ServiceNowMigrator && fieldCondition.getFlagged()) {
        if (!displayLookups.containsKey(fieldCondition.fieldName)) {
          try {
            DisplayValueLookup displayLookup = new DisplayValueLookup((ServiceNowMigrator) queryServer, fieldCondition.table, fieldCondition.fieldName);
            displayLookups.put(fieldCondition.fieldName, displayLookup);
          } catch (Exception ex) {
            // Clearing the flag makes buildQualifier use the converted value directly instead of
            // looking up a display value.
            fieldCondition.setFlagged(false);
            logger.log(String.format("Initialisation of display Lookup failed. Sys ID will be used instead. [%s]\n%s", fieldCondition.fieldName, ex.getMessage()), Logger.LogLevel.WARNING);
          }
        }
      }
    }

    this.hasDisplayLookups = displayLookups.size() > 0;

  }

  /**
   * Retrieves the lookup results for a batch. The batch size is updated before the batch is processed.
   */
  @Override
  public int loadBatch(int start) throws Exception {

    // The batch size is taken from batchRemaining before any work, so a reduction made after a
    // timeout applies from the next batch on.
    batchSize = batchRemaining;
    // Display lookups are loaded with the current entries once per entry set; setEntries and
    // setSourceAndTargetEntries clear the flag again.
    if (!displayInitialised) {
      initDisplayLookups();
    }
    if (entries == null) {
      throw new Exception("Server Lookup not yet initialised");
    }
    if (logger.isDetailEnabled()) {
      logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-Start", start, start);
    }
    qualifiers = new String[batchSize];
    String[] errors = new String[batchSize];

    for (int i = start; i < entries.length && (i - start) < batchSize ; i++) {
      try {
        qualifiers[i - start] = buildQualifier(entries[i], tempEntries == null ? null : tempEntries[i]);
        if (logger.isDetailEnabled()) {
          logger.log(Logger.LogLevel.DETAIL, "BATCH LOOKUP: Index=%d : src=%s SNow Qual: %s", i, this.isTargetQualified() ? entries[i].getKeyRef() : entries[i].getEntryId(), qualifiers[i - start]);
        }
        errors[i - start] = null;
      } catch (Exception ex) {
            // A placeholder qualifier keeps the query array aligned with the rows; parseResults
            // replaces this row with its recorded error.
            qualifiers[i - start] = "sys_id=";
            errors[i - start] = String.format("Failed to obtain query [src id=%s]\n%s", entries[i].getKeyRef(), ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
            logger.log(errors[i - start], ex);
          }
    }

    if (!batchFailed) {
      try {
        SOAPMessage msg = snowServer.queryRecords(form, qualifiers, formName, batchLimit);
        results = parseResults(msg.getSOAPBody(), errors);

      } catch (ServerTimeoutException timeout) {
        // For example, a batch size of 10 becomes 9 for later batches, and a batch size of 1 stays
        // at 1 because of the Integer.max floor.
        logger.log(Logger.LogLevel.WARNING, "SNow Batch Lookup Timeout. Retrying individually. The batch size will be reduced for subsequent batches\n", timeout.getMessage());
        results = new Result[batchSize];
        batchFailed = true;
        batchRemaining = Integer.max(batchSize * 90/ 100, 1)  ;
      } catch (ServerConnectException ex) {
        throw ex;
      } catch (Exception ex) {
        logger.log(Logger.LogLevel.WARNING, "SNow Batch Lookup Error. Retrying individually.");
        results = new Result[batchSize];
        batchFailed = true;
      }
    }
    // Each row is retried with its own query; rows whose qualifier failed keep their error
    // instead.
    if (batchFailed) {
      for (int i = start; i < entries.length && (i - start) < batchSize ; i++) {
        try {
          if (errors[i - start] == null) {
            results[i - start] = lookupSingle(qualifiers[i - start]);
          } else {
            results[i - start] = new Result(errors[i - start]);
          }
        } catch (ServerConnectException ex) {
          throw ex;
        } catch (Exception ex) {
          results[i - start] = new Result(String.format("[srs=%s qual=%s] SNow Lookup Error. \n%s", entries[i].getKeyRef(), qualifiers[(i - start)], ex.getMessage()));
          logger.log(results[i - start].error, ex);
        }
        // Cleared once per-row retries begin, so the next batch tries the combined query again.
        batchFailed = false;
      }
    }
    if (logger.isDetailEnabled()) {
      logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-End");
    }
    return results.length;
  }

  /**
   * New entries invalidate the loaded display values.
   */
  @Override
  public void setEntries(Record[] entries) throws Exception {
    super.setEntries(entries);
    displayInitialised = false;
  }

  @Override
  public void setSourceAndTargetEntries(Record[] currentEntryValues, Record[] temporaryValues) throws Exception {
    super.setSourceAndTargetEntries(currentEntryValues, temporaryValues);
    displayInitialised = false;
  }

  /**
   * A match count of -1 throws the stored error and 0 throws cancelled. A count of 1 returns the
   * node, and a larger count throws DuplicateIdException unless multiple matches are accepted, in
   * which case the first node is returned.
   */
  private Node getMatchNode(int rIndex, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
    if (results[rIndex] == null) {
      throw new CancelledException();
    }
    if (rIndex > results.length) {
      throw new CancelledException();
    }
    switch (results[rIndex].matchCount) {
      case -1: throw new MessageException(results[rIndex].error);
      case 0: throw new CancelledException();
      case 1: return results[rIndex].entry;
      default: if (!isMultiMatchAccepted(multiMatchOption)) {
        throw new DuplicateIdException();
      }
      return results[rIndex].entry;
    }
  }

  /**
   * Returns all matched nodes for CSV concatenation; an error or no match throws in the same way
   * as getMatchNode.
   */
  private NodeList matchNodes(int rIndex) throws CancelledException, MessageException {
    if (results[rIndex] == null) {
      throw new CancelledException();
    }
    if (rIndex > results.length) {
      throw new CancelledException();
    }
    switch (results[rIndex].matchCount) {
      case -1: throw new MessageException(results[rIndex].error);
      case 0: throw new CancelledException();
      default: return results[rIndex].entries;
    }
  }

  @Override
  public FieldValue lookupValue(int rIndex, String fieldName, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
    if (csvMode && multiMatchOption == LookupQuery.ConcatMode.Concatenate_CSV) {
      return concatenatedValues(rIndex, fieldName);
    } else {
      return getMatchValue(rIndex, fieldName, multiMatchOption);
    }
  }

  /**
   * The field's position in fieldNames selects both its XPath and its field id. A value the server
   * treats as null is replaced with its null value, and a null field name returns the key field
   * text with id 1.
   */
  private FieldValue getMatchValue(int rIndex, String fieldName, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
    Node node = getMatchNode(rIndex, multiMatchOption);
    try {
      if (fieldName != null) {
        int fieldIndex = fieldNames.indexOf(fieldName);
        Object val = fieldExprs[fieldIndex].evaluate(node, XPathConstants.STRING);
        if (snowServer.isNullValue(val)) {
          val = snowServer.getNullValue();
        }
        return new FieldValue(val, fieldIds.get(fieldIndex));
      } else {
        return new FieldValue((String) idExpr.evaluate(node, XPathConstants.STRING), 1);
      }
    } catch (XPathExpressionException ex) {
      // A failed XPath evaluation yields the server's null value with id 0 instead of throwing.
      return new FieldValue(snowServer.getNullValue(), 0);
    }
  }

  /**
   * Joins the named field of every matched node as quoted CSV with embedded quotes doubled, e.g. x
   * and a"b give "x","a""b". A null field name gives an empty string.
   */
  private FieldValue concatenatedValues(int rIndex, String fieldName) throws CancelledException, MessageException {
    NodeList nodeList = matchNodes(rIndex);
    try {
      if (fieldName != null) {
        int fieldIndex = fieldNames.indexOf(fieldName);
        StringBuilder builder = new StringBuilder(1000);
        for (int i = 0; i < results[rIndex].entries.getLength(); i++) {
          Object val = fieldExprs[fieldIndex].evaluate(nodeList.item(i), XPathConstants.STRING);

          builder.append("\"");
          if (((String)val).contains("\"")) {
            builder.append(((String)val).replace("\"", "\"\""));
          } else {
            builder.append(val);
          }

          builder.append("\",");
        }
        if (builder.length() > 0) {
          // Remove trailing ","
          builder.delete(builder.length() -  1, builder.length());
        }
        return new FieldValue(builder.toString(), 1);
      } else {
        return new FieldValue("", 1);
      }
    } catch (XPathExpressionException ex) {
      return new FieldValue(snowServer.getNullValue(), 0);
    }
  }

  /**
   * Returns the key field text of the accepted match, or null when the XPath cannot be evaluated.
   */
  @Override
  protected String lookupString(int rIndex, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
    Node node = getMatchNode(rIndex, multiMatchOption);
    try {
      return (String) idExpr.evaluate(node, XPathConstants.STRING);
    } catch (XPathExpressionException ex) {
      return null;
    }
  }


  /**
   * Starts from the template query string and appends one condition per template variable for this
   * record. Temporary variables convert with targetToSourceTf and others with sourceToTargetTf.
   * Any failure is rethrown with the template prefixed to the message.
   */
  private String buildQualifier(Record currentEntryValues, Record tempVarValues) throws Exception {
    try {
      StringBuilder qualBuilder = new StringBuilder((String) qualTemplate.serverQualifier);
      for (MigrationServer.EvaluatedValue qualComponent: qualTemplate.variableMap.keySet()) {
        String id = qualTemplate.variableMap.get(qualComponent);
        ServiceNowMigrator.FieldCondition marker = (ServiceNowMigrator.FieldCondition) qualComponent.value;
        String strValue = null;
        FieldValue val;
        if (qualComponent.isTemporary) {
          val = tempVarValues.getValue(id);
          strValue = (String) transformValue(val, marker.targetDataType, targetToSourceTf);
        } else {
          val = currentEntryValues.getValue(id);
          strValue = (String) transformValue(val, marker.targetDataType, sourceToTargetTf);
        }
        // Flagged conditions are replaced by the display value found for the converted value;
        // other values are formatted for the target data type.
        if (hasDisplayLookups && marker.getFlagged()) {
          DisplayValueLookup displayLookup = displayLookups.get(marker.fieldName);
          strValue = displayLookup.lookup(strValue);
        } else if (!marker.variable.hasVariableReference()) { // Values from lookups are not formatted again.
          strValue = snowServer.formatByType(strValue, marker.targetDataType);
        }
        DateFormatter.appendQualifier(marker, snowServer.getCache(), strValue, qualBuilder);
      }
      return qualBuilder.toString();
    } catch (Exception ex) {
      throw new Exception(String.format("[qry template=%s] %s", qualTemplate.serverQualifier, ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()), ex);
    }
  }


  /**
   * Each getRecordsResponse element is matched by position to a qualifier, and rows with a
   * recorded error keep that error. In CSV mode every getRecordsResult node is kept; otherwise
   * only the count and the first node are kept.
   */
  private Result[] parseResults(Node nList, String[] errors) throws Exception {
    NodeList recordResponseList = null;
    try {
      recordResponseList = (NodeList) recordsExpr.evaluate(nList, XPathConstants.NODESET);
      Result[] parsed = new Result[recordResponseList.getLength()];
      for (int i = 0; i < recordResponseList.getLength(); i++) {
        if (errors[i] != null) {
          parsed[i] = new Result(errors[i]);
        } else {
          Node node = recordResponseList.item(i);
          Double entryCount = (Double) countExpr.evaluate(node, XPathConstants.NUMBER);
          if (csvMode) {
            parsed[i] = new Result((NodeList) entriesExpr.evaluate(node, XPathConstants.NODESET));
          } else {
            Node firstEntry = (Node) firstEntryExpr.evaluate(node, XPathConstants.NODE);
            // Build the Result object
            parsed[i] = new Result(entryCount.intValue(), firstEntry);
          }
        }
      }
      return parsed;
    } catch (XPathExpressionException ex){
      throw new Exception("X Path Expression could not be evaluated", ex);
    }
  }

  /**
   * Runs the same query with a single qualifier and returns its only Result; a lost connection
   * still propagates.
   */
  private Result lookupSingle(String qualString) throws Exception {
    String[] quals = new String[]{qualString};
    String[] errors = new String[] {null};
    try {
      SOAPMessage msg = snowServer.queryRecords(form, quals, formName, batchLimit);
      Result[] singleEntryResult = parseResults(msg.getSOAPBody(), errors);
      return singleEntryResult[0];
    } catch (ServerConnectException ex) {
      throw ex;
    }
  }

  /**
   * Outcome of one row's query: a match count with a first node, a full node list, or an error
   * with count -1.
   */
  public static class Result {
    public final int matchCount;
    public final Node entry;
    public final NodeList entries;
    public final String error;
    public Result(int matchCount, Node snowEntry) {
      this.matchCount = matchCount;
      this.entry = snowEntry;
      this.error = null;
      this.entries = null;
    }
    /**
     * The first node is also stored, so single-value reads work on CSV-mode results.
     */
    public Result(NodeList snowEntryList) {
      this.matchCount = snowEntryList.getLength();
      this.entries = snowEntryList;
      this.error = null;
      this.entry = (snowEntryList.getLength() > 0) ? snowEntryList.item(0) : null;
    }
    public Result(String error) {
      matchCount = -1;
      entry = null;
      this.error = error;
      this.entries = null;
    }
  }

  /**
   * Accepts multiple matches as CSV and raises the per-query limit from 2 to 100.
   */
  @Override
  public void concatenate() {
    csvMode = true;
    batchLimit = 100;
  }

  /**
   * Reports true only while in concatenate mode.
   */
  @Override
  public boolean isExhausted() {
    return csvMode;
  }

  /**
   * Resets each display lookup and then empties the map, along with the batch results.
   */
  @Override
  public void reset() {
    super.reset();
    results = null;
    for (DisplayValueLookup displayLookup: displayLookups.values()) {
      displayLookup.reset();
    }
    displayLookups.clear();

  }

  /**
   * Reports 1 while per-row retries are in effect, otherwise the current batch size.
   */
  @Override
  public int getBatchSize() {
    return batchFailed ? 1 : batchSize;
  }

  /**
   * Loads every display lookup with the whole entry set, not just the current batch.
   */
  private void initDisplayLookups() {
    for (DisplayValueLookup lookup: displayLookups.values()) {
      lookup.load(entries);
    }
    displayInitialised = true;
  }


}
