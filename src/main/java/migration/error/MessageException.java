/*
 * Checked exception whose only content is the message passed to Exception.
 */
package migration.error;

public class MessageException extends Exception {
	public  MessageException(String msg)  {
		super(msg);
	}
}
