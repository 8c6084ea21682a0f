/*
 * Migration failure whose message starts with a "Fatal Error in <step> step" line, followed by the
 * given message or, if that is null, the cause's text.
 */
package migration.error;

public class FatalMigrationException extends MigrationException {

	public FatalMigrationException(String step, String msg, Throwable source) {
		super(step, msg, source);

	}

	@Override
	public String getMessage() {
		StringBuilder builder = new StringBuilder(String.format("Fatal Error in %s step%n", step));

		if (super.getMessage() != null)
			builder.append(super.getMessage());
		else
			builder.append(super.getCause().toString());

		return builder.toString();
	}


}
