package mapping;

import java.util.List;

import app.form.ChoiceOption;

/**
 * Interface for interrogating the schema information of a source.
 */
public interface ConnectionSource
    {

    /**
     * @return Name of the source.
     */
    public String getName();


    /**
     * @return An identifier label for the source.
     */
    public String getLabel();


    /**
     * Returns the type of the source.
     *
     * @return  Type name.
     */
    public String getKind();


    /**
     * Indicates whether this source is a system source.
     *
     * @return True if system source, false otherwise.
     */
    public boolean isSystem();


    /**
     * Returns the name of the schema this source is part of.
     *
     * @return Name of the schema this source is part of.
     */
    public String getSchemaName();


    /**
     * Returns the name of the catalog (database) this source is part of.
     *
     * @return Name of the catalog this source is part of.
     */
    public String getCatalogName();


    /**
     * True if source is editable, false if read-only.
     *
     * @return True if source is editable, false if read-only.
     */
    public boolean isEditable();


    /**
     * Returns true if the named object is in this provider.
     *
     * @param  objectName Name of the object to check for.
     *
     * @return            True if the named object is in this provider.
     */
    public boolean contains(String objectName);


    /**
     * Indicates whether the source information is loaded.
     *
     * @return True if loaded.
     */
    public boolean isLoaded();


    /**
     * Returns the object entry for the named object.
     *
     * @param  objectName Name of the object to return.
     *
     * @return            The object entry.
     */
    public ChoiceOption findObject(String objectName);


    /**
     * Return the list of objects provided by the source.
     *
     * @return A list of object entries.
     */
    public List<ChoiceOption> listObjects();


    /**
     * Return the type of the named object.
     *
     * @param   objectName Name of target object.
     *
     * @return  The object kind.
     */
    public String getObjectKind(String objectName);


    /**
     * Returns the user defined name of the provider.
     *
     * @return User defined provider name.
     */
    public String getOwnerName();
    }
