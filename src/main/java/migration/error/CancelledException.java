/*
 * Carries no data; it extends Throwable directly, so a catch (Exception) block does not catch it.
 */
package migration.error;

public class CancelledException extends Throwable {
	public  CancelledException()	{
	}
}
