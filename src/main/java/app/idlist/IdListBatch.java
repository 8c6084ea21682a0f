/*
 * Groups consecutive records, from a start index, whose list field holds comma-separated IDs into
 * one batch capped at a total number of IDs. Each record becomes a BatchEntry holding its IDs, one
 * row of field references per ID and one result slot per ID. Both iterators walk all entries in
 * the same flat order, so the n-th ID and the n-th reference row belong together. Lookups fill the
 * rows through resultIterator, record outcomes per entry, and getResultIds then joins an entry's
 * results.
 */
package app.idlist;

import records.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IdListBatch {
    private final int totalIdCount;
    private final int batchCount;
    private final List<BatchEntry> entries = new ArrayList<>(100);
    private final int maxPerBatch;

    /**
     * Number of Batch entries in this set.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Returns the total number of IDs in the current batch.
     */
    public int getTotalIds() {
        return totalIdCount;
    }

    /**
     * Returns an iterator of the Source IDs in each item within the the list of queried entries.
     */
    public Iterator<String> idIterator() {
        return new ValueIterator();
    }

    /**
     * Returns an iterator over the field reference rows of each ID in the batch.
     */
    public Iterator<String[]> resultIterator() throws Exception {
        return new RowIterator();
    }

    /**
     * Returns the field reference values of each ID of the entry at the specified index.
     */
    public String[][] getFieldRefs(int entryIndex) {
        return entries.get(entryIndex).refs;
    }

    public String getResultIds(int index) {
        return entries.get(index).joinResults();
    }

    /**
     * Entries are added until a record's list field is null or its IDs would push the running
     * total past maxCountPerBatch. With a cap of 10 and entries of 4, 5 and 3 IDs, the first two
     * are taken (9) and the third stops the loop. A first entry longer than the cap still fits,
     * because BatchEntry cuts it down to the cap. If no entry is accepted, an exception is thrown.
     */
    protected IdListBatch(Record[] sourceData, int startIndex, int maxCountPerBatch, String listField, int listFieldIndex, int fieldReferenceCount) throws Exception {
        maxPerBatch = maxCountPerBatch;
        int totalIdCount = 0;
        for (int i = startIndex; i < sourceData.length; i++) {
            BatchEntry newBatchEntry = new BatchEntry(sourceData[i], listField, maxCountPerBatch, fieldReferenceCount);
            if (newBatchEntry.ids == null || totalIdCount + newBatchEntry.ids.length > maxCountPerBatch)
                break;
            entries.add(newBatchEntry);
            totalIdCount += newBatchEntry.ids.length;
        }
        this.totalIdCount = totalIdCount;
        batchCount = entries.size();
        if (batchCount == 0)
            throw new Exception("ID List: Mapping Empty result set returned during batch processing");
    }

    protected int getIdCount(int parentIndex) {
        return entries.get(parentIndex).ids.length;
    }

    protected int totalIdCount() {
        return totalIdCount;
    }

    protected BatchEntry getEntry(int index) {
        return entries.get(index);
    }

    protected boolean isOverflow(int index) {
        return entries.get(index).overflow;
    }

    /**
     * Yields each ID of each entry in order, skipping entries that have no IDs; the constructor's
     * advance call positions it on the first ID.
     */
    private class ValueIterator implements Iterator {
        private int entryIndex = 0;
        private int valueIndex = -1;
        private final int entryCount = entries.size();
        private BatchEntry currentEntry = entryCount == 0 ? null : entries.get(0);

        private ValueIterator() {
            advance();
        }

        @Override
        public boolean hasNext() {
            // The entry bound is checked first, so currentEntry, which is null after the last
            // entry, is never read.
            return entryIndex < entryCount && valueIndex < currentEntry.ids.length;
        }

        public String nextValue() {
            String val = currentEntry == null ? null : currentEntry.ids[valueIndex];
            advance();
            return val;
        }

        /**
         * When the current entry has no further ID, this steps to the next entry, resets
         * valueIndex to -1 and loops, so entries with no IDs are passed over. Past the last entry,
         * currentEntry becomes null and entryIndex equals entryCount.
         */
        private void advance() {
            if (entryIndex < entryCount) {
                while (valueIndex + 1 >= currentEntry.ids.length) {
                    ++entryIndex;
                    valueIndex = -1;
                    if (entryIndex < entryCount) {
                        currentEntry = entries.get(entryIndex);
                        if (entryIndex < entryCount && valueIndex < currentEntry.ids.length)
                            continue; // Next Entry
                        return;
                    } else {
                        currentEntry = null; // End
                        return;
                    }
                }
                ++valueIndex;
            }
        }

        @Override
        public Object next() {
            return nextValue();
        }
    } // ValueIterator Class

    /**
     * Holds one source record's ID list and its lookup state; ids, refs and results have the same
     * length and share each index.
     */
    protected class BatchEntry {
        private final String[] ids;
        private final String[][] refs;
        private final String[] results;
        private String pendingIds = "";
        private boolean overflow = false;
        private String notFoundIds = "";
        private String matchedIds = "";

        protected BatchEntry(Record sourceEntry, String sourceField, int maxListSize, int fieldReferenceCount) {
            String srcVal = sourceEntry.getText(sourceField);
            if (srcVal == null) {
                ids = null;
                results = null;
                refs = null;
            } else {
                // Splitting with a limit of maxListSize + 1 caps the number of pieces. With a
                // maximum of 3, a,b,c,d,e yields a, b, c and d,e, so the list is cut to a, b, c
                // and marked as overflow.
                String[] idList = sourceEntry.getText(sourceField).split(",", maxListSize + 1);
                if (idList.length > maxListSize) {
                    overflow = true;
                    ids = Arrays.copyOf(idList, maxListSize);
                } else if (idList[0].isEmpty()) {
                    ids = new String[0]; // Empty List (Value exists but has not entry)
                } else {
                    ids = idList;
                }
                refs = new String[ids.length][fieldReferenceCount];
                results = new String[ids.length];
            }
        }

        protected String getId(int index) {
            return ids[index];
        }

        protected void markNotFound(int listIndex) {
            results[listIndex] = null;
            notFoundIds += (notFoundIds.isEmpty() ? "" : ",") + ids[listIndex];
        }

        /**
         * Stores the chosen ID as the result and records the source ID in the matched list;
         * setResultId only stores the result.
         */
        protected void markMatched(String firstID, int listIndex) {
            results[listIndex] = firstID;
            matchedIds += (matchedIds.isEmpty() ? "" : ",") + ids[listIndex];
        }

        protected void setResultId(String id, int listIndex) {
            results[listIndex] = id;
        }

        protected boolean hasNotFound() {
            return !notFoundIds.isEmpty();
        }

        protected boolean hasMatched() {
            return !matchedIds.isEmpty();
        }

        protected String getNotFoundIds() {
            return notFoundIds;
        }

        protected String getMatchedIds() {
            return matchedIds;
        }

        /**
         * Joins the non-null results with commas, so results x, null, y give x,y. Returns null
         * when there are no slots or every slot is null.
         */
        protected String joinResults() {
            if (results.length == 0)
                return null;

            StringBuilder str = new StringBuilder(results.length * 33);
            for (String s : results) {
                if (s != null)
                    str.append(s).append(",");
            }
            if (str.length() == 0)
                return null;

            return str.substring(0, str.length() - 1);
        }

        protected boolean isOverflow() {
            return overflow;
        }
    }

    /**
     * Walks the reference rows with the same stepping as ValueIterator; since refs has one row per
     * ID, the n-th row returned pairs with the n-th ID.
     */
    private class RowIterator implements Iterator<String[]> {
        private int entryIndex = 0;
        private int valueIndex = -1;
        private final int entryCount = entries.size();
        private BatchEntry currentEntry = entryCount == 0 ? null : entries.get(0);

        private RowIterator() {
            advance();
        }

        @Override
        public boolean hasNext() {
            return entryIndex < entryCount && valueIndex < currentEntry.refs.length;
        }

        public String[] nextRow() {
            String[] val = currentEntry == null ? null : currentEntry.refs[valueIndex];
            advance();
            return val;
        }

        private void advance() {
            if (entryIndex < entryCount) {
                while (valueIndex + 1 >= currentEntry.refs.length) {
                    ++entryIndex;
                    valueIndex = -1;
                    if (entryIndex < entryCount) {
                        currentEntry = entries.get(entryIndex);
                        if (entryIndex < entryCount && valueIndex < currentEntry.refs.length)
                            continue; // Next Entry
                        return;
                    } else {
                        currentEntry = null; // End
                        return;
                    }
                }
                ++valueIndex;
            }
        }

        @Override
        public String[] next() {
            return nextRow();
        }
    } // RowIterator Class
}
