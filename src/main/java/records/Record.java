package records;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A record identified by a key and associated with a set of values indexed by field name.
 * The record is a member of a RecordSet and shares the field name index of that recordSet.
 *
 * The record has internal state called the result, which has a message, status and action.
 * Methods to access these are provided.
 *
 * A record has an entryId, a sourceId, a linkId and a keyRef.
 */
public class Record {
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  /**
   * Slots line up with fieldNames by position, and the length is fixed when the record is built.
   */
  private final FieldValue[] values;

  // The field names are contained by the created record set and the record.
  protected List<String> fieldNames;

  private String entryId; // used to identify the record
  private String keyRef;
  private String sourceId;
  private String linkId;
  public final Result result; // the result of processing this record

  /**
   * Constructor for an empty, valid Record
   * @param fields
   */
  public Record(List<String> fields) {
    values = new FieldValue[fields.size()];
    fieldNames = fields;
    result = new Result();
    // A new record starts VALID; the action is not set here.
    result.status = Result.Status.VALID;
  }

  /**
   * Constructor for an empty Record that uses the given result.
   * @param fields
   */
  public Record(List<String> fields, Result result) {
    values = new FieldValue[fields.size()];
    fieldNames = fields;
    // The given Result is stored as is, and its status is not reset.
    this.result = result;
  }

  public Record(List<String> fields, FieldValue[] values) {
    // The array is kept by reference, so the caller's later writes show through.
    this.values = values;
    fieldNames = fields;
    result = new Result();
    result.status = Result.Status.VALID;
  }

  /**
   * Version of constructor used for a Record that is added to a RecordSet.
   * @param fields
   * @param values
   * @param entryID  require to populate the EntryID when known
   */
  public Record(List<String> fields, FieldValue[] values, String entryID) {
    this.values = values;
    fieldNames = fields;
    entryId = entryID;
    result = new Result();
    result.status = Result.Status.VALID;
  }

  public void setValue(int index, Object value, int dataType) {
    values[index] = new FieldValue(value, dataType);
  }

  public FieldValue putValue(String fieldName, Object value, int dataType) {
    FieldValue fieldValue = new FieldValue(value, dataType);
    // An unknown field name gives index -1 and throws ArrayIndexOutOfBoundsException.
    values[fieldNames.indexOf(fieldName)] = fieldValue;
    return fieldValue;
  }

  public void clearValue(int index) {
    values[index] = null;
  }

  public FieldValue getValue(int index) {
    return values[index];
  }

  public FieldValue getValue(String fieldName) {
    try {
      // Returns null both for an unknown field and for an unset slot.
      return values[fieldNames.indexOf(fieldName)];
    } catch (Exception ex) { }
    return null;
  }

  public String getText(String fieldName) {
    try {
      // Returns null for an unknown field, an unset slot or a null value, because any exception is
      // swallowed.
      return values[fieldNames.indexOf(fieldName)].value.toString();
    } catch (Exception ex) { }
    return null;
  }

  public int getValueCount() { return values.length; }

  public void setSourceId(String id) {
    sourceId = id;
  }

  public void setEntryId(String id) {
    entryId = id;
  }

  public Result getResult() { return result; }

  /**
   * Is the record valid, with no action done yet, and does it already have an entry id?
   */
  public boolean isPendingUpdate() { return getResult().action == Result.Action.INCOMPLETE
      && (getResult().status == Result.Status.VALID || getResult().status == Result.Status.WARNING)
      && entryId != null; }

  /**
   * Is the record valid, with no action done yet, and without an entry id?
   */
  public boolean isPendingInsert() { return getResult().action == Result.Action.INCOMPLETE
      && (getResult().status == Result.Status.VALID || getResult().status == Result.Status.WARNING)
      && entryId == null; }

  /**
   * Has an attempt at creation failed?
   */
  public boolean isRetryable() { return getResult().action == Result.Action.FAIL_RETRY
      && (getResult().status == Result.Status.VALID || getResult().status == Result.Status.WARNING); }

  public boolean isIncomplete() {
    // True whenever isPendingUpdate or isPendingInsert is true, since the entry id is ignored.
    return getResult().action == Result.Action.INCOMPLETE
        && (getResult().status == Result.Status.VALID || getResult().status == Result.Status.WARNING);
  }

  /**
   * Set the action and current timestamp for the last targeted action
   * @param action
   */
  public void setAction(Result.Action action) {
    result.action = action;
    // Only setAction stamps the time. markFailRetry and markRetryValid change the action without
    // it, and getCreatedAt returns this value.
    result.timestamp = dateFormat.format(new Date());
  }

  /**
   * Record to be marked as failed but is not written.
   */
  public void markFailRetry() {
    result.action = Result.Action.FAIL_RETRY;
  }

  public String getEntryId() {
    return entryId;
  }
  public String getSourceId() {
    return sourceId;
  }
  public void setLinkId(String id) { linkId = id;}
  public String getLinkId() {
    return linkId;
  }
  public void setKeyRef(String id) {
    keyRef = id;
  }
  public String getCreatedAt() {return result.timestamp; }
  public  String getKeyRef() {
    return keyRef;
  }

  public void setError(String msg) {
    // Only the first error sticks, because calls are ignored once the record is not valid. An
    // error replaces any warning text.
    if (isValid()) {
      result.status = Result.Status.ERROR;
      result.message = msg;
    }
  }

  /**
   * Forces VALID even out of an error, skip or duplicate state and keeps the message.
   */
  public void markRetryValid() {
    result.action = Result.Action.FAIL_RETRY;
    result.status = Result.Status.VALID;
  }
  public void addWarning(String msg) {
    if (!isValid()) {
      return;
    }
    // Warnings build up separated by newlines: "a" then "b" gives "a\nb". A first warning replaces
    // any earlier message.
    if (result.status == Result.Status.WARNING) {
      result.message = String.format("%s\n%s", result.message, msg);
    } else {
      result.message = msg;
    }
    result.status = Result.Status.WARNING;
  }

  public void appendMessage(String msg) {
    // Appends whatever the status is.
    if (result.message == null || result.message.isEmpty()) {
      result.message = msg;
    } else {
      result.message = String .format("%s\n%s", result.message, msg);
    }
  }

  public void setSkip(String msg) {
    if (isValid()) {
      result.status = Result.Status.SKIP;
      result.message = msg;
    }
  }

  public void markDuplicate() {
    if (isValid()) {
      result.status = Result.Status.DUPLICATE;
      result.message = "Another source record is being migrated for this key";
    }
  }

  public boolean copyResultFrom(Record existingVal) {
    // Copies status, action and message only when existingVal's result is not valid, and returns
    // true when it does. The timestamp is not copied.
    if (existingVal != null && !existingVal.result.isValid()) {
      result.status = existingVal.result.status;
      result.action = existingVal.result.action;
      result.message = existingVal.result.message;
      return true;
    }
    return false;
  }

  public void setWarning(String msg) {
    // Unlike setError, this overwrites any status, ERROR included, and replaces the message.
    result.status = Result.Status.WARNING;
    result.message = msg;
  }
  public boolean isValid() {
    return result.status == Result.Status.VALID || result.status == Result.Status.WARNING;
  }
  public boolean isWritten() {
    return result.action == Result.Action.CREATED || result.action == Result.Action.UPDATED;
  }
  public boolean isDuplicate() {
    return result.status == Result.Status.DUPLICATE;
  }
  public Result.Status getStatus() {return result.status; }
  public String getMessage() { return result.message; }
  public int getCellCount() { return values.length; }
  public List<FieldValue> getValues() {
    // A read-only view backed by the array, so later setValue calls show through.
    return Collections.unmodifiableList(Arrays.asList(values));
  }

  public FieldValue[] getValueArray() {
    // The internal array itself: writes to it change the record.
    return values;
  }

  /**
   * Identity equality, final so subclasses keep it consistent with the inherited hashCode.
   */
  @Override
  public final boolean equals(Object obj) {
    return super.equals(obj);
  }

  public int indexOfField(String fieldName) {
    return fieldNames.indexOf(fieldName);
  }

  public void fillEmpty(Object value, int dataType) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == null) {
        // Each empty slot gets its own FieldValue instance.
        values[i] = new FieldValue(value, dataType);
      }
    }
  }
}
