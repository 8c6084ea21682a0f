/*
 * Entry-level migration failure whose message reports the entry id, the step and whichever forms
 * are known, followed by the wrapped message or the cause.
 */
package migration.error;

public class EntryMigrationException extends MigrationException {
	private final String sourceForm;
	private final String targetForm;
	private final String sourceId;

	public EntryMigrationException(String msg, String step, String targetForm, String sourceForm, String sourceId, Throwable source) {
		super(step, msg, source);
		this.targetForm = targetForm;
		this.sourceForm = sourceForm;
		this.sourceId = sourceId;

	}

	@Override
	public String getMessage() {
		StringBuilder builder = new StringBuilder();

		// Without a source id, the header leaves out the entry identifier but still names the
		// step.
		if (sourceId != null)
			builder.append(String.format("Migration of Entry %s failed in %s step and has been skipped%n", sourceId, step));
		else
			builder.append(String.format("Migration of Entry failed in %s step and has been skipped%n", step));

		// If both forms are set the line reads "[Target=A, Source=B]"; if only one is set it shows
		// just that one; if neither is set no bracket line is added.
		if (this.targetForm != null)
			if (this.sourceForm != null)
				builder.append(String.format("[Target=%s, Source=%s]%n", targetForm, sourceForm));
			else
				builder.append(String.format("[Target=%s]%n", targetForm));

		else if (this.sourceForm != null)
			builder.append(String.format("[Source=%s]%n", sourceForm));

		// When the exception was built with a null message, the cause's toString takes its place.
		if (super.getMessage() != null)
			builder.append(super.getMessage());
		else
			builder.append(super.getCause().toString());

		return builder.toString();
	}


}
