/*
 * Holds one ID-list field mapping: a source field or project variable whose string value is
 * matched, through a source and a target reference form, to fill a target field or variable.
 * Matching uses either the two forms' display fields or a stored list of FieldMapping2
 * source-to-target pairs, and the no-match and multi-match actions say what happens when the
 * lookup finds zero or several records. The settings round-trip through XML in appendXml and
 * loadXml, using the static text and code helpers near the end, and the setters mark the object
 * changed. Two checkers, validateMapping and validate, run the same sequence of target, source,
 * reference form and pairing checks: one counts messages into a StringBuilder, the other reports
 * into a MessageLog.
 */
package mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import diagnostics.LogEntry;
import formula.Expression;

/**
 * Inherits targetField, targetKind, context (the project) and source (the mapping definition) from
 * FieldMapping; every lookup here goes through those four.
 */
public class IdListMapping extends FieldMapping implements ConnectionConfig{
    /**
     * Enum order matters: mappingTypeLabel, mappingTypeCode and parseMappingType index
     * mappingTypeLabels and mappingTypeCodes by ordinal, so MTYPE_DISPLAY_FIELDS pairs with entry
     * 0 and MTYPE_SELECTED_FIELDS with entry 1.
     */
    public static enum MappingType {
        MTYPE_DISPLAY_FIELDS, MTYPE_SELECTED_FIELDS};
        
    /**
     * Constant names use underscores where the stored text has spaces; toNoMatchActionText and
     * parseNoMatchAction convert Skip_Record to and from "Skip Record".
     */
    public static enum NoMatchAction {
        Ignore, Skip_Record, Log_Error, Warning
    };
    
    /**
     * Converted to and from spaced text the same way as NoMatchAction, e.g. Use_First and "Use
     * First".
     */
    public static enum MultiMatchAction {
        Use_First, Skip_Record, Log_Error, Warning
    };
    
    public static String[] mappingTypeLabels = new String[] {
        "Use Display Field Values",
        "Use Selected Field Mappings"
    };
    /**
     * Short codes written to the IDListMappingType XML element; parseMappingType tries these
     * before the labels.
     */
    public static String[] mappingTypeCodes = new String[] {
        "DISPLAY", "SELECTED"
    };
    public static String[] fieldTypeLabels = new String[] {
        "Field", "Temporary Variable"
    };
        
    /**
     * When true, sourceName names a project variable rather than a field on the source form; this
     * switches lookup, validation, XML output and renameTarget.
     */
    private boolean hasTempVariableSource;
    private String sourceName;
    /**
     * Defaults to display-field matching, which is also what parseMappingType returns for null or
     * unknown text.
     */
    private MappingType idMappingType = MappingType.MTYPE_DISPLAY_FIELDS;
    /**
     * Optional explicit form name, used only when the target element has no owner name of its own;
     * see resolveReferenceFormObject.
     */
    private String targetReferenceForm;
    /**
     * Optional explicit form name, used only when the source element has no owner name of its own.
     */
    private String sourceReferenceForm;
    /**
     * Explicit pairings used in selected mode; addFieldMapping keeps them free of duplicates,
     * while loadXml appends without that check.
     */
    private final List<FieldMapping2> fieldMappings = new ArrayList<FieldMapping2>();
    
    //No Match Action. What should be done if no records match?
    private NoMatchAction noMatchAction = NoMatchAction.Ignore;
    
    //Multi Match Action. What should be done if multiple records match?
    private MultiMatchAction multiMatchAction = MultiMatchAction.Use_First;
    
    /**
     * Leaves source, target and reference forms unset; the setters or loadXml fill them, and
     * validation reports whatever is still missing.
     */
    public IdListMapping(Project project, MappingDefinition mappingDefinition) {
        this.mappingType = FieldMapping.MappingType.IDList;
        this.context = project;
        this.source = mappingDefinition;
    }
    
    /**
     * Sets every value directly except the two actions, which go through their setters so a value
     * differing from the defaults (Ignore, Use_First) marks the mapping changed.
     */
    public IdListMapping(Project project, MappingDefinition mappingDefinition, String tgtFld, TargetType tgtType,
            boolean hasTempVariableSource, String src, MappingType idMappingType,
            String srcReferenceForm, String tgtReferenceForm, NoMatchAction noMatchAct, MultiMatchAction multiMatchAct) {
        this.context = project;
        this.source = mappingDefinition;
        this.mappingType = FieldMapping.MappingType.IDList;
        this.sourceName = src;
        this.hasTempVariableSource = hasTempVariableSource;
        this.targetField = tgtFld;
        this.targetKind = tgtType;
        this.idMappingType = idMappingType;
        this.sourceReferenceForm = srcReferenceForm;
        this.targetReferenceForm = tgtReferenceForm;
        this.setNoMatchAction(noMatchAct);
        this.setMultiMatchAction(multiMatchAct);
        this.fieldMappings.clear();
    }
    
    public NoMatchAction getNoMatchAction() {
        return this.noMatchAction;
    }
    
    /**
     * Compares by identity, which for enum constants is equality, so assigning the current value
     * again leaves the changed flag alone.
     */
    public final void setNoMatchAction(NoMatchAction a) {
        if (a != this.noMatchAction) {
            this.noMatchAction = a;
            this.setChanged();
        }
    }
    
    public final void setMultiMatchAction(MultiMatchAction a) {
        if (a != this.multiMatchAction) {
            this.multiMatchAction = a;
            this.setChanged();
        }
    }
    
    public MultiMatchAction getMultiMatchAction() {
        return this.multiMatchAction;
    }
    
    
    /**
     * Unlike the action setters, these setters mark the mapping changed even when the value is the
     * same.
     */
    public void setTargetReferenceForm(String formName) {
        this.targetReferenceForm = formName;
        setChanged();
    }
    public String getTargetReferenceForm() {
        return this.targetReferenceForm;
    }
    
    public void setSourceReferenceForm(String formName) {
        this.sourceReferenceForm = formName;
        this.setChanged();
    }
    
    public String getSourceReferenceForm() {
        return this.sourceReferenceForm;
    }
    
    /**
     * Resolves against the source session; the form comes from the source element's owner when it
     * has one, otherwise from sourceReferenceForm.
     */
    public Form resolveSourceReferenceForm() throws Exception{
        return resolveReferenceForm(this.context.getSourceSession(), resolveSourceElement(), sourceReferenceForm);
    }
    
    public Form resolveTargetReferenceForm() throws Exception{
        // Looks the target up as a field on the definition's target form, whatever targetKind is,
        // then applies the same owner-first rule against the target session.
        return resolveReferenceForm(this.context.getTargetSession(), this.context.getTargetSession().getField(source.getTargetFormName(),targetField), targetReferenceForm);
    }
    
    public void setMappingType(MappingType t) {
        this.idMappingType = t;
        this.setChanged();
    }
    
    public MappingType getMappingType() {
        return this.idMappingType;
    }
    
    public void setTempVariableSource(boolean f) {
        this.hasTempVariableSource = f;
        this.setChanged();
    }
    public boolean isTempVariableSource() {
        return this.hasTempVariableSource;
    }
    
    /**
     * Also used by renameTarget; the name is read as a variable or a field name depending on
     * hasTempVariableSource.
     */
    public void setSourceField(String s) {
        this.sourceName = s;
        setChanged();
    }
    public String getSourceField() {
        return this.sourceName;
    }
    
    /**
     * Returns a project variable when hasTempVariableSource is set, otherwise the field of that
     * name on the definition's source form, or null when no name is set in the field case.
     */
    public ConnectionSource resolveSourceElement() throws Exception{
    
        if (this.hasTempVariableSource) {
            return this.source.getParent().getVariables().getVariable(sourceName);
        } else if (sourceName != null) {
            return this.context.getSourceSession().getField(source.getSourceFormName(), sourceName);
        }
        return null;
    }
    
    @Override
    public ConnectionSource lookupTarget() throws Exception {
        // Mirrors resolveSourceElement for the target: a variable from the parent's variables when
        // targetKind is VARIABLE, otherwise a field on the target form.
        if (this.targetKind == TargetType.VARIABLE) {
            return this.source.getParent().getVariables().getVariable(this.targetField);
        } else if (this.targetField != null) {
            return this.context.getTargetSession().getField(this.source.getTargetFormName(), this.targetField);
        } 
        return null;
    }
    
    public boolean addFieldMapping(String srcField, String tgtField) {
        // Duplicate detection relies on FieldMapping2.equals through contains; returns false and
        // leaves the list unchanged when an equal pair is already present.
        FieldMapping2 rfm = new FieldMapping2(srcField, tgtField);
        if (!fieldMappings.contains(rfm)) {
            this.fieldMappings.add(rfm);
            return true;
        }
        return false;
    }
    
    public boolean removeFieldMapping(String srcField, String tgtField) {
        FieldMapping2 rfm = new FieldMapping2(srcField, tgtField);
        // Removes the first equal pair and reports whether one was found.
        return fieldMappings.remove(rfm);
    }
    
    public void clearFieldMappings() {
        fieldMappings.clear();
    }
    
    
    
    @Override
    public Set<String> getFieldNames() {
        // Only a source field counts: a variable source or a missing name gives an empty set, and
        // the target name is never included.
        Set<String> set = new HashSet<>();
        if (hasTempVariableSource == false &&
            sourceName != null) {
            set.add(sourceName);
        }
        return set;
    }
    
    public List<FieldMapping2> getFieldMappings() {
        // Read-only view; the list changes only through addFieldMapping, removeFieldMapping,
        // clearFieldMappings and loadXml.
        return Collections.unmodifiableList(fieldMappings);
    }
    
    /*
     * Returns the mappings set, or creates a new mappings list based on the source and target display fields,
     * if the mapping type is set to 'Use Display Fields'
     */
    public List<FieldMapping2> getDisplayFieldMappings() throws Exception {
        // In selected mode the stored pairs are returned; in display mode they are ignored and one
        // pair is derived from the reference forms.
        if (idMappingType == MappingType.MTYPE_SELECTED_FIELDS) {
            return Collections.unmodifiableList(fieldMappings);
        } else {
            List<FieldMapping2> l = new ArrayList<>();
            FieldDef srcDisplayField = null, tgtDisplayField = null;
            // Both forms are resolved before any check, so an exception from either lookup
            // propagates to the caller.
            Form srcRefFrm = this.resolveSourceReferenceForm();
            Form tgtRefFrm = this.resolveTargetReferenceForm();
            
            if (srcRefFrm != null) {
                srcDisplayField = this.context.getSourceServer().getDisplayField(srcRefFrm.getName());
            }
            if (tgtRefFrm != null) {
                tgtDisplayField = this.context.getTargetServer().getDisplayField(tgtRefFrm.getName());
            }
            
            // Yields at most one pair, display field to display field; if either form or either
            // display field is missing the list is empty, which both validators report as an
            // error.
            if (srcDisplayField != null && tgtDisplayField != null) {
                l.add(new FieldMapping2(srcDisplayField.getName(), tgtDisplayField.getName()));
            }
            return Collections.unmodifiableList(l);
        }
    }
    
    @Override
    public String describe(String sourceFormName, String targetFormName) throws Exception
    {
        // Produces a "Source Field: X" or "Source Variable: X" line, then either the display note
        // or one indented "src -> tgt" line per stored pair.
        StringBuilder str = new StringBuilder(500);

        if (this.hasTempVariableSource) {
            str.append("Source Variable: ").append(sourceName).append("\n");
        } else {
            str.append("Source Field: ").append(sourceName).append("\n");
        }
               
        if (this.idMappingType == MappingType.MTYPE_DISPLAY_FIELDS) {
            str.append("Use Display Values to Map");
        } else {
            str.append("Use The following mappings to identify the target:");
            for (FieldMapping2 mapping : fieldMappings) {
                str.append("\n   ").append(mapping.getSourceField()).append(" -> ").append(mapping.getTargetField());
            }
        }
        return str.toString();
    } 
  
    @Override
    public String getDisplayValue(String sourceFormName, String targetFormName) throws Exception {
        // Gives e.g. "Status [Match Display Fields]" for source Status in display mode; a missing
        // source name or mapping type yields the incomplete marker.
        if (this.sourceName != null && this.idMappingType != null)
        {
            return String.format("%s [%s]", this.sourceName, this.idMappingType == MappingType.MTYPE_DISPLAY_FIELDS? "Match Display Fields" : "Match Selected Fields");
        }
        else
            return "--INCOMPLETE--";    
    }    

    @Override
    public String describe() {
        // Short form: just the source name, which may be null.
        return sourceName;
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        // Adds nothing to the list and always returns true; the mapping's own checks are in
        // validate and validateMapping.
        return true;
    }
    
    /**
     * Returns the number of problems found and appends one message per problem to errors; project
     * and mappingDefinition are passed in rather than read from context and source.
     */
    public int validateMapping(StringBuilder errors, Project project, MappingDefinition mappingDefinition) throws Exception {
        int errorCount = 0;
     
        ConnectionSource tgtElement = null, srcElement = null;
        Form srcRefFrmObj, tgtRefFrmObj;

        
        try {
            // A null target is counted once and skips the type check, leaving tgtElement null for
            // the later steps.
            if (this.targetField == null) {
                errors.append("Target field cannot be NULL\n");
                errorCount++;
                
            //Resolve the target element and check its datatype
            } else if (this.targetKind == TargetType.VARIABLE) {
                tgtElement = mappingDefinition.getParent().getVariables().getVariable(targetField);
                if (tgtElement == null) {
                    errors.append(String.format("Variable %s is not defined\n", this.targetField));
                    errorCount++;
                } else if (((ProjectVariables.Variable) tgtElement).getType() != Expression.DataType2.STRING) {
                    errors.append(String.format("Target Variable %s must be of type 'String'\n", tgtElement));
                    errorCount++;                   
                }
            } else {
                tgtElement = project.getTargetSession().getField(mappingDefinition.getTargetFormName(), this.targetField);
                if (tgtElement == null) {
                    errors.append(String.format("Target field %s does not exist on the server\n", this.targetField));
                    errorCount++;
                } else if (project.getTargetServer().isStringCompatible((FieldDef) tgtElement) == false) {
                    errors.append(String.format("Target field %s must be a String compatible type\n", this.targetField));
                    errorCount++;
                }
            }
                                                              
            //Look up the source element and check its data type
            if (sourceName == null) {
                // The message names the kind the source is set up as, so a missing variable source
                // reads "Source Variable is not defined".
                errors.append(String.format("Source %s is not defined\n", this.hasTempVariableSource ? "Variable" : "Field"));
                errorCount++;
            } else if (hasTempVariableSource) {
                srcElement= mappingDefinition.getParent().getVariables().getVariable(sourceName);
                if (srcElement == null) {
                    errors.append(String.format("Variable %s is not defined\n", this.sourceName));
                    errorCount++;  
                } else if (((ProjectVariables.Variable) srcElement).getType() != Expression.DataType2.STRING) {
                    errors.append(String.format("Variable %s must be of type 'String'\n", this.sourceName));
                    errorCount++; 
                }
            } else {
                srcElement = project.getSourceSession().getField(mappingDefinition.getSourceFormName(), this.sourceName);
                if (srcElement == null) {
                    errors.append(String.format("Source field %s does not exist on the server\n", this.sourceName));
                    errorCount++;  
                } else if (project.getSourceServer().isStringCompatible((FieldDef) srcElement) == false) {
                    errors.append(String.format("Source Field %s must be a String compatible type\n", this.sourceName));
                    errorCount++; 
                }
            }
            
            //Check the reference forms
            srcRefFrmObj = this.resolveReferenceForm(project.getSourceSession(), srcElement, this.sourceReferenceForm);
            // Both forms are resolved even when an element lookup failed; with a null element
            // resolveReferenceFormObject falls back to the explicit form, so a valid explicit name
            // still yields a form.
            tgtRefFrmObj = this.resolveReferenceForm(project.getTargetSession(), tgtElement, this.targetReferenceForm);
            
            // The reference form checks below run only when both elements were found, because they
            // read each element's owner name.
            if (idMappingType == null) {
                errors.append(String.format("ID Mapping Type is not defined\n", this.sourceName));
                errorCount++; 
            } else if (srcElement != null && tgtElement != null)
            {

                String srcRefFormName = srcElement.getOwnerName();
                // Fails when neither the element's owner nor an explicit name is set; otherwise an
                // explicit name counts as missing whenever no form was resolved, even if the empty
                // result came from the owner lookup.
                if (srcRefFormName == null && this.sourceReferenceForm == null)
                {
                    errors.append("The Source Reference Form must be explicitly defined\n");
                    errorCount++; 
                } else if (this.sourceReferenceForm != null && srcRefFrmObj == null)
                {
                    errors.append(String.format("The Source Reference Form %s does not exist on the server\n", this.sourceReferenceForm));
                    errorCount++; 
                }
                String tgtRefFormName = tgtElement.getOwnerName();
                if (tgtRefFormName == null && this.targetReferenceForm == null)
                {
                    errors.append("The Target Reference Form must be explicitly defined\n");
                    errorCount++; 
                } else if (this.targetReferenceForm != null && tgtRefFrmObj == null)
                {
                    errors.append(String.format("The Target Reference Form %s does not exist on the server\n", this.targetReferenceForm));
                    errorCount++; 
                }
            }

            
            // The pairing checks need both forms; if either is missing only the earlier messages
            // explain why.
            if (srcRefFrmObj != null && tgtRefFrmObj != null){
                if (this.idMappingType == MappingType.MTYPE_SELECTED_FIELDS) {
                //Check field mappings if the type of mapping is set to selected fields
                    if (this.fieldMappings.isEmpty()) {
                        errors.append("At least one field mapping must be defined\n");
                        errorCount++;
                    } else {
                        for (FieldMapping2 fieldMapping : this.fieldMappings)
                        {
                            // Each pair adds its own error count and messages, checked against the
                            // two resolved forms.
                            errorCount += fieldMapping.validateAgainst(srcRefFrmObj, tgtRefFrmObj, errors);
                        }
                    }
            } else {
                    // Display mode derives the pair here, so this call resolves both reference
                    // forms again.
                    List<FieldMapping2> fieldMappings = this.getDisplayFieldMappings();
                    if (fieldMappings.isEmpty()) {
                        errors.append("The display field for either the source or target reference form cannot be found, so display field mappings cannot be used");
                        errorCount++;
                    }
                }
            }
            
            // An empty or unknown action in the XML loads as null, which is what these two checks
            // catch.
            if (this.noMatchAction == null) {
                errors.append("The No Match Action is not defined\n");
                errorCount++;
            }
            
            if (this.multiMatchAction == null) {
                errors.append("The Multiple Match Action is not defined\n");
                errorCount++;
            }
            
        } catch (Exception ex) {
            // Any exception, including those from lookups, is rethrown wrapped with its message
            // and cause, so no partial count is returned.
            throw new Exception(String.format("Failure while performing validation\n%s\n", ex.getMessage()),ex);
       }
        return errorCount;       
    }

    @Override
    public void loadXml(Document doc, Element ele) {
        super.loadXml(doc, ele);
        NodeList nl = ele.getChildNodes();
        String textContent;
        Node node;
        Element e;
        for (int i=0; i < nl.getLength(); i++) {
            // Whitespace text nodes between elements are visited too, but their name, #text,
            // matches no branch.
            textContent = nl.item(i).getTextContent();
            node = nl.item(i);
            
             if (node.getNodeName().equalsIgnoreCase("SourceField")) {
                if (!textContent.isEmpty()) {
                    this.sourceName = textContent;
                }
            } else if (node.getNodeName().equalsIgnoreCase("HasTempVariableSource")) {
                // Only the text YES, in any case, sets the flag; any other value leaves it as it
                // was rather than clearing it.
                if (!textContent.isEmpty() && textContent.equalsIgnoreCase("YES")) {
                    this.hasTempVariableSource = true;
                }
            } else if (node.getNodeName().equalsIgnoreCase("IDListMappingType")) {
                if (!textContent.isEmpty()) {
                    // Accepts either a code or a label; unknown text falls back to display mode.
                    this.idMappingType = parseMappingType(textContent);
                }
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("NoMatchAction")) {
                if (!textContent.isEmpty()) {
                    // Unlike the other settings, an empty element is applied as null, and
                    // unrecognised text also parses to null; the setter marks the mapping changed
                    // when this differs from the current action.
                    this.setNoMatchAction(parseNoMatchAction(textContent));
                } else {
                    this.setNoMatchAction((NoMatchAction) null);
                }
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("MultiMatchAction")) {
                if (!textContent.isEmpty()) {
                    this.setMultiMatchAction(parseMultiMatchAction(textContent));
                } else {
                    this.setMultiMatchAction((MultiMatchAction) null);
                }
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("TargetReferenceForm")) {
                if (!textContent.isEmpty()) {
                    this.setTargetReferenceForm(textContent);
                }
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("SourceReferenceForm")) {
                if (!textContent.isEmpty()) {
                    this.setSourceReferenceForm(textContent);
                }
            } else if (nl.item(i).getNodeName().equalsIgnoreCase("ReferenceFieldMapping")) {
                // Each ReferenceFieldMapping child becomes a FieldMapping2 appended directly, so
                // repeated elements give repeated pairs and pairs already in the list stay.
                e = (Element) nl.item(i);
                FieldMapping2 mapping = new FieldMapping2();
                mapping.loadXml(doc, e);
                this.fieldMappings.add(mapping);
            }
        }
    }
    

    @Override
    public Element appendXml(Document doc, Element parent) {
        Element fm, e;
        // Builds on the element returned by the superclass and tags it with the IDList type name.
        fm = super.appendXml(doc, parent);
        fm.setAttribute("Type", FieldMapping.getTypeName(FieldMapping.MappingType.IDList));
        
        // Written only when true; on reload a missing element leaves the flag at its current
        // value.
        if (this.hasTempVariableSource) {
            e = doc.createElement("HasTempVariableSource");
            e.appendChild(doc.createTextNode("YES"));
            fm.appendChild(e);
        }

        if (this.sourceName != null) {
            e = doc.createElement("SourceField");
            e.appendChild(doc.createTextNode(this.sourceName));
            fm.appendChild(e);
        }
               
        e = doc.createElement("IDListMappingType");
        // Written as the short code, e.g. SELECTED, which parseMappingType reads back.
        e.appendChild(doc.createTextNode(mappingTypeCode(this.idMappingType)));
        fm.appendChild(e);
        
        e = doc.createElement("NoMatchAction");
        // Always written as spaced text; a null action becomes an empty element that loadXml turns
        // back into null.
        e.appendChild(doc.createTextNode(toNoMatchActionText(this.noMatchAction)));
        fm.appendChild(e);
        
        e = doc.createElement("MultiMatchAction");
        e.appendChild(doc.createTextNode(toMultiMatchActionText(this.multiMatchAction)));
        fm.appendChild(e);
        
        if (this.sourceReferenceForm != null) {
            e = doc.createElement("SourceReferenceForm");
            e.appendChild(doc.createTextNode(this.sourceReferenceForm));
            fm.appendChild(e);
        }
        
        if (this.targetReferenceForm != null) {
            e = doc.createElement("TargetReferenceForm");
            e.appendChild(doc.createTextNode(this.targetReferenceForm));
            fm.appendChild(e);
        }
        
        // Pairs are written after the single-valued settings, one element per pair as produced by
        // FieldMapping2.appendXml.
        for(FieldMapping2 mapping : fieldMappings){
            fm.appendChild(mapping.appendXml(doc, fm));
        }
        
        return fm;
    }

    /**
     * Example: Skip_Record becomes "Skip Record"; null becomes the empty string.
     */
    public static String toNoMatchActionText(NoMatchAction noMatchAction)
    {
        if (noMatchAction == null)
        {
            return "";
        }

        return noMatchAction.name().replace("_", " ");
    }

    public static String toMultiMatchActionText(MultiMatchAction multiMatchAction)
    {
        if (multiMatchAction == null)
        {
            return "";
        }

        return multiMatchAction.name().replace("_", " ");
    }
    
    /**
     * Reverses toNoMatchActionText: spaces become underscores before valueOf, which is
     * case-sensitive, so "Log Error" parses but "log error" returns null instead of throwing.
     */
    public static NoMatchAction parseNoMatchAction(String noMatchActionStr){
        if (noMatchActionStr == null)
        {
            return null;
        }
        
        try
        {
            return NoMatchAction.valueOf(noMatchActionStr.replace(" ", "_"));
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }    
    }
    
    /**
     * Same rule as parseNoMatchAction: "Use First" gives Use_First, and null or unrecognised text
     * gives null.
     */
    public static MultiMatchAction parseMultiMatchAction(String multiMatchActionStr){
        if (multiMatchActionStr == null)
        {
            return null;
        }
        
        try
        {
            return MultiMatchAction.valueOf(multiMatchActionStr.replace(" ", "_"));
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }    
    }
    
    /**
     * 
     * @param t
     * @return Gets the human readable label that represents the specified mapping type
     */
    public static String mappingTypeLabel(MappingType t){
    
       // Indexes the label array by enum ordinal, so the array must stay in enum declaration
       // order.
       if (t == null || t.ordinal() > mappingTypeLabels.length)
           return null;
       else
           return mappingTypeLabels[t.ordinal()];
    }
    
      /**
     * 
     * @param t
     * @return Gets the machine readable code that represents the specified mapping type
     */
    public static String mappingTypeCode(MappingType t){
    
       // Same lookup as mappingTypeLabel against the code array, e.g. MTYPE_SELECTED_FIELDS gives
       // SELECTED.
       if (t == null || t.ordinal() > mappingTypeCodes.length)
           return null;
       else
           return mappingTypeCodes[t.ordinal()];
    }
    
    /*
    * Returns a mapping type object from its name
    * @param name The name to generate the mapping type from. Can either be a code or a label
    */
    public static MappingType parseMappingType(String name){
     // Null, and text matching neither list, default to display mode rather than failing.
     if (name == null)
         return MappingType.MTYPE_DISPLAY_FIELDS;
     
     // Codes are tried before labels, both case-insensitively; "selected" and "Use Selected Field
     // Mappings" both give MTYPE_SELECTED_FIELDS, the array position picking the constant by
     // ordinal.
     for(int i=0; i < mappingTypeCodes.length; i++){
         if (mappingTypeCodes[i].equalsIgnoreCase(name))
             return IdListMapping.MappingType.values()[i];
     }
     
     for(int i=0; i < mappingTypeCodes.length; i++){
         if (IdListMapping.mappingTypeLabels[i].equalsIgnoreCase(name))
             return IdListMapping.MappingType.values()[i];
     }
   
     return MappingType.MTYPE_DISPLAY_FIELDS;
    }
    
    /**
     * Lists every constant in declaration order with underscores shown as spaces, the same text
     * toNoMatchActionText writes and parseNoMatchAction accepts.
     */
    public static List<String> noMatchActionNames(){
        List<String> l = new ArrayList<>();
        for (IdListMapping.NoMatchAction nm : NoMatchAction.values ()) {
            l.add(nm.name().replace("_"," "));
        }
        return l;
    }
    
    /**
     * Same as noMatchActionNames for the multi-match constants, e.g. "Use First".
     */
    public static List<String> multiMatchActionNames(){
        List<String> l = new ArrayList<>();
        for (IdListMapping.MultiMatchAction mm : MultiMatchAction.values ()) {
            l.add(mm.name().replace("_"," "));
        }
        return l;
    }
    
    /*
     * Resolve the reference form associated with the given field
     */
    public static Form resolveReferenceForm(FormCache cache, ConnectionSource source, String explicitReferenceFormName) throws Exception{
        // The explicit name is looked up in the cache first, but that form is returned only when
        // the element cannot supply its own reference form.
        Form expFrmObj = cache.getForm(explicitReferenceFormName);
        return resolveReferenceFormObject(cache, source, expFrmObj);
    }
    
    /*
     * Resolve the reference form associated with the given field
     * @param explicitReferenceForm The form to use if source is null or has no reference form name
     */
    public static Form resolveReferenceFormObject(FormCache cache, ConnectionSource source, Form explicitReferenceForm) throws Exception{
        // An element with an owner name always wins: a field returns the cached form for that
        // owner, which may be null, and any other kind of element with an owner returns null; only
        // a null element, or one without an owner, falls back to the explicit form.
        if (source != null && source.getOwnerName() != null)
        {
            if(source instanceof FieldDef){
                FieldDef fieldDef = (FieldDef) source;
            
                String rf = fieldDef.getOwnerName();
                if (rf != null)
                {
                    return cache.getForm(rf);
                }       
            }
            return null;
        } 
        return explicitReferenceForm;
    }
    
    /**
     * Picks between an already resolved field and variable by the same flag rule as
     * resolveSourceElement.
     */
    public static ConnectionSource selectSource(boolean hasTempVariableSource, 
                                                FieldDef sourceField, 
                                                ProjectVariables.Variable sourceVariable){
        if (hasTempVariableSource) {
            return sourceVariable;
        } else { 
            return sourceField;
        }
    }

    @Override
    public int renameTarget(String oldID, String newID) {
        // Applies only to a variable source whose name equals oldID; the target name is not
        // touched. Returns the number of renamed references, 1 or 0.
        if(this.hasTempVariableSource && this.sourceName != null && this.sourceName.equals(oldID)){
            this.setSourceField(newID);
            
            // setSourceField has already marked the change, so observers are notified after the
            // new name is stored.
            this.notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeKind.UPDATE));
            return 1;
        }
        return 0;
    }

    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;
        
        ConnectionSource tgtElement = null, srcElement = null;
        Form srcRefFrmObj, tgtRefFrmObj;
        // Starts from the superclass result; error accumulates by OR with what each addFailure
        // call returns, and the method returns true only when no step set it.
        error = !super.validate(validationResults, options);
        
        try {
            //Resolve the target element and check its datatype
            if (this.targetField != null && this.targetKind == TargetType.VARIABLE) {
                tgtElement = source.getParent().getVariables().getVariable(targetField);
                if (tgtElement != null && ((ProjectVariables.Variable) tgtElement).getType() != Expression.DataType2.STRING) {
                    error |= validationResults.addFailure(false, this, String.format("Target Variable %s must be of type 'String'", tgtElement));                 
                }
            } else {
                tgtElement = this.context.getTargetSession().getField(source.getTargetFormName(), this.targetField);
                if (tgtElement != null && this.context.getTargetServer().isStringCompatible((FieldDef) tgtElement) == false) {
                    error |= validationResults.addFailure(false, this, String.format("Target field %s must be a String compatible type", this.targetField));
                }
            }
                                                              
            //Look up the source element and check its data type
            if (sourceName == null) {            
                error |= validationResults.addFailure(false, this, String.format("Source %s is not defined", this.hasTempVariableSource ? "Variable" : "Field")); 
            } else if (hasTempVariableSource) {
                srcElement= source.getParent().getVariables().getVariable(sourceName);
                if (srcElement == null) {
                    error |= validationResults.addFailure(false, this, String.format("Variable %s is not defined", this.sourceName));
  
                } else if (((ProjectVariables.Variable) srcElement).getType() != Expression.DataType2.STRING) {
                    error |= validationResults.addFailure(false, this, String.format("Variable %s must be of type 'String'", this.sourceName)); 
                }
            } else {
                srcElement = this.context.getSourceSession().getField(source.getSourceFormName(), this.sourceName);
                if (srcElement == null) {
                    error |= validationResults.addFailure(false, this, String.format("Source field %s does not exist on the server", this.sourceName)); 
                } else if (this.context.getSourceServer().isStringCompatible((FieldDef) srcElement) == false) {
                    error |= validationResults.addFailure(false, this, String.format("Source Field %s must be a String compatible type", this.sourceName));
                }
            }
            
            //Check the reference forms
            srcRefFrmObj = resolveReferenceForm(this.context.getSourceSession(), srcElement, sourceReferenceForm);
            // As in validateMapping, both forms are resolved even after a failed element lookup,
            // falling back to the explicit names.
            tgtRefFrmObj = resolveReferenceForm(this.context.getTargetSession(), tgtElement, targetReferenceForm);    
            
            if (idMappingType == null) {
                error |= validationResults.addFailure(false, this, String.format("ID Mapping Type is not defined", this.sourceName));
 
            } else if (srcElement != null && tgtElement != null)  {

                String srcRefFormName = srcElement.getOwnerName();
                if (srcRefFormName == null && this.sourceReferenceForm == null){
                    error |= validationResults.addFailure(false, this, "The Source Reference Form must be explicitly defined");
                } else if (this.sourceReferenceForm != null && srcRefFrmObj == null) {
                    error |= validationResults.addFailure(false, this, String.format("The Source Reference Form %s does not exist on the server", this.sourceReferenceForm));
                }
                
                String tgtRefFormName = tgtElement.getOwnerName();
                if (tgtRefFormName == null && this.targetReferenceForm == null){
                    error |= validationResults.addFailure(false, this, "The Target Reference Form must be explicitly defined");
                } else if (this.targetReferenceForm != null && tgtRefFrmObj == null) {
                    error |= validationResults.addFailure(false, this, String.format("The Target Reference Form %s does not exist on the server", this.targetReferenceForm));
                }
            }

            
            // Only the empty-list case is reported for selected pairs here; the per-pair
            // validateAgainst check runs only in validateMapping.
            if (srcRefFrmObj != null && tgtRefFrmObj != null) {
            if (this.idMappingType == MappingType.MTYPE_SELECTED_FIELDS) {
                //Check field mappings if the type of mapping is set to selected fields
                    if (this.fieldMappings.isEmpty())
                    {
                        error |= validationResults.addFailure(false, this, "At least one field mapping must be defined");
                    }
            } else {
                    List<FieldMapping2> fieldMappings = this.getDisplayFieldMappings();
                    if (fieldMappings.isEmpty()) {
                        error |= validationResults.addFailure(false, this, "The display field for either the source or target reference form cannot be found, so display field mappings cannot be used");
                    }
                }
            }
            
            if (this.noMatchAction == null) {
                error |= validationResults.addFailure(false, this, "The No Match Action is not defined\n");
            }
            
            if (this.multiMatchAction == null) {
                error |= validationResults.addFailure(false, this, "The Multiple Match Action is not defined\n");
            }
           
        } catch (Exception ex) {
            // Exceptions are recorded as a failure rather than rethrown, so the method still
            // returns a result after a lookup error.
            error |= validationResults.addFailure(false, this, String.format("Unable to Validate Lookup Mapping [%s]", ex.getMessage()));
        }
        return !error;

    }
}
