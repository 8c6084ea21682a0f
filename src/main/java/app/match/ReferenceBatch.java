/*
 * Collects reference lookups into a fixed-size batch of parallel arrays, in which each entry owns
 * a contiguous run of reference slots. A caller opens an entry with addEntry and then appends its
 * references with addRef before opening the next entry, because addRef always counts the new
 * reference toward the most recent entry. The getter methods flatten the slots below refCount into
 * comma-separated lists. The set methods record per-slot results by batch-wide index, and the
 * iterators read those results back for one entry. removeLastEntry undoes the newest entry
 * together with its references.
 */
package app.match;

import java.util.Iterator;

public class ReferenceBatch {

  /**
   * addRef assigns PENDING to each new slot; the set methods later move a slot to MATCHED,
   * MULTIMATCH, UNMATCHED or ERROR.
   */
  public enum MatchStatus {
    STATUS_PENDING,
    STATUS_MATCHED,
    STATUS_UNMATCHED,
    STATUS_MULTIMATCH,
    STATUS_ERROR, 
  }

  /**
   * Number of entries opened so far; entry i lives at index i of the entry arrays.
   */
  private int              entryCount          = 0;
  /**
   * Number of reference slots in use across all entries; the per-reference arrays hold meaningful
   * data only below this index.
   */
  private int              refCount            = 0;

  /**
   * Capacities fixed at construction; the per-reference arrays are sized by maxRefsPerBatch and
   * the entry arrays by maxEntriesPerBatch.
   */
  private final int        maxEntriesPerBatch;
  private final int        maxRefsPerBatch;
  private final int        maxRefsPerEntry;

  // Split the references up into separate string arrays for each field:
  private final String[]   sourceFieldNames;
  private final String[]   sourceTableNames;
  private final String[]   targetTableNames;
  private final String[]   targetDisplayFieldNames;

  /**
   * Per-reference lookup state, filled by addRef and the set methods and indexed like the
   * field-name arrays above.
   */
  private final String[]   sourceIds;
  private final String[]   resolvedValues;
  private final String[]   matchedValues;
  private final MatchStatus[] statuses;
  private final String[]   statusMessages;

  private final String[]   entryIds;
  private final String[]   entryValues;
  /**
   * For entry i, its references occupy slots from entryRefStarts[i] up to, but not including,
   * entryRefStarts[i] + entryRefCounts[i].
   */
  private final int[]      entryRefCounts;
  private final int[]      entryRefStarts;

  protected ReferenceBatch(int maxRefCountPerEntry, int maxEntryCountPerBatch,
      int maxRefCountPerBatch) {
    maxRefsPerEntry = maxRefCountPerEntry;
    maxEntriesPerBatch = maxEntryCountPerBatch;
    maxRefsPerBatch = maxRefCountPerBatch;

    sourceFieldNames = new String[maxRefCountPerBatch];
    sourceTableNames = new String[maxRefCountPerBatch];
    targetTableNames = new String[maxRefCountPerBatch];
    targetDisplayFieldNames = new String[maxRefCountPerBatch];

    sourceIds = new String[maxRefCountPerBatch];
    resolvedValues = new String[maxRefCountPerBatch];
    matchedValues = new String[maxRefCountPerBatch];
    statuses = new MatchStatus[maxRefCountPerBatch];
    statusMessages = new String[maxRefCountPerBatch];

    entryIds = new String[maxEntryCountPerBatch];
    entryValues = new String[maxEntryCountPerBatch];
    entryRefStarts = new int[maxEntryCountPerBatch];
    entryRefCounts = new int[maxEntryCountPerBatch];
  }

  // Write methods that add entries to the batch:

  protected boolean addRef(String entryID, String sourceFieldName,
      String sourceRefTable,
      String targetRefTable, String targetDisplayFieldName, String sourceValue) throws Exception {

    // A reference is always attached to the newest entry, so at least one addEntry call must come
    // first.
    if (entryCount <= 0)
      throw new Exception("Entry not Initialised");

    // If referenceBatch is full then return false:
    if (refCount < maxRefsPerBatch) {
      // Direct assignment
      this.sourceFieldNames[refCount] = sourceFieldName;
      this.sourceTableNames[refCount] = sourceRefTable;
      this.targetTableNames[refCount] = targetRefTable;
      this.targetDisplayFieldNames[refCount] = targetDisplayFieldName;

      this.sourceIds[refCount] = sourceValue;
      // New slots start as PENDING with an empty message; resolved and matched values stay unset
      // until the set methods run.
      this.statuses[refCount] = MatchStatus.STATUS_PENDING;
      this.statusMessages[refCount] = "";
      this.entryRefCounts[entryCount - 1]++;

      refCount++;
      return true;
    } else {
      // Leaves all counts unchanged when every one of the maxRefsPerBatch slots is already in use.
      return false; // Buffer full
    }
  }

  protected boolean addEntry(String entryID, String entryValueString) throws Exception {
    if (entryCount < maxEntriesPerBatch
        && (refCount - maxRefsPerEntry) < maxRefsPerBatch) {
      entryIds[entryCount] = entryID;
      entryValues[entryCount] = entryValueString;
      entryRefCounts[entryCount] = 0;
      // The new entry starts where the previous entry's references end, which keeps each entry's
      // slots contiguous.
      entryRefStarts[entryCount] = refCount; // Set the starting index for this
                                             // entry's references
      entryCount++; // Move to the next entry
      return true;
    } else {
      return false; // Buffer full
    }
  }

  /**
   * Nulls the newest entry's slots and rewinds refCount by that entry's reference count; since
   * those slots are the last ones in use, refCount lands back on the entry's start index. Does
   * nothing on an empty batch.
   */
  public void removeLastEntry() {
    if (entryCount > 0) {
      // Set all array elements for this entry to null:
      for (int i = entryRefStarts[entryCount - 1];
          i < entryRefStarts[entryCount - 1] + entryRefCounts[entryCount
              - 1]; i++) {
        sourceFieldNames[i] = null;
        sourceTableNames[i] = null;
        targetTableNames[i] = null;
        targetDisplayFieldNames[i] = null;
        resolvedValues[i] = null;
        sourceIds[i] = null;
        matchedValues[i] = null;
        statuses[i] = null;
        statusMessages[i] = null;
      }

      // Reset all array elements to default values
      refCount -= entryRefCounts[entryCount - 1];
      entryRefCounts[entryCount - 1] = 0;
      entryRefStarts[entryCount - 1] = 0;
      entryValues[entryCount - 1] = null;
      entryIds[entryCount - 1] = null;

      entryCount--;
    }
  }

  protected boolean hasRoom() {
    // Keeps maxEntriesPerBatch reference slots in reserve; for example, with 100 reference slots
    // and 10 entries, room is reported only while refCount is below 90.
    return entryCount < maxEntriesPerBatch && refCount < (maxRefsPerBatch - maxEntriesPerBatch);
  }

  //
  // Return the values of an array as a csv list
  //
  protected String getSourceIds() {
    return joinValues(sourceIds, 40);
  }

  protected String getSourceTableNames() {
    return joinValues(sourceTableNames, 50);
  }

  protected String getEntryIdList() {
    // Emits the owning entry's ID once per reference, so this list lines up with the per-reference
    // lists; for example, entry A with two references and entry B with one give "A,A,B". The index
    // j carries over from one entry to the next.
    StringBuilder entryIDsCsvList = new StringBuilder(refCount * 33);
    for (int j = 0, i = 0; i < entryCount; i++) {
      for (; j < entryRefStarts[i] + entryRefCounts[i]; j++) {
        entryIDsCsvList.append(entryIds[i]).append(','); // Append ID and comma
                                                         // separator
      }
    }
    if (entryIDsCsvList.length() > 0) {
      return entryIDsCsvList.substring(0, entryIDsCsvList.length() - 1);
    }
    return "";
    }

  protected String getTargetTableNames() {
    return joinValues(targetTableNames, 50);
  }

  protected String getTargetDisplayFieldNames() {
    return joinValues(targetDisplayFieldNames, 50);
  }

  protected String getEscapedResolvedValues() {
    return joinEscapedValues(resolvedValues, 50);
  }

  private String joinValues(String[] values, int avgValueSize) {
    // Only slots below refCount are joined, and StringBuilder appends a null slot as the text
    // null. An empty batch yields an empty string.
    StringBuilder valuesBuilder = new StringBuilder(refCount * 40);
    for (int i = 0; i < refCount; i++) {
      valuesBuilder.append(values[i]).append(',');
    }
    if (valuesBuilder.length() > 0) {
      return valuesBuilder.substring(0, valuesBuilder.length() - 1);
    }
    return "";
  }

  private String joinEscapedValues(String[] values, int avgValueSize) {
    StringBuilder valuesBuilder = new StringBuilder(refCount * avgValueSize);
    for (int i = 0; i < refCount; i++) {
      // Commas inside a value are escaped with a backslash, so "a,b" becomes "a\,b"; every slot
      // below refCount must hold a non-null value by the time this runs.
      String escapedValue = values[i].replace(",", "\\,");
      valuesBuilder.append(escapedValue).append(',');
    }
    if (valuesBuilder.length() > 0) {
      return valuesBuilder.substring(0, valuesBuilder.length() - 1); // Remove
                                                                     // trailing
                                                                     // comma
    }
    return "";
  }

  /**
   * index is a batch-wide reference slot. A null or empty value marks the slot UNMATCHED and
   * stores ""; a non-empty value is stored and the status is left as it was.
   */
  public void setResolvedValue(int index, String i_resolvedValue) {
    if (i_resolvedValue == null || i_resolvedValue.isEmpty()) {
      // Set to unmatched
      statuses[index] = MatchStatus.STATUS_UNMATCHED;
      resolvedValues[index] = "";

    } else {
      resolvedValues[index] = i_resolvedValue;
    }
  }

  /**
   * As in setResolvedValue, a null or empty value gives UNMATCHED; otherwise multiMatch chooses
   * MULTIMATCH over MATCHED.
   */
  public void setMatchedValue(int index, String i_matchedValue,
      boolean multiMatch) {
    if (i_matchedValue == null || i_matchedValue.isEmpty()) {
      statuses[index] = MatchStatus.STATUS_UNMATCHED;
      matchedValues[index] = "";
    } else {
      matchedValues[index] = i_matchedValue;
      // Set to matched ...
      if (multiMatch)
        statuses[index] = MatchStatus.STATUS_MULTIMATCH;
      else
        statuses[index] = MatchStatus.STATUS_MATCHED;
    }
  }

  public void setError(int index, String msg) {
    // Overwrites any earlier status for the slot and keeps msg, which the iterators later return
    // as the statusMessage.
    statuses[index] = MatchStatus.STATUS_ERROR;
    statusMessages[index] = msg;
  }

  public int getRefCount() {
    return refCount;
  }

  public int getEntryCount() {
    return entryCount;
  }

  /**
   * Snapshot of one reference slot, with targetId carrying the matched value. As an inner class,
   * each instance also holds a reference to its enclosing batch.
   */
  public class ReferenceResult {
    final String targetId;
    final String sourceId;
    final MatchStatus status;
    final String statusMessage;
    final String fieldName;

    public ReferenceResult(String sourceId, String targetId,
        MatchStatus status, String statusMsg, String fieldName) {
      this.sourceId = sourceId;
      this.targetId = targetId;
      this.status = status;
      this.statusMessage = statusMsg;
      this.fieldName = fieldName;
    }

  }

  public Iterator<ReferenceResult> iteratorByEntryId(String entryID) {
    // Find the index of the entry with the given id and iterate over its
    // references.
    for (int i = 0; i < entryCount; i++) {
      // Linear scan over the opened entries that uses the first matching ID; when none match, null
      // is returned, so callers must check for it.
      if (entryIds[i].equals(entryID))
        return iteratorByEntryIndex(i);
    }
    return null; // Not found
  }

  public Iterator<ReferenceResult> iteratorByEntryIndex(int entryIndex) {

    return new Iterator() {
      // The slot range is fixed when the iterator is created, while the values are read from the
      // arrays on each call.
      int nextIndex = entryRefStarts[entryIndex];
      int endIndex = nextIndex + entryRefCounts[entryIndex];

      public boolean hasNext() {
        return nextIndex < endIndex;
      }

      public ReferenceResult nextResult() {
        if (nextIndex < endIndex) {
          ReferenceResult res = new ReferenceResult(sourceIds[nextIndex],
              matchedValues[nextIndex], statuses[nextIndex],
              statusMessages[nextIndex],
              sourceFieldNames[nextIndex]);
          nextIndex++;
          return res;
        }
        // After the last slot, next returns null rather than throwing.
        return null;
      }

      @Override
      public Object next() {
        return nextResult();
      }
    };
  }

  protected String toSourceString() {
    StringBuilder output = new StringBuilder(10000);
    output.append("[Source Entry ID, Reference Table, Source Value]\n");

    // Writes one line per reference, prefixed with its owning entry's ID, using the same carried j
    // index as getEntryIdList.
    for (int j = 0, i = 0; i < entryCount; i++) {
      for (; j < entryRefStarts[i] + entryRefCounts[i]; j++) {
        output.append("[").append(entryIds[i]).append(", ")
            .append(sourceTableNames[j])
            .append(", ").append(sourceIds[j])
            .append("]\n");
      }
    }
    return output.toString();
  }

  protected String toDisplayString() {
    StringBuilder output = new StringBuilder(10000);
    output.append("[Source Entry ID, Reference Table, Display Field, Display Value]\n");
    // Same walk as toSourceString, but each line shows the target table, display field and
    // resolved value.
    for (int j = 0, i = 0; i < entryCount; i++) {
      for (; j < entryRefStarts[i] + entryRefCounts[i]; j++) {
        output.append("[").append(entryIds[i]).append(", ")
            .append(targetTableNames[j])
            .append(", ").append(targetDisplayFieldNames[j])
            .append(", ").append(resolvedValues[j])
            .append("]\n");
      }
    }

    return output.toString();
  }
}
