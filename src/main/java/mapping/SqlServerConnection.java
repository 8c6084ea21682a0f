package mapping;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.LogEntry;
import diagnostics.Logger;
import migration.SqlServerSource;

/**
 * Container class for a set of parameters used to connect to an SQL Server database.
 */
public class SqlServerConnection
    extends ConnectParameters
    implements ConnectionConfig
    {

    private int port = 1433;
    /**
     * The data source (computer) name.
     */
    private String dataSource = null;
    /**
     * The database name.
     */
    private String databaseName = null;
    /**
     * The schema to use on the database.
     */
    private String schema = null;

    private SqlServerSource.ServerType databaseType = SqlServerSource.ServerType.Other;


    /**
     * Creates a new instance of the object.
     */
    public SqlServerConnection(Project project, ConnectionRole role, boolean loadAuthentication)
        {
        super(project, role, loadAuthentication);
        this.connectionType = ConnectionType.SQL_SERVER;
        }


    /**
     * Creates a new instance of the object.
     *
     * @param project      Owning project.
     * @param dataSource   Name of the Data Source (server).
     * @param userName     Name of the user (account).
     * @param password     Password for the user (account).
     * @param port         The port to connect to.
     * @param databaseName Database Name.
     * @param schema       schema to use after connecting.
     * @param databaseType Type of database being connected to.
     */
    public SqlServerConnection(Project project, String dataSource, String userName, String password, String port,
                               String databaseName, String schema, String databaseType)
        {
        super(project, ConnectionRole.TEST, userName, password);
        this.dataSource = dataSource;
        try
            {
            this.databaseType = SqlServerSource.parseType(databaseType);
            }
        catch (Exception e) {
            // Ignore errors.
        }
        try
            {
            this.port = Integer.parseInt(port);
            }
        catch (NumberFormatException rex)
            {
            // Ignore.
            }
        this.databaseName = databaseName;
        this.connectionType = ConnectionType.SQL_SERVER;
        this.schema = schema;
        }


    /**
     * Get the kind of server in this connection profile.
     *
     * @return  Fixed server kind name.
     */
    @Override
    public String getSourceName()
        {
        return "SQL Server DB";
        }


    @Override
    public boolean equals(Object obj)
        {
        if (obj == null)
            return false;
        if ( !(obj instanceof SqlServerConnection))
            return false;
        SqlServerConnection sqlObj = (SqlServerConnection) obj;

        if ( (sqlObj.dataSource == null && this.dataSource != null)
                || (this.dataSource == null && sqlObj.dataSource != null)
                || (this.dataSource != null && sqlObj.dataSource != null && !this.dataSource
                    .equals(sqlObj.dataSource)))
            return false;
        if (sqlObj.port != this.port)
            return false;
        if ( (sqlObj.databaseName == null && this.databaseName != null)
                || (this.databaseName == null && sqlObj.databaseName != null)
                || (this.databaseName != null && sqlObj.databaseName != null && !this.databaseName
                    .equals(sqlObj.databaseName)))
            return false;
        if ( (sqlObj.schema == null && this.schema != null)
                || (this.schema == null && sqlObj.schema != null)
                || (this.schema != null && sqlObj.schema != null && !this.schema
                    .equals(sqlObj.schema)))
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

        connection.setAttribute("ServerType", "SQL Server DB");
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
        if (this.databaseName != null)
            {
            Element svrName = doc.createElement("DBName");
            svrName.appendChild(doc.createTextNode(this.databaseName));
            connection.appendChild(svrName);
            }
        if (this.schema != null)
            {
            Element svrName = doc.createElement("Schema");
            svrName.appendChild(doc.createTextNode(this.schema));
            connection.appendChild(svrName);
            }
        if (this.databaseType != null)
            {
            Element svrName = doc.createElement("DBType");
            svrName.appendChild(doc.createTextNode(this.databaseType.name()));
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
            else if (nl.item(i).getNodeName().equalsIgnoreCase("DBName"))
                {
                if ( !textContent.isEmpty())
                    this.setDatabaseName(textContent);
                else
                    this.setDatabaseName(null);
                }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("Schema"))
                {
                if ( !textContent.isEmpty())
                    this.setSchema(textContent);
                else
                    this.setSchema(null);
                }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("DBType") && !textContent.isEmpty())
                {
                try
                    {
                    this.setDatabaseType(textContent);
                    }
                catch (Exception rex)
                    {
                    // Ignore errors.
                    }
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
            errorList.add(new LogEntry(String.format("%s: %s", source, "SQL Server DB Connection Data Source is empty"),
                                       Logger.LogLevel.WARNING));
        if (this.databaseName == null || this.databaseName.isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "SQL Server DB Connection Service Name is empty"),
                                       Logger.LogLevel.WARNING));
        if (this.getUserName() == null || this.getUserName().isEmpty())
            errorList.add(new LogEntry(String.format("%s: %s", source, "SQL Server DB Connection User Name is empty"),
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
        return String.format("%s [%s:%d\\%s]", getName(), this.getDataSource(), this.getPort(), this.getDatabaseName());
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
     * Get the port that SQL Server is listening on.
     *
     * @return The port value.
     */
    public int getPort()
        {
        return this.port;
        }


    /**
     * Get the  name of the Database to connect to.
     *
     * @return The name.
     */
    public String getDatabaseName()
        {
        return this.databaseName;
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
     * Get the type of database to connect to.
     *
     * @return The type value.
     */
    public SqlServerSource.ServerType getDatabaseType()
        {
        return this.databaseType;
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
     * @param value IP port that SQL Server is listening on.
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
     * @param value Name of the Database to connect to.
     */
    public void setDatabaseName(String value)
        {
        if (! (this.databaseName == null ? value == null : this.databaseName.equals(value)))
            {
            this.setChanged();
            this.databaseName = value;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Database Name=%s", this.databaseName);
            }
        }


    /**
     * @param value Type of the Database being connected to.
     */
    public void setDatabaseType(String value)
        {
        SqlServerSource.ServerType type = SqlServerSource.parseType(value);
        if (type != this.databaseType)
            {
            this.setChanged();
            this.databaseType = type;
            if (this.project != null && this.project.getLog() != null)
                this.project.getLog().log(Logger.LogLevel.DETAIL, "Database Type=%s", this.databaseType.name());
            }
        }


    /**
     * @param value Name of the Schema to use.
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
        if (this.databaseName == null || this.databaseName.isEmpty())
            error |= validationResults.addFailure(false, this, "Service Name is empty");
        if (this.getUserName() == null || this.getUserName().isEmpty())
            error |= validationResults.addFailure(false, this, "User Name is empty");

        return !error;
        }
    }
