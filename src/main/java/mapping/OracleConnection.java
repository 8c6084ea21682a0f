package mapping;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.LogEntry;
import diagnostics.Logger;

/**
 * Container class for a set of parameters used to connect to an Oracle database.
 */
public class OracleConnection
    extends ConnectParameters
    implements ConnectionConfig
    {

    private int port = 1521;
    /**
     * The data source (computer) name.
     */
    private String dataSource = null;
    /**
     * The service name to connect to.
     */
    private String serviceName = "xe";
    private String schema = null;


    /**
     * Creates a new instance of the object.
     */
    public OracleConnection(Project project, ConnectionRole role, boolean loadAuthentication)
        {
        super(project, role, loadAuthentication);
        this.connectionType = ConnectionType.ORACLE;
        }


    /**
     * Creates a new instance of the object.
     *
     * @param project     Owning project.
     * @param dataSource  Name of the Data Source (server).
     * @param userName    Name of the user (account).
     * @param password    Password for the user (account).
     * @param port        The port to connect to.
     * @param serviceName Service Name.
     * @param schema      Schema to use after connecting.
     */
    public OracleConnection(Project project, String dataSource, String userName, String password, String port,
            String serviceName, String schema)
        {
        super(project, ConnectionRole.TEST, userName, password);
        this.dataSource = dataSource;
        try
            {
            this.port = Integer.parseInt(port);
            }
        catch (NumberFormatException rex)
            {
            // Ignore.
            }
        this.serviceName = serviceName;
        this.schema = schema;
        this.connectionType = ConnectionType.ORACLE;
        }


    /**
     * Get the name of the server in this connection profile.
     *
     * @return  Server Name that this connection connects to.
     */
    @Override
    public String getSourceName()
        {
        return this.dataSource;
        }


    @Override
    public boolean equals(Object obj)
        {
        if (obj == null)
            return false;
        if ( !(obj instanceof OracleConnection))
            return false;
        OracleConnection oracleObj = (OracleConnection) obj;

        if ( (oracleObj.dataSource == null && this.dataSource != null)
                || (this.dataSource == null && oracleObj.dataSource != null)
                || (this.dataSource != null && oracleObj.dataSource != null && !this.dataSource
                    .equals(oracleObj.dataSource)))
            return false;
        if (oracleObj.port != this.port)
            return false;
        if ( (oracleObj.serviceName == null && this.serviceName != null)
                || (this.serviceName == null && oracleObj.serviceName != null)
                || (this.serviceName != null && oracleObj.serviceName != null && !this.serviceName
                    .equals(oracleObj.serviceName)))
            return false;

        return true;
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

        connection.setAttribute("ServerType", "Oracle DB");
        if (this.dataSource != null)
            {
            Element svrName = doc.createElement("DataSource");
            svrName.appendChild(doc.createTextNode(this.dataSource));
            connection.appendChild(svrName);
            }
        if (this.port != 0)
            {
            Element port = doc.createElement("Port");
            port.appendChild(doc.createTextNode(Integer.toString(this.port)));
            connection.appendChild(port);
            }
        if (this.serviceName != null)
            {
            Element svrName = doc.createElement("ServiceName");
            svrName.appendChild(doc.createTextNode(this.serviceName));
            connection.appendChild(svrName);
            }
        if (this.schema != null)
            {
            Element svrName = doc.createElement("Schema");
            svrName.appendChild(doc.createTextNode(this.schema));
            connection.appendChild(svrName);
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
            if (nl.item(i).getNodeName().equalsIgnoreCase("DataSource"))
                {
                if ( !textContent.isEmpty())
                    this.setDataSource(textContent);
                else
                    this.setDataSource(null);
                }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("Port"))
                {
                if (textContent.isEmpty())
                    this.setPort(0);
                else
                    this.setPort(Integer.parseInt(textContent));
                }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("ServiceName"))
                {
                if ( !textContent.isEmpty())
                    this.setServiceName(textContent);
                else
                    this.setServiceName(null);
                }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("Schema"))
                {
                if ( !textContent.isEmpty())
                    this.setSchema(textContent);
                else
                    this.setSchema(null);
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

        if (this.dataSource == null || this.dataSource.isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "Oracle DB Connection Data Source is empty"),
                                       Logger.LogLevel.WARNING));
        if (this.serviceName == null || this.serviceName.isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "Oracle DB Connection Service Name is empty"),
                                       Logger.LogLevel.WARNING));
        if (this.getUserName() == null || this.getUserName().isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "Oracle DB Connection User Name is empty"),
                                       Logger.LogLevel.WARNING));

        if (errorList.size() > ec)
            return false;
        return true;
        }


    /**
     * Get a text description of the servers in this connection profile.
     *
     * @return  Description of the connection and its server.
     */
    @Override
    public String describe()
        {
        return String.format("%s [%s:%d\\%s]", getName(), this.getDataSource(), this.getPort(), this.getServiceName());
        }


    /**
     * Get the data source (computer) name.
     *
     * @return The name.
     */
    public String getDataSource()
        {
        return this.dataSource;
        }


    /**
     * Get the port that Oracle DB is listening on.
     *
     * @return The port value.
     */
    public int getPort()
        {
        return this.port;
        }


    /**
     * Get the  name of the Service to connect to.
     *
     * @return The name.
     */
    public String getServiceName()
        {
        return this.serviceName;
        }


    /**
     * Get the schema to connect to.
     *
     * @return The name.
     */
    public String getSchema()
        {
        return this.schema;
        }


    /**
     * @param value Data Source (computer) name.
     */
    public void setDataSource(String value)
        {
        if (! (this.dataSource == null ? value == null : this.dataSource.equals(value)))
            {
            this.setChanged();
            this.dataSource = value;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Data Source=%s", this.dataSource);
            }
        }


    /**
     * @param value IP port that Oracle DB is listening on.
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
     * @param value Name of the Service to connect to.
     */
    public void setServiceName(String value)
        {
        if (! (this.serviceName == null ? value == null : this.serviceName.equals(value)))
            {
            this.setChanged();
            this.serviceName = value;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Service Name=%s", this.serviceName);
            }
        }


    /**
     * @param value Name of the Schema to connect to.
     */
    public void setSchema(String value)
        {
        if (! (this.schema == null ? value == null : this.schema.equals(value)))
            {
            this.setChanged();
            this.schema = value;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Schema=%s", this.schema);
            }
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
        if (this.dataSource == null || this.dataSource.isEmpty())
            error |= validationResults.addFailure(false, this, "Data Source is empty");
        if (this.serviceName == null || this.serviceName.isEmpty())
            error |= validationResults.addFailure(false, this, "Service Name is empty");
        if (this.getUserName() == null || this.getUserName().isEmpty())
            error |= validationResults.addFailure(false, this, "User Name is empty");

        return !error;
        }
    }
