/*
 * Translates the value of one source field, or of a temporary variable, into a target value
 * through a table keyed by source value, with a NoMatchAction choosing what happens to values not
 * in the table. The table maps each source value to a ValueMapping2 entry, and addMapping,
 * removeMapping and clearMappings change it while flagging the mapping as changed. appendXml
 * writes the settings and then each entry, and loadXml rebuilds them, gathering the source name
 * and temp-variable flag during its loop and applying them together at the end. collectErrors,
 * validateProject and validate check the settings at increasing depth, the last two looking up
 * fields and variables and passing source and target on to each entry's own checks. renameTarget
 * and the reference-finding validate keep a temporary-variable source in step with project
 * variables.
 */
package mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import diagnostics.LogEntry;
import diagnostics.Logger;

public class ValueMapping extends FieldMapping implements ConnectionConfig  {

    /**
     * The labels users see are these names with underscores turned into spaces, and
     * parseNoMatchAction turns spaces back before calling valueOf, so Skip_Record round-trips as
     * "Skip Record"; a new constant must survive that conversion.
     */
    public enum NoMatchAction {
        Set_Null,
        Skip_Record,
        Log_Error,
        Set_Default,
        Use_Source
    }

    private String sourceField = null;
    /**
     * When true, sourceField names a project variable rather than a form field: getFieldNames
     * leaves it out and validation looks it up among the project variables.
     */
    private boolean tempVariableSource = false;
    /**
     * Starts as Set_Null; setNoMatchAction accepts null, which validateProject and validate
     * report.
     */
    private NoMatchAction noMatchAction = NoMatchAction.Set_Null;
    /**
     * Unlike SimpleMapping, setDefaultValue keeps an empty string as is; only loadXml turns empty
     * text into null.
     */
    private String defaultValue;
    /**
     * Keyed by each entry's source value, so there is one entry per source value and a later entry
     * with the same key replaces the earlier one. Being a HashMap, its iteration order is not
     * fixed, which decides which entries describe shows and the order appendXml writes them.
     */
    private Map<String,ValueMapping2> valueMappings;

    /**
     * Starts with an empty table; the other fields stay at their defaults until loadXml or the
     * setters fill them.
     */
    public ValueMapping(Project project, MappingDefinition source)
    {
        mappingType = MappingType.Value;
        this.context = project;
        this.source = source;
        valueMappings = new HashMap<String,ValueMapping2>();
    }

    /**
     * Builds a mapping from plain values without assigning context or source. The given map is
     * stored itself, not copied, so addMapping and the other table methods change the caller's map
     * too.
     */
    public ValueMapping(String targetField, TargetType targetKind, boolean tempVariableSource, String sourceField,
                        String defaultValue, String noMatchAction, Map<String,ValueMapping2> valueMappings)
    {
        mappingType = MappingType.Value;
        this.sourceField = sourceField;
        this.tempVariableSource = tempVariableSource;
        this.targetField = targetField;
        this.targetKind = targetKind;
        this.defaultValue = defaultValue;
        this.valueMappings = valueMappings;

        try
        {
            // A non-empty label goes through setNoMatchAction, which may raise the change flag, so
            // "Log Error" becomes Log_Error; an unknown label makes valueOf throw and the catch
            // falls back to Set_Null.
            parseNoMatchAction(noMatchAction);
        }
        catch( Exception ex )
        {
            this.noMatchAction = NoMatchAction.Set_Null;
        }

    }

    @Override
    public Set<String> getFieldNames() {

        Set<String> fieldNames = new HashSet<String>();

        // A temporary variable is not a form field, so only a real source field is reported.
        if( !tempVariableSource
                && sourceField != null )
            fieldNames.add(sourceField);

        return fieldNames;
    }

    @Override
    public String describe(String srcForm, String targetForm)
    {
        // Needs both a source and at least one entry; otherwise the text is "Incomplete Mapping".
        if( sourceField!=null
            && !valueMappings.isEmpty() )
        {
            String sourceName;
            try
            {
                // A failed lookup becomes a placeholder so the description is still built.
                sourceName = context.getSourceSession().getFieldDisplay(srcForm, sourceField);
            }
            catch (Exception e)
            {
                sourceName = "#Error Obtaining Source Information#";
            }

            StringBuilder description = new StringBuilder();

            description.append(String.format("SOURCE #FIELD#: %s%n",
                                             sourceName));
            description.append(String.format("ON NO MATCH: %s%n",
                    getNoMatchActionLabel()));

            // The default is listed only when it is the action actually taken for unmatched
            // values.
            if(noMatchAction==NoMatchAction.Set_Default
                && defaultValue!=null )
                description.append(String.format("DEFAULT: %s%n",
                                                 defaultValue));

            description.append("VALUE MAPPINGS\n('Source' -> 'Target'):\n");

            String[] sourceVals = valueMappings.keySet().toArray(new String[0]);

            ValueMapping2 mapping;
            // At most ten entries are listed, taken in the map's iteration order; with 25 entries
            // only 10 lines appear and which ten is not fixed.
            for( int index = 0; index<10 && index< sourceVals.length; index++ )
            {
                mapping = valueMappings.get(sourceVals[index]);
                description.append(mapping.describe());
                description.append("\n");
            }

            return description.toString();
        }
        else
        {
            return "Incomplete Mapping";
        }

    }

    @Override
    public String describe()
    {
        // A disabled mapping shows its broken label; otherwise, for example, source STATUS with
        // three entries gives "STATUS [3 mapped values]", the plural being fixed here.
        if (disabled)
            return brokenLabel;
        else if (sourceField != null
                && !valueMappings.isEmpty())
            return String.format("%s [%d mapped values]", sourceField, valueMappings.size());

        return "--INCOMPLETE--";
    }

    @Override
    public String getDisplayValue(String srcForm, String targetForm) throws Exception
    {
        // Same checks as describe(), but the source is shown through context.getSourceMapping for
        // the form, and the plural suffix is dropped for exactly one entry: 1 gives "1 mapped
        // value", 3 gives "3 mapped values".
        if (disabled)
            return brokenLabel;
        else if (sourceField != null
                && !valueMappings.isEmpty())
            return String.format("%s [%d mapped value%s]",
                    context.getSourceMapping(srcForm, sourceField),
                    valueMappings.size(),
                    valueMappings.size()==1 ? "" : "s");

        return "--INCOMPLETE--";
    }

    public boolean addMapping(ValueMapping2 vm)
    {
        // The change flag is raised even when the entry replaces an identical one; the result is
        // true when no entry with that source value existed before and false when one was
        // replaced.
        setChanged();
        return valueMappings.put(vm.getSourceValue(), vm) == null;
    }

    public boolean removeMapping( String sourceValue )
    {
        // Raises the change flag even when nothing was removed; returns true only when an entry
        // for that source value existed.
        setChanged();
        return valueMappings.remove(sourceValue)!=null;
    }

    /**
     * Returns the live table, so changes made through it skip setChanged.
     */
    public Map<String,ValueMapping2> getValueMappings()
    {
        return valueMappings;
    }

    public void clearMappings()
    {
        setChanged();
        valueMappings.clear();
    }

    public NoMatchAction getNoMatchAction()
    {
        return noMatchAction;
    }

    public String getSourceField()
    {
        return sourceField;
    }

    public boolean isTempVariableSource()
    {
        return tempVariableSource;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getNoMatchActionLabel()
    {
        // Label form of the action, e.g. Set_Default gives "Set Default"; appendXml writes this
        // and parseNoMatchAction reads it back.
        return noMatchAction.toString().replace("_", " ");
    }

    public void setDefaultValue(String defaultValue)
    {
        // Null-safe comparison so only a different value marks the mapping changed; an empty
        // string is stored as given.
        if (this.defaultValue == null ? defaultValue != null : !this.defaultValue.equals(defaultValue))
            setChanged();
        this.defaultValue = defaultValue;
    }

    public void setSourceField(String sourceField, boolean tempVariable)
    {
        // Name and flag are set together because the name's meaning depends on the flag; a change
        // in either one raises the change flag.
        if( (this.sourceField == null ? sourceField != null : !this.sourceField.equals(sourceField))
            ||  this.tempVariableSource!=tempVariable)
            setChanged();
        this.sourceField = sourceField;
        tempVariableSource = tempVariable;
    }

    public void setNoMatchAction(NoMatchAction newAction)
    {
        if (this.noMatchAction == null ? newAction != null : !this.noMatchAction.equals(newAction))
            setChanged();
        noMatchAction = newAction;
    }

    public final void parseNoMatchAction(String createAction)
    throws IllegalArgumentException
    {
        // Null or empty input assigns Set_Null directly, without the change flag. Otherwise spaces
        // become underscores and valueOf, which is case-sensitive, throws IllegalArgumentException
        // for anything else: "Set Null" works, "set null" throws.
        if( createAction==null
            || createAction.isEmpty() )
            this.noMatchAction = NoMatchAction.Set_Null;
        else
         this.setNoMatchAction(NoMatchAction.valueOf(createAction.replace(" ",
                                                                          "_")));
    }

    public static List<String> listNoMatchActions()
    {
        // Labels come out in declaration order and in the same form parseNoMatchAction accepts.
        List<String> actions = new ArrayList<String>();
        for (NoMatchAction value : NoMatchAction.values())
        {
            actions.add(value.name().replace("_", " "));
        }

        return actions;
    }

    @Override
    public Element appendXml(Document Doc, Element ParentElement)
    {
        Element mappingElement = super.appendXml(Doc, ParentElement);

        // The Type attribute marks this element as a value mapping for whatever reads the XML
        // back.
        mappingElement.setAttribute("Type",
                                    FieldMapping.getTypeName(MappingType.Value));

        Element srcField;
        // The flag is written only when true, as YES; loadXml treats a missing element as false.
        if( tempVariableSource )
        {
            srcField = Doc.createElement("HasTempVariableSource");
            srcField.appendChild(Doc.createTextNode("YES"));
            mappingElement.appendChild(srcField);
        }

        if( sourceField != null )
        {
            srcField = Doc.createElement("SourceField");
            srcField.appendChild(Doc.createTextNode(sourceField));
            mappingElement.appendChild(srcField);
        }

        Element defValue;
        if( defaultValue != null )
        {
            defValue = Doc.createElement("DefaultValue");
            defValue.appendChild(Doc.createTextNode(defaultValue));
            mappingElement.appendChild(defValue);
        }

        // The action label is always written, even for Set_Null, so a reload restores it.
        Element noMatchActionElement = Doc.createElement("NoMatchAction");
        noMatchActionElement.appendChild(Doc.createTextNode(getNoMatchActionLabel()));
        mappingElement.appendChild(noMatchActionElement);

        String[] sourceVals = valueMappings.keySet().toArray(new String[0]);

        ValueMapping2 mapping;
        // Each entry builds its own element, appended in the map's iteration order.
        for( String src : sourceVals )
        {
            mapping = valueMappings.get(src);
           mappingElement.appendChild(mapping.appendXml(Doc, mappingElement));
        }

        return mappingElement;
    }

    @Override
    public void loadXml(Document Doc, Element rootElement)
    {
        // Source name and flag are collected during the loop and applied together by one
        // setSourceField call at the end, so element order does not matter and missing elements
        // reset them to null and false.
        String fieldName = null;
        boolean tempVar = false;
        super.loadXml(Doc,
                rootElement);

        Node node;
        ValueMapping2 mapping;
        Element mappingElement;


        NodeList childNodes = rootElement.getChildNodes();
        for( int index = 0; index < childNodes.getLength(); index++ )
        {
            String textContent = childNodes.item(index).getTextContent();
            node = childNodes.item(index);
           if( node.getNodeName().equalsIgnoreCase("SourceField") )
            {
                if( !textContent.isEmpty() )
                    fieldName = textContent;

            }
            else if( node.getNodeName().equalsIgnoreCase("HasTempVariableSource") )
            {
                // Only the text YES, in any case, sets the flag; any other text leaves it false.
                if( !textContent.isEmpty()
                        && textContent.equalsIgnoreCase("YES") )
                    tempVar = true;
            }
           else if( node.getNodeName().equalsIgnoreCase("DefaultValue") )
            {
                if( !textContent.isEmpty() )
                    setDefaultValue(textContent);
                else
                    setDefaultValue(null);
            }
           else if( node.getNodeName().equalsIgnoreCase("NoMatchAction") )
            {
                // An unknown label falls back to Set_Null instead of failing the load; XML without
                // this element keeps the current action.
                if( !textContent.isEmpty() )
                    try
                    {
                        parseNoMatchAction(textContent);
                    }
                    catch( IllegalArgumentException ex )
                    {
                        parseNoMatchAction((String)null);
                    }
                else
                    parseNoMatchAction((String)null);
            }
            else if( node.getNodeName().equalsIgnoreCase("ValueMapping") )
            {

                mappingElement = (Element)node;
                // Each entry gets the project context and this mapping as its parent before
                // reading its own element.
                mapping = new ValueMapping2(context,
                                            this);
                mapping.loadXml(Doc,
                                mappingElement);

                // Entries without a source value are dropped; loaded entries go into the existing
                // table without clearing it and without raising the change flag, replacing any
                // entry with the same source value.
                if( mapping.getSourceValue() != null )
                    valueMappings.put(mapping.getSourceValue(),mapping);
            }
        }

        setSourceField(fieldName, tempVar);
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source)
    {
        // Each missing piece adds its own warning, so one call can report several; the size
        // comparison at the end ignores entries already in the list.
        int initialSize = errorList.size();

        if (targetField != null
                && !targetField.isEmpty())
        {

            if (sourceField == null
                    || sourceField.isEmpty())
            {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s",
                                                         source,
                                                         targetField,
                                                         context.getSourceName("No source field specified")),
                                           Logger.LogLevel.WARNING));
            }

            // A default is needed only when the action is Set_Default; with other actions an empty
            // default is not reported.
            if (noMatchAction == NoMatchAction.Set_Default
                    && (defaultValue == null
                    || defaultValue.isEmpty()))
            {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s",
                                                         source,
                                                         targetField,
                                                         context.getSourceName("No default specified to use when value not mapped")),
                                           Logger.LogLevel.WARNING));
            }

            if (valueMappings.isEmpty())
            {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s",
                                                         source,
                                                         targetField,
                                                         context.getSourceName("No value mappings have been specified")),
                                           Logger.LogLevel.WARNING));
            }


            for (ValueMapping2 mapping : valueMappings.values()) {

                // The prefix "source: [Target] field : " is passed to every entry so its warnings
                // name this mapping's target.
                String mappingSource = String.format(String.format("%s: [Target] %s : ",
                        source,
                        targetField));

                mapping.collectErrors(errorList, mappingSource);

            }
        }
        else
        {
            // Without a target nothing else is checked and two warnings are added, so the method
            // returns false.
            errorList.add(new LogEntry(context.getTargetName(String.format("%s: %s",
                                                                           source,
                                                                           "Target [#Field#] is empty")),
                                       Logger.LogLevel.WARNING));
            errorList.add(new LogEntry(String.format("%s: %s",
                                                      source,
                                                      "Unable to validate Value Mapping properties"),
                                       Logger.LogLevel.WARNING));
        }


        if (errorList.size() > initialSize)
            return false;
        else
            return true;
    }

    /**
     * Validates every entry against the given source and target, writing the text of the first
     * failures to errors and counting the rest. After the count passes five, later entries are
     * passed null instead of the builder; with eight failures, six write their text and the
     * summary reports three further errors. Returns the total number of failing entries.
     */
    public static int validateMappings( ConnectionSource source,
                                        ConnectionSource target,
                                        Map<String,ValueMapping2> valueMappings,
                                        StringBuilder errors )
    {
        int errorCount = 0;

        // Only the first errors are written out in full; the rest are just counted
        StringBuilder valStr = errors;

        for( ValueMapping2 mapping : valueMappings.values() )
        {
            if( !mapping.validateValues(source, target, valStr) )
            {
                // The separating newline is only added while full text is still being written.
                if( valStr != null )
                    valStr.append("\n");

                errorCount++;
            }

            if (errorCount > 5)
                valStr = null;
        }

        if( errorCount>0 )
        {
            // Past five failures the last newline stays before the summary; otherwise deleteCharAt
            // drops the newline after the last written error.
            if( errorCount>5 )
                errors.append(String.format("...[%d further value mapping errors found]",
                                            errorCount-5));
            else
                errors.deleteCharAt(errors.length()-1);
        }

        return errorCount;
    }

    /**
     * Appends one line per problem to errors and returns the count, using the given project and
     * definition. It tests the source, target and action for null, the Set_Default rule, the
     * table, and the existence of the source variable or field and the target field; entries are
     * checked by validateMappings only when both a source field and a target field were found.
     */
    public int validateProject( StringBuilder errors,
                                Project project,
                                MappingDefinition source ) throws Exception
    {
        int errorCount=0;

        StringBuilder valStr = errors;

        FieldDef src = null;
        FieldDef tgt = null;

        if( sourceField==null)
        {
            // The wording follows the temp-variable flag, e.g. "Temporary Variable cannot be
            // NULL".
            errors.append(String.format("%s cannot be NULL\n",(tempVariableSource ? "Temporary Variable" : "Source Field")));
            errorCount++;
        }

        if( targetField==null )
        {
            errors.append("Target field cannot be NULL\n");
            errorCount++;
        }

        // These lookups sit outside the try below, so their exceptions reach the caller without
        // the wrapping message.
        if( targetField!=null )
        {
            if( targetKind
                    == FieldMapping.TargetType.VARIABLE )
            {
                ProjectVariables.Variable var = source.getProject().getVariables().getVariable(targetField);
                if( var==null )
                {
                    errors.append(String.format("Variable %s is not defined\n",
                                                  targetField));
                    errorCount++;
                }
                else
                {
                    errorCount+=checkVariableDefault(defaultValue, var, errors);
                }
            }
            else
            {
                tgt = project.getTargetSession().getField(source.getTargetForm(), targetField);
                if( tgt==null )
                {
                    errors.append(String.format("Target field %s does not exist on the server\n",
                                                  targetField));
                    errorCount++;
                }
                else
                {
                    if( defaultValue != null )
                        errorCount += checkDefaultValue(defaultValue,
                                                        tgt,
                                                        errors,
                                                        project.getTargetServer());
                }
            }
        }

        if( noMatchAction == null )
        {
            errors.append("No Match Action cannot be NULL\n");
            errorCount++;
        }

        if( noMatchAction == NoMatchAction.Set_Default
            && (defaultValue==null
                || defaultValue.isEmpty()) )
        {
            // Set_Default with a null or empty default is counted as one error.
            errors.append("Default value cannot be NULL is 'Set Default' is specified as the No Match Action\n");
            errorCount++;
        }

        if( tgt != null
            && defaultValue != null )
            errorCount+=checkDefaultValue(defaultValue,
                                          tgt,
                                          errors,
                                          project.getTargetServer());

        if( valueMappings.isEmpty() )
        {
            errors.append("No value mappings have been specified\n");
            errorCount++;
        }

        // Exceptions from these lookups are rethrown with a short message and the original as
        // their cause.
        try
        {
            if( sourceField != null )
            {
                // A temporary-variable source must be a defined project variable; it leaves src
                // null, so the entries are not checked against a source.
                if( tempVariableSource )
                {
                    if( source.getProject().getVariables().getVariable(sourceField) == null )
                    {
                        errors.append(String.format("Temporary Variable %s used as the Source value has not been defined\n",
                                                      sourceField));
                        errorCount++;
                    }
                }
                else
                {

                    src = project.getSourceSession().getField(source.getSourceForm(), sourceField);
                    if( src==null )
                    {
                        errors.append(String.format("Source field %s does not exist on the server\n",
                                                      sourceField));
                        errorCount++;
                    }

                }
            }

            if( targetField != null
                    && targetKind == FieldMapping.TargetType.FIELD )
            {
                tgt = project.getTargetSession().getField(source.getTargetForm(), targetField);
                if (tgt == null )
                {
                    errors.append(String.format("Target field %s does not exist on the server\n",
                                                  targetField));
                    errorCount++;
                }
            }

        }
        catch( Exception ex )
        {
            throw new Exception(String.format("Failure while obtaining source and target server data\n%s\n",
                                               ex.getMessage()),
                                ex);
        }

        // validateMappings runs only with both a found source field and a found target field; a
        // variable source or variable target skips the entry checks.
        if( src != null && tgt != null )
            errorCount += validateMappings(src, tgt, valueMappings, valStr);

        return errorCount;

    }

   /**
    * Reports a reference when the object is a project variable whose identifier equals
    * sourceField: a ProjectRef with the given description is added and true returned; any other
    * object gives false without touching the list.
    */
   @Override
    public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch)
    {
        if (object instanceof ProjectVariables.Variable)
        {
            ProjectVariables.Variable tVar = (ProjectVariables.Variable) object;
            if (tVar.getIdentifier().equals(sourceField))
            {
                    references.add(new ProjectRef(tVar, sourceDescription));
                    return true;
            }
        }



        return false;
    }

    @Override
    public int renameTarget(String oldID, String newID)
    {
        // Only a temporary-variable source is renamed; observers are notified with an update event
        // and 1 is returned, otherwise 0.
        if( tempVariableSource && oldID.equals(sourceField) )
        {
            setSourceField(newID, true);
            notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.UPDATE));
            return 1;
        }


        return 0;
    }

    /**
     * Starts from the base result and ORs in the value addFailure returns for each problem, or the
     * negated result of the default and entry checks, returning true only when nothing failed.
     * Without a non-empty target this method records only one failure. Lookup exceptions are
     * rethrown wrapped with a short message.
     */
    @Override
    public boolean validate(MessageLog validationResults, int options)
    throws Exception
    {
        boolean error = !super.validate(validationResults, options);

        try
        {
            if( targetField != null && !targetField.isEmpty() )
            {
                if( sourceField == null || sourceField.isEmpty() )
                {

                    error |= validationResults.addFailure(false, this, String.format("%s cannot be NULL", tempVariableSource ? "Temporary Variable" : "Source Field"));
                }
                if( noMatchAction == NoMatchAction.Set_Default
                    && (defaultValue == null || defaultValue.isEmpty()) )
                {
                    error |= validationResults.addFailure(false, this, "No default specified to use when value not mapped");
                }

                if( valueMappings.isEmpty() )
                {
                    error |= validationResults.addFailure(false, this, "No value mappings have been specified");
                }

                // Declared as ConnectionSource so a variable or a field can be passed on to each
                // entry's validate.
                ConnectionSource src = null;
                ConnectionSource tgt = null;

                if( targetField != null )
                {
                    if( targetKind == TargetType.VARIABLE )
                    {
                        // A variable target that is not defined records nothing here; only a
                        // defined one has the default checked.
                        tgt = source.getProject().getVariables().getVariable(targetField);
                        if( tgt != null )
                        {
                            error |= !validateVariableDefault(defaultValue, (ProjectVariables.Variable) tgt, validationResults);
                        }
                    }
                    else
                    {
                        tgt = context.getTargetSession().getField(source.getTargetForm(), targetField);
                        if( tgt != null )
                        {
                            // For a field target the default is checked only when set.
                            if( defaultValue != null )
                            {
                                error |= !validateFieldDefault(defaultValue, (FieldDef) tgt, validationResults, context.getTargetServer());
                            }
                        }
                    }
                }

                if( sourceField != null )
                {
                    if( tempVariableSource )
                    {
                        // A temporary-variable source is looked up among project variables and
                        // must exist.
                        src = source.getProject().getVariables().getVariable(sourceField);
                        if( src == null )
                        {
                            error |= validationResults.addFailure(false, this, String.format("Temporary Variable %s used as the Source value has not been defined", sourceField));
                        }
                    }
                    else
                    {

                        src = context.getSourceSession().getField(source.getSourceForm(), sourceField);
                        if( src == null )
                        {
                            error |= validationResults.addFailure(false, this, String.format("Source field %s does not exist on the server", sourceField));
                        }

                    }
                }

                if( valueMappings.isEmpty() )
                {
                    error |= validationResults.addFailure(false, this, "No value mappings have been specified");
                }
                else
                {
                    // Every entry is validated even when src or tgt is null, receiving whichever
                    // source and target were found.
                    for( ValueMapping2 mapping : valueMappings.values() )
                    {
                        error |= !mapping.validate(validationResults, options, src, tgt);
                    }
                }

                if( noMatchAction == null )
                {
                    error |= validationResults.addFailure(false, this, "No Match Action cannot be NULL\n");
                }

                // Set_Default needs a non-empty default to fall back on.
                if( noMatchAction == NoMatchAction.Set_Default
                    && (defaultValue == null || defaultValue.isEmpty()) )
                {
                    error |= validationResults.addFailure(false, this, "Default value cannot be NULL if 'Set Default' is specified as the No Match Action");
                }

            }
            else
            {
                error |= validationResults.addFailure(false, this, String.format("Unable to validate Value Mapping properties"));
            }
        }
        catch( Exception ex )
        {
            throw new Exception(String.format("Failure while obtaining source and target server data [%s]",
                                               ex.getMessage()),
                                ex);
        }

        return !error;
    }


}
