/*
 * Runs one query per record against an AR server and serves field values from the matching
 * entries. The caller loads the record set into the inherited entries (and optionally
 * tempEntries), then calls loadBatch for a start index, then reads each row with lookupValue or
 * lookupString using the row's offset within that batch. For each row, loadBatch binds the
 * record's values into the shared qualifier template, runs the query, and stores one result per
 * row in results. The result's status then decides whether a read returns an entry or throws a
 * cancelled, duplicate or message exception. concatenate switches the lookup to return every match
 * as a single CSV string.
 */
package app.lookup;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;

import diagnostics.Logger;

import migration.ArServer;
import migration.MigrationServer;
import migration.QualBinder;
import migration.ServerConnectException;

import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import migration.error.MessageException;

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

public class RemedyLookup extends QueryLookup {

  /**
   * Field ids in the iteration order of retrieveFields, sent as the field list of every query.
   */
  public final int[] fieldIds;
  /**
   * Ids of the retrieved fields that the server reports as attachment fields.
   */
  private final List<Integer> attachFieldIds = new ArrayList<>();
  private final boolean hasAttachments;
  private final ArServer server;
  /**
   * One result per row of the current batch, indexed by the row's offset from the batch start, not
   * by its index in entries.
   */
  private ArServer.MappingType[] results = null;
  private final Map<String, FieldDef> retrieveFields2;
  private final Map<String, Integer> fieldIdsByName;
  private boolean csvMode = false;
  /**
   * Passed to every queryEntries call; concatenate raises it to 100.
   */
  private int batchLimit = 2;


  protected RemedyLookup(MigrationServer sourceServer, MigrationServer targetServer, ValueTransformer valueTransformer, String form, MigrationServer.QueryContext qualTemplate, LinkedHashMap<String, FieldDef> retrieveFields, int batchSize) throws Exception {
    super(targetServer, sourceServer, valueTransformer, form, qualTemplate, retrieveFields, batchSize);

    // The AR server that is queried is the target when the qualifier is target-qualified,
    // otherwise the source.
    server = qualTemplate.qualifier.isTargetQualified() ? (ArServer) targetServer : (ArServer) sourceServer;
    fieldIds = new int[retrieveFields.size()];

    retrieveFields2 = retrieveFields;
    fieldIdsByName = new HashMap<>();
    int i = 0;
    for (FieldDef fieldDef: retrieveFields.values()) {
      // Each field label must hold a numeric field id; a non-numeric label makes the constructor
      // throw NumberFormatException.
      int id = Integer.parseInt(fieldDef.getLabel());
      fieldIds[i] = id;
      fieldIdsByName.put(fieldDef.getName(), id);
      if (server.isAttachmentField(fieldDef)) {
        attachFieldIds.add(id);
      }
      i++;
    }
    hasAttachments = !attachFieldIds.isEmpty();
  }

  /**
   * Marks this as being a concatenate operation. This allows multiple matches to be accepted.
   */
  @Override
  public void concatenate() {
    csvMode = true;
    batchLimit = 100;
  }

  /**
   * Used to determine if there are more entries available (e.g. for a concatenate fetch operation)
   * Always returns true for a concatenate lookup.
   */
  @Override
  public boolean isExhausted() {
    return csvMode;
  }

  /**
   * Queries up to batchSize rows from start, runs one query per row, and returns how many result
   * slots were filled.
   */
  @Override
  protected int loadBatch(int start) throws Exception {
    if (entries == null) {
      throw new Exception("Lookup not yet initialised");
    }

    QualifierInfo qualInfo;
    if (logger.isDetailEnabled()) {
      logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-Start");
    }
    // Sized to the rows left in this batch, e.g. 25 entries, start 20 and batchSize 10 give 5
    // slots.
    results = new ArServer.MappingType[Integer.min(entries.length - start, batchSize)];
    for (int i = start; i < entries.length && (i - start) < batchSize ; i++) {
      try {
        // The record's values are bound into the shared template qualifier, so the query must run
        // before the next row rebinds it.
        qualInfo = buildQualifierInfo(qualTemplate, entries[i], tempEntries == null ? null : tempEntries[i]);
        results[i - start] = server.queryEntries(form, qualInfo, fieldIds, batchLimit);

        if (results[(i - start)].entry != null && hasAttachments) {
          fetchAttachments(results[i - start].entry, attachFieldIds, form);
        }
      } catch (ServerConnectException connectException) {
          // A lost connection aborts the whole batch instead of being recorded against one row.
          throw connectException;

      } catch (Exception ex) {
        // Any other failure becomes an error result for this row only, so the remaining rows are
        // still queried.
        results[i - start] = server.new MappingType(String.format("[src=%s] Remedy Lookup Error: %s", entries[i].getKeyRef(), ex.getMessage()));
        logger.log(results[i - start].error, ex);
      }
    }
    if (logger.isDetailEnabled()) {
      logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-End");
    }
    return results.length;
  }

  /**
   * Inspects each attachment field of the entry; a field holding an attachment value causes the
   * server to load attachment data for the listed attachment fields.
   */
  private void fetchAttachments(Entry entry, List<Integer> attachFieldIds, String formName) throws Exception {
    for (Integer fieldId: attachFieldIds) {
      AttachmentValue attachmentValue = ((AttachmentValue)entry.get(fieldId).getValue());
      if (attachmentValue != null) {
        server.loadAttachments(entry, attachFieldIds, formName);
      }
    }
  }

  /**
   * Maps the stored status to an outcome: -1 throws the stored error message, 0 or a missing
   * result means no match, 2 throws DuplicateIdException unless multiple matches are accepted, and
   * 2 then falls through to return the single stored entry.
   */
  private Entry getMatchEntry(int rIndex, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException  {
    ArServer.MappingType match = results[rIndex];
    if (match == null) {
      throw new CancelledException();
    }
    switch (match.status) {
      case -1: throw new MessageException(match.error);
      case 0: throw new CancelledException();
      case 2: if (!isMultiMatchAccepted(multiMatchOption)) {
        throw new DuplicateIdException();
      }
      default: return match.entry;
    }
  }

  /**
   * Returns every matching entry for CSV concatenation; a missing result or a missing entries
   * array is treated as no match.
   */
  private Entry[] matchEntries(int rIndex) throws CancelledException, MessageException  {
    if (rIndex > results.length) {
      throw new CancelledException();
    }
    ArServer.MappingType match = results[rIndex];
    if (match == null || match.entries == null) {
      throw new CancelledException();
    }
    switch (results[rIndex].status) {
      case -1: throw new MessageException(results[rIndex].error);
      case 0: throw new CancelledException();
      default: return results[rIndex].entries;
    }
  }

  /**
   * Formats the named field of every match and joins the values as quoted CSV, doubling embedded
   * quotes, e.g. values x and a"b give "x","a""b". A null field name, or no text at all, yields an
   * empty Value.
   */
  private FieldValue concatenatedValues(int rIndex, String fieldName) throws CancelledException, MessageException  {
    Entry[] entryList = matchEntries(rIndex);

    if (fieldName != null) {
      StringBuilder builder = new StringBuilder(1000);
      int fieldId = fieldIdsByName.get(fieldName);
      FieldDef fieldDef = retrieveFields2.get(fieldName);

      for (int i = 0; i < entryList.length; i++) {

        String strVal = server.formatFieldValue(fieldDef, (Object) entryList[i].get(fieldId));
        builder.append("\"");
        if (strVal.contains("\"")) {
          builder.append(strVal.replace("\"", "\"\""));
        } else {
          builder.append(strVal);
        }

        builder.append("\",");
      }
      if (builder.length() > 0) {
        // Drops the comma left after the last quoted value.
        builder.delete(builder.length() -1, builder.length());
      }
      return new FieldValue((builder.length() == 0) ? new Value() : new Value(builder.toString()), 4);


    } else {
      return new FieldValue(new Value(), 4);
    }
  }

  /**
   * CSV concatenation is used only when concatenate was called and the caller asks for
   * Concatenate_CSV; otherwise a single match is required and a null field name returns the entry
   * id.
   */
  @Override
  protected FieldValue lookupValue(int rIndex, String fieldName, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
    if (csvMode && multiMatchOption == LookupQuery.ConcatMode.Concatenate_CSV) {
      return concatenatedValues(rIndex, fieldName);
    } else {
      Entry entry = getMatchEntry(rIndex, multiMatchOption);
      return (fieldName != null ? new FieldValue(entry.get(fieldIdsByName.get(fieldName)), retrieveFields2.get(fieldName).getPosition()) : new FieldValue(entry.getEntryId(), 4));
    }
  }


  /**
   * Returns the entry id of the single accepted match.
   */
  @Override
  protected String lookupString(int rIndex, LookupQuery.ConcatMode multiMatchOption) throws CancelledException, DuplicateIdException, MessageException {
    Entry entry = getMatchEntry(rIndex, multiMatchOption);
    return entry.getEntryId();
  }

  /**
   * Binds each template variable's value for this record into the template and returns the
   * template's server qualifier, so every row shares and overwrites the same qualifier object. A
   * missing value throws, which loadBatch records as that row's error.
   */
  private QualifierInfo buildQualifierInfo(MigrationServer.QueryContext templateQualificationObject, Record currentValues, Record tempValues) throws Exception {

    for (MigrationServer.EvaluatedValue qualComponent: templateQualificationObject.variableMap.keySet()) {
      Value remValue;
      FieldValue val = null;
      String id = templateQualificationObject.variableMap.get(qualComponent);
      // Temporary variables are read from tempValues and converted with targetToSourceTf; all
      // other variables come from the record and use sourceToTargetTf.
      if (qualComponent.isTemporary) {
        if (tempValues == null) {
          throw new Exception(String.format("Temporary Variables not Initialised [%s[", id));
        }
        val = tempValues.getValue(id);
        if (val == null) {
          throw new Exception(String.format("No Value provided for identifier '%s'", id));
        }
        remValue = (Value) transformValue(val, qualComponent.dataType, targetToSourceTf);
      } else {
        val = currentValues.getValue(id);
        if (val == null) {
          throw new Exception(String.format("No Value provided for identifier '%s'", id));
        }
        remValue = (Value) transformValue(val, qualComponent.dataType, sourceToTargetTf);
      }

      QualBinder.bindValue(qualComponent, remValue);
    }
    return (QualifierInfo) templateQualificationObject.serverQualifier;
  }

  /**
   * Drops the batch results along with the inherited state.
   */
  @Override
  public void reset() {
    super.reset();
    results = null;
  }



}
