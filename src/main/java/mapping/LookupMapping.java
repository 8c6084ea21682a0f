package mapping;

import app.form.FieldDef;
import diagnostics.LogEntry;
import diagnostics.Logger;
import diagnostics.Logger.LogLevel;
import formula.Fragment;
import formula.Qualifier;
import mapping.LookupQuery.ConcatMode;
import mapping.LookupQuery.NoMatchAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides a field mapping that populates a target field based
 * on the results of a lookup query. The actions to take when the
 * query finds no entry or more than one entry are configurable,
 * and a default value can be provided for those actions.
 */
public class LookupMapping extends FieldMapping implements ConnectionConfig, Observer {
    // The identifier from the original LookupQuery definition
    // used to keep track of the original name 
    private String queryIdentifier;
    // The LookupQuery definition associated with this mapping
    private LookupQuery lookupQuery;
    // The name of the field on the query form that contains the
    // value to use when populating the target field
    private String valueField;
    // AN object representing the searchField field defintion
    // We maintain a reference so that the object can be reused if
    // it is accessed multiple times
    private FieldDef searchField = null;
    // Actions to perform if there is no match when executing the query
    private NoMatchAction noMatchAction = NoMatchAction.Set_Null;
    // Actions to perform if there are multiple matches when executing the query
    private ConcatMode multiMatchAction = ConcatMode.Use_First;
    // Default value to use if a default value action has been specified.
    private String defaultValue;
    
    // The constructor
    public LookupMapping(Project project, MappingDefinition source) {
        // Only the project and definition are set here. The query fields stay null and the actions
        // keep their field defaults until loadXml or the setters run.
        mappingType = MappingType.Lookup;
        this.context = project;
        this.source = source;
    }

    // The constructor
    public LookupMapping(MappingDefinition source, String target, TargetType targetType, String queryIdentifier, String valueField, String noMatchActionText, String multiMatchActionText, String defaultValue) {
        this.mappingType = MappingType.Lookup;
        this.source = source;

        // This runs before context is assigned and depends on source already being set above. Only
        // source.getOwner() is used on this path, so context may still be null here.
        setQueryIdentifier(queryIdentifier);
        this.valueField = valueField;
        setNoMatchAction(LookupQuery.parseNoMatchAction(noMatchActionText));
        setMultiMatchAction(LookupQuery.parseConcatMode(multiMatchActionText));
        this.defaultValue = defaultValue;

        this.targetKind = targetType;
        targetField = target;
        this.context = source.getOwner().getProject();
    }
    /**
     * The original identifier for the query in the source database
     * @return identifier for the original query
     */
    public String getQueryIdentifier() { return queryIdentifier; }
    /** 
     * Obtain the LookupQuery defintion 
     * @return LookupQuery definition
     */
    public LookupQuery getLookupQuery() { return lookupQuery; }
    /** Test for a specific query
     * @param query The query to test for
     * @return <code>true</code> if the query is the one used by this mapping
     */
    public boolean isLookupQuery(LookupQuery query) { return query == lookupQuery; }
        /**
     * The name of the field in the Search form that contains the value to map
     * @return Field name containing the value from the record
     */
    public String getValueField() { return valueField; }
    /**
     * Get the field definition for the search form
     * @return The field definition
     */
    public FieldDef getSearchField() {
        // The search field is resolved lazily and cached. A query type other than exactly "Target"
        // or "Source", or an exception, leaves it null, so the lookup is tried again on the next
        // call.
        if (searchField == null && lookupQuery != null) {
            try {
                switch(lookupQuery.getType()) {
                    case "Target":
                        searchField = context.getTargetSession().findField(lookupQuery.getSearchForm(), valueField);
                        break;
                    case "Source":
                        searchField = context.getSourceSession().findField(lookupQuery.getSearchForm(), valueField);
                        break;
                }
            } catch (Exception ex) {
                // Failures are logged and null is returned instead of being rethrown. Callers
                // treat null as "search field does not exist".
                context.getLog().log(String.format("Unable to obtain Lookup Value Field Object.\n[%s] %s", ex.getClass().getName(), ex.getMessage()), LogLevel.ERROR);
            }
        }
        return searchField;
    }
    /**
     * The action to perform if the lookup query returns no records
     * @return The required action
     */
    public NoMatchAction getNoMatchAction() { return noMatchAction; }
    /**
     * The action to perform if the lookup query returns more than one record
     * @return The required action
     */
    public ConcatMode getMultiMatchAction() { return multiMatchAction; }
    /**
     * A default value to use if either of the other actions is set to "Set Default"
     * @return The default value to use.
     */
    public String getDefaultValue() { return defaultValue; }
    /** 
     * Sets the lookup query definition to use
     * @param query The lookup query definition
     */
    public void setLookupQuery(LookupQuery query) { 
        // The identifier is refreshed even when the same query object is passed again. update()
        // relies on this to pick up a renamed query.
        if (query != null) queryIdentifier = query.getIdentifier();
        if (lookupQuery != query) {
            // Move the observer registration from the old query to the new one, so that update()
            // only ever hears from the current query. The cached searchField is cleared because it
            // was resolved against the old query's type and search form.
            if (lookupQuery != null) lookupQuery.deleteObserver(this);
            lookupQuery = query; 
            searchField = null;
            if (lookupQuery != null) lookupQuery.addObserver(this);
        }
        // This marks the mapping as changed even when the query and identifier did not change.
        setChanged(); 
    }

    /**
     * Set the identifier for the queryIdentifier
     * @param identifier Identifier of the queryIdentifier to use
     */
    public final void setQueryIdentifier(String identifier) { 
        // This is a null-safe inequality test. An unchanged identifier skips the owner lookup
        // entirely.
        if (queryIdentifier == null ? identifier != null : !queryIdentifier.equals(identifier)) {
            // The query is resolved before queryIdentifier is assigned, and setLookupQuery only
            // overwrites the identifier when a query is found. An identifier that does not resolve
            // (for example, when the owner's queries are not loaded yet) is therefore kept, while
            // lookupQuery becomes null.
            LookupQuery newLookupQuery = source.getOwner().findLookupQuery(identifier);
            queryIdentifier = identifier;
            setLookupQuery(newLookupQuery);
        }
    }
    /**
     * Sets the name of the field in the Search Form to use to obtain the value
     * @param field Name of the field to use
     */
    public void setValueField(String field) { 
        // Changing the field name invalidates the cached FieldDef, which was resolved for the old
        // name.
        if (field == null ? valueField != null : !field.equals(valueField)) { 
            valueField = field;
            searchField = null;
            setChanged(); 
        }
    }
    /**
     * Defines the action to perform if the queryIdentifier results in no records
     * @param action The required action
     */
    public final void setNoMatchAction(NoMatchAction action) { 
        // Null is accepted here and is reported later by the validation methods.
        if (action != noMatchAction) {
            noMatchAction = action; 
            setChanged();
        }
    }
    /**
     * Defines the action to perform if the queryIdentifier results in more than one match
     * @param action The required action
     */
    public final void setMultiMatchAction(ConcatMode action) { 
        if (action != multiMatchAction) {
            multiMatchAction = action; 
            setChanged();
        }
    }
    /**
     * Defines the default action to use if the selected action is to "Set Default"
     * @param defVal Default value to use
     */
    public final void setDefaultValue(String defVal) { 
        if (defVal == null ? defaultValue != null : !defVal.equals(defaultValue)) {
            defaultValue = defVal; 
            setChanged();
        }
    }

    /**
     * Get a list of all of the source fields used by the mapping
     * @return A list of field names
     */
    @Override
    public Set<String> getFieldNames() {
        Set<String> fields = new HashSet<String>();
        // If we have a queryIdentifier, then we get all of the fields used by
        // the queryIdentifier and return it. 
        if (lookupQuery != null) {
            try {
                Qualifier qualifier = lookupQuery.getQualifier();
                // Field IDs are reported only when the qualifier is complete or sits on the source
                // side. Any other qualifier, a missing query, or an exception all yield the empty
                // set.
                if (qualifier != null && (qualifier.isComplete() || qualifier.getLocation() == Fragment.Location.SOURCE)) {
                    for(String currentFieldId : qualifier.getFieldIds()) fields.add(currentFieldId);
                    return fields;
                }
            } catch (Exception ex) {
                context.getLog().log(ex.getMessage(), LogLevel.ERROR);
            }
            
        }
        // This set is immutable and shared, so callers must not add to it. The HashSet above is
        // only returned on the success path.
        return Collections.EMPTY_SET;
    }

    /**
     * Generate a description of the mapping, including the target value
     * @param sourceFormName
     * @param targetFormName
     * @return The description, or "Incomplete Mapping" if no query is defined
     */
    @Override
    public String describe(String sourceFormName, String targetFormName) {
        StringBuilder str = new StringBuilder();
        // The default value is not part of this description.
        if (lookupQuery != null) {
            str.append(String.format("Lookup Query ID: %s\n", lookupQuery.getIdentifier()));
            str.append(String.format("    Type: %s\n", lookupQuery.getType()));
            str.append(String.format("    Search Form: %s\n", lookupQuery.getSearchForm()));
            str.append(String.format("    Query: %s\n", lookupQuery.getQuery()));
            str.append(String.format("Value Field: %s\n", valueField));
            str.append(String.format("On No Match: %s\n", LookupQuery.describeNoMatchAction(noMatchAction)));
            str.append(String.format("On Multiple Match: %s\n", LookupQuery.describeConcatMode(multiMatchAction)));
            return str.toString();
        }
        return "Incomplete Mapping";
    }
    
    /**
     * Obtain a display formatted description of the contents of the mapping
     * @param sourceFormName
     * @param targetFormName
     * @return
     * @throws java.lang.Exception
     */
    @Override
    public String getDisplayValue(String sourceFormName, String targetFormName) throws Exception {
        if (disabled)
            return FieldMapping.brokenLabel;
        else if (lookupQuery != null && valueField != null)
            switch (lookupQuery.getType()) {
                case "Target":
                    return String.format("Tgt: [%s : %s]", context.getTargetFormMapping(lookupQuery.getSearchForm()), context.getTargetMapping(lookupQuery.getSearchForm(), valueField));
                case "Source":
                default:
                    return String.format("Src: [%s : %s]", context.getSourceFormMapping(lookupQuery.getSearchForm()), context.getSourceMapping(lookupQuery.getSearchForm(), valueField));
            }
        else
            return "--INCOMPLETE--";
    }
    /**
     * Obtain a description of the mapping in a form appropriate for the object selection tree.
     * @return
     */
    @Override
    public String describe() {
        if (disabled)
            return FieldMapping.brokenLabel;
        else if (lookupQuery != null && valueField != null)
            switch (lookupQuery.getType()) {
                case "Target":
                    return String.format("Tgt [%s : %s]", lookupQuery.getSearchForm(), valueField);
                case "Source":
                default:
                    return String.format("Src [%s : %s]",lookupQuery.getSearchForm(), valueField); 
            }
        else
            return "--INCOMPLETE--";
    }
    
    /**
     * Verify the definition of the mapping and add any errors to the specified list
     * @param errorList A list of any errors that were detected
     * @param sourceName 
     * @return <code>true</code> if no errors were added
     */
    @Override
    public boolean collectErrors(List<LogEntry> errorList, String sourceName) {
        // errorList may already hold entries from other mappings. Success is judged only by
        // whether this call added any, by comparing against the size captured here.
        int ec = errorList.size();
        try {
            // Check the target field exists
            if (targetField == null || targetField.isEmpty()) {
                errorList.add(new LogEntry(context.getTargetName(String.format("%s: %s", sourceName, "Target [#Field#] is empty")), Logger.LogLevel.WARNING));
                errorList.add(new LogEntry(String.format("%s: %s", sourceName, "Unable to validate Lookup Mapping properties"), Logger.LogLevel.WARNING));
            } else {
               // Verify that the target field or variable exists
                if (targetKind == TargetType.VARIABLE) {
                    ProjectVariables.Variable variable = source.getOwner().getVariables().findVariable(targetField);
                    if (variable == null) {
                        errorList.add(new LogEntry(String.format("%s: Variable %s is not defined\n", sourceName, targetField), LogLevel.WARNING));
                    }
                } else {
                    FieldDef tgt = context.getTargetSession().findField(source.getFormName(),targetField);
                    if (tgt == null) {
                        errorList.add(new LogEntry(String.format("%s Target field %s does not exist on the server\n", sourceName, targetField), LogLevel.WARNING));
                    }
                }
            }
            // Check that we have a lookup queryIdentifier defined
            if (lookupQuery == null) {
                errorList.add(new LogEntry(String.format("%s : %s", sourceName, "Lookup Query is not defined"), LogLevel.ERROR));
            } else if (source.getOwner().findLookupQuery(queryIdentifier) == null) {
                errorList.add(new LogEntry(String.format("%s : Lookup Query with Identifier '%s' does not exist", sourceName, queryIdentifier), LogLevel.ERROR));
            }
            // Check that the value field is defined, and that it exists in the
            // search form.
            if (valueField == null || valueField.isEmpty()) {
                errorList.add(new LogEntry(String.format("%s : %s", sourceName, "The field to obtain the value from is not defined"), LogLevel.ERROR));
            } else if (lookupQuery != null){
                boolean fieldExists;
                // Any type other than "Target" is checked against the source session.
                switch (lookupQuery.getType()) {
                    case "Target":
                        fieldExists = source.getOwner().getProject().getTargetSession().findField(lookupQuery.getSearchForm(), valueField) != null;
                        break;
                    default:
                        fieldExists = source.getOwner().getProject().getSourceSession().findField(lookupQuery.getSearchForm(), valueField) != null;
                        break;
                }
                if (!fieldExists) 
                    errorList.add(new LogEntry(String.format("%s : Field '%s' does not exist on the Query Form [%s]", sourceName, valueField, lookupQuery.getSearchForm()), LogLevel.ERROR));
            }
            // Check that we have a defined action for no match and multiple matches.
            if (noMatchAction == null) {
                errorList.add(new LogEntry(String.format("%s : %s", sourceName, "Must specify an action to perform if no entry is found when the query is executed"), LogLevel.ERROR));
            }
            if (multiMatchAction == null) {
                errorList.add(new LogEntry(String.format("%s : %s", sourceName, "Must specify an action to perform if multiple entries are found when the query is executed"), LogLevel.ERROR));
            }
            // Check that we have a defined defaultValue if required
            if (((defaultValue == null) || defaultValue.isEmpty()) && 
                ((noMatchAction == NoMatchAction.Set_Default) || (multiMatchAction == ConcatMode.Set_Default))) {
                errorList.add(new LogEntry(String.format("%s : %s", sourceName, "Must specify a default value to use"), LogLevel.ERROR));
            }
        } catch (Exception ex) {
            // Any exception raised while checking becomes a single error entry, which makes the
            // method return false.
            errorList.add(new LogEntry(String.format("%s : Unable to Validate Lookup Mapping %s", sourceName, ex.getMessage()), LogLevel.ERROR));
        }
        // Returns true only when no entries were added during this call.
        if (errorList.size() > ec) return false;
        return true;
    }

    /**
     * Check to see if the Lookup definition is valid
     * @param errors Error messages detected.
     * @param project The project used to look up fields and servers.
     * @param definition The mapping this definition belongs in.
     * @return Number of errors
     */
    public int validateMapping(StringBuilder errors, Project project, MappingDefinition definition) throws Exception {
        List<LogEntry> errorList = new ArrayList<LogEntry>();
        // The generic checks run first under a fixed source name. Each entry they add counts once
        // towards the returned total, and its message is copied into errors.
        collectErrors(errorList, "Lookup Mapping");
        for (LogEntry l : errorList) errors.append(l.getMessage()).append("\n");
        int errorCount = errorList.size();
        // Check that we have a target field
        if (targetField != null) {
            // Check that we exist
            if (targetKind == TargetType.VARIABLE) {
                ProjectVariables.Variable variable = definition.getOwner().getVariables().findVariable(targetField);
                if (variable == null) {
                    errors.append(String.format("Variable %s is not defined\n", targetField));
                    errorCount++;
                 } else {
                    // Check that we have a correct default value if necessary.
                    if ((multiMatchAction == ConcatMode.Set_Default) || (this.noMatchAction == NoMatchAction.Set_Default)) {
                        errorCount += checkVariableDefault(defaultValue, variable, errors);
                    }
                }
            } else {
                // Check that the target field exists
                FieldDef tgt = project.getTargetSession().findField(definition.getFormName(),targetField);
                if (tgt == null) {
                    errors.append(String.format("Target field %s does not exist on the server\n", targetField));
                    errorCount++;
                } else {
                    // Check that we have a correct default value if necessary.
                    if (((this.multiMatchAction == ConcatMode.Set_Default) || (this.noMatchAction == NoMatchAction.Set_Default))
                            && this.defaultValue != null) {
                        errorCount += checkDefaultValue(defaultValue, tgt, errors, project.getTargetServer());
                    }
                    // Check that the noMatchAction can be applied to this field. Set_Default 
                    // can cause a problem as it must be a valid value for the field type
                    if ((this.noMatchAction == NoMatchAction.Set_Default) && (project.getTargetServer().isUnsupportedType(tgt))) {
                        errors.append(String.format("The No Match Action '%s' is not valid for this target data type\n", LookupQuery.describeNoMatchAction(noMatchAction)));
                        errorCount++;
                    }
                    // Concatenate_CSV builds a text value and Set_Default writes the default
                    // value. Both are refused for unsupported target types.
                    if (((this.multiMatchAction == ConcatMode.Set_Default) || (this.multiMatchAction == ConcatMode.Concatenate_CSV)) && 
                        (project.getTargetServer().isUnsupportedType(tgt))) {
                        errors.append(String.format("The Multi Match Action '%s' is not valid for this target data type\n", LookupQuery.describeConcatMode(multiMatchAction)));
                        errorCount++;
                    }
                    // Check that we have a queryIdentifier defined, and that it exists and can be 
                    // used to set a temporary value - this is the same as transferring values between
                    // forms
                    if (lookupQuery == null) {
                        errors.append("Lookup Query is not defined");
                        errorCount++;
                    } else {
                        // Check that Search field exists
                        FieldDef src = getSearchField();
                        if (src == null) {
                            errors.append(String.format("Search field %s does not exist on the server\n", valueField));
                            errorCount++;
                        } else if ((targetKind == TargetType.VARIABLE) && (project.getSourceServer().isUnsupportedType(src))){
                            errors.append(String.format("Fields of type '%s' cannot be used to set a temporary value\n", src.getCatalogName()));
                            errorCount++;
                        }
                    }
                }
            }
        }
        return errorCount;
    }
    
    /**
     * Load the contents of the Lookup Mapping
     * @param doc The document that owns the node to generate the XML for
     * @param root The root node of the document imported
     */
    @Override
    public void loadXml(Document doc, Element root) {
        // The common mapping fields are loaded by the superclass first. The children below only
        // fill in the lookup-specific values.
        super.loadXml(doc, root);
        NodeList nl = root.getChildNodes();
        for (int i =0; i < nl.getLength(); i++) {
            // Every child node is visited, including whitespace text nodes. Only the five element
            // names below, matched case-insensitively, are acted on.
            String textContent = nl.item(i).getTextContent();
            if (nl.item(i).getNodeName().equalsIgnoreCase("LookupQuery")) {
                // An empty element clears the value to null rather than storing an empty string.
                // If the owner's queries are not loaded yet, lookupQuery stays null and only the
                // identifier is kept.
                if (!textContent.isEmpty())
                    setQueryIdentifier(textContent);
                else
                    setQueryIdentifier((String)null);
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("LookupField")) {
                if (!textContent.isEmpty()) setValueField(textContent); else setValueField(null);
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("NoMatchAction")) {
                // The action text must be in the form written by describeNoMatchAction in
                // appendXml, so that parse and describe round-trip.
                if (!textContent.isEmpty()) setNoMatchAction(LookupQuery.parseNoMatchAction(textContent)); else setNoMatchAction((NoMatchAction)null);
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("MultiMatchAction")) {
                if (!textContent.isEmpty()) setMultiMatchAction(LookupQuery.parseConcatMode(textContent)); else setMultiMatchAction((ConcatMode)null);
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("DefaultValue")) {
                if (!textContent.isEmpty()) setDefaultValue(textContent); else setDefaultValue(null);
            }
        }
    }
    
    /**
     * Creates and returns a field mapping element.
     * 
     * @param doc The document that owns the field mapping element.
     * @param parent The parent node to attach the mapping definitions to.
     * @return The field mapping element
     */
    @Override
    public Element appendXml(Document doc, Element parent) {
        // Add the standard field attributes
        Element fm = super.appendXml(doc, parent);
        // Set the mapping type
        fm.setAttribute("Type", FieldMapping.getTypeName(MappingType.Lookup));
        // Add queryIdentifier
        if (this.queryIdentifier != null) {
            Element srcField = doc.createElement("LookupQuery");
            srcField.appendChild(doc.createTextNode(queryIdentifier));
            fm.appendChild(srcField);
        }
        // Add valueField
        if (this.valueField != null) {
            Element defValue = doc.createElement("LookupField");
            defValue.appendChild(doc.createTextNode(valueField));
            fm.appendChild(defValue);
        }
        // Add noMatchAction
        if (this.noMatchAction != null) {
            Element defValue = doc.createElement("NoMatchAction");
            defValue.appendChild(doc.createTextNode(LookupQuery.describeNoMatchAction(noMatchAction)));
            fm.appendChild(defValue);
        }
        // Add multiMatchAction
        if (this.multiMatchAction != null) {
            Element defValue = doc.createElement("MultiMatchAction");
            defValue.appendChild(doc.createTextNode(LookupQuery.describeConcatMode(multiMatchAction)));
            fm.appendChild(defValue);
        }
        // Add defaultValue
        if (this.defaultValue != null) {
            Element defValue = doc.createElement("DefaultValue");
            defValue.appendChild(doc.createTextNode(defaultValue));
            fm.appendChild(defValue);
        }
        return fm;
    }
    
    @Override
    public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch) {
        boolean found = super.validate(object, sourceDescription, references, deepSearch);
        // Add the query as a reference
        if (object == lookupQuery) {
            if (references != null) {
               // A null description is treated as empty, and the colon is added only when text is
               // present. For example, "Form A" gives "Form A:  Lookup Query" with two spaces,
               // because the literal itself starts with a space.
               if (sourceDescription == null) sourceDescription = "";
               StringBuilder str = new StringBuilder(100);
               str.append(sourceDescription)
                  .append(sourceDescription.isEmpty() ? "" : ": ")
                  .append(" Lookup Query\n");
                references.add(new ProjectRef(this, str.toString()));
            }
            return true;
        } else
            return found;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UPDATE_LOOKUP_QUERY events sent by a LookupQuery are acted on. Every other
        // notification is ignored.
        if ((o instanceof LookupQuery) && (arg instanceof ChangeEvent) &&
                (((ChangeEvent)arg).getKind()==ChangeEvent.ChangeKind.UPDATE_LOOKUP_QUERY)) {
            // A LookupQuery whose identifier no longer matches the stored one has been renamed.
            // Passing it back to setLookupQuery copies the new identifier and clears the cached
            // search field. The observer swap is skipped because it is the same object.
            if (lookupQuery != null && !lookupQuery.getIdentifier().equals(getQueryIdentifier()))
                setLookupQuery((LookupQuery)o);
        }
    }

    @Override
    public boolean isVariable() {
        // A mapping also counts as variable when its lookup query uses a variable.
        return super.isVariable() || (lookupQuery != null && lookupQuery.usesVariable());
    }
    
    /**
     * Verify that the definition of the Lookup is correct, and generate error messages
     * if there are any problems in the definition.
     * @param messageLog Message log to record any errors.
     * @param options 
     * @return <code>true</code> if no problems were found
     */
    @Override
    public boolean validate(MessageLog messageLog, int options) throws Exception {
        // error accumulates across every check with |=, so all problems are logged rather than
        // stopping at the first one.
        boolean error = !super.validate(messageLog, options);
        try {
            // Check that we have a queryIdentifier defined, and that it exists
            if (lookupQuery == null) {
                error |= messageLog.addFailure(false, this, "Lookup Query is not defined");
            } else if (source.getOwner().findLookupQuery(queryIdentifier) == null) {
                error |= messageLog.addFailure(false, this, String.format("Lookup Query with Identifier '%s' does not exist", queryIdentifier));
            } else  {
                // Check that Search field exists
                FieldDef src = getSearchField();
                if (src == null) {
                    error |= messageLog.addFailure(false, this, String.format("Search field %s does not exist on the server\n", valueField));
                } else if ((targetKind == TargetType.VARIABLE) && (context.getSourceServer().isUnsupportedType(src))) {
                    error |= messageLog.addFailure(false, this, String.format("Fields of type '%s' cannot be used to set a temporary value\n", src.getCatalogName()));
                }                
            }
            // Check that the value to obtain from the search form exists.
            if (valueField == null || valueField.isEmpty()) {
                error |= messageLog.addFailure(false, this, "The field to obtain the value from is not defined");
            } else if (lookupQuery != null){
                boolean fieldExists;
                switch (lookupQuery.getType()) {
                    case "Target":
                        fieldExists = source.getOwner().getProject().getTargetSession().findField(lookupQuery.getSearchForm(), valueField) != null;
                        break;
                    default:
                        fieldExists = source.getOwner().getProject().getSourceSession().findField(lookupQuery.getSearchForm(), valueField) != null;
                        break;
                }
                if (!fieldExists) 
                    error |= messageLog.addFailure(false, this, String.format("Field '%s' does not exist on the Query Form [%s]", valueField, lookupQuery.getSearchForm()));
            }
            // Check that we have a defined action for no match and multiple matches.
            if (noMatchAction == null) {
                error |= messageLog.addFailure(false, this, "Must specify an action to perform if no entry is found when the query is executed");
            }
            if (multiMatchAction == null) {
                error |= messageLog.addFailure(false, this, "Must specify an action to perform if multiple entries are found when the query is executed");
            }
            // Check that we have a defined defaultValue if required
            if (((defaultValue == null) || defaultValue.isEmpty()) && 
                ((noMatchAction == NoMatchAction.Set_Default) || (multiMatchAction == ConcatMode.Set_Default))) {
                error |= messageLog.addFailure(false, this, "Must specify a default value to use");
            } else if (targetKind == TargetType.VARIABLE) {
               ProjectVariables.Variable variable = source.getOwner().getVariables().findVariable(targetField);
               if (variable != null) {
                   // Check that we have a correct default value if necessary.
                   error |= !validateVariableDefault(defaultValue, variable, messageLog);
                }
            } else {
                // Check that the target field exists
                FieldDef tgt = context.getTargetSession().findField(source.getFormName(),targetField);
                if (tgt != null) {
                    // Check that we have a correct default value if necessary.
                    error |= !validateFieldDefault(defaultValue, tgt, messageLog, context.getTargetServer());
                }
                // Check that the noMatchAction can be applied to this field. Set_Default 
                // can cause a problem as it must be a valid value for the field type
                if ((this.noMatchAction == NoMatchAction.Set_Default) && (context.getTargetServer().isUnsupportedType(tgt))) {
                    error |= messageLog.addFailure(false, this, String.format("The No Match Action '%s' is not valid for this target data type\n", LookupQuery.describeNoMatchAction(noMatchAction)));
                }
                if (((this.multiMatchAction == ConcatMode.Set_Default) || (this.multiMatchAction == ConcatMode.Concatenate_CSV)) && 
                    (context.getTargetServer().isUnsupportedType(tgt))) {
                    error |= messageLog.addFailure(false, this, String.format("The Multi Match Action '%s' is not valid for this target data type\n", LookupQuery.describeConcatMode(multiMatchAction)));
                }
            }
        } catch (Exception ex) {
            error |= messageLog.addFailure(false, this, String.format("Unable to Validate Lookup Mapping [%s]", ex.getMessage()));
        }
        return !error;
    }
}
