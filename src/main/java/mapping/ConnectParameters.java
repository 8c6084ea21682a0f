package mapping;

import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.XmlSupport;
import diagnostics.Logger;

/**
 * Base of the parameter sets used to connect to a server (Remedy, ServiceNow, Oracle, SQL Server):
 * the role of the connection in the project, the server type and the credentials.
 */
public abstract class ConnectParameters extends Observable implements ConnectionConfig, ValidationNode {

    /**
     * What the connection is used for.
     */
    public static enum ConnectionRole { SOURCE, TARGET, TEST }

    /**
     * The kind of server connected to.
     */
    public static enum ConnectionType { REMEDY, SNOW, ORACLE, SQL_SERVER }

    /**
     * Values of the ServerType attribute, by ConnectionType.
     */
    private static final String[] SERVER_TYPE_NAMES = { "Remedy", "Service Now", "Oracle DB", "SQL Server DB" };

    /**
     * Owning project (may be null for a connection being tested).
     */
    protected Project project;
    /**
     * Role of the connection in the project.
     */
    protected ConnectionRole role;
    /**
     * Type of server, set by the subclasses.
     */
    protected ConnectionType connectionType;

    /**
     * These stay null when the loading constructor is used, until loadXml or setAuthentication
     * fills them.
     */
    private String userName = null;
    private String password = null;
    private boolean saveAuthentication;

    protected ConnectParameters(Project project, ConnectionRole role, String userName, String password) {
        this.project = project;
        this.role = role;
        this.userName = userName;
        this.password = password;
        // Credentials given directly are not saved with the project unless setAuthentication says
        // so.
        this.saveAuthentication = false;
    }

    /**
     * @param loadAuthentication Whether the user name and password are kept with the project.
     */
    protected ConnectParameters(Project project, ConnectionRole role, boolean loadAuthentication) {
        this.project = project;
        this.role = role;
        this.saveAuthentication = loadAuthentication;
    }

    /**
     * Creates an empty connection of the type named by a ServerType attribute.
     *
     * @return The connection, or null when the server type is not known.
     */
    public static ConnectParameters create(Project project, ConnectionRole role, String serverType, boolean loadAuthentication) {
        ConnectionType type = parseServerType(serverType);
        if (type == null) {
            return null;
        }
        switch (type) {
            case REMEDY:
                return new RemedyConnection(project, role, loadAuthentication);
            case SNOW:
                return new ServiceNowConnection(project, role, loadAuthentication);
            case ORACLE:
                return new OracleConnection(project, role, loadAuthentication);
            // SQL_SERVER is the only constant left for this branch.
            default:
                return new SqlServerConnection(project, role, loadAuthentication);
        }
    }

    /**
     * @param  serverType ServerType attribute or server type label ("Remedy", "Service Now", "Oracle DB", "SQL Server DB").
     *
     * @return The connection type, or null if the text names none.
     */
    public static ConnectionType parseServerType(String serverType) {
        if (serverType == null) {
            return null;
        }
        for (ConnectionType type : ConnectionType.values()) {
            // A match is either the label or the enum name, trimmed and ignoring case. For
            // example, " service now " and "snow" both give SNOW.
            if (SERVER_TYPE_NAMES[type.ordinal()].equalsIgnoreCase(serverType.trim()) || type.name().equalsIgnoreCase(serverType.trim())) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return The label of a server type, as written in the ServerType attribute.
     */
    public static String getServerTypeName(ConnectionType type) {
        // A null type gives an empty label rather than an exception.
        return type == null ? "" : SERVER_TYPE_NAMES[type.ordinal()];
    }

    public ConnectionType getServerType() {
        return connectionType;
    }

    public ConnectionRole getRole() {
        return role;
    }

    /**
     * @return The project that owns this connection.
     */
    public Project getProject() {
        return project;
    }

    /**
     * @return The server type label, used in descriptions.
     */
    public String getName() {
        return getServerTypeName(connectionType);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSaveAuthentication() {
        return saveAuthentication;
    }

    /**
     * Takes the credentials of the same connection in another copy of the project, which may hold some not saved with it.
     */
    public void copyFrom(ConnectParameters other) throws Exception {
        setAuthentication(other.getUserName(), other.getPassword(), other.isSaveAuthentication());
    }

    /**
     * Sets the credentials, and whether they are saved with the project.
     */
    public void setAuthentication(String user, String pw, boolean save) throws Exception {
        // The comparisons are null-safe, and the connection is marked changed only when a value
        // really differs. The values are assigned either way.
        if (!(userName == null ? user == null : userName.equals(user))
                || !(password == null ? pw == null : password.equals(pw))
                || save != saveAuthentication) {
            setChanged();
        }
        userName = user;
        password = pw;
        saveAuthentication = save;
        // Only the user name is logged, never the password.
        if (project != null && project.getLog() != null) {
            project.getLog().log(Logger.LogLevel.DETAIL, "User Name=%s", userName);
        }
    }

    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }

    /**
     * @return The name of the server connected to.
     */
    public abstract String getSourceName();

    /**
     * Creates the Connection element with the credentials; the subclasses add their own settings to it.
     */
    @Override
    public Element appendXml(Document doc, Element parent) {
        Element connection = doc.createElement(XmlSupport.CONNECTION_ELEMENT);
        parent.appendChild(connection);
        // Credentials are written only when saving is on. RecordAuthentication is always written,
        // so loading restores the choice.
        if (saveAuthentication) {
            if (userName != null) {
                Element user = doc.createElement(XmlSupport.USER_NAME);
                user.appendChild(doc.createTextNode(userName));
                connection.appendChild(user);
            }
            if (password != null) {
                Element pw = doc.createElement(XmlSupport.PASSWORD);
                pw.appendChild(doc.createTextNode(password));
                connection.appendChild(pw);
            }
        }
        Element record = doc.createElement(XmlSupport.RECORD_AUTHENTICATION);
        record.appendChild(doc.createTextNode(saveAuthentication ? "Yes" : "No"));
        connection.appendChild(record);
        return connection;
    }

    /**
     * Loads the credentials from a Connection element.
     */
    @Override
    public void loadXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // This skips text and whitespace nodes between the elements.
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String text = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                case XmlSupport.USER_NAME:
                    // An empty element reads as no value, the same as an unset credential.
                    userName = text.isEmpty() ? null : text;
                    break;
                case XmlSupport.PASSWORD:
                    password = text.isEmpty() ? null : text;
                    break;
                case XmlSupport.RECORD_AUTHENTICATION:
                    // Any text other than "Yes", ignoring case, turns saving off. A missing
                    // element leaves the current value.
                    saveAuthentication = "Yes".equalsIgnoreCase(text);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterLoad() {
        // Loading itself does not count as a change.
        clearChanged();
    }

    @Override
    public boolean isConfigured() {
        // This is true only when the connection changed since it was loaded or last cleared.
        return hasChanged();
    }

    @Override
    public String getName4() {
        return role == null ? "Connection" : String.format("%s Connection", role == ConnectionRole.SOURCE ? "Source" : role == ConnectionRole.TARGET ? "Target" : "Test");
    }

    @Override
    public ValidationNode getParent2() {
        // The project's model is the parent in the validation tree. With no project there is none.
        return project == null ? null : project.getSettings();
    }
}
