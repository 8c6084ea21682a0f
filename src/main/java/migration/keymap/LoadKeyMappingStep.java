/*
 * Loads key data from the target server into a KeyMappingCache for one mapping definition. The
 * constructor validates the key mapping, counts target records, collects the key target fields and
 * the shared fields, gets a transform processor, and creates and registers the cache. When the
 * settings ask for loading, execute pages every target entry into one RecordSet and feeds it to
 * the cache, retrying on connection errors, then builds indexes. Otherwise it only initialises
 * empty maps. cleanup drops the cache and processor, and reset recreates both.
 */
package migration.keymap;

import app.convert.ValueTransformer;
import app.deletion.DmdMigrationStep;
import app.execution.MappingProcessor;
import app.form.FieldDef;
import diagnostics.LogEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.KeyMapping;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.error.FatalMigrationException;
import migration.error.MigrationException;
import keycache.KeyMappingCache;
import records.RecordSet;

public class LoadKeyMappingStep extends AbstractMappingStep {
	public static final int RETRY_LIMIT = 1;

	private KeyMappingCache keyMappingCache;
	private final LinkedHashMap<String, FieldDef> targetFields;
	private final List<String> keyFieldNames;
	private final KeyMapping settings;
	private int recordCount;
	/**
	 * Capacity hint passed to initMaps when the cache is not loaded from the server.
	 */
	private final int initialSize;
	private MappingProcessor dataSource;
	private final LinkedHashMap<String, FieldDef> sourceFields;
	private final DataMappingDefinition stepConfig;

	public LoadKeyMappingStep(DmdMigrationStep parentStep, int initialSize) throws Exception {
		super(parentStep);

		this.stepConfig = parentStep.getDefinition();

		this.initialSize = initialSize;

		List<LogEntry> errors = new ArrayList<>();
		// The validation messages are prefixed with the target form in brackets; only the first
		// collected error is reported.
		if (!stepConfig.getKeyMapping().collectErrors(errors, String.format("[%s]", stepConfig.getTargetForm())))
			throw new FatalMigrationException(getStepName(), errors.get(0).getMessage(), null);

		try {
			// The count is narrowed to int; it sizes the RecordSet and is the denominator of
			// retrieval progress.
			recordCount = (int) targetConnection.countQualified(targetForm.getName(), (MigrationServer.QueryContext)null);
		} catch (Exception ex) {
			throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] Unable to obtain the record count for %s on server %s ", stepConfig.getIdentifier(), stepConfig.getTargetForm(), targetConnection.getConnectionString())), ex);
		}

		targetFields = new LinkedHashMap<>();
		// Despite the field name, these are the target form's fields that match the definition's
		// shared field names.
		sourceFields = targetForm.getFieldsByName(stepConfig.getSharedFieldNames());

		if (stepConfig.getKeyMapping().getMappingFields().size() == 0)
			throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] No Key Mappings selected", stepConfig.getIdentifier())), null);

		// Each key field must appear in the field mappings and be enabled, or the "has not been
		// mapped" error is raised, even for a mapped but disabled field. It must also exist on the
		// target form.
		for (FieldMapping mapping : this.stepConfig.getKeyMapping().getMappingFields())
			if (stepConfig.getFieldMappings().containsTarget(mapping.getTargetField()) && mapping.isEnabled()) {
				FieldDef targetField = targetForm.getField(mapping.getTargetField());
				if (targetField != null)
					targetFields.put(targetField.getName(), targetField);
				else
					throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] Key Mapping #Field# %s does not exist on target #Form#", stepConfig.getIdentifier(), mapping.getTargetField())), null);
			} else
				throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] #Field# %s referenced in the Key Mapping has not been mapped", stepConfig.getIdentifier(), mapping.getTargetField())), null);

		// Collects the target field of every field mapping, not only the key fields; this list is
		// passed to buildIndexes and initMaps.
		keyFieldNames = new ArrayList<>();

		for (FieldMapping mapping : stepConfig.getFieldMappings().asList())
			keyFieldNames.add(mapping.getTargetField());

		settings = stepConfig.getKeyMapping();

		// The processor is shared through the context's transform factories and is built with the
		// fetch mode resolved by getFetchMode.
		this.dataSource = this.context.getTransformFactories().getOrCreate(stepConfig, ValueTransformer.create(this.context, this.getFetchMode()));

		this.keyMappingCache = this.createKeyMappingCache();

	}

	@Override
	public double getWeight() {
		// Weight is 2 only when the cache will be loaded from the server; otherwise the step does
		// almost no work.
		return ((settings != null) && settings.isLoadCache()) ? 2 : 0;
	}

	@Override
	public boolean execute() throws Exception {
		int retryCount = 0;

		if (settings.isLoadCache())
			while (true) {
				try {
					RecordSet data;
					data = retrieveKeyData();
					keyMappingCache.loadTargets(data, false, sourceFields.keySet(), targetFields.keySet());

				} catch (InterruptedException ie) {
					throw ie;
				} catch (ServerConnectException connectError) {
					// Connection failures are handled here rather than by the general handler, so
					// they get the retry-or-abort decision instead of an immediate mapping-level
					// error.
					switch (handleConnectionError("Connection Error While Retrieving Records", connectError, retryCount)) {
						case RETRY: {
							retryCount++;
							logDebug(String.format("Error while building Key Mapping Cache [%s->%s]. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()));
							break;
						}
						case ABORT:
							throw createException(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to build Key Mapping Cache after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
						// Leaves the switch without counting a retry; the loop repeats if the
						// cache is still not loaded.
						default: {
							break;
						}
					}
				} catch (Exception ex) {
					// Any other failure ends the loop as a mapping-level error that keeps the
					// original message.
					throw createException(MigrationException.ErrorLevel.MAPPING_LEVEL, String.format("Failed to retrieve the ID Mapping Cache for %s -> %s%n%s", sourceForm.getName(), targetForm.getName(), ex.getMessage()), null, ex);
				}

				// The loop ends only once the cache reports loaded; indexes are built after that,
				// from the source, target and all mapped field names.
				if (keyMappingCache.isLoaded()) {
					keyMappingCache.buildIndexes(sourceFields.keySet(), targetFields.keySet(), keyFieldNames);
					break;
				}
			}
		else
			keyMappingCache.initMaps(initialSize, sourceFields.keySet(), targetFields.keySet(), keyFieldNames);

		// The cache was already registered on creation; it is registered again here after loading
		// or initialising.
		idMappingCache.addCache(keyMappingCache);

		progress.set(1d);

		log("Key Mapping Cache Loaded");

		return true;
	}

	@Override
	public String getStepName() {
		return "Load Key Mapping Data";
	}

	@Override
	protected void cleanup() {
		this.keyMappingCache = null;
		this.dataSource = null;
		// Releases the shared transform factory entry for this mapping; reset obtains a new
		// processor and a new cache.
		this.context.getTransformFactories().remove(this.mappingName);

	}

	@Override
	public void reset() throws Exception {
		super.reset();
		this.dataSource = this.context.getTransformFactories().getOrCreate(stepConfig, ValueTransformer.create(this.context, this.getFetchMode()));
		this.keyMappingCache = this.createKeyMappingCache();
	}

	private RecordSet retrieveKeyData() throws Exception {
		int lastRetrieveIndex = 0;
		// Target fields come first and shared fields follow; a name present in both keeps its
		// target position but takes the shared map's FieldDef.
		LinkedHashMap<String, FieldDef> allFields = new LinkedHashMap<>(targetFields);
		allFields.putAll(this.sourceFields);

		RecordSet data = new RecordSet(new ArrayList<>(allFields.keySet()), recordCount);
		RecordSet batch = null;

		MigrationServer tgtServer = targetConnection;

		this.log(String.format("[%s] Retrieval of Key Data from Target '%s' Started...", mappingName, targetForm.toString()));

		do {
			// Cancellation is checked before each page, so it takes effect between batches.
			checkCancelled();

			try {
				// The server's getMaxFieldLength value serves as the page size, and
				// lastRetrieveIndex is the offset. With a size of 100 and 250 records, the batches
				// are 100, 100 and 50, and the short batch stops the loop.
				batch = tgtServer.queryEntries(targetForm, null, lastRetrieveIndex, tgtServer.getMaxFieldLength(), allFields);
			} catch (Exception ex) {
				throw ex;
			}

			if (batch != null) {
				data.addAll(batch);
				lastRetrieveIndex += batch.size();

				// Only a full batch means more may follow; it also triggers the progress update,
				// for example 100/250 = 0.4, then 200/250 = 0.8.
				if (batch.size() == tgtServer.getMaxFieldLength()) {
					// A record count of 0 or less would divide by zero, so progress stays at 0 in
					// that case.
					progress.setValue(recordCount <= 0 ? 0 : (double) lastRetrieveIndex / recordCount);
					this.log(String.format(tgtServer.resolveTokens("Retrieval from [#Form#] %s. %d of %d records retrieved"), targetForm.toString(), lastRetrieveIndex, recordCount));
				}
			}

		} while ((batch != null) && (batch.size() == tgtServer.getMaxFieldLength()));

		progress.setValue(1d);

		log(String.format("### Retrieval from '%s' Complete. Records Retrieved: %d", targetForm.toString(), data.size()));

		return data;
	}

	@Override
	public String toString() {
		return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
	}

	// DEFAULT falls back to the globally configured method
	public final MigrationServer.MigrationMethod getFetchMode() {
		return this.stepConfig.getMigrateMethod() == MigrationServer.MigrationMethod.DEFAULT ? migrationOptions.getMigrateMethod() : this.stepConfig.getMigrateMethod();
	}

	private KeyMappingCache createKeyMappingCache() throws Exception {
		KeyMappingCache cache = new KeyMappingCache(sourceConnection, targetConnection, this.sourceForm.getName(), targetForm.getName(), this.mappingName, this.settings, this.dataSource);
		// The cache is registered as soon as it is created, so it is visible in the shared cache
		// before execute loads any data.
		this.idMappingCache.addCache(cache);
		return cache;
	}
}
