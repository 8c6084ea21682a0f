/*
 * Carries the server whose SOAP document failed to parse; the wrapping constructor builds its
 * message from that server's connection string and the cause's message.
 */
package migration;

/**
 * Thrown when a SOAP document cannot be parsed.
 */
public class SoapParseException extends Exception {
    public final MigrationServer request;

    public SoapParseException(MigrationServer request, Exception ex) {
        super(String.format("Soap Parse Exception %s\n[%s]", request.getConnectionString(), ex.getMessage()), ex);
        this.request = request;
    }

    public SoapParseException(MigrationServer request, String errorTxt) {
        super(errorTxt);
        this.request = request;
    }
}
