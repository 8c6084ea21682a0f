/*
 * Throwable rather than Exception; its text is only in the public field, because nothing is passed
 * to super, so getMessage returns null.
 */
package migration.error;

public class FailureException extends Throwable {
	public final String message;

	public FailureException(String msg)	{
		this.message = msg;
	}
}
