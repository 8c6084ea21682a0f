/*
 * Rewrites record field values that hold reference IDs, so that IDs valid on a source ServiceNow
 * instance become the matching IDs on a target instance. Records are handled in batches.
 * processBatch scans source values as single IDs, comma lists or encoded queries and gathers each
 * reference into a ReferenceBatch. It then calls a scripted web service on the source to get
 * display values, and one on the target to find IDs with the same display value. replaceIds then
 * substitutes per record using those results and the configured multi-match and no-match policies.
 * loadEntries must be called before replaceIds, because the batch window and record arrays are
 * shared state.
 */
package app.match;

import diagnostics.Logger;

import migration.ServerConnectException;
import migration.ServerTimeoutException;
import migration.ServiceNowMigrator;
import migration.WebServiceInstaller;
import migration.MigrationServer;

import app.form.Form;

import mapping.FieldMapping;
import mapping.IdReplaceMapping;

import records.FieldValue;
import records.Record;

import app.form.FieldDef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IdReplacementMapping {
	private static final String resultPath = "//result";
	private static final String errorPath = "//error";

	private final String sourceScriptName;
	private final String targetScriptName;
	/**
	 * Sentinel stored in the field caches to remember a failed lookup; the caches compare against
	 * it by reference, so a miss is not looked up again.
	 */
	private static final FieldDef emptyField = new FieldDef("", "", "", false);
	/**
	 * Sentinel stored in displayFieldNameCache for tables without a display field;
	 * findDisplayFieldName compares by reference, so only this exact object counts as a miss.
	 */
	private static final String unfoundMarker="#UNFOUND#";
	/**
	 * Table name to (field name to FieldDef) maps holding source-server field lookups, filled
	 * lazily by findSourceField.
	 */
	private final Map<String, Map<String, FieldDef>> sourceFieldCache;
	private final Map<String, Map<String, FieldDef>> targetFieldCache;
	/**
	 * Keyed like targetFieldCache, but the value is the display field of the table the reference
	 * points to, not the reference field itself.
	 */
	private final Map<String, Map<String, FieldDef>> targetDisplayFieldCache;
	private final Map<String, String> displayFieldNameCache;
	/**
	 * Parallel arrays: the record at index i in sourceEntries pairs with the one at index i in
	 * targetEntries.
	 */
	private Record[] sourceEntries;
	private Record[] targetEntries;
	/**
	 * Half-open window [batchStartIndex, batchEndIndex) of record indexes covered by the current
	 * batch; both are -1 after loadEntries, so the first replaceIds call always builds a batch.
	 */
	private int batchEndIndex;
	private int batchStartIndex;
	private ReferenceBatch batch;
	private final ServiceNowMigrator sourceServer;
	private final ServiceNowMigrator targetServer;
	private final Logger logger;

	private final XPathExpression resultNodesExpr;
	private final XPathExpression errorNodesExpr;
	private final XPathExpression displayValueExpr;
	private final XPathExpression statusExpr;
	private final XPathExpression statusMessageExpr;
	private final XPathExpression sysIdExpr;
	private final XPath xPath;

	/**
	 * These three limits are passed to each new ReferenceBatch; after each timeout,
	 * timeoutBatchSize and maxReferences are shrunk in processBatch and stay shrunk for later
	 * batches.
	 */
	private int timeoutBatchSize = 110;
	private final int maxBatchSize = 1000; 
	private int maxReferences = 100;

	private final String sourceFieldName;
	private final String mappingName;
	private final String sourceTable;
	private final String sourceTableField;
	/**
	 * Policies consulted in replaceIds when the target lookup reports several matches or none.
	 */
	private final IdReplaceMapping.MultiMatchAction multiMatchPolicy;
	private final IdReplaceMapping.NoMatchAction unmatchedPolicy;
	private final String targetTable;
	private final String targetTableField;
	private final boolean resolveTableRefs;
	private final boolean resolveSysIdRefs;
	private final String sourceSysIdField;
	private final String targetSysIdField;

	/**
	 * Throws unless both servers are ServiceNowMigrator instances. Each table is either fixed now,
	 * with its name resolved through the server form cache, or left null, with the name of a
	 * mapped field stored so processBatch reads the table per record.
	 */
	public IdReplacementMapping(MigrationServer sourceServer, MigrationServer targetServer,
			IdReplaceMapping fMapping) throws Exception {

		if ((sourceServer instanceof ServiceNowMigrator) && (targetServer instanceof ServiceNowMigrator)) {
			this.sourceServer = (ServiceNowMigrator) sourceServer;
			this.sourceFieldName = fMapping.getSourceElement().getName();
			this.mappingName = fMapping.getTargetField();
			// When the table comes from a mapping, sourceTable stays null and sourceTableField
			// holds the record field to read instead; if the mapping is not found, both end up
			// null.
			if (fMapping.isSourceTableFromMapping()) {
				this.sourceTable = null;
				FieldMapping fm = fMapping.getSource().findMapping(fMapping.getSourceTable());
				this.sourceTableField = fm == null ? null : fm.getTargetField();
			} else {
				Form srcFrm = sourceServer.getCache().getForm(fMapping.getSourceTable());
				this.sourceTable = srcFrm == null ? null : srcFrm.getName();
				this.sourceTableField = null;
			}
			if (fMapping.isTargetTableFromMapping()) {
				this.targetTable = null;
				FieldMapping fm = fMapping.getSource().findMapping(fMapping.getTargetTable());
				this.targetTableField = fm == null ? null : fm.getTargetField();
			} else {
				Form tgtFrm = targetServer.getCache().getForm(fMapping.getTargetTable());
				this.targetTable = tgtFrm == null ? null : tgtFrm.getName();
				this.targetTableField = null;
			}

			// Encoded queries and standalone sys IDs are separate switches; processBatch only
			// routes a value to a handler whose switch is on.
			this.resolveTableRefs = fMapping.isIncludeEncodedQueries();
			this.resolveSysIdRefs = fMapping.isIncludeStandaloneIDs();
			this.sourceSysIdField = fMapping.getStandaloneSourceRefTable();
			this.targetSysIdField = fMapping.getStandaloneTargetRefTable();
			
			this.multiMatchPolicy = fMapping.getMultiMatchAction();
			this.unmatchedPolicy = fMapping.getNoMatchAction();
			XPathFactory xPathfactory = XPathFactory.newInstance();
			this.xPath = xPathfactory.newXPath();
			this.resultNodesExpr = xPath.compile(resultPath);
			this.errorNodesExpr = xPath.compile(errorPath);
			this.displayValueExpr = xPath.compile("display_value/text()");
			this.statusExpr = xPath.compile("status/text()");
			this.statusMessageExpr =xPath.compile("status_msg/text()");
			this.sysIdExpr = xPath.compile("sys_id/text()");
			this.targetServer = (ServiceNowMigrator) targetServer;
			this.logger = targetServer.getLog();
			
			sourceFieldCache = new HashMap<String, Map<String, FieldDef>>();
			targetDisplayFieldCache = new HashMap<String, Map<String, FieldDef>>();
			displayFieldNameCache = new HashMap<String, String>();
			targetFieldCache = new HashMap<String, Map<String, FieldDef>>();
			// Makes sure the display-value script exists on the source and the sys-ID script
			// exists on the target; their returned names are the ones used by the two lookup
			// calls.
			this.sourceScriptName = WebServiceInstaller
					.ensureGetDisplayValueWebService(this.sourceServer, this.sourceServer.getUserName2(), true);
			this.targetScriptName = WebServiceInstaller
					.ensureGetSysIdWebService(this.targetServer, this.targetServer.getUserName2(), true);
		} else {
			throw new Exception("ID Replacement Mappings are only allowed between two Service Now Instances");
		}
	}

	/**
	 * Resets the batch window to -1, so the next replaceIds call for any non-negative index starts
	 * a fresh batch over the new arrays.
	 */
	public void loadEntries(Record[] source, Record[] target) {
		this.sourceEntries = source;
		this.targetEntries = target;
		this.batch = null;
		this.batchEndIndex = -1;
		this.batchStartIndex = -1;
	}
	
	public void clearEntries() {
		this.sourceEntries = null;
		this.targetEntries = null;
		this.batch = null;
	}

	/**
	 * Fills a new batch with the records from startIndex onward, runs both web service lookups,
	 * and returns how many records were consumed. A handler that returns false stops the loop
	 * before count++, so that record becomes the first one of the next batch.
	 */
	private int processBatch(int startIndex) throws Exception {
		batch = new ReferenceBatch(maxReferences,maxBatchSize,timeoutBatchSize);
		int count = 0;

		try {
			// Reads a record's target row at the same index, so the table-name fields are taken
			// from the target record.
			while ((startIndex+count) < sourceEntries.length && !batch.hasRoom()) {

				Record srcRcd = sourceEntries[count+startIndex];
				Record tgtRcd = targetEntries[count+startIndex];
				String sourceValue;
				try {
					sourceValue = srcRcd.getValue(sourceFieldName).toString();
					// The entry is registered before its references; the add* handlers call
					// removeLastEntry when they refuse a reference, which undoes this
					// registration.
					if (!batch.addEntry(srcRcd.getEntryId(), sourceValue))
						break;
					// A single sys ID is tested first, then a comma list, then an encoded query; a
					// value matching none of them keeps its bare entry with no references, so
					// replaceIds leaves it unchanged.
					if ((resolveSysIdRefs && targetServer.isSysId2(sourceValue))) {
							if (!addSysIdReference(batch, srcRcd, tgtRcd, sourceValue))
								break;
					} else if (resolveSysIdRefs && targetServer.isSysIdList(sourceValue)) {
							if (!addSysIdListReferences(batch, srcRcd, tgtRcd, sourceValue))
								break;
					} else if (resolveTableRefs && targetServer.isEncodedEq(sourceValue)) {
						// When the table comes from a mapped field and that field is missing on
						// the record, the loop stops without counting the record.
						String sourceTable;
						if (this.sourceTableField != null) {
							FieldValue tdv = tgtRcd.getValue(sourceTableField);
							if (tdv == null)
								break;
							sourceTable = tdv.toString();
						} else {
							sourceTable = this.sourceTable;
						}
						String targetTable;
						if (this.targetTableField != null) {
							FieldValue tdv = tgtRcd.getValue(targetTableField);
							if (tdv == null)
								break;
							targetTable = tdv.toString();
						} else {
							targetTable = this.targetTable;
						}				
						if (!addEncodedQueryReferences(batch, srcRcd, tgtRcd, sourceTable, targetTable, sourceValue))
							break;
					}
				} catch (ServerTimeoutException t) {
					// Timeout and connection failures must end the whole batch so the outer
					// handlers can react; any other failure is recorded on the one record, and the
					// loop moves on.
					throw t;
				} catch(ServerConnectException t) {
					throw t;
				} catch (Exception ex) {
					// The record is still counted below, so it is inside the batch window and
					// replaceIds will read its partial results.
					tgtRcd.setError(String.format("Failure while processing ID Replacement for mapping [%s]\n%s",
							mappingName, ex.getMessage()));
				}
				count++;
			}
			

			// The source call must run first: the target call sends the resolved display values
			// that this call stores in the batch.
			this.lookupSourceDisplayValues();
			this.lookupTargetSysIds();
			return count;
		} catch (ServerTimeoutException t) {
			// Shrink the batch for the next attempt after a timeout
			timeoutBatchSize = timeoutBatchSize * 90 / 100;
			maxReferences = Integer.min(timeoutBatchSize, maxReferences);
			batch = null;
			throw new ServerConnectException(targetServer, "Timeout Error: " + t.getMessage());
		} catch (ServerConnectException r) {
			batch = null;
			throw r;
		}
	}

	// Replace the source IDs in the field value with the target IDs found by the
	// batch lookup, processing a new batch when the index is outside the current one.
	public String replaceIds(int index, Record targetData, Record sourceData) throws Exception {

		// A new batch is built whenever the index falls outside the window. Example: a batch
		// started at 0 that consumed 40 records covers 0 to 39, so index 40 triggers a batch
		// starting at 40.
		if (index >= batchEndIndex || index < batchStartIndex) {
			int result = processBatch(index);
			// A zero count means no record could be placed in a batch, which is reported as an
			// error instead of retrying the same index forever.
			batchEndIndex = index + result;
			batchStartIndex = index;
			if (result == 0)
				throw new Exception("ID Replace Mapping: Empty result set returned during batch processing");
		}

		// Results are found by the target record's key, which is the entry ID the add* handlers
		// registered.
		Iterator<ReferenceBatch.ReferenceResult> entryResultIterator = batch.iteratorByEntryId(targetData.getKeyRef());
		// Substitution works on the source record's text; String.replace swaps every occurrence of
		// a source ID, so an ID repeated in a query is replaced everywhere.
		String targetValueString = sourceData.getValue(sourceFieldName).toString();
		while (entryResultIterator.hasNext()) {
			ReferenceBatch.ReferenceResult rst = entryResultIterator.next();
			switch (rst.status) {
			case STATUS_ERROR:
				targetData.setError(rst.statusMessage);
				return null;
			case STATUS_MATCHED:
				// A match swaps the ID and continues, so a value with several references collects
				// every replacement before it is returned.
				targetValueString = targetValueString.replace(rst.sourceId, rst.targetId);
				break;
			case STATUS_MULTIMATCH:
				switch (multiMatchPolicy) {
				case Log_Error:
					targetData.setError(multiMatchMessage(rst.sourceId));
					return null;
				case Skip_Record:
					targetData.setError(multiMatchMessage(rst.sourceId));
					return null;
				case Use_First:
					targetValueString = targetValueString.replace(rst.sourceId, rst.targetId);
					targetData.addWarning(multiMatchMessage(rst.sourceId));
					break;
				case Set_Null:
					// Set_Null removes the ID text and leaves the surrounding query text, such as
					// "field=", in place.
					targetValueString = targetValueString.replace(rst.sourceId, "");
					targetData.addWarning(multiMatchMessage(rst.sourceId));
					break;
				case Use_Source:
					targetData.addWarning(multiMatchMessage(rst.sourceId));
					break;
				}
				break;
			case STATUS_UNMATCHED:
				switch (unmatchedPolicy) {
				case Log_Error:
					targetData.setError(unmatchedMessage(rst.sourceId));
					return null;
				case Skip_Record:
					// Skip_Record marks the record as skipped instead of failed; both branches
					// return null so the caller gets no value.
					targetData.setSkip(unmatchedMessage(rst.sourceId));
					return null;
				case Set_Null:
					targetValueString = targetValueString.replace(rst.sourceId, "");
					targetData.addWarning(unmatchedMessage(rst.sourceId));
					break;
				case Use_Source:
					targetData.addWarning(unmatchedMessage(rst.sourceId));
					break;
				}
			}
		}
		return targetValueString;
	}
	
	private String multiMatchMessage(String sourceID) {
		return String.format("%s Mapping: A source reference value maps to multiple target values [%s]",this.mappingName, sourceID);
	}
	
	private String unmatchedMessage(String sourceID) {
		return String.format("%s Mapping: The value associated with %s does not map to any target values",this.mappingName, sourceID);		
	}

	/**
	 * Adds one reference for each condition whose right-hand side is a sys ID on a reference field
	 * that exists on both servers, where the target reference table has a display field. Returns
	 * false only when the batch refuses a reference, after removing the whole entry.
	 */
	public boolean addEncodedQueryReferences(ReferenceBatch batchData, Record sourceEntry, Record targetEntry,
			String sourceTable, String targetTable, String encodedQueryString) throws Exception {
		int count = 0;
		String entryID = targetEntry.getKeyRef();
		try {
			// Escaped carets "^^" are hidden behind a placeholder during the split and restored
			// afterwards. For example "a=1^^2^b=3" splits into "a=1^^2" and "b=3", not three
			// parts.
			boolean containsEscapes = encodedQueryString.contains("^^");
			if (containsEscapes)
				encodedQueryString = encodedQueryString.replace("^^", "#!!#");
			String[] conditions = encodedQueryString.split("\\^");
			if (containsEscapes)
				for (int i = 0; i < conditions.length; i++) 
					conditions[i] = conditions[i].replace("#!!#", "^^");

			for (int i = 0; i < conditions.length; i++) {
				// Break up condition into operator (terminal or operator) and the individual
				// [fieldname][operator][value] triplets.
				if (conditions[i].startsWith("OR"))
					conditions[i] = conditions[i].substring(2);
				if (conditions[i].startsWith("EQ"))
					conditions[i] = conditions[i].substring(2);
				if (conditions[i].startsWith("NQ"))
					conditions[i] = conditions[i].substring(2);
				// The limit of 2 keeps any further "=" inside the value part.
				String[] relopParts = conditions[i].split("=", 2);
				if (relopParts.length == 2) {
					// This lets "!=" conditions resolve the same field as "=" conditions.
					if (relopParts[0].endsWith("!"))
						relopParts[0] = relopParts[0].substring(0, relopParts[0].length() - 1);
					if (this.targetServer.isSysId2(relopParts[1])) {
						FieldDef sourceField = findSourceField(sourceTable, relopParts[0]);
						if (sourceField == null) {
							if (relopParts[0].contains(".")) {
								targetEntry.addWarning(
										String.format("%s Mapping: Dot walking is not supported for field [%s]", mappingName, relopParts[0]));
							}							
						} else {
							FieldDef targetField = findTargetField(targetTable, relopParts[0]);
							if (targetField == null) {
								targetEntry.addWarning(String.format(
										"%s Mapping: The field %s does not exist on the target server, or does not reference another table",
										mappingName, relopParts[0]));
							} else {							
								// At this point, both source and target fields exist. Look for a display field in
								// the target.
								FieldDef tgtDisplayFld = findTargetDisplayField(targetTable, relopParts[0]);
								if (tgtDisplayFld == null) {
									targetEntry.addWarning(String.format(
											"%s Mapping: The field %s references a table has no display field",
											mappingName, relopParts[0]));
								} else {
									// Once count reaches maxReferences, later conditions are left
									// unchanged and the entry is still kept (true).
									if(count >= maxReferences) {
										targetEntry.addWarning(String.format("%s Mapping: There more than %d references to be changed. Only the first %d will be updated",
												mappingName, maxReferences, maxReferences));
										return true;
									} else {
										// The source and target table names passed here are the
										// referenced tables (the field owners), not the tables
										// that hold the fields.
										if (!batchData.addRef(
												entryID, relopParts[0], sourceField.getOwnerName(),
												targetField.getOwnerName(), tgtDisplayFld.getName(), relopParts[1]))	{ 
											
											batchData.removeLastEntry();
											return false;
										} else {
											++count;							}
									}
								}
							}
						}
					}
				}
			}
			return true;
		} catch (Exception ex) {
			logger.log(
					String.format("Error while parsing encoded query string for Entry %s [%s]", entryID, encodedQueryString), ex);
			throw ex;
		}
	}

	// Add lookups for Source and Target sysIds
	public boolean addSysIdReference(ReferenceBatch batchData, Record sourceEntry, Record targetEntry,
			String sourceSysID) throws Exception {
		// Both referenced table names come from fields on the target record, named by the
		// standalone source and target settings.
		String entryID = targetEntry.getKeyRef();
		try {

			FieldValue sdv = targetEntry.getValue(this.sourceSysIdField);
			FieldValue tdv = targetEntry.getValue(this.targetSysIdField);

			// A missing table field makes the record's entry be removed and stops batch filling.
			if (tdv == null || sdv == null) {
				batchData.removeLastEntry();
				return false;
			}
			String tgtDisplayFldName = findDisplayFieldName(tdv.toString());

			// With no display field, a warning is added and true returned; the entry holds no
			// references, so replaceIds returns the value unchanged.
			if (tgtDisplayFldName == null) {
				targetEntry.addWarning(String.format(
						"%s Mapping: The target display field cannot be identified.",
						mappingName));
				return true;
			} else {
				if (!batchData.addRef(entryID, null,
						sdv == null ? null : sdv.toString(), 
								tdv == null ? null : tdv.toString(), 
										tgtDisplayFldName, sourceSysID))	{ 
					batchData.removeLastEntry();
					return false;
				}			
			}
			return true;
		} catch (Exception ex) {
			logger.log(String.format("Error while parsing id string for Entry %s [%s]", entryID, sourceSysID), ex);
			throw ex;
		}
	}
	
	/**
	 * Same checks as addSysIdReference, but adds one reference per comma-separated ID. Example:
	 * 150 IDs with maxReferences 100 adds the first 100 and warns; the other 50 stay as they are.
	 */
	public boolean addSysIdListReferences(ReferenceBatch batchData, Record sourceEntry, Record targetEntry,
			String sourceSysIDList) throws Exception {

		
		String[] sourceSysIDSet = sourceSysIDList.split(",");
		String entryID = targetEntry.getKeyRef();
		try {
			FieldValue sdv = targetEntry.getValue(this.sourceSysIdField);
			FieldValue tdv = targetEntry.getValue(this.targetSysIdField);

			if (tdv == null || sdv == null) {
				batchData.removeLastEntry();
				return false;
			}
			String tgtDisplayFldName = findDisplayFieldName(tdv.toString());
			if (tgtDisplayFldName == null) {
				targetEntry.addWarning(String.format(
						"%s Mapping: The target display field cannot be identified. No IDs have been changed",
						mappingName));
			} else {
				for(int i=0; i<Integer.min(sourceSysIDSet.length, this.maxReferences);++i) {
					if (!batchData.addRef(entryID, null,
							sdv.toString(), 
									tdv.toString(), tgtDisplayFldName, sourceSysIDSet[i]))	{
						batchData.removeLastEntry();
						return false;
					}
				}
			}
			if(sourceSysIDSet.length > maxReferences) {
				targetEntry.addWarning(String.format(
						"%s Mapping: More than %d values in the list. Only the first %s have been updated",
						mappingName,maxReferences, maxReferences));
			}
			
			return true;
		} catch (Exception ex) {
			logger.log(String.format("Error while parsing id list for Entry %s [%s]", entryID, sourceSysIDList), ex);
			throw ex;
		}
	}
	
	/**
	 * Sends one row per reference to the target script and stores each returned sys ID and status
	 * in the batch. Results are matched to references by position, so a count mismatch is treated
	 * as a failure.
	 */
	void lookupTargetSysIds()throws Exception{
		SOAPMessage results = null;
		try {
			if (this.logger.isDetailEnabled())
				logger.log(Logger.LogLevel.DETAIL, "Call to scripted web service %s with %d references",
								this.targetScriptName, batch.getRefCount());
			
			// Parameter arrays are parallel, indexed by reference; their order must follow
			// GET_SYS_ID_INPUTS.
			results = this.targetServer.executeWebServiceWithParams(this.targetScriptName,
					WebServiceInstaller.GET_SYS_ID_INPUTS, batch.getTargetTableNames(),  batch.getTargetDisplayFieldNames(), 
					batch.getEscapedResolvedValues(), batch.getEntryIdList());

			NodeList nodes = selectResults(results.getSOAPBody());
			NodeList errors = selectErrors(results.getSOAPBody());
			if (errors.getLength() > 0)
				throw new Exception(String.format("Script Error(s) Reported [%s]:\n%s", this.targetScriptName, joinErrors(errors)));
			if (nodes.getLength() != batch.getRefCount())
				throw new Exception(String.format("Incorrect number of results returned. Expecting %d Returned %d", batch.getRefCount(), nodes.getLength()));
			// A status of "multimatch" marks the match as multiple, "error" stores the message,
			// and any other status counts as a plain match.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				String sysID = (String) this.sysIdExpr.evaluate(n, XPathConstants.STRING);
				String status = (String) this.statusExpr.evaluate(n, XPathConstants.STRING);
				String statusMsg = (String) this.statusMessageExpr.evaluate(n, XPathConstants.STRING);
				if (!status.equals("error"))
					batch.setMatchedValue(i, sysID, status.equals("multimatch"));
				else 
					batch.setError(i, statusMsg);
			}
		} catch (Exception ex) {
			// On any failure the batch contents are logged before rethrowing, so the request can
			// be inspected.
			logger.log(Logger.LogLevel.ERROR, "Scripted Web Service Call Details:\n%s", batch.toDisplayString());
			throw ex;
		}
	}
	
	/**
	 * Asks the source script for the display value of each referenced source record and stores it
	 * at the same reference index for the later target lookup.
	 */
	void lookupSourceDisplayValues() throws Exception {
		try {
			if (this.logger.isDetailEnabled())
				logger.log(Logger.LogLevel.DETAIL, "Call to scripted web service %s with %d references",
						this.sourceScriptName, batch.getRefCount());
			// Arguments are passed in GET_DISPLAY_VALUE_INPUTS order as parallel arrays of table
			// names, IDs and entry IDs.
			SOAPMessage results = this.sourceServer.executeWebServiceWithParams(this.sourceScriptName,
					WebServiceInstaller.GET_DISPLAY_VALUE_INPUTS, batch.getSourceTableNames(),
					batch.getSourceIds(), batch.getEntryIdList());
			NodeList nodes = selectResults(results.getSOAPBody());
			NodeList errors = selectErrors(results.getSOAPBody());
			if (errors.getLength() > 0)
				throw new Exception(String.format("Script Error(s) Reported [%s]:\n%s", this.sourceScriptName, joinErrors(errors)));
			if (nodes.getLength() != batch.getRefCount())
				throw new Exception("Incorrect number of results returned");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				String displayValue = (String) this.displayValueExpr.evaluate(n, XPathConstants.STRING);
				String status = (String) this.statusExpr.evaluate(n, XPathConstants.STRING);
				String statusMsg = (String) this.statusMessageExpr.evaluate(n, XPathConstants.STRING);
				if (!status.equals("error"))
					batch.setResolvedValue(i, displayValue);
				else 
					batch.setError(i, statusMsg);
			}
		} catch (Exception ex) {
			logger.log(Logger.LogLevel.ERROR, "Scripted Web Service Call Details:\n%s", batch.toDisplayString());
			throw ex;
		}
	}

	/**
	 * Evaluates the "//result" expression, which matches result elements at any depth in the SOAP
	 * body, in document order.
	 */
	private NodeList selectResults(Node body) throws Exception {
		try {
			NodeList nodes = (NodeList) this.resultNodesExpr.evaluate(body, XPathConstants.NODESET);
			return nodes;
		} catch (XPathExpressionException ex) {
			this.sourceServer.getLog().log("Failed to retreve response list", ex);
			throw ex;
		}
	}

	private NodeList selectErrors(Node body) throws Exception {
		try {
			NodeList nodes = (NodeList) errorNodesExpr.evaluate(body, XPathConstants.NODESET);
			return nodes;
		} catch (XPathExpressionException ex) {
			this.sourceServer.getLog().log("Failed to retreve error list", ex);
			throw ex;
		}
	}

	// Look up a reference field on the source server.
	// @param tableName - the name of the table
	// @param fieldName - the name of the field
	// @return - the field, or null. Null indicates the field
	// name is not correct, or the field is not a field with a reference.
	private FieldDef findSourceField(String tableName, String fieldName) throws Exception {
		// A hit returns at once, and the sentinel reads as null. A plain miss or an unknown table
		// falls through to the server cache, and the answer is stored either way.
		Map<String, FieldDef> fm = sourceFieldCache.get(tableName);
		if (fm != null) {
			FieldDef f1 = fm.get(fieldName);
			if (f1 != null)
				return (f1 == emptyField ? null : f1);
		} else {
			fm = new HashMap<String, FieldDef>();
			sourceFieldCache.put(tableName, fm);
		}
		FieldDef fld = this.sourceServer.getCache().findField(tableName, fieldName);
		// A field counts only when it has an owner name, the table it references; other fields are
		// cached as misses.
		if (fld != null && fld.getOwnerName()!=null) {
			fm.put(fieldName, fld);
			return fld;
		} else {
			fm.put(fieldName, emptyField);
			return null;
		}
	}
	

	
	/**
	 * Same caching pattern as findSourceField, against the target server's cache.
	 */
	private FieldDef findTargetField(String tableName, String fieldName) throws Exception {
		Map<String, FieldDef> fm = targetFieldCache.get(tableName);
		if (fm != null) {
			FieldDef f1 = fm.get(fieldName);
			if (f1 != null)
				return (f1 == emptyField ? null : f1);
		} else {
			fm = new HashMap<String, FieldDef>();
			targetFieldCache.put(tableName, fm);
		}
		FieldDef fld = this.targetServer.getCache().findField(tableName, fieldName);
		if (fld != null && fld.getOwnerName()!=null) {
			fm.put(fieldName, fld);
			return fld;
		} else {
			fm.put(fieldName, emptyField);
			return null;
		}
	}
	
	// Get the display field of a given target instance table
		private String findDisplayFieldName(String tableName) throws Exception {
			// The cache holds the real name or the unfoundMarker sentinel, so a null from get
			// means the table was never looked up.
			String fld = this.displayFieldNameCache.get(tableName);
			if (fld != null) {
				return (fld == unfoundMarker ? null : fld);
			} else {
				FieldDef sf = this.targetServer.getFieldByName(tableName);
				displayFieldNameCache.put(tableName, sf == null ? unfoundMarker : sf.getName()); 
				return sf == null ? null : sf.getName();
			}
		}

	// Look up the display field for a reference field on the target server.
	// @param tableName - the name of the table
	// @param fieldName - the name of the field
	// @return - the display field, or null. Null indicates the field
	// name is not correct, or the field is not a field with a reference.
	private FieldDef findTargetDisplayField(String tableName, String fieldName) throws Exception {
		// Two lookups are cached as one result: the reference field on tableName, then the display
		// field of the table it points to.
		Map<String, FieldDef> fm = targetDisplayFieldCache.get(tableName);
		if (fm != null) {
			FieldDef f1 = fm.get(fieldName);
			if (f1 != null)
				return (f1 == emptyField ? null : f1);
		} else {
			fm = new HashMap<String, FieldDef>();
			targetDisplayFieldCache.put(tableName, fm);
		}
		FieldDef fld = this.targetServer.getCache().findField(tableName, fieldName);
		if (fld != null && fld.getOwnerName() != null) {
			// We've got a reference. Now get the display field of the
			// referenced table.
			FieldDef df = this.targetServer.getFieldByName(fld.getOwnerName());
			// A referenced table without a display field is cached as a miss under the reference
			// field name.
			if (df == null) {
				fm.put(fieldName, emptyField);
				return null;
			} else {
				fm.put(fieldName, df);
				return df;
			}
		} else {
			fm.put(fieldName, emptyField);
			return null;
		}
	}

	// Find the name of the target table referenced by a field. This will be null if
	// the field does not exist or is not a reference field.
	private String findReferencedTable(String tableName, String fieldName) throws Exception {
		FieldDef fld = this.targetServer.getCache().findField(tableName, fieldName);
		if (fld == null) {
			return null;
		} else
			return fld.getOwnerName();

	}

	private String sourceTableName(Record targetData, FieldValue dvSourceTable, String encodedQuerySourceTableName) {
		if (encodedQuerySourceTableName != null)
			return encodedQuerySourceTableName;
		else
			return dvSourceTable.toString();
	}

	private String targetTableName(Record targetData, FieldValue dvTargetTable, String encodedQueryTargetTableName) {
		if (this.targetTable != null)
			return encodedQueryTargetTableName;
		else
			return dvTargetTable.toString();
	}

	/**
	 * Joins the error texts with no separator, in document order; an empty list gives "".
	 */
	private String joinErrors(NodeList errors) {
		String s = "";
		for(int i=0; i<errors.getLength();i++) {
			s = s+errors.item(i).getTextContent();
		}
		return s;
	}
}
