/*
 * Holds records keyed by ID in insertion order, and all of them share one field-name list owned by
 * the set. Each method that inserts a record points that record's fieldNames at the set's list, so
 * positions from indexOfField line up across records. Lookups, removal and error or skip marking
 * go through the ID key, while removeInvalid and fillEmpty sweep every record.
 */
package records;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A collection of records.
 */
public class RecordSet {
  public static final String NEW_ENTRY_MARKER = "#NEW_ENTRY#";
  private final List<String> fieldNames;
  /**
   * LinkedHashMap keeps insertion order, which firstEntry and entryList rely on; putting an
   * existing ID replaces that record but keeps its original position.
   */
  private final Map<String, Record> entries;

  public RecordSet(List<String> identifierList, int initialSize) {
    // The list is stored by reference rather than copied, so later changes to it are seen by the
    // set and every record.
    fieldNames = identifierList;
    entries = new LinkedHashMap<>(initialSize);
  }

  // Accessor for the keys of the entries
  public Set<String> keys() {
    return entries.keySet();
  }


  // Method to add an entry
  // Returns the entry added to the set - never null - so that values can be added to it
  public Record addEntry(String ID) {
    Record entry = new Record(fieldNames);
    entries.put(ID, entry);
    entry.fieldNames = fieldNames; // share field names index with record set
    return entry;
  }

  public Record addEntryFrom(Record sourceEntry) {
    // Builds a fresh record from the source's result and keys it by the source's ID.
    Record entry = new Record(fieldNames, sourceEntry.result);
    entries.put(sourceEntry.getEntryId(), entry);
    entry.fieldNames = fieldNames; // share field names index with record set
    return entry;
  }

  public void addAll(RecordSet newEntries) {
    // The same record objects are shared rather than duplicated, so the loop re-points them at
    // this set's field names, which the source set also sees.
    entries.putAll(newEntries.entries);
    for(Record e : newEntries.entryCollection()) {
      e.fieldNames = this.fieldNames;
    }
  }

  public void putEntry(Record e) {
    entries.put(e.getEntryId(), e);
    e.fieldNames = fieldNames; // share field names index with record set
  }

  public Record getEntry(String ID) {
    return entries.get(ID);
  }

  public Record firstEntry() {
    try {
      // On an empty map next() throws, and the catch turns that into null.
      return entries.values().iterator().next();
    } catch (NoSuchElementException e) {
      return null;
    }
  }


  public int size() {
    return entries.size();
  }

  public int fieldCount() {
      return fieldNames.size();
  }

  public FieldValue getValue(String ID, String fieldName) {
    // An unknown ID throws NullPointerException here, whereas getEntry returns null.
    return entries.get(ID).getValue(fieldName);
  }

  public int indexOfField(String fieldName) {
    return fieldNames.indexOf(fieldName);
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  public boolean remove(String id) {
    return entries.remove(id) != null;
  }

  public boolean setError(String id, String msg) {
    Record e = entries.get(id);
    if (e != null) e.setError(msg);
    return e != null;
  }

  public boolean setSkip(String id, String msg) {
    Record e = entries.get(id);
    if (e != null) e.setSkip(msg);
    return e != null;
  }

  public Collection<Record> entryCollection() {
    return Collections.unmodifiableCollection(entries.values());
  }

  public List<Record> entryList() {
    return new ArrayList<>(entries.values());
  }

  public int removeInvalid() {
    int removeCount = 0;
    // The explicit iterator allows removal mid-loop without a ConcurrentModificationException.
    Iterator<Map.Entry<String, Record>> it = entries.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Record> entry = it.next();
      if (!entry.getValue().isValid()) {
        it.remove();
        removeCount++;
      }
    }
    return removeCount;
  }

  public void fillEmpty(Object value, int dataType) {
    for (Record e: entries.values()) {
      e.fillEmpty(value, dataType);
    }
  }
}
