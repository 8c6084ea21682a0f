/*
 * Checked exception for a failed connection to a MigrationServer, keeping the server and a noWait
 * flag for the caller.
 */
package migration;

public class ServerConnectException extends Exception {

    public final MigrationServer server;
    public final boolean noWait;

    public ServerConnectException(MigrationServer server, Exception ex) {
        // Server must be non-null here, since its connection string is read to build the message.
        super(String.format("Failure to Connect to Server %s\n[%s]", server.getConnectionString(), ex.getMessage()), ex);
        this.server = server;
        this.noWait = false;
    }

    public ServerConnectException(MigrationServer server, String errorTxt) {
        super(errorTxt);
        this.server = server;
        this.noWait = false;
    }

    /**
     * Only this constructor can set noWait; the other two leave it false.
     */
    public ServerConnectException(MigrationServer server, String errorTxt, boolean noWait) {
        super(errorTxt);
        this.server = server;
        this.noWait = noWait;
    }
}
