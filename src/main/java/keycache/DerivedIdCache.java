package keycache;

import mapping.KeyMapping;
import migration.error.CancelledException;
import migration.error.ConnectionException;
import migration.error.DuplicateIdException;
import records.Record;

/**
 * ID mapping cache of a form mapping whose key mapping is derived from another form mapping: the source ids of this
 * form mapping are resolved through the key mapping cache of the other one.
 */
public class DerivedIdCache extends BaseCache {

    private KeyMappingCache keyMappingCache;
    private final KeyMapping keyMapping;

    /**
     * @param keyMappingCache the key mapping cache of the form mapping the key mapping is derived from
     * @param identifier      the identifier of this form mapping
     * @param keyMapping      the key mapping of this form mapping
     */
    public DerivedIdCache(BaseCache keyMappingCache, String identifier, KeyMapping keyMapping) {
        super(keyMappingCache.sourceForm, keyMappingCache.targetForm, identifier);
        this.keyMappingCache = (KeyMappingCache) keyMappingCache;
        this.keyMapping = keyMapping;
    }

    public void setKeyMappingCache(KeyMappingCache keyMappingCache) {
        this.keyMappingCache = keyMappingCache;
    }

    /**
     * @param sourceId the id of the source record
     * @return the id of the matching target record
     * @throws CancelledException when there is no match
     */
    public String getTargetId(String sourceId) throws Exception, CancelledException {
        try {
            return keyMappingCache.lookupTargetId(sourceId,
                    keyMapping.getMultiMatchAction() == KeyMapping.MultiMatchAction.Use_First);
        } catch (DuplicateIdException ex) {
            throw new Exception(String.format("Source record %s matches more than one target record", sourceId));
        } catch (ConnectionException ex) {
            throw new Exception(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean isLoaded() {
        return keyMappingCache.isLoaded();
    }

    @Override
    public boolean loadEntry(String sourceId, Record entry) throws Exception {
        return keyMappingCache.loadEntry(sourceId, entry);
    }

    @Override
    public int getLoadOrder() throws Exception {
        return keyMappingCache.getLoadOrder() + 1;
    }

    /**
     * The wrapped cache belongs to its own form mapping and is reset there.
     */
    @Override
    public void reset() throws Exception {
    }
}
