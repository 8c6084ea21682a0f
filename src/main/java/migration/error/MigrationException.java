/*
 * Base for migration failures that stores the step name used in subclass messages; its constructor
 * is protected, and the nested enum grades severity.
 */
package migration.error;

public class MigrationException extends Exception {
	public enum ErrorLevel {
		FATAL,
		MAPPING_LEVEL,
		ENTRY_LEVEL
	}

	protected final String step;

	protected MigrationException(String step, String msg, Throwable source) {
		super(msg, source);
		this.step = step;
	}
}
