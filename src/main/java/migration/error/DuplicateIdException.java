/*
 * Throwable that carries up to two identifiers. Each constructor sets the fields it is given and
 * leaves the others null, so callers must null-check both fields before using them.
 */
package migration.error;

public class DuplicateIdException extends Throwable {
	public final String duplicateTargetId;
	public final String duplicateSourceId;

	public DuplicateIdException() {
		this.duplicateTargetId = null;
		this.duplicateSourceId = null;
	}

	public DuplicateIdException(String duplicateTargetId) {
		this.duplicateTargetId = duplicateTargetId;
		this.duplicateSourceId = null;
	}

	public DuplicateIdException(String duplicateTargetId, String duplicateSourceId) {
		this.duplicateTargetId = duplicateTargetId;
		this.duplicateSourceId = duplicateSourceId;

	}
}
