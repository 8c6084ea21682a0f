/*
 * Maps one target field or variable from either a single source field or a fixed default value.
 * Both setters turn an empty string into null and flag a change only when the stored value really
 * differs, and loadXml reads the SourceField and DefaultValue elements back through them,
 * mirroring what appendXml writes. Three checks report problems at different depths: collectErrors
 * works from the stored values alone, while countErrors and validate also look fields up through
 * the source and target sessions. The describe methods and getDisplayValue pick the source field
 * first, then the quoted default, for their summary text.
 */
package mapping;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import diagnostics.LogEntry;
import diagnostics.Logger;

public class SimpleMapping extends FieldMapping {

    /**
     * Null when no source field is chosen; setSourceField stores an empty string as null, but the
     * four-argument constructor assigns its argument unchanged.
     */
    private String sourceField = null;
    /**
     * Fixed value for the target; null means none, and setDefaultValue stores an empty string as
     * null.
     */
    private String defaultValue = null;

    /**
     * Used when the mapping belongs to a project: the project becomes the context for server
     * lookups and the definition supplies the source and target form names, while the field values
     * stay null until loadXml or the setters fill them.
     */
    public SimpleMapping(Project project, MappingDefinition source)
    {
        mappingType = MappingType.Simple;
        this.context = project;
        this.source = source;
    }

    /**
     * Builds a mapping from plain values without assigning context or source, which collectErrors,
     * getDisplayValue, the form-based describe, resolveSourceField and validate all read.
     */
    public SimpleMapping(String targetField, TargetType targetKind, String sourceField, String defaultValue)
    {
        mappingType = MappingType.Simple;
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.targetKind = targetKind;
        this.defaultValue = defaultValue;
    }

    @Override
    public Set<String> getFieldNames() {

        // The set holds at most one name, the source field, and is empty for a mapping that relies
        // only on its default value.
        Set<String> fieldNames = new HashSet<String>();

        if( sourceField != null
            && !fieldNames.contains(sourceField) )
            fieldNames.add(sourceField);

        return fieldNames;
    }

    public String getSourceField()
    {
        return sourceField;
    }

    public void setSourceField(String value)
    {
        // Storing an empty string as null lets the null checks elsewhere treat it as unset; for
        // example setSourceField("") on a mapping with no source field raises no change flag.
        if( value != null
            && value.isEmpty() )
        value = null;

        // Null-safe inequality: setChanged runs only when the value really changes, so setting the
        // same name again leaves the mapping unmodified.
        if( sourceField == null ? value != null : !sourceField.equals(value) )
            setChanged();
        sourceField = value;
    }

    /**
     * Each call returns a new property holding the current value; it is not bound to the field, so
     * edits to it never reach sourceField and later setter calls do not update it.
     */
    public Property sourceFieldProperty()
    {
        return new SimpleStringProperty(sourceField);
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String value)
    {
        if( value != null
            && value.isEmpty() )
            value = null;

        // Same null-safe comparison as setSourceField: only a different value marks the mapping
        // changed.
        if( defaultValue == null ? value != null : !defaultValue.equals(value) )
            setChanged();
        defaultValue = value;
    }

    /**
     * Like sourceFieldProperty, this is a fresh unbound snapshot of the current value.
     */
    public Property defaultValueProperty()
    {
        return new SimpleStringProperty(defaultValue);
    }

    @Override
    public Element appendXml(Document Doc, Element ParentElement)
    {
        // The base class supplies the element for this mapping; this method adds the Type
        // attribute and the two optional children.
        Element mappingElement = super.appendXml(Doc, ParentElement);

        mappingElement.setAttribute("Type",
                                    FieldMapping.getTypeName(MappingType.Simple));

        Element srcField;
        // A null property writes no element at all, so loadXml leaves that property as it was when
        // reading this output.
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

        return mappingElement;
    }

    @Override
    public void loadXml(Document Doc, Element RootElement)
    {
        // Shared properties are read by the base class before the elements specific to this
        // mapping.
        super.loadXml(Doc, RootElement);
        NodeList childNodes = RootElement.getChildNodes();
        // Every child node is checked by name without regard to case, text nodes included; unknown
        // names are skipped, and if an element appears twice the later one wins.
        for( int index = 0; index < childNodes.getLength(); index++ )
        {
            String textContent = childNodes.item(index).getTextContent();
            if( childNodes.item(index).getNodeName().equalsIgnoreCase("SourceField") )
            {
                // Going through the setters raises the change flag when a loaded value differs
                // from the current one.
                if( !textContent.isEmpty() )
                    setSourceField(textContent);
                else
                    setSourceField((String)null);
            }
            else if( childNodes.item(index).getNodeName().equalsIgnoreCase("DefaultValue") )
            {
                if( !textContent.isEmpty() )
                    setDefaultValue(textContent);
                else
                    setDefaultValue(null);
            }
        }
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source)
    {
        // Comparing against the starting size means entries already in the list do not affect the
        // result; a list of 3 that grows to 4 gives false, one that stays at 3 gives true.
        int initialSize = errorList.size();

        if( targetField != null
            && !targetField.isEmpty() )
        {

            // A missing source is only a problem when there is also no default; either one alone
            // is enough.
            if( sourceField == null
                || sourceField.isEmpty() )
            {
                if( defaultValue == null
                    || defaultValue.isEmpty() )
                {
                    // The message text passes through context.getSourceName before it is embedded,
                    // so the "[#Field#]" marker is left for the context to rewrite.
                    errorList.add( new LogEntry(String.format("%s: [Target] %s : %s",
                                                              source,
                                                              targetField,
                                                              context.getSourceName("Source [#Field#] and Default Value are both empty")),
                                                Logger.LogLevel.WARNING));
                }
            }


        }
        else
        {
            // Without a target neither source nor default is checked, and both warnings are added,
            // so this branch always returns false.
            errorList.add(new LogEntry(context.getTargetName(String.format("%s: %s",
                                                                           source,
                                                                           "Target [#Field#] is empty")),
                                       Logger.LogLevel.WARNING));

            errorList.add( new LogEntry(String.format("%s: %s",
                                                      source,
                                                      "Unable to validate Simple Mapping properties"),
                                        Logger.LogLevel.WARNING));
        }

        if( errorList.size() > initialSize )
            return false;
        else
            return true;
    }

    /**
     * Appends one line per problem to errors and returns how many it found, using the given
     * project and definition rather than the context and source fields. Unlike collectErrors it
     * tests only for null, so empty strings count as set. Any exception from a lookup is rethrown
     * wrapped with a short message and the original as its cause.
     */
    public int countErrors(StringBuilder errors,
                           Project project,
                           MappingDefinition source)
    throws Exception
    {
        int errorCount=0;

        try
        {
            // Example: with source field, default and target all null, the first two checks add
            // two lines and the count is 2 before any lookup.
            if( sourceField==null
                && defaultValue==null )
            {
                errors.append("Source field and default value cannot both be NULL\n");
                errorCount++;
            }

            if( targetField==null )
            {
                errors.append("Target field cannot be NULL\n");
                errorCount++;
            }

            FieldDef src, tgt;

            // The source field must exist on the source session for the definition's source form,
            // and when the target is a variable the source server must accept that field's type
            // for a variable value.
            if( sourceField!=null)
            {
                src = project.getSourceSession().getField(source.getSourceForm(), sourceField);
                if( src==null )
                {
                    errors.append(String.format("Source field %s does not exist on the server\n",
                                                  sourceField));
                    errorCount++;
                }
                else if( targetKind
                         == FieldMapping.TargetType.VARIABLE
                         && project.getSourceServer().isVariableIncompatible(src) )
                {
                    errors.append(String.format("Fields of type '%s' cannot be used to set a temporary value\n",
                                                  src.getCatalogName()));
                    errorCount++;
                }
            }

            if( targetField!=null )
            {
                // A variable target is checked against the project's variables, a field target
                // against the target session for the definition's target form.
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
                        // The default is only checked against the target field when one is set.
                        if( defaultValue != null )
                            errorCount += checkDefaultValue(defaultValue,
                                                            tgt,
                                                            errors,
                                                            project.getTargetServer());
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Lines already appended to errors before the failure stay in the builder.
            throw new Exception(String.format("Failure while performing validation\n%s\n",
                                               ex.getMessage()),
                                ex);
        }

        return errorCount;

    }

    @Override
    public String describe()
    {
        // Order of precedence: disabled label, then source field name, then the default in quotes,
        // so a default of abc gives "abc" with its quotes; a mapping with neither gives the
        // incomplete marker.
        if(disabled)
            return brokenLabel;
        else if( sourceField!=null)
            return sourceField;
        else if( defaultValue!=null )
            return String.format("\"%s\"",
                                 defaultValue);

        return "--INCOMPLETE--";
    }

    @Override
    public String getDisplayValue(String srcForm, String targetForm) throws Exception
    {
        // Same precedence as describe(), except the source field is shown through
        // context.getSourceMapping for the given source form.
        if (disabled)
            return brokenLabel;
        else if (sourceField != null)
            return context.getSourceMapping(srcForm, sourceField);
        else if (defaultValue != null)
            return String.format("\"%s\"", defaultValue);

        return "--INCOMPLETE--";
    }

    @Override
    public String describe(String sourceForm, String targetForm)
    {
        // A disabled mapping shows only the broken label, whatever its fields hold.
        if(disabled)
            return brokenLabel;

        String fieldName;
        try
        {
            // A failed lookup becomes a placeholder text so the description is still built instead
            // of throwing.
            fieldName = context.getSourceSession().getFieldDisplay(sourceForm, sourceField);
        }
        catch (Exception e)
        {
            fieldName = "#Error Obtaining Source Information#";
        }

        // When the session returns no display name, only the default is shown; with neither, the
        // text reads "Incomplete Mapping".
        if( fieldName != null )
        {
            if (defaultValue != null)
                return context.getSourceName(String.format("SOURCE [#FIELD#]:%n %s%nDEFAULT VALUE:%n%s",
                                                       fieldName, defaultValue));
            else
                return context.getSourceName(String.format("SOURCE [#FIELD#]:%n %s",
                                                       fieldName, defaultValue));
        }
        else if (defaultValue != null)
            return String.format("DEFAULT VALUE:%n%s", defaultValue);

        return "Incomplete Mapping";
    }

    /**
     * Looks the source field name up on the target session for the given form; any exception gives
     * null, the same as a field that was not found.
     */
    public FieldDef resolveSourceField(String targetFormName)
    {

        try
        {
            return context.getTargetSession().getField(targetFormName, sourceField);
        }
        catch (Exception ex)
        {
            return null;
        }

    }

    public String resolveSourceName(String targetFormName)
    {
        FieldDef srcField = resolveSourceField(targetFormName);

        // Falls back to the bare stored name when the field could not be resolved.
        if( srcField == null )
            return sourceField;
        else
            return srcField.toString();
    }

    /**
     * Starts from the base class result and ORs in the value addFailure returns for each problem,
     * returning true only when no error was recorded. Unlike countErrors, a missing target field
     * or variable records nothing here; only a target that is found has the default checked, and
     * lookup exceptions propagate unwrapped.
     */
    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception
    {
        boolean error = !super.validate(validationResults, options);

        if (sourceField == null && defaultValue == null) {
            error |= validationResults.addFailure(false, this, "Source field and default value cannot both be NULL");
        }

        if (sourceField != null) {
            // Same source checks as countErrors, using the context's sessions and server.
            FieldDef src = context.getSourceSession().getField(source.getSourceForm(), sourceField);
            if (src == null) {
                error |= validationResults.addFailure(false, this, String.format("Source field %s does not exist on the server", sourceField));
            } else if (targetKind == TargetType.VARIABLE
                    && context.getSourceServer().isVariableIncompatible(src)) {
                error |= validationResults.addFailure(false, this, String.format("Fields of type '%s' cannot be used to set a temporary value", src.getCatalogName()));
            }
        }

        if (targetField != null) {
            FieldDef tgt;
            if (targetKind == TargetType.VARIABLE) {
                ProjectVariables.Variable var = source.getProject().getVariables().getVariable(targetField);
                if (var != null) {
                    error |= !validateVariableDefault(defaultValue, var, validationResults);
                }
            } else {
                tgt = context.getTargetSession().getField(source.getTargetForm(), targetField);
                if (tgt != null) {
                    error |= !validateFieldDefault(defaultValue, tgt, validationResults, context.getTargetServer());
                }
            }
        }

        return !error;
    }
}
