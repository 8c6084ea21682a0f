/*
 * Base for steps that work on a single mapping definition. The constructor looks up the source and
 * target forms through the object caches and throws if either one is missing. The mapping name is
 * taken from the definition's identifier. createException then tags every error with the step name
 * and both forms.
 */
package migration.keymap;

import app.deletion.ChildStep;
import app.deletion.DmdMigrationStep;
import app.deletion.MigrationStep2;
import app.form.Form;
import migration.error.MigrationException;

public abstract class AbstractMappingStep extends ChildStep {
	protected final Form targetForm;
	protected final Form sourceForm;
	protected final String mappingName;

	public AbstractMappingStep(DmdMigrationStep parentStep) throws Exception {
		// Every subclass registers under this same step type, whatever it actually does.
		super(parentStep, MigrationStep2.StepType.INITIALISE_KEY_CACHE);

		sourceForm = sourceObjectCache.findForm(parentStep.getDefinition().getSourceForm());
		if (sourceForm == null)
			throw new Exception(sourceObjectCache.translate("Source [#Form#] does not exist on Server"), null);

		targetForm = targetObjectCache.findForm(parentStep.getDefinition().getTargetForm());
		if (targetForm == null)
			throw new Exception(targetObjectCache.translate("Target [#Form#] does not exist on Server"), null);

		// Subclasses use this as a key in the shared caches, for example to register or remove
		// their own entries.
		mappingName = parentStep.getDefinition().getIdentifier();
	}

	@Override
	protected MigrationException createException(MigrationException.ErrorLevel errorLevel, String msg, String id, Throwable source)	{
		// Safe to dereference both forms here, because the constructor has already thrown if
		// either lookup returned null.
		return buildException(errorLevel, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
	}



}
