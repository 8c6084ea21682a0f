/*
 * Caches one MappingProcessor per data mapping definition identifier for an execution, building
 * each lazily from the execution's project settings and identifier mappings. getOrCreate returns
 * the cached processor or builds and stores a new one. remove and clear drop entries outright.
 * discardIfUnused drops a candidate only after a project check, and removeAndClose resets the
 * processor it drops.
 */
package app.execution;

import app.convert.ValueTransformer;
import app.form.FormCache;
import mapping.AppSettings;
import mapping.DataMappingDefinition;
import mapping.ProjectModel;
import migration.MigrationServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Execution cache of mapping processors, keyed by data mapping definition identifier
 */
public class StepCache {

    // Mapping processors by definition identifier
    private final Map<String, MappingProcessor> factories;

    // Server connections
    private final MigrationServer sourceServer;
    private final MigrationServer targetServer;

    // Project settings
    private final AppSettings settings;

    // Form cache used for this migration
    // ========================================================================
    private final FormCache context;

    // Identifier mapping caches used for this migration
    // ========================================================================
    private final IdMappingCaches stepFactory;

    /**
     * Reads the identifier mappings, source cache, connections and project settings from exec
     * once, at construction.
     */
    public StepCache(Execution exec) throws Exception {
        this.stepFactory = exec.getIdMappings();
        this.context = exec.getSourceCache();
        this.sourceServer = exec.getTargetConnection();
        this.targetServer = exec.getTargetConnection();
        factories = new HashMap<>();
        settings = exec.getProject().getState();
    }

    public MappingProcessor findFactory(String identifier) {
        return factories.get(identifier);
    }

    /**
     * Keyed only by definition identifier, so a later call with a different transformer for the
     * same identifier still gets the first processor built.
     */
    public MappingProcessor getOrCreate(DataMappingDefinition definition, ValueTransformer transformer) throws Exception {
        MappingProcessor factory = factories.get(definition.getIdentifier());
        if (factory == null) {
            factory = new MappingProcessor(transformer, transformer.getConfiguration(),
                    settings, stepFactory, definition);
            factories.put(definition.getIdentifier(), factory);
        }
        return factory;
    }

    /**
     * Drops the entry without resetting the processor, unlike removeAndClose.
     */
    public void remove(String identifier) {
        factories.remove(identifier);
    }

    public void clear() {
        factories.clear();
    }

    /**
     * Removes the candidate only if it is cached and project.validateFrom returns false for it,
     * given an empty string, a fresh list and currentDmd. Returns true only when an entry was
     * actually removed.
     */
    public boolean discardIfUnused(ProjectModel project, DataMappingDefinition currentDmd, DataMappingDefinition removeCandidateDMD) {
        if (factories.containsKey(removeCandidateDMD.getIdentifier())) {
            if (project.validateFrom(removeCandidateDMD, "", new ArrayList<>(), currentDmd, true) == false) {
                factories.remove(removeCandidateDMD.getIdentifier());
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the removed processor before returning true. A false result means nothing was cached
     * under that identifier.
     */
    public boolean removeAndClose(DataMappingDefinition dmd) {
        MappingProcessor removed = factories.remove(dmd.getIdentifier());
        if (removed != null) {
            removed.reset();
            return true;
        } else {
            return false;
        }
    }
}
