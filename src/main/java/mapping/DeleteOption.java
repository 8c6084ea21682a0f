/*
 * Holds the deletion settings of one data mapping definition: which target records to delete,
 * when, which to exclude, and how to match them against source records. String and enum setters
 * normalise input, log the new value at DETAIL and call setChanged, which also raises the dirty
 * flag reported by isConfigured. The settings are written to and read from a DeleteOption XML
 * element, and loadXml clears the dirty flag at the end through afterLoad. The object observes the
 * definition's field mappings (or individual mappings) to keep its match list in step. Two
 * validation paths run the same checks, feeding either a LogEntry list or a MessageLog.
 */
package mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.util.AppConstants;
import diagnostics.Identifiable;
import diagnostics.LogEntry;
import diagnostics.Logger;
import formula.Fragment;
import formula.Qualifier;

/**
 * As an Observable it marks itself changed on every setting change, but only update passes events
 * on to its own observers; as an Observer it receives ChangeEvent objects from the field mapping
 * collection and from each FieldMapping added through addMapping.
 */
public class DeleteOption extends Observable implements Identifiable, ConnectionConfig, ValidationNode, Validator, Observer {
	/**
	 * Only DELETE_UNMATCHED uses the match mappings, key mapping flag and source scope;
	 * DELETE_USING_QUERY requires a non-empty target query, as both validation methods enforce.
	 */
	public static enum DeleteType {
		NONE,
		DELETE_USING_QUERY,
		DELETE_UNMATCHED
	};

	/**
	 * Whether records in the Target are deleted before or after the migration run
	 */
	public static enum DeleteTiming {
		BEFORE_MIGRATION,
		AFTER_MIGRATION
	};

	/**
	 * Specifies whether Target records marked as migrated, or as migrated or failed, are excluded from deletion
	 */
	public static enum ExclusionOption {
		NONE,
		NOT_MIGRATED,
		NOT_FAILED_OR_MIGRATED
	}

	/**
	 * Decides which source query, if any, limits the source records used for matching; only
	 * DEFINED_QUERY stores its own query text in sourceQuery.
	 */
	public static enum SourceScope {
		NONE,
		USE_MAPINGS_SOURCE_QUERY,
		DEFINED_QUERY
	}

	public enum OptionState {DISABLED, ACTIVE, INVALID};


	/**
	 * Static and mutable, so one value caps both the match mapping count and the display field
	 * count for every instance; changing it alters validation everywhere.
	 */
	public static int maxFields = 5;

	/**
	 * Compared by identity in the setters, so a setter given the current value logs nothing and
	 * leaves the dirty flag untouched.
	 */
	private DeleteType  deleteOption = DeleteType.NONE;
	private DeleteTiming timing = DeleteTiming.AFTER_MIGRATION;
	private boolean useKeyMapping = false;

	private String targetQuery = null;

	private SourceScope sourceScope = SourceScope.NONE;
	private String sourceQuery    = null;
	/**
	 * Entries are the definition's own FieldMapping objects looked up by target field, not copies,
	 * so updates pushed through update replace them in place.
	 */
	private final ObservableList<FieldMapping> mappings = FXCollections.observableArrayList();
	/**
	 * Target field names shown for records chosen for deletion; each name is checked against the
	 * target form during validation.
	 */
	private final ObservableList<String>       displayFields = FXCollections.observableArrayList();


	/**
	 * Field default applies only to a new object; the String setter maps null or empty input to
	 * NONE instead, so a loaded value can differ from a fresh one.
	 */
	private ExclusionOption exclusionOption = ExclusionOption.NOT_FAILED_OR_MIGRATED;

	private final DataMappingDefinition dataModel;

	/**
	 * Set only by setChanged and cleared only by afterLoad; isConfigured returns it.
	 */
	private boolean dirty = false;

	/**
	 * Calling setUseKeyMapping(false) changes nothing in the flag, which is already false, but it
	 * registers this object as an observer of the definition's field mapping collection.
	 */
	public DeleteOption(DataMappingDefinition definition) {
		this.dataModel = definition;
		setUseKeyMapping(false);
	}

	/**
	 * Assigns fields directly, so no logging, no dirty flag and no observer registration happens
	 * here, unlike the single-argument constructor; null lists leave the collections empty.
	 */
	public DeleteOption(DataMappingDefinition definition, DeleteType opt, DeleteTiming timing, String targetQuery, ExclusionOption optO, boolean isUseKey, List<FieldMapping> matchFields, SourceScope sourceScope, String sourceQuery, List<String> displayFields) {
		this.deleteOption = opt;
		this.timing       = timing;
		this.targetQuery = targetQuery;
		this.exclusionOption = optO;
		this.useKeyMapping = isUseKey;
		if (matchFields != null) {
			this.mappings.addAll(matchFields);
		}
		if (displayFields != null) {
            this.displayFields.addAll(displayFields);
        }
		this.sourceScope     = sourceScope;
		this.sourceQuery = sourceQuery;
		this.dataModel = definition;
	}

	public DeleteType getDeleteOption() {
		return deleteOption;
	}
	/**
	 * The switch throws NullPointerException on a null argument; every constant not named,
	 * including NONE, falls to "None".
	 */
	public static String getDeleteTypeLabel(DeleteType opt) {
		switch (opt) {
			case DELETE_USING_QUERY :
				return "All From Query";
			case DELETE_UNMATCHED :
				return "Unmatched Records";
			default :
				return "None";
		}
	}

	public DeleteTiming getTiming() {
		return timing;
	}
	/**
	 * Anything other than BEFORE_MIGRATION, including AFTER_MIGRATION, yields the default label.
	 */
	public static String getTimingLabel(DeleteTiming opt) {
		switch (opt) {
			case BEFORE_MIGRATION : return "Before Migration";
			default :
				return "After_Migration";
		}
	}


	/**
	 * Labels name what is excluded, so NOT_MIGRATED reads "Migrated" and NONE reads "None".
	 */
	public static String getExclusionLabel(ExclusionOption opt) {
		switch (opt) {
			case NOT_MIGRATED :  return "Migrated";
			case NOT_FAILED_OR_MIGRATED : return "Migrated or Failed";
			default :
				return "None";
		}
	}


	public static String getSourceScopeLabel(SourceScope opt) {
		switch (opt) {
			case USE_MAPINGS_SOURCE_QUERY : return "Source Filter Query";
			case DEFINED_QUERY  : return "Defined Query";
			default :
				return "All";
		}
	}



	/**
	 * Accepts the exact enum constant name, such as "DELETE_UNMATCHED"; valueOf throws
	 * IllegalArgumentException for any other non-empty text, and null or "" select NONE.
	 */
	public void setDeleteOption(String deleteOpt) {
		if (deleteOpt != null && !deleteOpt.isEmpty()) {
			DeleteType opt = DeleteType.valueOf(deleteOpt);
			this.setDeleteOption(opt);
		} else {
			this.setDeleteOption(DeleteType.NONE);
		}
	}
	/**
	 * The switch routes every constant to the same assignment, so any non-null value different
	 * from the current one is stored, logged and marked changed.
	 */
	public void setDeleteOption(DeleteType deleteOption) {
		if (deleteOption == null) {
			deleteOption = DeleteType.NONE;
		}
		if (deleteOption != this.deleteOption) {
			switch (deleteOption) {
				case  NONE  :
				case DELETE_USING_QUERY :
				default :
					this.deleteOption = deleteOption;
					this.dataModel.getLog().log(Logger.LogLevel.DETAIL, "Delete Option = %s", this.deleteOption.name());
					setChanged();
					break;
			}
		}
	}

	/**
	 * Null or empty text falls back to AFTER_MIGRATION, matching the field default; an unknown
	 * name throws from valueOf.
	 */
	public void setDeleteTiming(String deleteOpt) {
		if (deleteOpt != null && !deleteOpt.isEmpty()) {
			DeleteTiming opt = DeleteTiming.valueOf(deleteOpt);
			this.setDeleteTiming(opt);
		} else {
			this.setDeleteTiming(DeleteTiming.AFTER_MIGRATION);
		}
	}
	public void setDeleteTiming(DeleteTiming timing) {
		if (timing == null) {
			timing = DeleteTiming.AFTER_MIGRATION;
		}
		if (timing != this.timing) {
			switch (timing) {
				case  AFTER_MIGRATION  :
				case BEFORE_MIGRATION :
				default :
					this.timing = timing;
					this.dataModel.getLog().log(Logger.LogLevel.DETAIL, "Delete Timing = %s", this.timing.name());
					setChanged();
					break;
			}
		}
	}

	public ExclusionOption getExclusionOption() {
		return exclusionOption;
	}
	/**
	 * Null or empty text selects NONE rather than the field default NOT_FAILED_OR_MIGRATED.
	 */
	public void setExclusionOption(String option) {
		if (option != null && !option.isEmpty()) {
			ExclusionOption opt = ExclusionOption.valueOf(option);
			this.setExclusionOption(opt);
		} else {
			this.setExclusionOption(ExclusionOption.NONE);
		}
	}
	public void setExclusionOption(ExclusionOption option) {
		if (option == null) {
			option = ExclusionOption.NONE;
		}
		if (option != exclusionOption) {
			switch (option) {
				case NONE :
				case NOT_MIGRATED:
				case NOT_FAILED_OR_MIGRATED:
				default :
					this.exclusionOption = option;
					this.dataModel.getLog().log(Logger.LogLevel.DETAIL, "Delete Exclusion Option = %s", this.exclusionOption.name());
					setChanged();
					break;
			}
		}
	}


	public String getTargetQuery() {
		return targetQuery;
	}
	/**
	 * Empty text is stored as null, so "" and null count as the same value and switching between
	 * them raises no change.
	 */
	public void setTargetQuery(String query) {
		if (query != null && query.isEmpty()) {
			query = null;
		}
		// The comparison goes through AppConstants.equalsAsStrings, and setChanged runs only when
		// it reports a difference.
		if (!( AppConstants.equalsAsStrings((Object) query, (Object) targetQuery ))) {
			this.targetQuery = query;
			setChanged();
		}
	}


	public SourceScope getSourceScope() {
		return sourceScope;
	}
	public void setSourceScope(String srcScopeQuery) {
		if (srcScopeQuery != null && !srcScopeQuery.isEmpty()) {
			SourceScope query = SourceScope.valueOf(srcScopeQuery);
			this.setSourceScope(query);
		} else {
			this.setSourceScope(SourceScope.NONE);
		}
	}
	/**
	 * Null becomes NONE before comparing; as with the other enum setters, only a real change is
	 * logged and marked.
	 */
	public void setSourceScope(SourceScope srcScopeQuery) {
		if (srcScopeQuery == null) {
			srcScopeQuery = SourceScope.NONE;
		}
		if (srcScopeQuery != sourceScope) {
			switch (srcScopeQuery) {
				case NONE  :
				case DEFINED_QUERY   :
				case USE_MAPINGS_SOURCE_QUERY :
				default :
					this.sourceScope = srcScopeQuery;
					this.dataModel.getLog().log(Logger.LogLevel.DETAIL, "Source Scope Query Option = %s", this.sourceScope.name());
					setChanged();
					break;
			}
		}
	}

	public String getSourceQuery() {
		return sourceQuery;
	}
	/**
	 * Normalises "" to null like setTargetQuery, so an empty defined query is stored as null.
	 */
	public void setSourceQuery(String query) {
		if (query != null && query.isEmpty()) {
			query = null;
		}
		if (!( AppConstants.equalsAsStrings((Object) query, (Object) this.sourceQuery ))) {
			this.sourceQuery = query;
			setChanged();
		}
	}

	/**
	 * Returns a read-only view over the live list, so callers see later additions but must use the
	 * add, remove and clear methods to change it.
	 */
	public ObservableList<String> getDisplayFields() {
		if (this.displayFields == null) return null;
		return FXCollections.unmodifiableObservableList(this.displayFields);
	}

	/**
	 * Adds without checking for duplicates and marks changed even when the name is already
	 * present.
	 */
	public void addDisplayField(String targetField) {
		this.displayFields.add(targetField);
		setChanged();
	}
	public void removeDisplayField(String targetField) {
		this.displayFields.remove(targetField);
		setChanged();
	}
	public void clearDisplayFields() {
		this.displayFields.clear();
		setChanged();
	}


	public ObservableList<FieldMapping> getMappings() {
		if (this.mappings == null) return null;
		return FXCollections.unmodifiableObservableList(this.mappings);
	}

	/**
	 * Builds a fresh list of target field names in mapping order; it does not follow later changes
	 * to the mappings.
	 */
	public List<String> getMappingFieldNames() {
		if (this.mappings == null) return null;
		List<String> mappingFields = new ArrayList<String>();
		for( FieldMapping f : mappings) {
			mappingFields.add(f.getTargetField());
		}
		return mappingFields;
	}

	/**
	 * Looks the name up in the definition's field mappings; if nothing is found, the call does
	 * nothing, which is how readMatchMappings drops names the definition does not know.
	 */
	public void addMapping( String fldName) {
		FieldMapping mapping = this.dataModel.getFieldMappings().findByTargetField(fldName);

		if (mapping != null && this.mappings != null) {
			// indexOf relies on FieldMapping.equals, so an equal entry is overwritten in its slot
			// rather than appended twice.
			int idx = this.mappings.indexOf(mapping);
			if (idx < 0) {
				this.mappings.add(mapping);
			} else {
				this.mappings.set(idx, mapping);
			}
			// Observable.addObserver ignores an observer already registered, so repeated adds of
			// the same mapping do not produce duplicate update calls.
			mapping.addObserver(this);
			setChanged();
		}

	}

	public boolean isUseKeyMapping() {
		return useKeyMapping;
	}

	/**
	 * Being final, the constructor's call to it cannot dispatch to a subclass override.
	 */
	public final void setUseKeyMapping(boolean useKey) {
		if (useKey != this.useKeyMapping) {
			this.useKeyMapping = useKey;
			setChanged();
		}
		// Runs on every call, not just on a change: false keeps this object subscribed to the
		// field mapping collection, true unsubscribes it, because key mapping matching does not
		// use the chosen mappings.
		if (!this.useKeyMapping) {
			this.dataModel.getFieldMappings().addObserver(this);
		} else if (this.useKeyMapping) {
			this.dataModel.getFieldMappings().deleteObserver(this);
		}
	}

	/**
	 * Removes only the first entry whose target field equals the name; a name not in the list
	 * leaves the list and the dirty flag unchanged.
	 */
	public void removeMapping( String fldName) {
		for(FieldMapping m : this.mappings) {
			if (m.getTargetField().equals(fldName)) {
				this.mappings.remove(m);
				setChanged();
				// Leaving the loop right after remove avoids the ConcurrentModificationException
				// the for-each iterator would throw on its next step.
				break;
			}
		}

	}

	public void clearMappings() {
		this.mappings.clear();
		setChanged();
	}

	/**
	 * These element names are shared by appendXml and loadXml; renaming one would stop saved
	 * documents from loading that setting.
	 */
	private static final String DELETE_ID                 = "DeleteOption";
	private static final String DELETE_TIMING_ID          = "Timing";
	private static final String EXCLUSION_ID              = "ExclusionOption";
	private static final String TARGET_QUERY_ID           = "TargetQuery";
	private static final String MATCH_MAPPING_ID          = "MatchMapping";
	private static final String USE_KEY_MAPPING_ID       = "UseKeyMapping";
	private static final String SOURCE_QUERY_ID           = "SourceQuery";
	private static final String DISPLAY_FLDS_ID           = "DisplayFields";

	/**
	 * Writes a single DeleteOption element under parent with the type as an attribute; for
	 * example, DELETE_UNMATCHED with match fields A and B gives a MatchMapping child holding
	 * TargetField A and TargetField B, followed by ExclusionOption, Timing and DisplayFields
	 * children.
	 */
	@Override
	public Element appendXml(Document doc, Element parent) {
		Element root = doc.createElement(DELETE_ID);
		root.setAttribute("Type", deleteOption.name());
		parent.appendChild(root);

		// A null target query writes no element, which loadXml reads back as leaving the query
		// unset.
		if (deleteOption != DeleteType.NONE && targetQuery != null) {
			Element child = doc.createElement(TARGET_QUERY_ID);
			child.appendChild(doc.createTextNode(targetQuery));
			root.appendChild(child);
		}

		// Exactly one of UseKeyMapping or MatchMapping is written, and only for DELETE_UNMATCHED;
		// an empty UseKeyMapping element is enough, since loadXml tests for its presence.
		if (deleteOption == DeleteType.DELETE_UNMATCHED) {
			if (useKeyMapping) {
				Element child = doc.createElement(USE_KEY_MAPPING_ID);
				root.appendChild(child);
			} else {
				Element child = doc.createElement(MATCH_MAPPING_ID);
				root.appendChild(child);
				for (FieldMapping f : mappings) {
					Element fld = doc.createElement("TargetField");
					fld.appendChild(doc.createTextNode(f.targetField));
					child.appendChild(fld);
				}
			}
		}

		if (deleteOption != DeleteType.NONE) {
			Element child = doc.createElement(EXCLUSION_ID);
			child.appendChild(doc.createTextNode(exclusionOption.name()));
			root.appendChild(child);
		}

		if (deleteOption != DeleteType.NONE) {
			Element child = doc.createElement(DELETE_TIMING_ID);
			child.appendChild(doc.createTextNode(timing.name()));
			root.appendChild(child);
		}

		if (deleteOption != DeleteType.NONE) {
			// The scope is written as a Type attribute; the query text is added only for
			// DEFINED_QUERY, matching what loadXml reads back.
			if (sourceScope != SourceScope.NONE) {
				Element child = doc.createElement(SOURCE_QUERY_ID);
				child.setAttribute("Type", sourceScope.name());
				if (sourceScope == SourceScope.DEFINED_QUERY) {
					child.appendChild(doc.createTextNode(sourceQuery));
				}
				root.appendChild(child);
			}
		}

		// DisplayFields is written for every delete type, including NONE.
		Element child = doc.createElement(DISPLAY_FLDS_ID);
		root.appendChild(child);
		for(String s : displayFields) {
			Element fld = doc.createElement("TargetField");
			fld.appendChild(doc.createTextNode(s));
			child.appendChild(fld);
		}
		return root;
	}

	/**
	 * Restores settings by element name, so child order does not matter and unknown elements are
	 * skipped.
	 */
	@Override
	public void loadXml( Document doc, Element root) {
		String att = root.getAttribute("Type");
		// The type must be set first because it decides whether any child is read; a missing
		// attribute reads as "" and gives NONE.
		setDeleteOption(att);

		// For NONE, every child including DisplayFields is ignored, so only the type is restored.
		if (deleteOption != DeleteType.NONE) {
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				if (nl.item( i ).getNodeType() !=  Node.ELEMENT_NODE) continue;

				String textContents = nl.item(i).getTextContent();
				Element el = (Element) nl.item(i);
				switch ( nl.item(i).getNodeName()) {
					case TARGET_QUERY_ID :
						if (textContents != null && !textContents.isEmpty()) {
							setTargetQuery(textContents);
						}
						break;
					case MATCH_MAPPING_ID :
						readMatchMappings(doc, (Element) nl.item(i));
						break;
					case USE_KEY_MAPPING_ID :
						this.setUseKeyMapping(true);
						break;
					case EXCLUSION_ID :
						if (textContents != null && !textContents.isEmpty()) {
							setExclusionOption(textContents);
						}
						break;
					case DELETE_TIMING_ID :
						if (textContents != null && !textContents.isEmpty()) {
							setDeleteTiming(textContents);
						}
						break;
					case SOURCE_QUERY_ID :
						String sScopeQ = el.getAttribute("Type");
						setSourceScope(sScopeQ);
						if (sourceScope == SourceScope.DEFINED_QUERY && textContents != null && !textContents.isEmpty()) {
							setSourceQuery(textContents);
						}
						break;
					case DISPLAY_FLDS_ID   :
						readDisplayFields(doc, (Element) nl.item(i));
						break;
				}
			}
		}
		// Clears the dirty flag last, so that the setter calls made while loading do not mark a
		// freshly loaded option as changed.
		this.afterLoad();

	}

	/**
	 * Reads TargetField children and resolves each through addMapping; field mappings must already
	 * be loaded in the definition, or the names are not found and are dropped.
	 */
	private void readMatchMappings(Document doc, Element root) {
		NodeList nl = root.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++) {
			if (nl.item( i ).getNodeType() !=  Node.ELEMENT_NODE) continue;
			String value = nl.item(i).getTextContent();
			if (nl.item(i).getNodeName().equals("TargetField")) {
				if (value != null && !value.isEmpty()) {
					// An exception from addMapping or the log call is swallowed, so one bad entry
					// does not stop the rest from loading.
					try {
						this.addMapping(value);
						this.dataModel.getLog().log(Logger.LogLevel.DETAIL, "Add Match Mapping [%s]", value);
					} catch( Exception e) {

					}
				}
			}
		}
	}
	/**
	 * Same walk as readMatchMappings, but stores the raw names with no lookup, so names unknown to
	 * the target form are kept and only reported by validation.
	 */
	private void readDisplayFields(Document doc, Element root) {
		NodeList nl = root.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++) {
			if (nl.item( i ).getNodeType() !=  Node.ELEMENT_NODE) continue;
			String value = nl.item(i).getTextContent();
			if (nl.item(i).getNodeName().equals("TargetField")) {
				if (value != null && !value.isEmpty()) {
					try {
						this.addDisplayField(value);
						this.dataModel.getLog().log(Logger.LogLevel.DETAIL, "Add Display Field [%s]", value);
					} catch( Exception e) {

					}
				}
			}
		}
	}


	/**
	 * Appends one ERROR LogEntry per problem, each message starting with prefix, and returns true
	 * only when none were added; nothing is checked when the type is NONE.
	 */
	@Override
	public boolean collectErrors(List<LogEntry> result, String prefix) {

		int errCount = 0;
		if (deleteOption != DeleteType.NONE) {
			// Parsing the query against the target form and the project variable map is the
			// validity test; the parser's exception message is appended to the error text.
			if (targetQuery != null && !targetQuery.isEmpty()) {
				try {
					this.dataModel.getProject().getTargetQueryParser().buildQualifierText(this.dataModel.getTargetForm(), this.dataModel.getProject().getConfiguration().getDefinition().getVariableMap(), targetQuery);
				} catch( Exception e) {
					result.add(new LogEntry(prefix + "Target Scope Query is Invalid\n" + e.getMessage(), Logger.LogLevel.ERROR));
					errCount++;
				}
			} else if (this.deleteOption == DeleteType.DELETE_USING_QUERY) {
				result.add(new LogEntry(prefix + "Target Scope Query Cannot be Empty", Logger.LogLevel.ERROR));
				errCount++;
			}

			if (this.timing == null) {
				result.add(new LogEntry(prefix + "Deletion Timing Option not Set", Logger.LogLevel.ERROR));
				errCount++;
			}
			if (this.exclusionOption == null) {
				result.add(new LogEntry(prefix + "Exclusion Option not Set", Logger.LogLevel.ERROR));
				errCount++;
			}

			// Matching checks apply only to DELETE_UNMATCHED: key mapping mode must be Mappings
			// when key mapping is chosen, otherwise between 1 and maxFields mappings, each still
			// mapped in the definition.
			if (this.deleteOption == DeleteType.DELETE_UNMATCHED) {
				if (useKeyMapping) {
					if (this.dataModel.getKeyMappingMode() != KeyMapping.KeyType.Mappings) {
						result.add(new LogEntry(prefix + "Use of Key Mappings specified, but Key Mappings have not been set", Logger.LogLevel.ERROR));
						errCount++;
					}
				} else {
					if (this.mappings.size() == 0) {
						result.add(new LogEntry(prefix + "No field mappings have been selected for record matching", Logger.LogLevel.ERROR));
						errCount++;
					}
					if (this.mappings.size() > maxFields) {
						result.add(new LogEntry(String.format("%sToo many Field mappings selected. Maximum number is %d", prefix, maxFields), Logger.LogLevel.ERROR));
						errCount++;
					}
					for (FieldMapping fm : this.mappings) {
						if (!this.dataModel.getFieldMappings().isMapped(fm.getTargetField())) {
							result.add(new LogEntry(String.format("%sTarget Field %s is not mapped", prefix, fm.getTargetField()), Logger.LogLevel.ERROR));
							errCount++;
						}
					}
				}
				// A defined scope with no query is reported without parsing; every other case
				// passes sourceQuery to the source parser, and any exception it throws counts as
				// an error.
				if (this.sourceScope == SourceScope.DEFINED_QUERY && (this.sourceQuery == null || this.sourceQuery.isEmpty())) {
					result.add(new LogEntry(prefix + "Source Query is Empty", Logger.LogLevel.ERROR));
					errCount++;
				} else {
					try {
						this.dataModel.getProject().getSourceQueryParser().buildQualifierText(this.dataModel.getSourceForm(), this.dataModel.getProject().getConfiguration().getDefinition().getVariableMap(), this.sourceQuery);
					} catch( Exception e) {
						result.add(new LogEntry(prefix + "Defined Source Query for Source Record Matching is Invalid\n" + e.getMessage(), Logger.LogLevel.ERROR));
						errCount++;
					}
				}

			}
			// With the default maxFields of 5, six display fields give one "Too many" entry, and
			// each field is still checked individually below.
			if (this.displayFields.size() > maxFields) {
				result.add(new LogEntry( String.format("%sToo many Display Fields selected. Maximum number is %d", prefix, maxFields), Logger.LogLevel.ERROR));
				errCount++;
			}
			for(String f : this.displayFields) {
				try {
					// If findTargetForm returns null, every display field is reported as missing;
					// an exception during the lookup becomes its own error entry.
					if (this.dataModel.findTargetForm() != null && this.dataModel.findTargetForm().getField(f) != null) {
						continue;
					}
					result.add(new LogEntry( String.format("%sSelected Display Field '%s' does not exist on the Target Form", prefix, f), Logger.LogLevel.ERROR));
					errCount++;
				}catch(Exception e) {
					result.add(new LogEntry( String.format("%sError while checking Field '%s'. %s", prefix, f, e.getMessage()), Logger.LogLevel.ERROR));
					errCount++;
				}
			}
		}

		// Returns true only when errCount is still 0, which is always the case for NONE.
		return errCount == 0;
	}

	/**
	 * Called at the end of loadXml to reset the dirty flag.
	 */
	@Override
	public void afterLoad() {
		this.dirty = false;

	}
	/**
	 * Builds one line per applicable setting and trims the final newline; the first line is always
	 * present, so for NONE the result is just "Delete:  None".
	 */
	@Override
	public String describe() {
		try{
			StringBuilder buf = new StringBuilder(400);
			// Every appended line ends with "\n", which is what makes the substring below remove
			// exactly one trailing break.
			buf.append("Delete:  ").append(getDeleteTypeLabel(this.deleteOption)).append("\n");
			if (deleteOption != DeleteType.NONE && targetQuery != null && !targetQuery.isEmpty()) {
				buf.append("Target Scope Query:  ").append(targetQuery).append("\n");
			}
			if (deleteOption != DeleteType.NONE) {
				buf.append("Exclusions:  ").append(getExclusionLabel(this.exclusionOption)).append("\n");
			}
			if (deleteOption == DeleteType.DELETE_UNMATCHED) {
				buf.append("Match Using:  ").append(useKeyMapping ? "Key Mappings" : "Mappings Set").append("\n");
			}
			if (deleteOption == DeleteType.DELETE_UNMATCHED && !useKeyMapping) {
				for(FieldMapping fm : mappings) {
					buf.append( fm.describe(this.dataModel.getSourceForm(), this.dataModel.getTargetForm()));

				}
				buf.append("Match Using:  ").append(useKeyMapping ? "Key Mappings" : "Mappings Set").append("\n");
			}
			if (deleteOption == DeleteType.DELETE_UNMATCHED) {
				if (sourceScope != SourceScope.NONE) {
					buf.append("Restrict Source Scope to:  ").append(getSourceScopeLabel(sourceScope)).append("\n");
				}
			}
			if (deleteOption == DeleteType.DELETE_UNMATCHED && sourceScope == SourceScope.DEFINED_QUERY) {
				buf.append("Source Query:  ").append(this.sourceQuery).append("\n");
			}

			// drop the trailing line break
			return buf.substring(0, buf.length()-1);
		} catch(Exception e) {
			return String.format("Unable to generate description\n [%s]", e.getMessage());
		}

	}
	/**
	 * Returns the dirty flag, so it is true after any change since construction or the last load.
	 */
	@Override
	public boolean isConfigured() {
		return this.dirty;
	}

	@Override
	public Logger getLog() {
		return this.dataModel.getLog();
	}

	/**
	 * Overridden to record the change in dirty as well as in Observable's changed state; every
	 * setter and mutator reaches this method.
	 */
	@Override
	public void setChanged() {
		super.setChanged();
		this.dirty = true;
	}

	/**
	 * Only ChangeEvent arguments whose source is a FieldMapping are handled; other arguments and
	 * sources are ignored.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (arg != null && arg instanceof ChangeEvent){
			ChangeEvent evt = (ChangeEvent) arg;
			if (evt.getSource() instanceof FieldMapping && this.mappings != null) {
				FieldMapping fm = (FieldMapping) evt.getSource();

				// ADD, REMOVE and UPDATE all replace each entry with the same target field by the
				// event's mapping, mark changed and forward the event once per matching entry;
				// mappings not in the list are not added.
				if (evt.getKind() == ChangeEvent.ChangeKind.REMOVE) {
					for(int i = 0; i < this.mappings.size(); i++) {
						if (this.mappings.get(i).getTargetField().equals(fm.targetField)) {
							this.mappings.set(i, fm);
							setChanged();
							notifyObservers(evt);
						}
					}
				} else if (evt.getKind() == ChangeEvent.ChangeKind.ADD) {
					for(int i = 0; i < this.mappings.size(); i++) {
						if (this.mappings.get(i).getTargetField().equals(fm.targetField)) {
							this.mappings.set(i, fm);
							setChanged();
							notifyObservers(evt);
						}
					}
				} else if (evt.getKind() == ChangeEvent.ChangeKind.REMOVEALL) {
					// REMOVEALL empties the list without calling setChanged or notifying
					// observers, so the dirty flag is not raised here.
					this.mappings.clear();
				} else if (evt.getKind() == ChangeEvent.ChangeKind.UPDATE) {
					for(int i = 0; i < this.mappings.size(); i++) {
						if (this.mappings.get(i).getTargetField().equals(fm.targetField)) {
							this.mappings.set(i, fm);
							setChanged();
							notifyObservers(evt);
						}
					}
				}
			}
		}

	}

	/**
	 * Parses each stored query as a Qualifier, replaces the identifier and writes the query back
	 * only when replacements were made; if the target reports 2 and the source 1, the method
	 * returns 3 and marks changed once.
	 */
	public int renameIdentifier(String fromId, String toId) {
		int changes = 0;
		if (this.targetQuery != null) {
			try {
				Qualifier qualifier = new Qualifier(Fragment.Purpose.TARGET_FILTER, this.targetQuery);
				// A query that fails to parse is caught below, left unchanged and adds nothing to
				// the count.
				int nc = qualifier.replaceIdentifier(fromId, toId);
				if (nc > 0  ) {
					this.targetQuery = qualifier.toString();
					changes += nc;
				}
			} catch(Exception e) {}
		}
		if (this.sourceQuery != null) {
			try {
				Qualifier qualifier = new Qualifier(Fragment.Purpose.SOURCE_FILTER, this.sourceQuery);
				int nc = qualifier.replaceIdentifier(fromId, toId);
				if (nc > 0  ) {
					this.sourceQuery = qualifier.toString();
					changes += nc;
				}
			} catch(Exception e) {}
		}


		// Only an actual replacement marks the option changed, so renaming an identifier that is
		// not used leaves the dirty flag alone.
		if (changes > 0) {
			this.setChanged();
		}
		return changes;
	}

	/**
	 * Returns up to two labels, one per query that uses the identifier, each prefixed with the
	 * definition's display label; an unparsable query contributes nothing.
	 */
	public List<String> getVariableReferences(String fromId)  {
		List<String> usageLabels = new ArrayList<String>();

		if (this.targetQuery != null) {
			try {
				Qualifier qualifier = new Qualifier(Fragment.Purpose.TARGET_FILTER, this.targetQuery);
				if (qualifier.usesIdentifier(fromId)) {
					usageLabels.add(String.format("[%s] Deletion Target Qualification", this.dataModel.getDisplayLabel()));
				}
			} catch(Exception e) {}
		}
		if (this.sourceQuery != null) {
			try {
				Qualifier qualifier = new Qualifier(Fragment.Purpose.SOURCE_FILTER, this.sourceQuery);
				if (qualifier.usesIdentifier(fromId)) {
					usageLabels.add(String.format("[%s] Deletion Source Qualification", this.dataModel.getDisplayLabel()));
				}
			} catch(Exception e) {}
		}
		return usageLabels;

	}

	/**
	 * Reports whether this option refers to object, adding a ProjectRef for each use found when
	 * references is supplied; a FieldMapping counts only while match mappings are used and the
	 * definition is in Mappings key mode.
	 */
	@Override
	public boolean validate(Referenceable object, String prefix, List<ProjectRef> references, boolean expand) {
		// When key mapping is chosen, the selected mappings are not used for matching, so they are
		// not reported as references.
		if (!useKeyMapping && this.dataModel.getKeyMappingMode() == KeyMapping.KeyType.Mappings) {
			if (object instanceof FieldMapping) {
				FieldMapping fm = (FieldMapping) object;
				if (mappings.contains(fm)) {
					if (references != null) {

						if (prefix == null) prefix = "";
				    	StringBuilder buf = new StringBuilder(100);
				    	// With prefix "Map1" and field ID the text is "Map1: Match Mapping
				    	// [ID]\n"; a null or empty prefix drops the leading part and the colon.
				    	buf.append(prefix).append(prefix.isEmpty() ? "" : ": ").append("Match Mapping [").append(fm.targetField).append("]\n");
				    	references.add(new ProjectRef(this, buf.toString()));
					}
					return true;
				}
			}
		}
		// Variables are searched in both queries, so one variable can add two references; parse
		// failures are ignored and count as no use.
		if (object instanceof ProjectVariables.Variable) {
			boolean usageFound = false;
			if (this.targetQuery != null ) {
				try {
					Qualifier qualifier = new Qualifier(Fragment.Purpose.TARGET_FILTER, this.targetQuery);
					if (qualifier.usesIdentifier(((ProjectVariables.Variable) object).getIdentifier())) {
						references.add(new ProjectRef(this, String.format("%s: Deletion Target Scope Query", prefix)));
						usageFound = true;
					}
				} catch(Exception e) {}

			}
			if (this.sourceQuery != null ) {
				try {
					Qualifier qualifier = new Qualifier(Fragment.Purpose.SOURCE_FILTER, this.sourceQuery);
					if (qualifier.usesIdentifier(((ProjectVariables.Variable) object).getIdentifier())) {
						references.add(new ProjectRef(this, String.format("%s: Deletion Source Scope Query", prefix)));
						usageFound = true;
					}
				} catch(Exception e) {}

			}



			return usageFound;
		}


		return false;
	}


	/**
	 * Runs the same checks as collectErrors but reports through validationResults, ORing into
	 * error whatever addFailure returns for each problem.
	 */
	@Override
	public boolean validate(MessageLog validationResults, int deepCheck)			throws Exception {
			boolean error = false;
			if (deleteOption != DeleteType.NONE) {
				if (targetQuery != null && !targetQuery.isEmpty()) {
					try {
						this.dataModel.getProject().getTargetQueryParser().buildQualifierText(this.dataModel.getTargetForm(), this.dataModel.getProject().getConfiguration().getDefinition().getVariableMap(), targetQuery);
					} catch( Exception e) {
						// The parser message is placed in square brackets here, while
						// collectErrors puts it on a new line.
						error |= validationResults.addFailure(false, this, String.format("Target Scope Query is Invalid[%s]", e.getMessage()));
					}
				} else if (this.deleteOption == DeleteType.DELETE_USING_QUERY) {
					error |= validationResults.addFailure(false, this, "Target Scope Query Cannot be Empty");
				}

				if (this.timing == null) {
					error |= validationResults.addFailure(false, this, "Deletion Timing Option not Set");
				}
				if (this.exclusionOption == null) {
					error |= validationResults.addFailure(false, this, "Exclusion Option not Set");
				}

				if (this.deleteOption == DeleteType.DELETE_UNMATCHED) {
					if (useKeyMapping) {
						if (this.dataModel.getKeyMappingMode() != KeyMapping.KeyType.Mappings) {
							error |= validationResults.addFailure(false, this, "Use of Key Mappings specified, but Key Mappings have not been set");
						}
					} else {
						if (this.mappings.size() == 0) {
							error |= validationResults.addFailure(false, this, "No field mappings have been selected for record matching");
						}
						if (this.mappings.size() > maxFields) {
							error |= validationResults.addFailure(false, this, String.format("Too many Field mappings selected. Maximum number is %d", maxFields));
						}
						for (FieldMapping fm : this.mappings) {
							if (!this.dataModel.getFieldMappings().isMapped(fm.getTargetField())) {
								error |= validationResults.addFailure(false, this, String.format("Target Field %s is not mapped", fm.getTargetField()));
							}
						}
					}
					// As in collectErrors, any scope other than an empty defined query sends
					// sourceQuery to the source parser, and a thrown exception is recorded as a
					// failure.
					if (this.sourceScope == SourceScope.DEFINED_QUERY && (this.sourceQuery == null || this.sourceQuery.isEmpty())) {
						error |= validationResults.addFailure(false, this, "Source Query is Empty");
					} else {
						try {
							this.dataModel.getProject().getSourceQueryParser().buildQualifierText(this.dataModel.getSourceForm(), this.dataModel.getProject().getConfiguration().getDefinition().getVariableMap(), this.sourceQuery);
						} catch( Exception e) {
							error |= validationResults.addFailure(false, this, String.format("Defined Source Query for Source Record Matching is Invalid [%s]", e.getMessage()));
						}
					}

				}
				if (this.displayFields.size() > maxFields) {
					error |= validationResults.addFailure(false, this, String.format("Too many Display Fields selected. Maximum number is %d", maxFields));
				}
				for(String f : this.displayFields) {
					try {
						if (this.dataModel.findTargetForm() != null && this.dataModel.findTargetForm().getField(f) != null) {
							continue;
						}
						error |= validationResults.addFailure(false, this, String.format("Selected Display Field '%s' does not exist on the Target Form", f));
					}catch(Exception e) {
						error |= validationResults.addFailure(false, this, String.format("Error while checking Field '%s'. [%s]", f, e.getMessage()));
					}
				}
			}

			// Returns true when no addFailure call returned true, including every NONE
			// configuration.
			return !error;
	}
	/**
	 * Fixed display name for this node in validation output.
	 */
	@Override
	public String getName4() {
		return "Deletion Options";
	}

	/**
	 * Returns the owning data mapping definition, which places this node under it in the
	 * validation tree.
	 */
	@Override
	public ValidationNode getParent2() {
		return this.dataModel;
	}

}
