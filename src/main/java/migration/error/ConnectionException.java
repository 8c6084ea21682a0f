/*
 * Extends Throwable directly, so catch (Exception) misses it, and it carries only the target id it
 * was given.
 */
package migration.error;

public class ConnectionException extends Throwable {
	public final String targetId;

	public  ConnectionException(String targetId)	{
		this.targetId = targetId;
	}
}
