package UI;

import mapping.ConnectParameters;
import mapping.Project;

/**
 * Controller of a connection properties pane (Remedy, ServiceNow, Oracle, SQL Server) in the project properties.
 */
public interface ConnectionController {

    public void setTitle(String title);

    /**
     * Show the connection's parameters in the pane.
     */
    public void showConnection(ConnectParameters.ConnectionRole role, ConnectParameters parameters, Project project, boolean loadAuthentication);

    /**
     * @return New connection parameters built from the pane's values
     */
    public ConnectParameters collectConnection(Project project, ConnectParameters.ConnectionRole role, boolean loadAuthentication);

    /**
     * @return The connection parameters shown
     */
    public ConnectParameters getConnection();

    public void setEditable(boolean canChange);

    /**
     * @return Whether the server differs from the one shown
     */
    public boolean isChanged();

    public boolean isSaveAuthentication();

    public boolean isAuthenticationChanged();

    /**
     * Check the pane's values, showing what is wrong.
     *
     * @param sourceMsg Names the connection in messages
     * @return Whether the values are valid
     */
    public boolean validateConnection(String sourceMsg);

    /**
     * @return Whether the connection can't be changed; no pane restricts that
     */
    public default boolean isReadOnly() {
        return false;
    }
}
