/*
 * Mapping-level failure whose message names the source form, the target form and the step, then
 * adds the given message or the cause's text when no message was supplied.
 */
package migration.error;

public class MappingTerminatedException extends MigrationException {
	private final String sourceForm;
	private final String targetForm;

	public MappingTerminatedException(String msg, String step, String targetForm, String sourceForm, Throwable source) {
		super(step, msg, source);
		this.targetForm = targetForm;
		this.sourceForm = sourceForm;

	}

	@Override
	public String getMessage() {
		// Forms are formatted as given, so a null form prints as "null", for example "Migration of
		// null->B was terminated at X step".
		StringBuilder builder = new StringBuilder(String.format("Migration of %s->%s was terminated at %s step%n", sourceForm, targetForm, step));

		if (super.getMessage() != null)
			builder.append(super.getMessage());
		else
			builder.append(super.getCause().toString());

		return builder.toString();
	}


}
