package mapping;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import diagnostics.LogEntry;

/**
 * Interface for connection configurations stored in the config XML.
 */
public interface ConnectionConfig
    {

    /**
     * Adds the XML segment for this connection to a config element.
     *
     * @param  doc    XML document used for the config file.
     * @param  parent New element created will be added for this segment.
     *
     * @return        Newly added element.
     */
    public Element appendXml(Document doc, Element parent);


    /**
     * Loads the connection settings from the config XML.
     *
     * @param  doc     XML document used for the config file.
     * @param  source  Element containing the connection definition.
     */
    public void loadXml(Document doc, Element source);


    /**
     * Gathers all configuration errors found in setting up connection parameters in the config XML.
     *
     * @param  errorList List the errors are added to.
     * @param  source    Source connection name.
     *
     * @return True if no errors were found, false otherwise.
     */
    public boolean collectErrors(List<LogEntry> errorList, String source);


    /**
     * Sets any flags dependent on loaded data.
     */
    public void afterLoad();


    /**
     * Return text describing the source.
     *
     * @return Description of the source.
     */
    public String describe();


    /**
     * @return  True if configured, false otherwise.
     */
    public boolean isConfigured();
    }
