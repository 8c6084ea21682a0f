/*
 * Builds a derived key cache for this mapping on top of the key-mapping cache of another,
 * referenced definition. The constructor checks that the reference is selected, defines keys and
 * is enabled, and that its cache is already a KeyMappingCache. It then registers a DerivedIdCache
 * under this mapping's name; reset repeats that registration. execute looks the derived cache up
 * by name and attaches whatever KeyMappingCache is registered for the reference at that moment.
 * The referenced definition's cache must therefore exist before construction and be current by the
 * time execute runs.
 */
package migration.keymap;

import app.deletion.DmdMigrationStep;
import keycache.BaseCache;
import keycache.DerivedIdCache;
import keycache.KeyMappingCache;
import mapping.DataMappingDefinition;
import mapping.KeyMapping;
import migration.error.FatalMigrationException;

public class InitKeyMappingStep extends AbstractMappingStep {
	public final DataMappingDefinition keyMappingSource;

	public InitKeyMappingStep(DmdMigrationStep parentStep) throws Exception {
		super(parentStep);

		keyMappingSource = parentStep.getDefinition().getKeyMapping().getSourceFormMapping();
		// The checks run in order, and the first one that fails aborts with a fatal error naming
		// this mapping.
		if (keyMappingSource == null)
			throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] No Key Mapping Source selected", parentStep.getDefinition().getIdentifier())), null);
		else if (keyMappingSource.getKeyMapping().getKeyType() == KeyMapping.KeyType.None)
			throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] The Key Mapping Source selected does not have key mappings defined", parentStep.getDefinition().getIdentifier())), null);
		else if (!keyMappingSource.isEnabled())
			throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] The Key Mapping Source selected is disabled", parentStep.getDefinition().getIdentifier())), null);
		else  {
			// The referenced cache must already be registered as a KeyMappingCache at construction
			// time; a missing cache or one of another type fails with the same fatal error.
			BaseCache cache = idMappingCache.getCache(keyMappingSource.getIdentifier());
			if ((cache != null) && (cache instanceof KeyMappingCache))
				idMappingCache.addCache(new DerivedIdCache(cache, mappingName, parentStep.getDefinition().getKeyMapping()));
			else
				throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] The Key Mapping Source selected does not have Key Mapping defined, or the defined key mapping does not use Selected Fields.", parentStep.getDefinition().getIdentifier())), null);
		}
	}

	@Override
	public void reset() throws Exception {
		super.reset();
		// Repeats the constructor's check and registration, so each run after a reset gets a new
		// DerivedIdCache.
		BaseCache cache = idMappingCache.getCache(keyMappingSource.getIdentifier());
		if ((cache != null) && (cache instanceof KeyMappingCache))
			idMappingCache.addCache(new DerivedIdCache(cache, mappingName, this.parentStep.getDefinition().getKeyMapping()));
		else
			throw new FatalMigrationException(getStepName(), targetObjectCache.translate(String.format("[%s] The Key Mapping Source selected does not have Key Mapping defined, or the defined key mapping does not use Selected Fields.", parentStep.getDefinition().getIdentifier())), null);
	}

	@Override
	public boolean execute() throws Exception {
		DerivedIdCache derivedCache = (DerivedIdCache)idMappingCache.getCache(mappingName);
		// Rebinds to the KeyMappingCache registered now, not the one checked at construction,
		// because the referenced step may have registered a newer one; the casts fail if either
		// name now holds another cache type.
		derivedCache.setKeyMappingCache((KeyMappingCache)idMappingCache.getCache(keyMappingSource.getIdentifier()));

		// Progress goes straight to complete because there is no incremental work in this step.
		progress.set(1);

		log(String.format("[%s] Derived Key Mapping Cache %s -> %s Ready.", mappingName, sourceForm.toString(), targetForm.toString()));

		return true;
	}

	@Override
	public double getWeight() {
		// Zero weight, compared with 0.1 for loading ID mappings and 0 or 2 for loading key data.
		return 0;
	}

	@Override
	public String getStepName() {
		return "Initialise Key Mapping";
	}

	@Override
	protected void cleanup() {
	}

	@Override
	public String toString() {
		return String.format("%s step [%s->%s]", getStepName(), this.sourceForm.toString(), this.targetForm.toString());
	}

}
