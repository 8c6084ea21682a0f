/*
 * Resolves list-of-ID fields in source records to the matching IDs on the target server, one
 * record index at a time, with results fetched in batches. setData supplies the parallel source
 * and target record arrays. getValue serves an index from the cached batch and calls fetchBatch
 * when the index falls outside it; fetchBatch runs the source lookup and then the target lookup
 * over the same batch. Depending on the configured actions, unmatched or multiply matched IDs
 * become warnings, errors or skips on the target record, and errors and skips are also thrown as
 * exceptions. reset drops the data and the cached batch and resets both lookups.
 */
package app.idlist;

import migration.MigrationServer;
import diagnostics.Logger;
import mapping.FieldMapping2;
import mapping.IdListMapping;
import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import records.Record;

import java.util.ArrayList;
import java.util.List;

public class ListIdMapper {
    /**
     * Cap on list values per entry, passed to the source lookup. getValue reports entries that
     * exceed it as overflow.
     */
    public final int MAX_LIST_VALUES = 200;

    private final SourceIdLookup sourceLookup;
    private final TargetIdLookup targetLookup;


    private final String targetFieldName;

    private Record[] sourceData = null;
    private Record[] targetData = null;

    /**
     * Record index that position 0 of currentBatch corresponds to.
     */
    private int startIndex = 0;
    private IdListBatch currentBatch = null;

    private final IdListMapping.NoMatchAction noMatchAction;
    private final IdListMapping.MultiMatchAction multiMatchAction;
    private final Logger logger;

    public ListIdMapper(
            MigrationServer sourceServer,
            MigrationServer targetServer,
            String sourceForm,
            String targetForm,
            List<FieldMapping2> fieldMappings,
            String sourceFieldName,
            boolean isTempVarSource,
            String targetFieldName,
            IdListMapping.NoMatchAction noMatchAction,
            IdListMapping.MultiMatchAction multiMatchAction) throws Exception {

        List<String> retrieveFields = new ArrayList<>(fieldMappings.size());
        String[] queryFieldNames = new String[fieldMappings.size()];
        // Builds two parallel lists: position k holds the source field to retrieve and the target
        // field to query for mapping k. retrieveFields.size() before the add is that position.
        for (FieldMapping2 r : fieldMappings) {
            queryFieldNames[retrieveFields.size()] = r.getTargetField();
            retrieveFields.add(r.getSourceField());
        }

        this.sourceLookup = SourceIdLookup.create(sourceServer, sourceFieldName, isTempVarSource, sourceForm, retrieveFields, MAX_LIST_VALUES);
        this.targetLookup = TargetIdLookup.create(targetServer, targetForm, targetFieldName, queryFieldNames);
        this.targetFieldName = targetFieldName;
        this.noMatchAction = noMatchAction;
        this.multiMatchAction = multiMatchAction;
        this.logger = sourceServer.getLog();
    }

    public void setData(Record[] sourceDataEntries, Record[] targetDataEntries) {
        this.sourceData = sourceDataEntries;
        this.targetData = targetDataEntries;
        this.startIndex = 0;
    }

    public int fetchBatch(int index) throws Exception {
        // The source lookup decides the batch size from index onward. The target lookup must run
        // afterwards because it assigns target IDs on the same batch object.
        currentBatch = sourceLookup.fetchBatch(sourceData, targetData, index);
        if (logger.isDetailEnabled())
            logger.log(Logger.LogLevel.DETAIL, "List ID Source Lookup Batch Processing of %d entries complete [%d list items]", currentBatch.size(), currentBatch.getTotalIds());
        startIndex = index;
        targetLookup.assignTargets(currentBatch);
        if (logger.isDetailEnabled())
            logger.log(Logger.LogLevel.DETAIL, "List ID Target Lookup Batch Processing of %d entries complete [%d list items]", currentBatch.size(), currentBatch.getTotalIds());

        return currentBatch.size();
    }

    public String getValue(int index) throws Exception, CancelledException, DuplicateIdException {
        // Refetch only when no batch is cached or the index lies outside startIndex to startIndex
        // plus size. With startIndex 100 and 40 entries, indices 100 to 139 are served from the
        // cache and 140 triggers a fetch.
        if (currentBatch == null || index < startIndex || index >= startIndex + currentBatch.size())
            fetchBatch(index);

        String result = currentBatch.getResultIds(index - startIndex);

        // Overflow only adds a warning. The truncated result is still returned.
        if (currentBatch.isOverflow(index - startIndex))
            targetData[index].addWarning(String.format("WARNING [%s] Only the first %d list values were migrated", targetFieldName, MAX_LIST_VALUES));

        // Ignore skips this check. Log_Error and Skip_Record mark the target record and cancel it
        // with CancelledException, while Warning only adds a warning and lets the value through.
        if (noMatchAction != IdListMapping.NoMatchAction.Ignore && currentBatch.getEntry(index - startIndex).hasNotFound()) {
            switch (noMatchAction) {
                case Log_Error:
                    targetData[index].setError(String.format("ERROR [%s]: Source ID List contains an entry or entries that cannot be matched on the target server \n[%s]",
                            targetFieldName,
                            currentBatch.getEntry(index - startIndex).getNotFoundIds()
                    ));
                    throw new CancelledException();
                case Skip_Record:
                    targetData[index].setSkip(String.format("[%s] Source ID List contains an entry or entries that cannot be matched on the target server \n[%s]",
                            targetFieldName,
                            currentBatch.getEntry(index - startIndex).getNotFoundIds()
                    ));
                    throw new CancelledException();
                case Warning:
                    targetData[index].addWarning(String.format("WARNING [%s]: Source ID List contains an entry or entries that cannot be matched on the target server \n[%s]",
                            targetFieldName,
                            currentBatch.getEntry(index - startIndex).getNotFoundIds()
                    ));
                    break;
            }
            // Any action other than Ignore and Warning ends here, including one the switch does
            // not handle.
            if (noMatchAction != IdListMapping.NoMatchAction.Warning)
                throw new CancelledException();

        }

        // Same handling for IDs that match more than one target entry, except that the cancelling
        // cases throw DuplicateIdException. Use_First skips the check and returns the result as it
        // is.
        if (multiMatchAction != IdListMapping.MultiMatchAction.Use_First && currentBatch.getEntry(index - startIndex).hasMatched()) {
            switch (multiMatchAction) {
                case Log_Error:
                    targetData[index].setError(String.format("ERROR [%s]: Source ID List contains an entry or entries that match on more than one entry on the target server \n[%s]",
                            targetFieldName,
                            currentBatch.getEntry(index - startIndex).getMatchedIds()
                    ));
                    throw new DuplicateIdException();
                case Skip_Record:
                    targetData[index].setSkip(String.format("[%s] Source ID List contains an entry or entries that match on more than one entry on the target server \n[%s]",
                            targetFieldName,
                            currentBatch.getEntry(index - startIndex).getMatchedIds()
                    ));
                    throw new DuplicateIdException();
                case Warning:
                    targetData[index].addWarning(String.format("WARNING [%s]: Source ID List contains an entry or entries that match on more than one entry on the target server \n[%s]/",
                            targetFieldName,
                            currentBatch.getEntry(index - startIndex).getMatchedIds()
                    ));
                    break;
            }
        }
        return result;
    }

    /**
     * Clearing currentBatch forces the next getValue to fetch again. setData must be called before
     * further use because both arrays are now null.
     */
    public void reset() {
        sourceData = null;
        targetData = null;
        currentBatch = null;
        sourceLookup.reset();
        targetLookup.reset();
    }
}
