/*
 * Manages the on-disk ID mapping file for one mapping through a CacheNames object. The object is
 * built from the project's ID cache directory, both form names, the mapping identifier and the
 * alternate-source-ID setting, and is registered in the shared ID cache on construction and again
 * on reset. execute opens the file, refreshes or rebuilds it from the source connection when
 * needed, and reports it loaded. cleanup drops the reference, so reset must run before execute can
 * run again.
 */
package migration.keymap;

import app.deletion.DmdMigrationStep;
import keycache.CacheNames;
import mapping.KeyMapping;
import migration.error.MigrationException;

public class LoadIdMappingStep extends AbstractMappingStep {
	private CacheNames idMappingCache2;
	private int pendingCount = 0;
	private final KeyMapping mappingSettings;

	public LoadIdMappingStep(DmdMigrationStep parentStep) throws Exception {
		super(parentStep);

		this.mappingSettings = parentStep.getDefinition().getKeyMapping();

		// The alternate-source-ID flag is fixed into the file object here; execute reads the same
		// flag from the settings to choose between refreshing and rebuilding.
		this.idMappingCache2 = new CacheNames(this.context.getProject().getIdCacheDirectory(), sourceForm.getName(), targetForm.getName(), parentStep.getDefinition().getIdentifier(),
				parentStep.getDefinition().getKeyMapping().isAlternateSourceIdCollected());
		this.idMappingCache.addCache(this.idMappingCache2);
	}

	@Override
	public double getWeight() {
		return 0.1;
	}

	@Override
	public boolean execute() throws Exception {
		try {
			this.idMappingCache2.open();

			// If the file does not exist after open, nothing is built here, yet the step still
			// logs it as loaded.
			if (this.idMappingCache2.exists()) {
				// With alternate source IDs collected, an existing file is refreshed whenever it
				// is not already loaded. Without them, it is rebuilt only when stale and
				// non-empty, so a stale file with 0 entries is left unchanged.
				if (this.mappingSettings.isAlternateSourceIdCollected() && !this.idMappingCache2.isLoaded()) {
					this.progress.setValue(0.1);

					this.log(String.format("Updating ID Mapping File...This may take some time. [%d entries]", this.idMappingCache2.getEntryCount()));
					this.idMappingCache2.refreshFrom(this.sourceConnection, this.mappingSettings);
				} else if (!this.mappingSettings.isAlternateSourceIdCollected()) {
					if (this.idMappingCache2.isStale() && (this.idMappingCache2.getEntryCount() > 0)) {
						this.progress.setValue(0.1);

						this.log(String.format("Updating ID Mapping File...This may take some time. [%d entries]", this.idMappingCache2.getEntryCount()));
						this.idMappingCache2.rebuildFrom(this.sourceConnection, this.mappingSettings);
					}
				}
			}

			this.progress.setValue(1);

			this.log(String.format("ID Mapping File %s loaded", this.idMappingCache2.toString()));

			return true;
		} catch (Exception ex) {
			// Any failure, including one from open, becomes a mapping-level error that keeps the
			// original message and cause.
			throw this.createException(MigrationException.ErrorLevel.MAPPING_LEVEL, String.format("Failed to retrieve the ID Mapping Cache for %s -> %s%n%s", sourceForm.getName(), targetForm.getName(), ex.getMessage()), null, ex);
		}
	}

	@Override
	public String getStepName() {
		return "Load Record ID Mappings";
	}

	@Override
	protected void cleanup() {
		// Reset must create a new file object before another execute, otherwise execute would
		// dereference null.
		idMappingCache2 = null;
	}

	@Override
	public void reset() throws Exception {
		super.reset();
		// Builds a new file object with the same inputs as the constructor and registers it in the
		// shared cache.
		this.idMappingCache2 = new CacheNames(this.context.getProject().getIdCacheDirectory(), sourceForm.getName(), targetForm.getName(), this.parentStep.getDefinition().getIdentifier(),
				this.parentStep.getDefinition().getKeyMapping().isAlternateSourceIdCollected());
		this.idMappingCache.addCache(this.idMappingCache2);

	}

	@Override
	public String toString() {
		return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
	}
}
