package mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import diagnostics.LogEntry;
import diagnostics.Logger;
import keycache.CacheNames;

public class KeyMapping extends Observable implements ConnectionConfig, ValidationNode, Validator, Observer {
	// maximum number of mappings to include in a key.
	public static int maxMappings = 5;

	/**
	 * Values allowed for the type of Key mapping.
	 * 
	 */
	public enum KeyType {
		None, RecordID, Mappings, Derived
	}

	/**
	 * The actions available when more than one record matches the key.
	 * 
	 */
	public enum MultiMatchAction {
		Use_First, Skip_Record, Log_Error
	}

	/**
	 * The actions available when no record matches the key.
	 * 
	 */
	public enum NoMatchAction {
		Create_New, Skip_Record, Log_Error
	}

	// fields included in the key map.
	private ObservableList<FieldMapping> mappingFields = null;
	private boolean alternateSourceIdCollected = false;
	private boolean primarySourceIdUsed = false;
	private boolean mappingsEnabled = false;
	private final SimpleObjectProperty<KeyType> keyType = new SimpleObjectProperty<>(KeyType.None);
	private final DataMappingDefinition formMapping;
	/**
	 * This mirrors Observable's changed flag, but notifyObservers does not reset it. isConfigured
	 * stays true after observers run, until afterLoad clears it.
	 */
	private boolean changed;
	private MultiMatchAction multiMatchAction = MultiMatchAction.Use_First;
	private NoMatchAction noMatchAction = NoMatchAction.Create_New;
	private String sourceMappingId = null;
	private String sourceCacheName = null;
	private boolean loadCache = false;
	private boolean allowNullKeyValues = false;

	/**
	 * Add this as the change listener for the cache name in case the name is
	 * changed and set the source cache name.
	 */
	public ChangeListener<String> cacheNameListener = new ChangeListener<String>()
	{
		@Override
		public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
		{
			if (formMapping != null) {

				// if we have a valid value then clear the source cache name if
				// this is the name.
				if (newValue != null && formMapping.getProject().hasCache(newValue)) {
					sourceCacheName = null;
				}

				// if the old name is a cache and we have not set a source
				// cache then use it as the source.
				if (sourceCacheName == null && oldValue != null && formMapping.getProject().hasCache(oldValue))
				{
					sourceCacheName = oldValue;
				}

			}
		}
	};

	/**
	 * The key type listener tells the project's form mappings that references
	 * to the key mapping of this Form Mapping may have become invalid when the
	 * key type is changed.
	 */
	public ChangeListener<KeyType> keyTypeListener = new ChangeListener<KeyType>()
	{
		@Override
		public void changed(ObservableValue<? extends KeyType> observable, KeyType oldValue,
				KeyType newValue)
		{
			formMapping.getProject().getFormMappings().validateChange(formMapping,
					false, newValue,
					String.format("Changing the Key mapping for this Form Mapping has resulted in the references to it becoming invalid.",
							formMapping.getIdentifier()));

		}
	};

	/**
	 * Create and initialise the key mapping, setting up the change listener for
	 * the key type.
	 */
	public KeyMapping(DataMappingDefinition mapping)
	{
		// The mapping must be non-null because it is used at once. The listener fields are
		// initialised before this body runs, so they exist when registered.
		formMapping = mapping;

		// assign the cache name listener to listen for a change in the
		// identifier of the form mapping.
		formMapping.identifierProperty().addListener(cacheNameListener);

		// set up the listener for key mapping changes.
		keyType.addListener(keyTypeListener);
	}

	/**
	 * Return multiple match names as a list of string instances.
	 */
	public static List<String> getMultiMatchActionNames()
	{
		List<String> names = new ArrayList<>();
		for (MultiMatchAction value : MultiMatchAction.values())
		{
			// Underscores become spaces, e.g. Skip_Record gives "Skip Record". This matches the
			// labels from getMultiMatchActionLabel and the names setMultiMatchActionName accepts.
			names.add(value.name().replace("_", " "));
		}

		return names;
	}

	/**
	 * Return no match names as a list of string instances.
	 */
	public static List<String> getNoMatchActionNames()
	{
		List<String> names = new ArrayList<>();
		for (NoMatchAction value : NoMatchAction.values())
		{
			// Underscores become spaces, e.g. Create_New gives "Create New". This matches the
			// no-match labels and the names setNoMatchActionName accepts.
			names.add(value.name().replace("_", " "));
		}

		return names;
	}

	/**
	 * Key Type property
	 */
	public KeyType getKeyType()
	{
		return keyType.getValue();
	}

	public ObjectProperty<KeyType> keyTypeProperty()
	{
		return keyType;
	}

	/**
	 * Return the name of the source cache, if one is set.
	 */
	public String getSourceCacheName()
	{
		return sourceCacheName;
	}

	/**
	 * Return the form mapping that owns this key mapping.
	 */
	public DataMappingDefinition getFormMapping()
	{
		return formMapping;
	}

	/**
	 * Return whether or not the cache is pre-loaded before the mapping is run.
	 */
	public boolean isLoadCache()
	{
		return loadCache;
	}

	/**
	 * Set whether or not the cache is pre-loaded before the mapping is run.
	 */
	public void setLoadCache(boolean isLoaded)
	{
		// This applies only under key type Mappings; for other types the call is ignored and the
		// changed state is untouched.
		if (keyType.getValue() == KeyType.Mappings) {
			loadCache = isLoaded;
			setChanged();
		}
	}

	/**
	 * Is null key values allowed
	 */
	public boolean isAllowNullKeyValues()
	{
		return allowNullKeyValues;
	}

	/**
	 * Set null key values allowed
	 */
	public void setAllowNullKeyValues(boolean allowNull)
	{
		// This applies only under key type Mappings; for other types the call is ignored.
		if (keyType.getValue() == KeyType.Mappings) {
			allowNullKeyValues = allowNull;
			setChanged();
		}
	}

	/**
	 * Set the type of the key mapping.
	 */
	public void setKeyType(String keyTypeName)
	{
		// Null or empty means None. Any other text must match a KeyType constant exactly, or
		// valueOf throws IllegalArgumentException.
		if (keyTypeName == null || keyTypeName.isEmpty()) {
			setKeyTypeValue(KeyType.None);
		}
		else {
			KeyType type = KeyType.valueOf(keyTypeName);
			setKeyTypeValue(type);
		}
	}

	/**
	 * Set the type of the key mapping.
	 */
	public void setKeyTypeValue(KeyType type)
	{
		if (type == null) {
			type = KeyType.None;
		}

		// Setting the current type again does nothing: no listener call, no log entry and no
		// notification.
		if (type != keyType.getValue())
		{
			// The property is set before the field list is rebuilt, so keyTypeListener sees the
			// new type while mappingFields still holds the previous state.
			keyType.set(type);
			switch (type)
			{
				case Mappings:
					// create a new list for the key mappings
					mappingFields = FXCollections.observableArrayList();
					formMapping.getFieldMappings().addObserver(this);
					mappingsEnabled = true;
					primarySourceIdUsed = false;
					break;
				default:
					// Leaving Mappings discards the list and stops observing the field mappings.
					// From then on getMappingFields and getMappingFieldNames return null.
					if (mappingFields != null) {
						mappingFields.clear();
						mappingFields = null;
						formMapping.getFieldMappings().deleteObserver(this);
						mappingsEnabled = false;
					}
					break;
			}

			formMapping.getLog().log(Logger.LogLevel.DETAIL, "Key Mapping Type = %s", type.name());
			setChanged();
			// Observers receive the owning form mapping as the argument, not a ChangeEvent.
			notifyObservers(formMapping);
		}
	}

	/**
	 * Add a mapping to the key mapping.
	 * 
	 * @param targetField
	 *            - the name of the field being added, can be a reference
	 *            mapping.
	 */
	public void addMapping(String targetField) throws Exception {
		// retrieve the mapping for the field being requested
		FieldMapping f = formMapping.getFieldMappings().getMapping(targetField);

		// if a mapping does not exist then create a new one.
		if (f == null) {
			f = FieldMapping.createFor(formMapping.getFieldMappings(), targetField, FieldMapping.TargetType.FIELD);
		}

		// Nothing is added unless the key type is Mappings, because the list is null otherwise.
		if (f != null && mappingFields != null) {
			// The size check comes before the duplicate check. With the default of 5, once the key
			// is full, even re-adding a field already in it throws.
			if (mappingFields.size() >= maxMappings) {
				throw new Exception(String.format("A Maximum of %d mappings can be included in the key.", maxMappings));
			}
			else {
				// A field already in the key, as judged by FieldMapping.equals, is replaced at its
				// position; otherwise it is appended. List order is the order in which TargetField
				// elements are saved.
				int i = mappingFields.indexOf(f);
				if (i < 0) {
					mappingFields.add(f);
				}
				else {
					mappingFields.set(i, f);
				}
				// Observable.addObserver ignores an observer that is already registered, so
				// repeated adds do not duplicate notifications.
				f.addObserver(this);
				setChanged();
			}
		}
	}

	/**
	 * Set the value to collect the alternate source id for the record.
	 */
	public void setAlternateSourceIdCollected(boolean val) {
		if (alternateSourceIdCollected != val) {
			alternateSourceIdCollected = val;
			setChanged();
		}
	}

	/**
	 * Set the value to use the alternate source id as the primary id for the record.
	 */
	public void setPrimarySourceIdUsed(boolean val) {
		if (primarySourceIdUsed != val) {
			primarySourceIdUsed = val;
			setChanged();
		}
	}

	/**
	 * Return whether the key mapping uses standard mappings.
	 */
	public boolean isMappings() {

		switch (keyType.getValue()) {
			case Mappings:
				return true;
			default:
				break;

		}
		
		return false;
	}

	/**
	 * Return whether a key type other than None is set.
	 */
	public boolean isKeyTypeDefined() {

		switch (keyType.getValue()) {
			case None:
				return false;
			default:
				break;
		}

		return true;
	}

	/**
	 * Return whether the key mapping uses the record ID.
	 */
	public boolean isRecordID() {

		switch (keyType.getValue()) {
			case RecordID:
				return true;
			default:
				break;
		}

		return false;
	}

	/**
	 * Remove a mapping from the key mapping.
	 * 
	 * @param targetField
	 *            - the name of the field being removed, can be a reference
	 *            mapping.
	 */
	public void removeMapping(String targetField) {
		// The loop breaks right after the removal, so the for-each never advances over the
		// modified list, which would throw ConcurrentModificationException. Only the first field
		// with that name is removed. The key type must be Mappings, or the list is null.
		for (FieldMapping f : mappingFields) {
			if (f.getTargetField().equals(targetField)) {
				mappingFields.remove(f);
				setChanged();
				break;
			}
		}
	}

	/**
	 * Mark a mapping from the key mapping as needing to be updated.
	 * 
	 * @param targetField
	 *            - the name of the field being updated, can be a reference
	 *            mapping.
	 */
	public void refreshMapping(String targetField) {
		// Only the first field with that target name is disabled. This requires key type Mappings.
		for (FieldMapping f : mappingFields) {
			if (f.getTargetField().equals(targetField)) {
				f.disable();
				break;
			}
		}
	}

	/**
	 * Clear the mapping fields from the key mapping.
	 */
	public void clearMappings() {
		// This requires key type Mappings, since the list is null otherwise.
		mappingFields.clear();
		setChanged();
	}

	/**
	 * Return the list of mapping fields used for the key.
	 */
	public ObservableList<FieldMapping> getMappingFields() {

		if (mappingFields == null) {
			return null;
		}

		return mappingFields;
	}

	/**
	 * Return the target field names of the mappings used for the key.
	 */
	public List<String> getMappingFieldNames() {

		if (mappingFields == null) {
			return null;
		}

		List<String> fieldList = new ArrayList<>();
		for (FieldMapping m : mappingFields) {
			fieldList.add(m.getTargetField());
		}

		return fieldList;
	}

	/**
	 * Return the status of the value to collect the alternate source id for the
	 * record.
	 */
	public boolean isAlternateSourceIdCollected() {
		return alternateSourceIdCollected;
	}

	/**
	 * Return the status of whether we can use mappings for the key.
	 */
	public boolean isMappingsEnabled() {
		return mappingsEnabled;
	}

	/**
	 * Return the status whether the alternate source id is used as the primary
	 * id for the record.
	 */
	public boolean isPrimarySourceIdUsed() {
		return primarySourceIdUsed;
	}

	/**
	 * Return the selected multi match action for the key mapping.
	 */
	public MultiMatchAction getMultiMatchAction() {
		return multiMatchAction;
	}

	/**
	 * Return the multi match action as a string.
	 */
	public String getMultiMatchActionLabel() {
		// This requires a non-null action.
		return multiMatchAction.toString().replace("_", " ");
	}

	/**
	 * Set the multi match action value for the key mapping.
	 * @param action - the action value to set.
	 */
	public void setMultiMatchActionValue(MultiMatchAction action) {

		// The comparison is null-safe. The changed state is raised only when the value differs,
		// but the assignment always happens and may store null, which validation then reports.
		if (multiMatchAction == null ? action != null : !multiMatchAction.equals(action)) {
			setChanged();
		}

		multiMatchAction = action;
	}

	/**
	 * Return the selected no match action for the key mapping.
	 */
	public NoMatchAction getNoMatchAction() {
		return noMatchAction;
	}

	/**
	 * Return the no match action as a string.
	 */
	public String getNoMatchActionLabel() {
		return noMatchAction.toString().replace("_", " ");
	}

	/**
	 * Set the no match action value for the key mapping.
	 * @param action - the action value to set.
	 */
	public void setNoMatchActionValue(NoMatchAction action) {

		if (noMatchAction == null ? action != null : !noMatchAction.equals(action)) {
			setChanged();
		}

		noMatchAction = action;
	}

	/**
	 * Set the multi match action name for the key mapping. If the name is NULL
	 * then set the action to the default.
	 * @param name - the name action to set.
	 */
	public final void setMultiMatchActionName(String name) throws IllegalArgumentException {

		if (name == null || name.isEmpty()) {
			setMultiMatchActionValue(MultiMatchAction.Use_First);
		}
		else {
			// Spaces are turned back into underscores, so "Skip Record" and "Skip_Record" both
			// parse. An unknown name throws IllegalArgumentException.
			setMultiMatchActionValue(MultiMatchAction.valueOf(name.replace(" ", "_")));
		}
	}

	/**
	 * Set the no match action name for the key mapping. If the name is NULL
	 * then set the action to the default.
	 * @param name - the name action to set.
	 */
	public final void setNoMatchActionName(String name) throws IllegalArgumentException {

		if (name == null || name.isEmpty()) {
			setNoMatchActionValue(NoMatchAction.Create_New);
		}
		else {
			setNoMatchActionValue(NoMatchAction.valueOf(name.replace(" ", "_")));
		}
	}

	/**
	 * Return form mapping from which the key mapping is to be derived.
	 */
	public DataMappingDefinition getSourceFormMapping() {
		return formMapping.getProject().getFormMappings().findMapping(sourceMappingId);
	}

	/**
	 * Return id for the form mapping from which the key mapping is to be derived.
	 */
	public String getSourceMappingId() {
		return sourceMappingId;
	}

	/**
	 * Set the source mapping used for the key for the form mapping.
	 */
	public void setSourceMappingId(String mappingId) {

		// The changed state is raised only when the id actually differs; null clears the source.
		if (!Objects.equals(mappingId, sourceMappingId)) {
			setChanged();
			sourceMappingId = mappingId;
		}
	}

	/**
	 * Update the key mappings when field mappings of the form mapping change.
	 */
	@Override
	public void update(Observable observable, Object arg) {

		if (arg != null && arg instanceof ChangeEvent) {
			ChangeEvent event = (ChangeEvent) arg;

			// if the source is FieldMapping then we need to adjust our list of mappings
			if (event.getSource() instanceof FieldMapping && mappingFields != null) {
				FieldMapping fm = (FieldMapping) event.getSource();

				if (event.getKind() == ChangeEvent.ChangeKind.REMOVE) {
					for (int i = 0; i < mappingFields.size(); i++) {
						if (mappingFields.get(i).getTargetField().equals(fm.targetField)) {
							mappingFields.set(i, fm);
							setChanged();
							notifyObservers(event);
						}
					}
				}
				else if (event.getKind() == ChangeEvent.ChangeKind.ADD) {
					for (int i = 0; i < mappingFields.size(); i++) {
						if (mappingFields.get(i).getTargetField().equals(fm.targetField)) {
							mappingFields.set(i, fm);
						}
					}
				}
				else if (event.getKind() == ChangeEvent.ChangeKind.REMOVEALL) {
					mappingFields.clear();
				}
				else if (event.getKind() == ChangeEvent.ChangeKind.UPDATE) {
					for (int i = 0; i < mappingFields.size(); i++) {
						if (mappingFields.get(i).getTargetField().equals(fm.targetField)) {
							mappingFields.set(i, fm);
						}
					}
				}
			}
		}

	}

	/**
	 * Save our contents as additional XML elements appended to the context.
	 */
	@Override
	public Element appendXml(Document doc, Element parent) {

		// The element is always appended, even for None, which writes only the Type attribute.
		Element km = doc.createElement("KeyMapping");
		km.setAttribute("Type", getKeyType().name());
		parent.appendChild(km);
		
		switch (getKeyType()) {
			case Mappings:
				// LoadCache and AllowNullKeyValues are set inside the loop, so they appear only
				// when the key has at least one field. Each pass rewrites the same values.
				for (FieldMapping m : mappingFields) {
					Element keyMapping = doc.createElement("TargetField");
					keyMapping.appendChild(doc.createTextNode(m.targetField));
					km.appendChild(keyMapping);

					// does this key mapping preload the cache
					if (loadCache) {
						km.setAttribute("LoadCache", "Yes");
					}
					else {
						km.setAttribute("LoadCache", "No");
					}

					// allow null values
					if (allowNullKeyValues) {
						km.setAttribute("AllowNullKeyValues", "Yes");
					}
					else {
						km.setAttribute("AllowNullKeyValues", "No");
					}
				}
	
				// write the multi-match action for the KM
				km.setAttribute("multi_match_action", getMultiMatchActionLabel());

				break;
			case RecordID:
				// RecordID flags are written only when true; loadXml reads an absent attribute as
				// false.
				if (alternateSourceIdCollected) {
					km.setAttribute("record_alternate_source_id", "YES");
				}

				if (primarySourceIdUsed) {
					km.setAttribute("use_alternate_source_id_as_primary", "YES");
				}
	
				break;
			case Derived:
	
				km.setAttribute("nomatch_action", getNoMatchActionLabel());
	
				Element keyMappingDMD = doc.createElement("SourceMapping");
				// The SourceMapping element is written even without an id. loadXml skips its empty
				// text, so no id is set from it.
				if (sourceMappingId != null) {
					keyMappingDMD.appendChild(doc.createTextNode(sourceMappingId));
				}
				km.appendChild(keyMappingDMD);
				break;
			default:
				break;

		}

		return km;
	}

	/**
	 * Read additional XML from the specified element.
	 */
	@Override
	public void loadXml(Document doc, Element root) {

		// temporarily remove the key mapping change listener.
		keyType.removeListener(keyTypeListener);

		// load the key mapping type.
		String strType = root.getAttribute("Type");
		// The key type listener is detached before the type is set and reattached before
		// afterLoad. Loading a file therefore never asks the other form mappings to revalidate
		// references. setKeyType still notifies observers, and afterLoad then clears the changed
		// state.
		setKeyType(strType);

		switch (getKeyType()) {
			case Mappings:
	
				// start the mapping fields from child nodes within the key mapping entry
				NodeList nl = root.getChildNodes();
				// getChildNodes also returns text and whitespace nodes; the node name check keeps
				// only TargetField elements.
				for (int i = 0; i < nl.getLength(); i++) {

					// get the value of the node and if set add it.
					String textContent = nl.item(i).getTextContent();
					if (nl.item(i).getNodeName().equals("TargetField") && textContent != null && !textContent.isEmpty()) {

						// add a mapping and but catch the exception to allow further mappings to be added.
						try {
							// A failure from addMapping, such as exceeding maxMappings, is
							// swallowed so that the remaining TargetField entries still load.
							addMapping(textContent);
							formMapping.getLog().log(Logger.LogLevel.DETAIL, "Add Key Mapping [%s]", textContent);
						} catch (Exception e) { }
					}
					
					// DOM getAttribute returns an empty string for a missing attribute, so a
					// missing LoadCache or AllowNullKeyValues reads as "No". Both are read inside
					// the child loop, matching appendXml, which writes them only when the key has
					// at least one field.
					String strPreLoadCache = root.getAttribute("LoadCache");
					if (strPreLoadCache.equalsIgnoreCase("Yes")) {
						setLoadCache(true);
					}
					else {
						setLoadCache(false);
					}

					// set the null key new records
					String allowNulls = root.getAttribute("AllowNullKeyValues");
					if (allowNulls.equalsIgnoreCase("Yes")) {
						setAllowNullKeyValues(true);
					}
					else {
						setAllowNullKeyValues(false);
					}
				}

				// load the multi-match action for the KM
				String multiMatchAction = root.getAttribute("multi_match_action");
				setMultiMatchActionName(multiMatchAction);

				break;
			case RecordID:
				// request preloading of the ID mapping cache
				setLoadCache(true);

				// collect the association record ids for the record identifier
				String recAlternateID = root.getAttribute("record_alternate_source_id");
				String useScndID = root.getAttribute("use_alternate_source_id_as_primary");

				// this entry may have come from an old config file then load it
				if (recAlternateID == null || recAlternateID.isEmpty()) {
					// Older files used record_second_source_id for both flags. It is read only
					// when the newer attribute is missing or empty, so
					// record_second_source_id="YES" alone turns on both collection and primary
					// use.
					recAlternateID = root.getAttribute("record_second_source_id");
					useScndID = root.getAttribute("record_second_source_id");
				}

				// set the additional source ID as collected.
				if (recAlternateID != null && recAlternateID.equalsIgnoreCase("YES")) {
					// The fields are assigned directly rather than through the setters, so loading
					// these flags does not raise the changed state.
					alternateSourceIdCollected = true;
				}
				else {
					alternateSourceIdCollected = false;
				}

				// set the second id to be used as the primary
				if (useScndID != null && useScndID.equalsIgnoreCase("YES")) {
					primarySourceIdUsed = true;
				}
				else {
					primarySourceIdUsed = false;
				}

				break;
			case Derived:
				// load the action for when no match can be found.
				String noMatchAction = root.getAttribute("nomatch_action");
				setNoMatchActionName(noMatchAction);
	
				NodeList nl2 = root.getChildNodes();
				for (int i = 0; i < nl2.getLength(); i++) {
	
					if (nl2.item(i).getNodeName().equals("SourceMapping")) {
	
						String textContent = nl2.item(i).getTextContent();
						if (textContent != null && !textContent.isEmpty()) {
							// The last non-empty SourceMapping wins; an empty one leaves the
							// previous value.
							sourceMappingId = textContent;
						}
					}
				}

				break;
			default:
				break;
		}

		/*
		 * if we have no identifier and we are using a Record ID then use the
		 * default cache name for the source and target forms, if that cache
		 * exists.
		 */
		if (formMapping.getIdentifier() == null && getKeyType() == KeyType.RecordID) {
			// The default cache is used only when the form mapping has no identifier, the type is
			// RecordID, and the project has a cache of that name. Otherwise the source cache name
			// is unchanged.
			String tmpCacheName = CacheNames.buildCacheName(formMapping.getSourceForm(),
					formMapping.getTargetForm());
			if (formMapping.getProject().hasCache(tmpCacheName)) {
				sourceCacheName = tmpCacheName;
			}
		}

		// restore the listener
		keyType.addListener(keyTypeListener);

		// perform some setup for after the load
		afterLoad();
	}

	/**
	 * Collect any general errors for the key mapping.
	 */
	@Override
	public boolean collectErrors(List<LogEntry> errorList, String source) {

		// record the number of errors already collected
		int startCount = errorList.size();
		int eCount = startCount;

		switch (getKeyType()) {
			case Mappings:
				// check that we don't have an empty list
				if (mappingFields == null) {
					errorList.add(new LogEntry(
							source + ": Invalid Key Mapping [Null List]", Logger.LogLevel.ERROR));
					eCount++;
				}
				else if (mappingFields.size() == 0) {
					errorList.add(new LogEntry(
							source + ":Invalid Key Mapping [No Mappings Selected for the Key]", Logger.LogLevel.ERROR));
					eCount++;
				}

				// check that we have a multi-match action set
				if (multiMatchAction == null) {
					errorList.add(new LogEntry(
							source + "Multiple Match Action cannot be NULL", Logger.LogLevel.ERROR));
					eCount++;
				}

				break;

			case RecordID:
				// check that the Record ID can implement the use of the secondary ID
				if (primarySourceIdUsed && !alternateSourceIdCollected) {
					errorList.add(new LogEntry(
							source + ":Invalid Server ID Mapping [Alternate Source ID Not Collected or Supported]",
							Logger.LogLevel.ERROR));
				}

				break;
			case Derived:
				// check that we have a no match action set
				if (noMatchAction == null) {
					errorList.add(new LogEntry(
							source + "No Match Action cannot be NULL", Logger.LogLevel.ERROR));
					eCount++;
				}

				// check we have a valid source form mapping target.
				DataMappingDefinition mappingSourceDMD = formMapping.getProject().getFormMappings().findMapping(sourceMappingId);
				if (mappingSourceDMD == null) {

					errorList.add(new LogEntry(
							source + "No Previous Form Mapping selected to obtain the Key mappings from", Logger.LogLevel.ERROR));
					eCount++;

				}
				else {
					// check the execution order of the source for the mappings
					if (formMapping.getOrder() <= mappingSourceDMD.getOrder()) {
						errorList.add(new LogEntry(
								source + "The Form Mapping that provides key mapping must run before this one",
								Logger.LogLevel.ERROR));
						eCount++;
					}

					// check that the source and target forms match
					if (!mappingSourceDMD.getSourceForm().equals(formMapping.getSourceForm()) ||
							!mappingSourceDMD.getTargetForm().equals(formMapping.getTargetForm())) {
						errorList.add(new LogEntry(
								source + "The Form Mapping that provides key mapping must have the same source and target forms",
								Logger.LogLevel.ERROR));
						eCount++;
					}
				}

				break;
			default:
				break;
		}

		// The result is true only when this call added no entries; entries already in the list are
		// ignored.
		return (startCount == errorList.size());
	}

	/**
	 * Reset the changed state after the key mapping has been loaded.
	 */
	@Override
	public void afterLoad() {

		// clear the changed flag as we have loaded from the file.
		clearChanged();
		// clearChanged resets Observable's flag; this resets the flag reported by isConfigured.
		changed = false;
	}

	/**
	 * Clear the name of the source cache.
	 */
	protected void clearSourceCacheName() {
		sourceCacheName = null;
	}

	/**
	 * Return a description string for the specified element describing the
	 * element and should represent it enough so that searching can be done.
	 */
	@Override
	public String describe() {
		return getKeyType().name();
	}

	/**
	 * Return a list of field names that are mapped for this key mapping or that
	 * are used by it.
	 */
	public Set<String> getRequiredFields() {

		Set<String> fields = new HashSet<>();

		// add any fields that are included in the key directly.
		if (mappingFields != null) {
			for (FieldMapping f : mappingFields) {
	
				// get all the required fields from the field mapping and add
				fields.addAll(f.getFieldNames());
			}
		}

		// if we required a secondary source ID then add it
		if (alternateSourceIdCollected) {
			try {
				// The source form's display name is added as a required field. A failure is logged
				// rather than thrown, so the other fields are still returned.
				fields.add(formMapping.getProject().getFormCatalog().getDisplayName(formMapping.getSourceForm()));
			} catch (Exception ex) {
				formMapping.getLog().logException(ex);
			}
		}

		// return the list of fields.
		return fields;
	}

	/**
	 * Collect all warnings that may have been raised.
	 */
	boolean collectWarnings(String source, List<LogEntry> warnings) {
		boolean hasWarnings = false;

		if (keyType.getValue() == KeyType.Mappings) {

			// check if the key uses temporary variables
			for (FieldMapping m : mappingFields) {
				switch (m.getType()) {
					case Reference:
	
						// check if the reference is to a temporary variable.
						if (m.isVariable()) {
	
							warnings.add(new LogEntry(
									String.format("%s : Reference Mapping [%s]: Key mapping references temporary values",
											source, m.getTargetField()),
									Logger.LogLevel.WARNING));
							hasWarnings = true;
						}
	
						break;
					case Assignment:
						// check if the expression references a temporary variable.
						if (m.isVariable()) {
	
							warnings.add(new LogEntry(
									String.format("%s : Assignment Mapping [%s]: Key mapping references temporary values",
											source, m.getTargetField()),
									Logger.LogLevel.WARNING));
							hasWarnings = true;
						}
	
						break;
					case Lookup:
						// issue a warning that a lookup mapping is being used for the key.
						warnings.add(new LogEntry(
								String.format("%s : Lookup Mapping [%s]: Use of a Lookup mapping to obtain key mapping information is not supported.",
										source, m.getTargetField()),
								Logger.LogLevel.WARNING));
						hasWarnings = true;
	
						break;
					case IDList:
						// issue a warning that an ID List mapping is being used for the key.
						warnings.add(new LogEntry(
								String.format("%s : ID List Mapping [%s]: Use of an ID List mapping to obtain key mapping information is not supported.",
										source, m.getTargetField()),
								Logger.LogLevel.WARNING));
						hasWarnings = true;
	
						break;
					case IDReplace:
						// issue a warning that an ID Replacement mapping is being used for the key.
						warnings.add(new LogEntry(
								String.format("%s : ID Replacement Mapping [%s]: Use of an ID Replacement mapping to obtain key mapping information is not supported.",
										source, m.getTargetField()),
								Logger.LogLevel.WARNING));
						hasWarnings = true;
	
						break;
					default:
						break;
				}
	
			}

		}

		// return whether any warnings were added
		return hasWarnings;
	}

	/**
	 * Return whether or not the key mapping uses any temporary key fields.
	 */
	public boolean hasTemporaryKeyReferences() {

		if (keyType.getValue() == KeyType.Mappings) {

			// stream the list using the Field Mapping property and if any exist return true.
			return mappingFields.stream().anyMatch(p -> p.isVariable());
		}

		// unable to say if it is variable so return false.
		return false;
	}

	/**
	 * Set that the mapping has been updated for export.
	 */
	@Override
	public void setChanged() {
		super.setChanged();

		// Unlike Observable's flag, this one survives notifyObservers.
		changed = true;
	}

	/**
	 * Has the mapping changed.
	 */
	@Override
	public boolean isConfigured() {

		return changed;
	}

	/**
	 * Return the number of mapping fields used to create the key-string.
	 */
	public int getMappingCount() {
		// This is valid only while the key type is Mappings; otherwise the list is null.
		return mappingFields.size();
	}

	/**
	 * Check whether the key mapping refers to the specified object, collecting
	 * the references found.
	 */
	@Override
	public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references,
			boolean deepSearch) {

		// check if we are have Mappings or Derived key types.

		switch (getKeyType()) {
			case Mappings:
				// check if we are counting a mapping.
				if (object instanceof FieldMapping) {

					// if the mapping is within our mapping list then return
					// the source data in the references.
					FieldMapping fm = (FieldMapping) object;
					if (mappingFields != null && mappingFields.contains(fm)) {

						// if passed a list then add the entry
						if (references != null) {
							if (sourceDescription == null) {
								sourceDescription = "";
							}

							StringBuilder builder = new StringBuilder(100);
							// Example: description "Map A" and target "Name" give "Map A:
							// [Name]\n". An empty description gives " [Name]\n".
							builder.append(sourceDescription)
									.append(sourceDescription.isEmpty() ? "" : ": ")
									.append(" [").append(fm.targetField).append("]\n");
							references.add(new ProjectRef(this, builder.toString()));
						}

						// we have a reference
						return true;
					}
				}

				// if this is a form mapping then we need to check its
				// reference mappings for the values already collected.
				if (object instanceof DataMappingDefinition && deepSearch) {
					boolean added = false;
					for (FieldMapping km : mappingFields) {
						// check if we are referring to another map.
						if (km.mappingType == FieldMapping.MappingType.Reference) {

							// deep search the reference mapping for the form mapping to validate.
							DataMappingDefinition dmd = ((ReferenceFieldMapping)km).getKeyMapping();
							if (dmd != null) {
								added |= km.validate(object,
										String.format("%s%s Reference Mapping Source [%s]",
												sourceDescription, sourceDescription.isEmpty() ? "" : ": ", dmd.getIdentifier()),
										references, deepSearch);

								// collect the reference mapping from the source mapping and deep search it also
								ReferenceFieldMapping refMapping = (ReferenceFieldMapping) km;
								// The first call searches the reference mapping itself. This call
								// searches the key mapping of the form mapping it refers to, so
								// chains of reference mappings are followed. Both results are OR'd
								// so that every reference is collected instead of stopping at the
								// first.
								added |= refMapping.getKeyMapping().getKeyMapping().validate(object,
										String.format("%s%s Reference Mapping Source (recursive) [%s]",
												sourceDescription, sourceDescription.isEmpty() ? "" : ": ", dmd.getIdentifier()),
										references, deepSearch);
							}
						}
					}

					// we have a reference
					return added;
				}
				break;

			// if the derived type then check that this references a source mapping
			case Derived:
				if (object instanceof DataMappingDefinition && sourceMappingId != null) {

					// find the mapping using the id
					DataMappingDefinition msd = getSourceFormMapping();
					// Objects.equals is used because the source mapping may not be found.
					if (Objects.equals(msd, object)) {

						// if passed a list then add the entry
						if (references != null) {
							if (sourceDescription == null) {
								sourceDescription = "";
							}

							StringBuilder builder = new StringBuilder(100);
							builder.append(sourceDescription)
									.append(sourceDescription.isEmpty() ? "" : ": ")
									.append(" [").append(msd.getIdentifier()).append("]\n");
							references.add(new ProjectRef(this, builder.toString()));
						}
						// we have a reference
						return true;
					}
				}

				break;
			default:
				break;
		}

		// we did not find a reference
		return false;
	}

	/**
	 * Collect the list of mappings that may be referencing this mapping and
	 * adjust reference mappings that are no longer supported by this key
	 * mapping.
	 * 
	 * @return the list of references found, empty if there are none.
	 */
	private List<ProjectRef> collectReferencingMappings() {

		// list of the references to the mapping.
		List<ProjectRef> refList = new ArrayList<>();

		// collect the references to the form mapping.
		if (formMapping.getProject().getFormMappings().validate(formMapping, "", refList, false)) {

			// when we have the list adjust the mappings to fix the missing
			// mapping.
			for (ProjectRef er : refList) {
				// check that reference type.
				if (er.project instanceof ReferenceFieldMapping) {
					// Each reference gets only one adjustment. It loses its referenced mapping
					// when mappings are no longer enabled; otherwise it stops using the secondary
					// source id when this key does not collect it.
					ReferenceFieldMapping fm = (ReferenceFieldMapping) er.project;

					// if mappings are not enabled for the key then the
					// referenced mapping is cleared.
					if (fm.getReferencedMapping() != null && !mappingsEnabled) {
						try {
							// A failure to clear the reference is ignored so that the other
							// references are still adjusted.
							fm.setReferencedMapping(null);
						} catch (Exception e) {
							// ignore
						}
					}
					// remove the link to the alternate record id.
					else if (fm.isUseSecondarySourceId() && !isAlternateSourceIdCollected()) {
						fm.setUseSecondarySourceId(false);
					}
				}
			}

		}

		// return any references to the form mapping.
		return refList;
	}

	/**
	 * Collect all invalid references.
	 * @param invalidList - the list to contain the collected invalid references.
	 * @param updatedDMD - the DMD used to validate the references to.
	 * @param isRemoved - has the updated DMD been removed, if so then all references are invalid.
	 * @param changedType - if the key type has changed.
	 */
	public void collectInvalid(List<String> invalidList, DataMappingDefinition updatedDMD, boolean isRemoved,
			KeyType changedType) {

		// check for derived mappings.
		if (getKeyType() == KeyType.Derived && updatedDMD != null) {
			DataMappingDefinition refDMD = getSourceFormMapping();
			// This is an identity comparison. An order or removal problem and a type change each
			// add the same message, so it can appear twice.
			if (refDMD == updatedDMD) {

				// check if the order is wrong or if we have been removed.
				if (getFormMapping().getOrder() <= refDMD.getOrder() || isRemoved) {

					invalidList.add(String.format("%s: Key Mapping : Previous Form Mapping",
							getFormMapping().getIdentifier()));

				}

				// if we changed the key type and it is not mappings
				if (changedType != null && changedType != KeyType.Mappings) {
					invalidList.add(String.format("%s: Key Mapping : Previous Form Mapping",
							getFormMapping().getIdentifier()));

				}
			}
		}
	}

	/**
	 * Validate the settings of the key mapping, adding any failures to the
	 * validation results.
	 */
	@Override
	public boolean validate(MessageLog validationResults, int options) throws Exception
	{
		boolean error = false;

		switch (getKeyType()) {
			case Mappings:
				// check that we don't have an empty list
				if (mappingFields == null) {
					error |= validationResults.addFailure(false, this,
							"Invalid Key Mapping [Null List]");
				}
				else if (mappingFields.isEmpty()) {
					error |= validationResults.addFailure(false, this,
							"Invalid Key Mapping [No Mappings Selected for the Key]");
				}

				// check that we have a multi-match action set
				if (multiMatchAction == null) {
					error |= validationResults.addFailure(false, this,
							"Multiple Match Action cannot be NULL");
				}

				break;
	
			case RecordID:
				// check that the Record ID can implement the use of the secondary ID
				if (primarySourceIdUsed && !alternateSourceIdCollected) {
					error |= validationResults.addFailure(false, this,
							"Invalid Server ID Mapping [Alternate Source ID Not Collected or Supported]");
				}
				break;

			case Derived:
				// check that we have a no match action set
				if (noMatchAction == null) {
					error |= validationResults.addFailure(false, this,
							"No Match Action cannot be NULL");
				}

				// check we have a valid source form mapping target.
				DataMappingDefinition mappingSourceDMD = formMapping.getProject().getFormMappings().findMapping(sourceMappingId);
				if (mappingSourceDMD == null) {

					error |= validationResults.addFailure(false, this,
							"No Previous Form Mapping selected to obtain the Key mappings from");

				}
				else {
					// check the execution order of the source for the mappings
					if (formMapping.getOrder() <= mappingSourceDMD.getOrder()) {
						error |= validationResults.addFailure(false, this,
								"The Form Mapping that provides key mapping must run before this one");
					}

					// check that the source and target forms match
					if (!mappingSourceDMD.getSourceForm().equals(formMapping.getSourceForm()) ||
							!mappingSourceDMD.getTargetForm().equals(formMapping.getTargetForm())) {
						error |= validationResults.addFailure(false, this,
								"The Form Mapping that provides key mapping must have the same source and target forms");
					}
				}

				break;
			default:
				break;
		}

		return !error;
	}

	@Override
	public String getName4() {
		return "Key Mapping";
	}
	@Override
	public ValidationNode getParent2() {
		return formMapping;
	}
}
