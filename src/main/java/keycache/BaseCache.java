package keycache;

import records.Record;

/**
 * Base of the ID mapping caches of an execution: each cache finds the target record of a source record for one form
 * mapping, whose identifier names the cache.
 */
public abstract class BaseCache {

    protected final String sourceForm;
    protected final String targetForm;
    private final String identifier;

    /**
     * @param sourceForm the source form of the form mapping
     * @param targetForm the target form of the form mapping
     * @param identifier the identifier of the form mapping that owns the cache
     */
    protected BaseCache(String sourceForm, String targetForm, String identifier) {
        this.sourceForm = sourceForm;
        this.targetForm = targetForm;
        this.identifier = identifier;
    }

    /**
     * @return the identifier of the form mapping that owns the cache
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the name of the target form whose records the cache maps to
     */
    public String getFormName() {
        return targetForm;
    }

    public abstract boolean isLoaded();

    public abstract boolean loadEntry(String sourceId, Record entry) throws Exception;

    public abstract int getLoadOrder() throws Exception;

    public abstract void reset() throws Exception;

    /**
     * Records a target record that has been written for a source record.
     * @param sourceId the id of the source record
     * @param written  the target record written
     */
    public void store(String sourceId, Record written) throws Exception {
        loadEntry(sourceId, written);
    }

    /**
     * Releases the cache at the end of an execution.
     */
    public void close() throws Exception {
        reset();
    }
}
