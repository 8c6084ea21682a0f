package migration;

/**
 * Thrown when the server times out during an operation
 */
public class ServerTimeoutException extends ServerConnectException {
    public final MigrationServer request;

    public ServerTimeoutException(MigrationServer request, Exception ex) {
        super(request, String.format("Timout on Server during operation\n[%s]", request.getConnectionString()));
        this.request = request;
    }
}
