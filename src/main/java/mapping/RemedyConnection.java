package mapping;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.LogEntry;
import diagnostics.Logger;

/**
 * Container class for a set of parameters used to connect to a Remedy server.
 */
public class RemedyConnection
    extends ConnectParameters
    implements ConnectionConfig
    {

    /**
     * Name of the server to connect to.
     */
    private String serverName = null;
    /**
     * Port to connect to on the server.
     */
    private int port = 0;


    /**
     * Creates a new instance of the object.
     *
     * @param project        Owning project.
     * @param serverName     Name of the server.
     * @param userName       Name of the user (account).
     * @param password       Password for the user (account).
     * @param port           Port number
     */
    public RemedyConnection(Project project, String serverName, String userName, String password, String port)
        {
        super(project, ConnectionRole.TEST, userName, password);
        this.serverName = serverName;
        try
            {
            this.port = Integer.parseInt(port);
            }
        catch (Exception e)
            {
            // Ignore errors.
            }
        this.connectionType = ConnectionType.REMEDY;
        }

    /**
     * Creates an empty instance of the object.
     */
    public RemedyConnection(Project project, ConnectionRole role, boolean loadAuthentication)
        {
        super(project, role, loadAuthentication);
        this.serverName = null;
        this.port = 0;
        this.connectionType = ConnectionType.REMEDY;
        }


    /**
     * @return Name of the server to connect to.
     */
    public String getServerName()
        {
        return this.serverName;
        }


    /**
     * @return Port to connect to on the server.
     */
    public int getPort()
        {
        return this.port;
        }


    /**
     * @param value Name of the server to connect to.
     */
    public void setServerName(String value)
        {
        if (! (this.serverName == null ? value == null : this.serverName.equals(value)))
            {
            this.setChanged();
            this.serverName = value;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Server Name=%s", this.serverName);
            }
        }


    /**
     * @param value Port to connect to on the server.
     */
    public void setPort(int value)
        {
        if (value != this.port)
            {
            this.setChanged();
            this.port = value;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Port=%d", this.port);
            }
        }


    /**
     * Add this connection to the config XML, under the provided parent node.
     *
     * @param doc     Config document.
     * @param parent  Parent XML DOM node.
     *
     * @return        XML node for this connection.
     */
    @Override
    public Element appendXml(Document doc, Element parent)
        {
        Element connection = super.appendXml(doc, parent);

        connection.setAttribute("ServerType", "Remedy");
        if (this.serverName != null)
            {
            Element svrName = doc.createElement("ServerName");
            svrName.appendChild(doc.createTextNode(this.serverName));
            connection.appendChild(svrName);
            }
        if (this.port != 0)
            {
            Element port = doc.createElement("Port");
            port.appendChild(doc.createTextNode(Integer.toString(this.port)));
            connection.appendChild(port);
            }
        return connection;
        }


    /**
     * Load connection configuration from the provided XML document, starting with the parent node provided.
     *
     * @param doc   Parent DOM document.
     * @param root  Parent DOM element.
     */
    @Override
    public void loadXml(Document doc, Element root)
        {
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            {
            String textContent = nl.item(i).getTextContent();
            if (nl.item(i).getNodeName().equalsIgnoreCase("ServerName"))
                {
                if ( !textContent.isEmpty())
                    this.setServerName(textContent);
                else
                    this.setServerName(null);
                }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("Port"))
                {
                if (textContent.isEmpty())
                    this.setPort(0);
                else
                    this.setPort(Integer.parseInt(textContent));
                }
            }

        super.loadXml(doc, root);

        this.afterLoad();
        }


    /**
     * Add entries to the config error list to report errors found in the parameters for the connection.
     *
     * @param errorList  List of errors.
     * @param source     Source connection name.
     *
     * @return           True if valid, false if error found.
     */
    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source)
        {
        int ec = errorList.size();

        if (this.serverName == null || this.serverName.isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "Remedy Connection Server Name is empty"),
                                       Logger.LogLevel.WARNING));
        if (this.getUserName() == null || this.getUserName().isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "Remedy Connection User Name is empty"),
                                       Logger.LogLevel.WARNING));

        if (errorList.size() > ec)
            return false;
        return true;
        }


    /**
     * Create a copy of this object.
     *
     * @return The new object, filled with the same data as this.
     */
    public RemedyConnection copy() throws Exception
        {
        RemedyConnection copy = new RemedyConnection(this.project, this.role, false);

        copy.connectionType = this.connectionType;
        copy.serverName = this.serverName;
        copy.port = this.port;
        copy.copyFrom(this);

        return copy;
        }


    @Override
    public boolean equals(Object obj)
        {
        if (obj == null)
            return false;
        if ( !(obj instanceof RemedyConnection))
            return false;
        RemedyConnection remObj = (RemedyConnection) obj;

        if ( (remObj.serverName == null && this.serverName != null)
                || (this.serverName == null && remObj.serverName != null)
                || (this.serverName != null && remObj.serverName != null && !this.serverName
                    .equals(remObj.serverName)))
            return false;
        if (remObj.port != this.port)
            return false;
        return true;
        }


    @Override
    public int hashCode()
        {
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.serverName);
        hash = 71 * hash + this.port;
        return hash;
        }


    /**
     * Get a text description of the servers in this connection profile.
     *
     * @return  Description of the connection and its server.
     */
    @Override
    public String describe()
        {
        return String.format("%s [%s]", getName(), this.getServerName());
        }


    /**
     * Get the name of the server in this connection profile.
     *
     * @return  Server Name that this connection connects to.
     */
    @Override
    public String getSourceName()
        {
        return this.serverName;
        }


    /**
     * Invoked to perform validation on the model structure.
     *
     * @param  validationResults Message log for reporting validation errors.
     * @param  options           Option flags indicating level of validation to perform.
     *
     * @return                   True if valid, False if error found.
     *
     * @throws Exception         Indicates a critical or unexpected error.
     */
    @Override
    public boolean validate(MessageLog validationResults, int options)
            throws Exception
        {
        boolean error = false;

        // Verify the required properties.
        if (this.serverName == null || this.serverName.isEmpty())
            error |= validationResults.addFailure(false, this, "Server Name is empty");
        if (this.getUserName() == null || this.getUserName().isEmpty())
            error |= validationResults.addFailure(false, this, "User Name is empty");

        return !error;
        }
    }
