package app.execution;

import diagnostics.Logger;
import mapping.ProjectModel;
import mapping.DataMappingDefinition;
import mapping.Project;
import mapping.ProjectRef;
import keycache.BaseCache;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains the ID mapping caches of an execution, keyed by their sanitised identifier.
 *
 */
public class IdMappingCaches {

    private final Map<String,BaseCache> caches;
    private final Project dataSource;

    /**
     * Creates an empty set of ID mapping caches
     * @param execution   the execution whose project is kept as data source
     */
    public IdMappingCaches(Execution execution) {
        caches = new HashMap<>();
        this.dataSource = execution.getProject() ;
    }
    
    /**
     * Returns an existing cache for the given identifier
     * @param cacheIdentifier id of cache to find
     * @return the cache with this id or null if there is none
     * @throws Exception if an error occurs
     */

    public BaseCache getCache(String cacheIdentifier) throws Exception {
        BaseCache idMappingCache;
        idMappingCache = caches.get(FileUtils.sanitizeFileName(cacheIdentifier));
        return idMappingCache;
    }

    /**
     * Closes and removes all caches from this execution.
     */
    public void closeAll() throws Exception {
        for (BaseCache idMap : caches.values()) {
            idMap.close();
        }
        caches.clear();
    }

    /**
     * Adds the cache to the collection of caches in this instance
     * @param cache to add
     */
    public void addCache(BaseCache cache) {
        caches.put(FileUtils.sanitizeFileName(cache.getIdentifier()), cache);
    }

    /**
     * Removes and closes the cache of removeCandidateDMD if the project finds no references to it.
     * @param project used to look up references to the mapping
     * @param currentDmd the current dmd
     * @param removeCandidateDMD the dmd whose cache may be removed
     * @return a boolean set true if a cache has been removed
     */
    public boolean releaseCacheIfUnused(ProjectModel project, DataMappingDefinition currentDmd, DataMappingDefinition removeCandidateDMD) {
        List<ProjectRef> references = new ArrayList<>();
        String key = FileUtils.sanitizeFileName(removeCandidateDMD.getIdentifier());
        if (caches.containsKey(key)) {
            if (!project.validateFrom(removeCandidateDMD, "",  references, currentDmd, true)) {

                BaseCache removeCache = caches.remove(key);
                try {
                    if (removeCache != null) {
                        removeCandidateDMD.getLog().logFormat(Logger.LogLevel.DETAIL, "Removing ID Mapping Cache %s", removeCandidateDMD.getIdentifier());
                        removeCache.close();
                    }
                } catch (Exception ex) {
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
