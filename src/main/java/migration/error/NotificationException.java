/*
 * Checked exception whose only content is the message handed to Exception.
 */
package migration.error;

public class NotificationException extends Exception {
	public  NotificationException(String msg)  {
		super(msg);
	}
}
