package mapping;

import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.LogEntry;
import diagnostics.Logger;

/**
 * Container class for a set of parameters used to connect to the ServiceNow API.
 */
public class ServiceNowConnection
    extends ConnectParameters
    implements ConnectionConfig
    {

    /**
     * URL of the service to connect to.
     */
    private String url = null;


    /**
     * Creates a new instance of the object.
     *
     * @param project     Owning project.
     * @param url         The service URL or host name.
     * @param userName    Name of the user (account).
     * @param password    Password for the user (account).
     */
    public ServiceNowConnection(Project project, String url, String userName, String password)
        {
        super(project, ConnectionRole.TEST, userName, password);
        this.url = url;
        this.connectionType = ConnectionType.SNOW;
        }

    /**
     * Creates an empty instance of the object.
     */
    public ServiceNowConnection(Project project, ConnectionRole role, boolean loadAuthentication)
        {
        super(project, role, loadAuthentication);
        this.url = null;
        this.connectionType = ConnectionType.SNOW;
        }


    public String getUrl()
        {
        return this.url;
        }


    public void setUrl(String value)
        {
        if (! (this.url == null ? value == null : this.url.equals(value)))
            this.setChanged();
        this.url = value;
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

        connection.setAttribute("ServerType", "Service Now");
        if (this.url != null)
            {
            Element u = doc.createElement("URL");
            u.appendChild(doc.createTextNode(this.url));
            connection.appendChild(u);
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
            if (nl.item(i).getNodeName().equalsIgnoreCase("URL"))
                {
                if ( !textContent.isEmpty())
                    this.setUrl(textContent);
                else
                    this.setUrl(null);
                if (project != null && project.getLog() != null)
                    project.getLog().log(Logger.LogLevel.DETAIL, "URL=%s", this.url);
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

        if (this.url == null || this.url.isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "SNow Connection URL is empty"),
                                       Logger.LogLevel.WARNING));
        if (this.getUserName() == null || this.getUserName().isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "SNow Connection User Name is empty"),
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
    public ServiceNowConnection copy() throws Exception
        {
        ServiceNowConnection copy = new ServiceNowConnection(this.project, this.role, false);

        copy.connectionType = this.connectionType;
        copy.url = this.url;
        copy.copyFrom(this);

        return copy;
        }


    @Override
    public boolean equals(Object obj)
        {
        if (obj == null)
            return false;
        if ( !(obj instanceof ServiceNowConnection))
            return false;
        ServiceNowConnection snowObj = (ServiceNowConnection) obj;

        if ( (snowObj.url == null && this.url != null)
                || (this.url == null && snowObj.url != null)
                || (this.url != null && snowObj.url != null && !this.url.equals(snowObj.url)))
            return false;
        return true;
        }


    @Override
    public int hashCode()
        {
        int hash = 5;
        hash = 31 * hash + Objects.hashCode(this.url);
        return hash;
        }


    /**
     * Get a text description of the servers in this connection profile.
     *
     * @return  Description of the connection and its URL.
     */
    @Override
    public String describe()
        {
        return String.format("%s [%s]", getName(), this.getUrl());
        }


    /**
     * Get the URL this connection profile connects to.
     *
     * @return  URL that this connection connects to.
     */
    @Override
    public String getSourceName()
        {
        return this.url;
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
        if (this.url == null || this.url.isEmpty())
            error |= validationResults.addFailure(false, this, "URL is empty");
        if (this.getUserName() == null || this.getUserName().isEmpty())
            error |= validationResults.addFailure(false, this, "User Name is empty");

        return !error;
        }
    }
