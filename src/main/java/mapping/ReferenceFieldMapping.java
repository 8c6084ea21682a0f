/*
 * Defines a field mapping that fills a target field or variable by looking up a source field's
 * value through a chosen key mapping, which is another form/table mapping that must run earlier.
 * Each instance holds the source field, an optional default value, the key mapping, an optional
 * field mapping inside that key mapping, and the actions to take on no match or several matches.
 * Setters flag a change only when the stored value really differs, and setKeyMapping and
 * setReferencedMapping also notify observers. appendXml writes this state to XML and loadXml reads
 * it back, resolving the key mapping before the referenced mapping. collectErrors, checkErrors and
 * both validate overloads run overlapping rule checks and report them to a list, a StringBuilder
 * with a count, or a MessageLog.
 */
package mapping;

import app.form.FieldDef;
import diagnostics.LogEntry;
import diagnostics.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReferenceFieldMapping extends FieldMapping implements ConnectionConfig {

    /**
     * Passed to notifyObservers by both setKeyMapping and setReferencedMapping. It is a non-final
     * static, so one value is shared by every instance.
     */
    public static Integer observerArg = 1;

    /**
     * Constant names double as display and XML text: underscores become spaces (Set_Default
     * becomes "Set Default"), and setNoMatchActionFromText reverses that. Renaming a constant
     * therefore changes the saved XML value and stops older text from parsing.
     */
    public enum NoMatchAction {Set_Null, Skip_Record, Log_Error, Set_Default}

    /**
     * Uses the same naming rule as NoMatchAction. Use_First is the field default, but empty action
     * text maps to Set_Null instead.
     */
    public enum MultiMatchAction {Use_First, Set_Null, Skip_Record, Log_Error, Set_Default}

    private String sourceField = null;
    private String defaultValue = null;
    /**
     * The form/table mapping whose keys are used for the lookup. loadXml and other callers set it
     * through setKeyMapping, which checks its type and run order first.
     */
    private DataMappingDefinition keyMapping = null;
    /**
     * A field mapping found among keyMapping's field mappings by its target field name. It can
     * only be resolved while keyMapping is set.
     */
    private FieldMapping referencedMapping = null;
    private ReferenceFieldMapping.NoMatchAction noMatchAction = ReferenceFieldMapping.NoMatchAction.Set_Null;
    private ReferenceFieldMapping.MultiMatchAction multiMatchAction = ReferenceFieldMapping.MultiMatchAction.Use_First;
    /**
     * Stored in XML as an empty marker element, and folded into getKeyMappingKey.
     */
    private boolean useSecondarySourceId = false;

    /**
     * Constructor used before loadXml. It sets context and source, which getSourceValue,
     * setKeyMapping, loadXml and validate dereference; the other fields keep their declared
     * defaults until loading.
     */
    public ReferenceFieldMapping(Project project, MappingDefinition source){
        this.mappingType = FieldMapping.MappingType.Reference;
        this.context = project;
        this.source = source;
    }

    /**
     * Stores keyMapping and referencedMapping directly, without the checks in setKeyMapping or the
     * lookup in setReferencedMapping. It does not assign context or source.
     */
    public ReferenceFieldMapping(String targetField, FieldMapping.TargetType targetKind, String sourceField, String noMatchActionText, String multiMatchActionText, String defaultValue, DataMappingDefinition keyMapping, FieldMapping referencedMapping, boolean useSecondarySourceId) throws IllegalArgumentException {
        this.mappingType = FieldMapping.MappingType.Reference;
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.targetKind = targetKind;
        this.defaultValue = defaultValue;
        this.keyMapping = keyMapping;
        this.referencedMapping = referencedMapping;
        this.useSecondarySourceId = useSecondarySourceId;

        // Invalid action text makes valueOf throw, and the catch restores the field default.
        // Traced examples: "Log Error" gives Log_Error, "bogus" gives Set_Null here and Use_First
        // below. Null or empty text never reaches the catch: for MultiMatchAction it yields
        // Set_Null, not Use_First.
        try {
            this.setNoMatchActionFromText(noMatchActionText);
        }
        catch (Exception ex) {
            this.noMatchAction = ReferenceFieldMapping.NoMatchAction.Set_Null;
        }

        try {
            this.setMultiMatchActionFromText(multiMatchActionText);
        }
        catch (Exception ex) {
            this.multiMatchAction = ReferenceFieldMapping.MultiMatchAction.Use_First;
        }
    }

    /**
     * Returns the names in declaration order with spaces, e.g. "Set Null", "Skip Record", "Log
     * Error", "Set Default". Each entry parses back through setNoMatchActionFromText.
     */
    public static List<String> getNoMatchActionNames() {
        List<String> names = new ArrayList<>();

        for(ReferenceFieldMapping.NoMatchAction value : ReferenceFieldMapping.NoMatchAction.values()) {
            names.add(value.name().replace("_", " "));
        }

        return names;
    }

    public static List<String> getMultiMatchActionNames() {
        List<String> names = new ArrayList<>();

        for(ReferenceFieldMapping.MultiMatchAction value : ReferenceFieldMapping.MultiMatchAction.values()) {
            names.add(value.name().replace("_", " "));
        }

        return names;
    }

    public String getSourceField() {
        return this.sourceField;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public boolean isUseSecondarySourceId() { return this.useSecondarySourceId; }

    /**
     * Finds the source field's definition on the given form through the project's source session.
     * Any exception, including one from a missing context, becomes null, so a null result does not
     * tell a failed lookup from an absent field.
     */
    public FieldDef getSourceValue(String form){
        try {
            return this.context.getSourceSession().findField(form, this.sourceField);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Falls back to the raw source field name, which may itself be null, when the definition
     * cannot be found.
     */
    public String getSourceDisplay(String form){
        FieldDef obj = this.getSourceValue(form);

        if (obj == null){
            return this.sourceField;
        }

        return obj.toString();
    }

    public String getKeyMappingIdentifier() {
        if (this.keyMapping == null) {
            return null;
        }

        return this.keyMapping.getIdentifier();
    }

    /**
     * Appends the boolean flag to the identifier, e.g. identifier "ABC" with the flag set gives
     * "ABCtrue", otherwise "ABCfalse". The same key mapping therefore yields two distinct keys
     * depending on useSecondarySourceId.
     */
    public String getKeyMappingKey() {
        if (this.keyMapping == null) {
            return null;
        }

        return this.keyMapping.getIdentifier() + this.useSecondarySourceId;
    }

    public ReferenceFieldMapping.NoMatchAction getNoMatchAction() {
        return this.noMatchAction;
    }

    public ReferenceFieldMapping.MultiMatchAction getMultiMatchAction() {
        return this.multiMatchAction;
    }

    /**
     * Requires noMatchAction to be non-null, since setNoMatchAction stores null as given. The enum
     * has no toString override, so this is the constant name with spaces.
     */
    public String getNoMatchActionText() {
        return this.noMatchAction.toString().replace("_", " ");
    }

    public String getMultiMatchActionText() {
        return this.multiMatchAction.toString().replace("_", " ");
    }

    /**
     * An empty string is turned into null before comparing, so "" and null both mean unset.
     * Changing null to "" does not call setChanged.
     */
    public void setSourceField(String field) {
        if (field != null && field.isEmpty()) {
            field = null;
        }

        // Null-safe inequality check: setChanged is called only when the normalized value differs
        // from the stored one.
        if (this.sourceField == null ? field != null : !this.sourceField.equals(field)) {
            this.setChanged();
        }

        this.sourceField = field;
    }

    public void setDefaultValue(String value) {
        if (value != null && value.isEmpty()) {
            value = null;
        }

        if (this.defaultValue == null ? value != null : !this.defaultValue.equals(value)) {
            this.setChanged();
        }

        this.defaultValue = value;
    }

    /**
     * Flags the change but does not notify observers, unlike setKeyMapping and
     * setReferencedMapping.
     */
    public void setUseSecondarySourceId(boolean value){
        if (value != this.useSecondarySourceId){
            this.setChanged();
            this.useSecondarySourceId = value;
        }
    }

    /**
     * Null is accepted and stored; checkErrors and validate report a null action as an error.
     */
    public void setNoMatchAction(ReferenceFieldMapping.NoMatchAction action) {
        if (this.noMatchAction == null ? action != null : !this.noMatchAction.equals(action)) {
            this.setChanged();
        }

        this.noMatchAction = action;
    }

    public void setMultiMatchAction(ReferenceFieldMapping.MultiMatchAction action) {
        if (this.multiMatchAction == null ? action != null : !this.multiMatchAction.equals(action)) {
            this.setChanged();
        }

        this.multiMatchAction = action;
    }

    /**
     * Converts spaces to underscores and calls valueOf, which matches case-sensitively. "Skip
     * Record" gives Skip_Record, while "skip record" throws IllegalArgumentException to the
     * caller. Null or empty text selects Set_Null.
     */
    public final void setNoMatchActionFromText(String text) throws IllegalArgumentException {
        if (text != null && !text.isEmpty()) {
            this.setNoMatchAction(ReferenceFieldMapping.NoMatchAction.valueOf(text.replace(" ", "_")));
        } else {
            this.setNoMatchAction(ReferenceFieldMapping.NoMatchAction.Set_Null);
        }

    }

    /**
     * Empty or null text selects Set_Null, not Use_First, the field's initial value.
     */
    public final void setMultiMatchActionFromText(String text) throws IllegalArgumentException {
        if (text != null && !text.isEmpty()) {
            this.setMultiMatchAction(ReferenceFieldMapping.MultiMatchAction.valueOf(text.replace(" ", "_")));
        } else {
            this.setMultiMatchAction(ReferenceFieldMapping.MultiMatchAction.Set_Null);
        }

    }

    @Override
    public Element appendXml(Document doc, Element parent) {
        // The base class creates the element and attaches it to parent; this method only adds the
        // Type attribute and the reference-specific children.
        Element element = super.appendXml(doc, parent);
        element.setAttribute("Type", FieldMapping.getTypeName(FieldMapping.MappingType.Reference));

        Element targetField;
        // Source field, default value, key mapping, secondary-ID marker and referenced mapping are
        // each written only when set, so loadXml must treat an absent element as unset.
        if (this.sourceField != null) {
            targetField = doc.createElement("SourceField");
            targetField.appendChild(doc.createTextNode(this.sourceField));
            element.appendChild(targetField);
        }

        if (this.defaultValue != null) {
            targetField = doc.createElement("DefaultValue");
            targetField.appendChild(doc.createTextNode(this.defaultValue));
            element.appendChild(targetField);
        }

        // Only the key mapping's identifier is saved; loadXml looks it up again in the project
        // settings.
        if (this.keyMapping != null) {
            targetField = doc.createElement("RefMappingIdentifier");
            targetField.appendChild(doc.createTextNode(this.keyMapping.getIdentifier()));
            element.appendChild(targetField);
        }

        // The empty element's presence alone means true; loadXml never reads text from it.
        if (this.useSecondarySourceId) {
            targetField = doc.createElement("RefMappingUseSecondarySourceID");
            element.appendChild(targetField);
        }

        // Saved by the referenced mapping's target field name, which loadXml resolves again inside
        // the key mapping.
        if (this.referencedMapping != null) {
            targetField = doc.createElement("TargetReferenceField");
            targetField.appendChild(doc.createTextNode(this.referencedMapping.getTargetField()));
            element.appendChild(targetField);
        }

        // Both action elements are always written, as spaced text such as "Use First".
        targetField = doc.createElement("NoMatchAction");
        targetField.appendChild(doc.createTextNode(this.getNoMatchActionText()));
        element.appendChild(targetField);
        targetField = doc.createElement("MultiMatchAction");
        targetField.appendChild(doc.createTextNode(this.getMultiMatchActionText()));
        element.appendChild(targetField);
        return element;
    }

    @Override
    public void loadXml(Document document, Element root) {
        // The base class reads the shared properties first; this method then handles its own child
        // elements.
        super.loadXml(document, root);
        // Form names, the identifier and the referenced field name are only collected in the loop.
        // The key mapping can be resolved only after all children are read, and the referenced
        // mapping only after the key mapping is set.
        String targetRefForm = null;
        String sourceRefForm = null;
        String mappingIdentifier = null;
        String targetRefField = null;
        DataMappingDefinition keyMappingDefinition = null;
        NodeList nodes = root.getChildNodes();

        // Scans direct children only and compares element names case-insensitively. Other nodes,
        // such as whitespace text, match no branch and are skipped.
        for(int index = 0; index < nodes.getLength(); ++index) {
            String textContent = nodes.item(index).getTextContent();
            if (nodes.item(index).getNodeName().equalsIgnoreCase("SourceField")) {
                if (!textContent.isEmpty()) {
                    this.setSourceField(textContent);
                } else {
                    // An empty SourceField element clears the field rather than storing an empty
                    // string.
                    this.setSourceField((String)null);
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("DefaultValue")) {
                if (!textContent.isEmpty()) {
                    this.setDefaultValue(textContent);
                } else {
                    this.setDefaultValue((String)null);
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("TargetReferenceForm")) {
                if (!textContent.isEmpty()) {
                    targetRefForm = textContent;
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("SourceReferenceForm")) {
                if (!textContent.isEmpty()) {
                    sourceRefForm = textContent;
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("RefMappingIdentifier")) {
                if (!textContent.isEmpty()) {
                    mappingIdentifier = textContent;
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("RefMappingUseSecondarySourceID")) {
                // Set directly, without setChanged. Only the element's presence sets it; its
                // absence leaves the current value unchanged.
                this.useSecondarySourceId = true;
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("TargetReferenceField")) {
                if (!textContent.isEmpty()) {
                    targetRefField = textContent;
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("NoMatchAction")) {
                if (!textContent.isEmpty()) {
                    try {
                        // Unparsable action text falls back to Set_Null, the same result as an
                        // empty element.
                        this.setNoMatchActionFromText(textContent);
                    } catch (IllegalArgumentException ex) {
                        this.setNoMatchActionFromText((String)null);
                    }
                } else {
                    this.setNoMatchActionFromText((String)null);
                }
            } else if (nodes.item(index).getNodeName().equalsIgnoreCase("MultiMatchAction")) {
                if (!textContent.isEmpty()) {
                    try {
                        this.setMultiMatchActionFromText(textContent);
                    } catch (IllegalArgumentException ex) {
                        this.setMultiMatchActionFromText((String)null);
                    }
                } else {
                    this.setMultiMatchActionFromText((String)null);
                }
            }
        }

        // A saved identifier takes priority. Without one, both reference form names are needed,
        // and findMapping receives them in target-then-source order.
        if (mappingIdentifier == null) {
            if (sourceRefForm != null && targetRefForm != null) {
                keyMappingDefinition = this.context.getSettings().findMapping(targetRefForm, sourceRefForm);
            }
        } else {
            keyMappingDefinition = this.context.getSettings().findMapping(mappingIdentifier);
        }

        // Errors from setKeyMapping, such as a key mapping that runs after this one, are logged
        // and loading continues. In that case keyMapping keeps its previous value, so the next
        // step may throw "Source Mapping not set", which is logged as well.
        if (keyMappingDefinition != null) {
            try {
                this.setKeyMapping(keyMappingDefinition);
            } catch (Exception ex) {
                this.context.getLog().logException(ex);
            }

            // The referenced mapping is attempted only when a key mapping definition was found,
            // because it is resolved inside that definition.
            if (targetRefField != null) {
                try {
                    this.setReferencedMapping(targetRefField);
                } catch (Exception ex) {
                    this.context.getLog().logException(ex);
                }
            }
        }

    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        // The list size before the checks lets the method return true only when it added no
        // entries.
        int errorCount = errorList.size();

        if (this.targetField != null && !this.targetField.isEmpty()) {
            // Missing source and default values are only checked when a target field is set;
            // otherwise the two warnings below are added and nothing else is checked.
            if (this.sourceField == null || this.sourceField.isEmpty()) {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, this.targetField,
                        this.context.translateSourceTerms("Source [#Field#] is empty")), Logger.LogLevel.WARNING));
            }

            // An empty default is a warning only when either action is Set_Default, because only
            // that action uses the default value.
            if ((this.defaultValue == null || this.defaultValue.isEmpty())
                    && (this.noMatchAction == ReferenceFieldMapping.NoMatchAction.Set_Default
                    || this.multiMatchAction == ReferenceFieldMapping.MultiMatchAction.Set_Default)) {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, this.targetField,
                        "Default Value is empty and 'Set Default' on No Match/Multi Match is specified"),
                        Logger.LogLevel.WARNING));
            }
        } else {
            errorList.add(new LogEntry(this.context.translateTargetTerms(String.format("%s: %s", source, "Target [#Field#] is empty")), Logger.LogLevel.WARNING));
            errorList.add(new LogEntry(this.context.translateTargetTerms(String.format("%s: %s", source,
                    "Unable to validate Reference [#Field#] Mapping properties")), Logger.LogLevel.WARNING));
        }

        if (errorList.size() > errorCount) {
            return false;
        }

        return true;
    }

    /**
     * Appends one newline-terminated message per problem found and returns how many were added,
     * where 0 means valid. Session lookups that throw are rethrown with a prefixed message.
     */
    public int checkErrors(StringBuilder errors, Project project, MappingDefinition mappingDefinition) throws Exception {
        int errorCount = 0;

        if (this.sourceField == null) {
            errors.append("Source field cannot be NULL\n");
            errorCount++;
        }

        if (this.targetField == null) {
            errors.append("Target field cannot be NULL\n");
            errorCount++;
        }

        if (this.targetField != null) {
            // A VARIABLE target is looked up in the variables of the data mapping definition; any
            // other kind is treated as a field on the target form.
            if (this.targetKind == FieldMapping.TargetType.VARIABLE) {
                ProjectVariables.Variable variable = mappingDefinition.getDataMappingDefinition().getVariables().findVariable(this.targetField);
                if (variable == null) {
                    errors.append(String.format("Variable %s is not defined\n", this.targetField));
                    errorCount++;
                } else {
                    errorCount += this.checkVariableDefault(this.defaultValue, variable, errors);
                }
            } else {
                FieldDef target = project.getTargetSession().findField(mappingDefinition.getTargetForm(), this.targetField);
                if (target == null) {
                    errors.append(String.format("Target field %s does not exist on the server\n", this.targetField));
                    errorCount++;
                } else if (this.defaultValue != null) {
                    errorCount += this.checkDefaultValue(this.defaultValue, target, errors, project.getTargetOptions());
                }
            }
        }

        if (this.noMatchAction == null) {
            errors.append("No Match Action cannot be NULL\n");
            errorCount++;
        }

        if (this.multiMatchAction == null) {
            errors.append("Multiple Match Action cannot be NULL\n");
            errorCount++;
        }

        // An empty default counts as missing, matching the normalization in setDefaultValue.
        if (this.noMatchAction == ReferenceFieldMapping.NoMatchAction.Set_Default && (this.defaultValue == null || this.defaultValue.isEmpty())) {
            errors.append("Default value cannot be NULL if 'Set Default' is specified as the No Match Action\n");
            errorCount++;
        }

        if (this.multiMatchAction == ReferenceFieldMapping.MultiMatchAction.Set_Default && (this.defaultValue == null || this.defaultValue.isEmpty())) {
            errors.append("Default value cannot be NULL if 'Set Default' is specified as the Multiple Match Action\n");
            errorCount++;
        }

        if (this.keyMapping == null) {
            errors.append("The Key Mapping to use has not been selected or is invalid\n");
            errorCount++;
        } else {
            // A secondary source ID can be used only if the key mapping collects an alternate
            // source ID.
            if (this.useSecondarySourceId && !this.keyMapping.getKeyMapping().isAlternateSourceIdCollected()) {
                errors.append("The Key Mapping selected does not support use of a Secondary Source ID field\n");
                errorCount++;
            }

            // Choosing a referenced mapping requires a key mapping that supports mappings.
            if (this.referencedMapping != null && this.keyMapping.getKeyMapping() != null && !this.keyMapping.getKeyMapping().isMappings()) {
                errors.append("The Key Mapping selected does not support selection of a mapping to populate the target field\n");
                errorCount++;
            }

            // The key mapping must be strictly earlier. With this mapping at order 3, a key
            // mapping at order 3 is an error and one at order 2 passes. checkKeyMapping, by
            // contrast, only rejects a key mapping with a greater order.
            if (mappingDefinition.getDataMappingDefinition().getOrder() <= this.keyMapping.getOrder()) {
                errors.append("The Key Mapping selected must run before this one\n");
                errorCount++;
            }
        }

        // In Mappings mode, the referenced target field must be among the key mapping's field
        // mappings.
        if (this.referencedMapping != null && this.keyMapping != null && this.keyMapping.getKeyMappingMode() == KeyMapping.KeyType.Mappings
                && !this.keyMapping.getFieldMappings().containsTargetField(this.referencedMapping.getTargetField())) {
            errors.append("The Mapping selected to populate the value is not mapped in the selected Form/Table Mapping. Select a mapping from the list to use to populate the value");
            errorCount++;
        }

        // Any failure while querying the source or target session is rethrown with a prefixed
        // message, keeping the original exception as the cause.
        try {
            if (this.sourceField != null) {
                FieldDef sourceDef = project.getSourceSession().findField(mappingDefinition.getSourceForm(), this.sourceField);
                if (sourceDef == null) {
                    errors.append(String.format("Source field %s does not exist on the server\n", this.sourceField));
                    errorCount++;
                }
            }

            if (this.targetField != null && this.targetKind == FieldMapping.TargetType.FIELD) {
                FieldDef target = project.getTargetSession().findField(mappingDefinition.getTargetForm(), this.targetField);
                if (target == null) {
                    errors.append(String.format("Target field %s does not exist on the server\n", this.targetField));
                    errorCount++;
                }
            }

            return errorCount;
        } catch (Exception ex) {
            throw new Exception(String.format("Failure while obtaining source and target server data\n%s\n",
                    ex.getMessage()), ex);
        }
    }

    @Override
    public String describe() {
        // A disabled mapping always shows the base class's broken label, whatever its other
        // settings.
        if (this.disabled) {
            return FieldMapping.brokenLabel;
        }

        // Needs both the source field and the key mapping, e.g. "CUST [Orders->Customers]" from
        // the key mapping's source and target form names.
        if (this.sourceField != null && this.keyMapping != null) {
            return String.format("%s [%s->%s]", this.sourceField, this.keyMapping.getSourceForm(), this.keyMapping.getTargetForm());
        }

        return "--INCOMPLETE--";
    }

    @Override
    public String getDisplayValue(String sourceFormName, String targetFormName) throws Exception {
        if (this.disabled) {
            return FieldMapping.brokenLabel;
        }

        // Same layout as describe(), but with display names resolved through the project context.
        if (this.sourceField != null && this.keyMapping != null) {
            return String.format("%s [%s->%s]", this.context.getFieldDisplayName(sourceFormName, this.sourceField),
                    this.context.getSourceFormDisplayName(this.keyMapping.getSourceForm()),
                    this.context.getTargetFormDisplayName(this.keyMapping.getTargetForm()));
        }

        return "--INCOMPLETE--";
    }

    @Override
    public Set<String> getFieldNames() {
        // Holds at most the source field; the set is empty when no source field is set.
        Set<String> fields = new HashSet<>();

        if (this.sourceField != null && !fields.contains(this.sourceField)) {
            fields.add(this.sourceField);
        }

        return fields;
    }

    @Override
    public String describe(String sourceFormName, String targetFormName) throws Exception {
        // Builds a multi-line summary. The multi-match line has no trailing newline, so the
        // optional DEFAULT line starts with one. The default is listed only when it is set and
        // either action is Set_Default.
        if (this.sourceField != null && this.keyMapping != null) {
            StringBuilder details = new StringBuilder();
            details.append(String.format("SOURCE: %s%n", this.context.getFieldDisplayName(sourceFormName, this.sourceField)));
            details.append(this.context.translateTargetTerms(String.format("TARGET REF. [#FORM#]: %s%n", this.context.getSourceFormDisplayName(this.keyMapping.getSourceForm()))));
            details.append(this.context.translateSourceTerms(String.format("SOURCE REF. [#FORM#]: %s%n", this.context.getSourceFormDisplayName(this.keyMapping.getSourceForm()))));

            if (this.referencedMapping != null) {
                details.append(this.context.translateSourceTerms(String.format("USE MAPPING FOR: %s%n",
                        this.context.getFieldDisplayName(this.keyMapping.getTargetForm(), this.referencedMapping.getTargetField()))));
            }

            details.append(String.format("ON NO MATCH: %s%n", this.getNoMatchActionText()));
            details.append(String.format("ON MULTI MATCH: %s", this.getMultiMatchActionText()));

            if ((this.noMatchAction == ReferenceFieldMapping.NoMatchAction.Set_Default
                    || this.multiMatchAction == ReferenceFieldMapping.MultiMatchAction.Set_Default) && this.defaultValue != null) {
                details.append(String.format("%nDEFAULT: %s", this.defaultValue));
            }

            return details.toString();
        }

        return "Incomplete Mapping";
    }

    public void checkKeyMapping(Project project, MappingDefinition mappingDefinition, DataMappingDefinition keyMappingDefinition) throws Exception {
        // A null definition passes silently. Otherwise the method throws if the key type is None,
        // if the definition's order is negative (reported as removed from the project), or if its
        // order is greater than the current mapping's.
        if (keyMappingDefinition == null) {
            return;
        }

        if (keyMappingDefinition.getKeyMapping().getKeyType() == KeyMapping.KeyType.None) {
            throw new Exception(String.format("Key Mapping is not defined in Form/Table Mapping %s.",
                    keyMappingDefinition.getLabel(false)));
        }

        int orderOfReferencedDefinition = keyMappingDefinition.getOrder();
        int orderOfCurrentDefinition = mappingDefinition.getDataMappingDefinition().getOrder();

        if (orderOfReferencedDefinition < 0) {
            throw new Exception(String.format("Key Mapping selected has been removed from this project."));
        }

        // An equal order passes this check. For example, referenced 5 against current 3 throws,
        // while 3 against 3 does not.
        if (orderOfReferencedDefinition > orderOfCurrentDefinition) {
            throw new Exception(String.format("Key Mapping selected executes after the current Form/Table Mapping.",
                    keyMappingDefinition.getLabel(false)));
        }
    }

    /**
     * A null definition clears the key mapping without any check. A non-null one is checked before
     * it is assigned, so a failed check leaves the previous key mapping in place.
     * referencedMapping is not changed here.
     */
    public void setKeyMapping(DataMappingDefinition keyMappingDefinition) throws Exception {
        DataMappingDefinition previous = this.keyMapping;

        if (keyMappingDefinition == null) {
            this.keyMapping = null;
        } else {
            this.checkKeyMapping(this.context, this.source, keyMappingDefinition);
            this.keyMapping = keyMappingDefinition;
        }

        // The change test compares references, not equality. Observers are notified even when
        // nothing changed.
        if (keyMappingDefinition != previous) {
            this.setChanged();
        }

        this.notifyObservers(observerArg);
    }

    /**
     * Resolves the field mapping by name inside the current key mapping, so setKeyMapping must be
     * called first. A null name clears the referenced mapping.
     */
    public void setReferencedMapping(String targetField) throws Exception {
        FieldMapping mapping = null;

        // Without a key mapping, only a null name is allowed; any other name throws.
        if (this.keyMapping == null) {
            if (targetField != null) {
                throw new Exception("Reference Mapping: Source Mapping not set");
            }

            mapping = null;
        } else if (targetField != null) {
            mapping = this.keyMapping.getFieldMappings().findByTargetField(targetField);
            // A name that matches no field mapping in the key mapping throws, and the previous
            // referenced mapping is kept.
            if (mapping == null) {
                throw new Exception("Reference Mapping: Source Mapping does not contain a mapping for " + targetField);
            }
        } else {
            mapping = null;
        }

        // The change test compares references; observers are notified whether or not the value
        // changed.
        if (mapping != this.referencedMapping) {
            this.referencedMapping = mapping;
            this.setChanged();
        }

        this.notifyObservers(observerArg);
    }

    /**
     * Unlike checkKeyMapping, this uses positions in the project's form mapping list rather than
     * getOrder. Null counts as valid, None mode as invalid, and a definition not in the list
     * (index -1) as invalid. Equal positions pass. If the current definition is not in the list,
     * its index is -1, so any listed definition is rejected.
     */
    public boolean isValidKeyMapping(DataMappingDefinition definition) {
        if (definition == null) {
            return true;
        }

        if (definition.getKeyMappingMode() == KeyMapping.KeyType.None) {
            return false;
        }

        int orderOfReferencedDefinition = this.context.getSettings().getFormMappings().indexOf(definition);
        int orderOfCurrentDefinition = this.context.getSettings().getFormMappings().indexOf(this.source.getDataMappingDefinition());

        if (orderOfReferencedDefinition < 0) {
            return false;
        }

        if (orderOfReferencedDefinition > orderOfCurrentDefinition) {
            return false;
        }

        return true;
    }

    public DataMappingDefinition getKeyMapping() {
        return this.keyMapping;
    }

    public FieldMapping getReferencedMapping() {
        return this.referencedMapping;
    }

    public boolean hasNoReferencedMapping() {
        return this.referencedMapping == null;
    }

    public boolean validateKeyMapping(String source, DataMappingDefinition inclusionDefinition, List<LogEntry> warnings) {
        // Skipped when the key mapping is the inclusion definition itself; in that case, or with
        // no key mapping, the result is false.
        if (this.keyMapping != null && this.keyMapping != inclusionDefinition) {
            return this.keyMapping.getKeyMapping()
                    .collectWarnings(String.format("%s%s Key Mapping [%s]", source, source.isEmpty() ? "" : ": ", this.keyMapping.getIdentifier(), source),
                    warnings);
        }

        return false;
    }

    public boolean hasEnabledKeyMapping() {
        // True only when a key mapping is set and its key type is defined.
        return this.keyMapping != null && this.keyMapping.getKeyMapping().isKeyTypeDefined();
    }

    @Override
    public boolean validate(Referenceable object, String sourceDescription, List<ProjectRef> references, boolean deepSearch) {
        // The base class result is returned only when neither reference below matches. A match on
        // either reference returns true, even if the base class found nothing.
        boolean found = super.validate(object, sourceDescription, references, deepSearch);

        // Compares references: the object counts as referenced only if it is the same instance as
        // referencedMapping or keyMapping. A ProjectRef is added only when a references list is
        // supplied.
        if (object == this.referencedMapping) {
            if (references != null) {
                // A null description is treated as empty, so no ": " separator is added.
                if (sourceDescription == null) {
                    sourceDescription = "";
                }

                StringBuilder text = new StringBuilder(100);
                text.append(sourceDescription).append(sourceDescription.isEmpty() ? "" : ": ")
                        .append("Referenced Source Field\n");
                references.add(new ProjectRef(this, text.toString()));
            }

            return true;
        }

        if (object == this.keyMapping) {
            if (references != null) {
                if (sourceDescription == null) {
                    sourceDescription = "";
                }

                StringBuilder text = new StringBuilder(100);
                text.append(sourceDescription).append(sourceDescription.isEmpty() ? "" : ": ")
                        .append("Referenced Mapping\n");
                references.add(new ProjectRef(this, text.toString()));
            }

            return true;
        }

        return found;
    }

    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        // error starts as the negation of the base result, and each check ORs in whatever
        // addFailure returns. The method returns the negation of error.
        boolean error = !super.validate(validationResults, options);

        // Reads this.source and this.context instead of parameters, so it requires the values set
        // by the project constructor.
        if (this.sourceField == null) {
            error |= validationResults.addFailure(false, this, "Source field cannot be NULL");
        }

        // Here a missing variable or target field adds no failure; only an existing one has its
        // default validated. Existence of a FIELD target is checked further down.
        if (this.targetField != null) {
            if (this.targetKind == FieldMapping.TargetType.VARIABLE) {
                ProjectVariables.Variable variable = this.source.getDataMappingDefinition().getVariables().findVariable(this.targetField);
                if (variable != null) {
                    error |= !this.validateVariableDefault(this.defaultValue, variable, validationResults);
                }
            } else {
                FieldDef target = this.context.getTargetSession().findField(this.source.getTargetForm(), this.targetField);
                if (target != null) {
                    error |= !this.validateFieldDefault(this.defaultValue, target, validationResults, this.context.getTargetOptions());
                }
            }
        }

        if (this.noMatchAction == null) {
            error |= validationResults.addFailure(false, this, "No Match Action cannot be NULL");
        }

        if (this.multiMatchAction == null) {
            error |= validationResults.addFailure(false, this, "Multiple Match Action cannot be NULL");
        }

        // As in checkErrors, an empty default counts as missing when Set_Default is chosen.
        if (this.noMatchAction == ReferenceFieldMapping.NoMatchAction.Set_Default && (this.defaultValue == null || this.defaultValue.isEmpty())) {
            error |= validationResults.addFailure(false, this,
                    "Default value cannot be NULL if 'Set Default' is specified as the No Match Action");
        }

        if (this.multiMatchAction == ReferenceFieldMapping.MultiMatchAction.Set_Default && (this.defaultValue == null || this.defaultValue.isEmpty())) {
            error |= validationResults.addFailure(false, this,
                    "Default value cannot be NULL if 'Set Default' is specified as the Multiple Match Action");
        }

        if (this.keyMapping == null) {
            error |= validationResults.addFailure(false, this, "The Key Mapping to use has not been selected or is invalid");
        } else {
            if (this.useSecondarySourceId && !this.keyMapping.getKeyMapping().isAlternateSourceIdCollected()) {
                error |= validationResults.addFailure(false, this,
                        "The Key Mapping selected does not support use of a Secondary Source ID field");
            }

            if (this.referencedMapping != null && this.keyMapping.getKeyMapping() != null && !this.keyMapping.getKeyMapping().isMappings()) {
                error |= validationResults.addFailure(false, this,
                        "The Key Mapping selected does not support selection of a mapping to populate the target field");
            }

            // Requires strictly earlier order, the same rule as in checkErrors.
            if (this.source.getDataMappingDefinition().getOrder() <= this.keyMapping.getOrder()) {
                error |= validationResults.addFailure(false, this, "The Key Mapping selected must run before this one\n");
            }
        }

        if (this.referencedMapping != null && this.keyMapping != null && this.keyMapping.getKeyMappingMode() == KeyMapping.KeyType.Mappings
                && !this.keyMapping.getFieldMappings().containsTargetField(this.referencedMapping.getTargetField())) {
            error |= validationResults.addFailure(false, this,
                    "The Mapping selected to populate the value is not mapped in the selected Form/Table Mapping. Select a mapping from the list to use to populate the value");
        }

        // Session lookup failures are rethrown with a prefixed message, keeping the original
        // exception as the cause.
        try {
            if (this.sourceField != null) {
                FieldDef sourceDef = this.context.getSourceSession().findField(this.source.getSourceForm(), this.sourceField);
                if (sourceDef == null) {
                    error |= validationResults.addFailure(false, this,
                            String.format("Source field %s does not exist on the server\n", this.sourceField));
                }
            }

            if (this.targetField != null && this.targetKind == FieldMapping.TargetType.FIELD) {
                FieldDef target = this.context.getTargetSession().findField(this.source.getTargetForm(), this.targetField);
                if (target == null) {
                    error |= validationResults.addFailure(false, this,
                            String.format("Target field %s does not exist on the server\n", this.targetField));
                }
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Failure while obtaining source and target server data\n%s\n",
                    ex.getMessage()), ex);
        }

        return !error;
    }
}
