/*
 * Holds and checks the settings of an inclusion filter on a data mapping. A source field's values
 * are matched against a value set taken either from an earlier mapping in the migration set or
 * from an ad hoc query on a form; type ALL applies no filtering. Setters record edits in a private
 * changed flag, which loadXml clears through afterLoad and isConfigured reports. appendXml and
 * loadXml write and read only the settings the current type uses. collectErrors and both validate
 * methods check the settings against the owner's project, and the rename and reference helpers
 * parse the ad hoc query to find or replace variable identifiers.
 */
package mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import app.form.FieldDef;
import app.form.Form;
import diagnostics.LogEntry;
import diagnostics.Logger;
import formula.Fragment;
import formula.Qualifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers itself as an observer of its value set mapping through setValueSetMapping, so that
 * registration follows whichever mapping the field currently holds.
 */
public class ValueSetInclusionFilter extends Observable implements ConnectionConfig, ValidationNode,Validator, Referenceable, Observer{
    
    /**
     * ALL makes every type-specific field ignored on save, load and checking. FROM_MIGRATION takes
     * the value set from another mapping of the migration set. ADHOC_QUERY takes it from a named
     * form filtered by the query text.
     */
    public static enum FilterType
    {
        ALL,
        FROM_MIGRATION,
        ADHOC_QUERY
    }
    
    /**
     * Persisted as the NullValueAction attribute; when loading, a name that matches no constant
     * falls back to EXCLUDE_ENTRY.
     */
    public static enum NullValueAction
    {
        INCLUDE_ENTRY,
        EXCLUDE_ENTRY
    }
    
    /**
     * Mapping this filter belongs to; it resolves the project, the source form, the log and the
     * mapping order, and it is set only in the constructors.
     */
    private DataMappingDefinition owner;
    private FilterType filterType;
    private NullValueAction nullValueAction;
    private String sourceField;
    private String valueSetSourceForm;
    private DataMappingDefinition valueSetMapping;
    private String valueSetSourceField;
    private String valueSetSourceQuery;
    /**
     * Set by the overridden setChanged and cleared by afterLoad; isConfigured returns it, and it
     * is package-private.
     */
    boolean changed=false;
    
    /**
     * Starts as an ALL filter with no fields and EXCLUDE_ENTRY, assigning fields directly so that
     * changed stays false.
     */
    public ValueSetInclusionFilter(DataMappingDefinition dmd)
    {
        this.owner=dmd;
        this.filterType=FilterType.ALL;
        this.sourceField=null;
        this.valueSetSourceForm=null;
        this.valueSetMapping=null;
        this.valueSetSourceField=null;
        this.valueSetSourceQuery=null;
        this.nullValueAction=NullValueAction.EXCLUDE_ENTRY;
    }
    
    /**
     * Keeps only the arguments the given type uses, and valSetFrmOrMapping is read as a form name
     * for ADHOC_QUERY or as a mapping identifier for FROM_MIGRATION. The type must not be null,
     * because the switch on it would throw NullPointerException.
     */
    public ValueSetInclusionFilter(DataMappingDefinition dmd,FilterType type,String srcFld,String valSetFrmOrMapping,String valSetFld,String qry,NullValueAction nullSrcAction)
    {
        this.owner=dmd;
        this.filterType=type;
        // For example, type ALL with srcFld "A" stores null, while the other two types keep "A".
        this.sourceField=(this.filterType==FilterType.ALL) ? null : srcFld;
        this.valueSetSourceQuery=(this.filterType==FilterType.ADHOC_QUERY) ? qry : null;
        this.valueSetSourceField=(this.filterType==FilterType.ALL) ? null : valSetFld;
        this.nullValueAction=nullSrcAction;
        switch(this.filterType)
        {
            case ALL:
                this.valueSetSourceForm=null;
                this.valueSetMapping=null;
                break;
            case FROM_MIGRATION:
                this.valueSetSourceForm=null;
                // Going through the setter registers this filter as an observer of the found
                // mapping and also marks changed.
                this.setValueSetMapping(dmd.getProject().getMigrationSet().findMapping(valSetFrmOrMapping));
                this.valueSetMapping=dmd.getProject().getMigrationSet().findMapping(valSetFrmOrMapping);
                break;
            case ADHOC_QUERY:
                this.valueSetSourceForm=valSetFrmOrMapping;
                this.valueSetMapping=null;
                break;
        }
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Only a real change of type marks changed. Fields that the new type ignores are left in
     * place; appendXml and the checks skip them by type rather than by clearing.
     */
    public void setFilterType(FilterType type) {
        if(this.filterType!=type)
        {
            this.filterType = type;
            this.setChanged();
        }
    }
    
    /**
     * Used by loadXml: DOM getAttribute returns an empty string for a missing attribute, which
     * valueOf rejects, so the type falls back to ALL. For example, "ADHOC_QUERY" parses, while
     * "adhoc_query" becomes ALL.
     */
    private void parseFilterType(String name)
    {
        FilterType type=FilterType.ALL;
        try
        {
            type=FilterType.valueOf(name);
        }
        catch(IllegalArgumentException ex){}//eat the exception
        this.setFilterType(type);
    }
    
    /**
     * Uses the same fallback rule as parseFilterType, defaulting to EXCLUDE_ENTRY when the name
     * matches no constant.
     */
    private void parseNullValueAction(String name)
    {
        NullValueAction action=NullValueAction.EXCLUDE_ENTRY;
        try
        {
            action=NullValueAction.valueOf(name);
        }
        catch(IllegalArgumentException ex){}//eat the exception
        this.setNullValueAction(action);
    }

    public String getSourceField() {
        return sourceField;
    }

    /**
     * Objects.equals makes null-to-null and equal-text assignments no-ops, so reloading the same
     * value does not mark changed; the other String setters follow the same rule.
     */
    public void setSourceField(String srcFld) {
        if(!Objects.equals(this.sourceField, srcFld))
        {
            this.sourceField = srcFld;
            this.setChanged();
        }
    }

    public String getValueSetQuery() {
        return valueSetSourceQuery;
    }

    public void setValueSetQuery(String qry) {
        if(!Objects.equals(this.valueSetSourceQuery, qry))
        {
            this.valueSetSourceQuery = qry;
            this.setChanged();
        }
    }

    public String getValueSetSourceForm() {
        return valueSetSourceForm;
    }

    public void setValueSetSourceForm(String frm) {
        if(!Objects.equals(this.valueSetSourceForm, frm))
        {
            this.valueSetSourceForm = frm;
            this.setChanged();
        }
    }

    public DataMappingDefinition getValueSetMapping() {
        return valueSetMapping;
    }

    /**
     * Moves the observer registration from the old mapping to the new one before storing it, so
     * this filter listens only to the mapping it references. Passing null just unregisters, and
     * mappings are compared with equals rather than identity.
     */
    public void setValueSetMapping(DataMappingDefinition mapping) {
        if(!Objects.equals(this.valueSetMapping, mapping))
        {
            if(this.valueSetMapping!=null)
                this.valueSetMapping.deleteObserver(this);
            if(mapping!=null)
                mapping.addObserver(this);
            this.valueSetMapping = mapping;
            this.setChanged();
        }
    }

    public String getValueSetSourceField() {
        return valueSetSourceField;
    }

    public void setValueSetSourceField(String fld) {
        if(!Objects.equals(this.valueSetSourceField, fld))
        {
            this.valueSetSourceField = fld;
            this.setChanged();
        }
    }

    public NullValueAction getNullValueAction() {
        return nullValueAction;
    }

    public void setNullValueAction(NullValueAction a) {
        if(this.nullValueAction!=a)
        {
            this.nullValueAction = a;
            this.setChanged();
        }
    }

    /**
     * Notifications from the observed value set mapping arrive here and cause no action.
     */
    @Override
    public void update(Observable o, Object arg) {
        
    }
    
    /**
     * Does not call the superclass, so edits are recorded only in the changed field, which
     * afterLoad clears and isConfigured reports.
     */
    @Override
    protected synchronized void setChanged() {
        this.changed=true;
    }

    /**
     * A mapping counts only when it is the FROM_MIGRATION value set mapping, compared by identity.
     * A project variable counts only when the ADHOC_QUERY text parses and references its
     * identifier. Each match is appended to refList when that list is non-null; deepSearch is not
     * consulted.
     */
    @Override
    public boolean validate(Referenceable object, String SourceDescription, List<ProjectRef> refList, boolean deepSearch) {
        if(object instanceof DataMappingDefinition)
        {
            if( this.filterType == FilterType.FROM_MIGRATION && this.valueSetMapping==object)
            {
                // This reference is attributed to the owning mapping, whereas a variable match
                // below is attributed to this filter itself.
                if(refList!=null) refList.add(new ProjectRef(this.owner,String.format("%sValue Set Mapping",SourceDescription)));
                return true;
            }
        }
        else if (object instanceof ProjectVariables.Variable)
        {
            // Other filter types, and an ad hoc filter with no query, never reference variables.
            if(!(this.filterType == FilterType.ADHOC_QUERY) || this.valueSetSourceQuery == null){return false;}
            
            try
            {
                // A query that fails to parse is treated as not referencing the variable instead
                // of propagating the exception.
                Qualifier  qual=new Qualifier(Fragment.Purpose.SOURCE_FILTER,this.valueSetSourceQuery);
                if(!qual.references(((ProjectVariables.Variable)object).getIdentifier())){return false;}
                
                if(refList!=null) refList.add(new ProjectRef(this,String.format("%s: Inclusion Filter Query",SourceDescription)));
                 return true;
            }
            catch(Exception ex){return false;}
        }
        return false;
    }

    /**
     * Writes the type and null action as attributes, then one child element for each non-null
     * field that the current type uses. Values left over from an earlier type are therefore not
     * saved.
     */
    @Override
    public Element appendXml(Document doc, Element parent) {
        Element root=doc.createElement("ValueSetInclusionFilter");
        root.setAttribute("Type", this.filterType.name());
        root.setAttribute("NullValueAction", this.nullValueAction.name());
        parent.appendChild(root);
        
        {
            if(this.filterType!=FilterType.ALL && this.sourceField!=null)
            {
                Element child=doc.createElement("ValueSetInclusionSourceField");
                child.appendChild(doc.createTextNode(this.sourceField));
                root.appendChild(child);
            }
        }
        {
            if(this.filterType==FilterType.FROM_MIGRATION && this.valueSetMapping!=null)
            {
                Element child=doc.createElement("ValueSetInclusionValueSetMapping");
                // Only the mapping's identifier is stored; loadXml resolves it again through the
                // migration set.
                child.appendChild(doc.createTextNode(this.valueSetMapping.getIdentifier()));
                root.appendChild(child);
            }
        }
        {
            if(this.filterType==FilterType.ADHOC_QUERY && this.valueSetSourceForm!=null)
            {
                Element child=doc.createElement("ValueSetInclusionValueSetSourceForm");
                child.appendChild(doc.createTextNode(this.valueSetSourceForm));
                root.appendChild(child);
            }
        }
        {
            if(this.filterType!=FilterType.ALL && this.valueSetSourceField!=null)
            {
                Element child=doc.createElement("ValueSetInclusionValueSetSourceField");
                child.appendChild(doc.createTextNode(this.valueSetSourceField));
                root.appendChild(child);
            }
        }
        {
            if(this.filterType==FilterType.ADHOC_QUERY && this.valueSetSourceQuery!=null)
            {
                Element child=doc.createElement("ValueSetInclusionValueSetSourceQuery");
                child.appendChild(doc.createTextNode(this.valueSetSourceQuery));
                root.appendChild(child);
            }
        }
        return root;
    }

    /**
     * Restores settings through the setters, so the mapping observer gets registered, then calls
     * afterLoad so a freshly loaded filter is not reported as edited. Children are read only when
     * the type is not ALL. Unknown element names and empty text are skipped, so a field absent
     * from the XML keeps whatever value the object already had.
     */
    @Override
    public void loadXml(Document doc, Element root) {
        String strType=root.getAttribute("Type");
        String strNullAction=root.getAttribute("NullValueAction");

        this.parseFilterType(strType);
        this.parseNullValueAction(strNullAction);
        if(this.filterType!=FilterType.ALL)
        {
            NodeList nl=root.getChildNodes();
            for(int i=0;i<nl.getLength();i++)
            {
                if(nl.item(i).getNodeType()==Node.ELEMENT_NODE)
                {
                    String textContent=nl.item(i).getTextContent();
                    Element element=(Element)nl.item(i);
                    switch(nl.item(i).getNodeName())
                    {
                        case "ValueSetInclusionSourceField":
                            {
                                if(textContent!=null && !textContent.isEmpty()) this.setSourceField(textContent);
                                break;
                            }
                        case "ValueSetInclusionValueSetSourceForm":
                            {
                                if(textContent!=null && !textContent.isEmpty()) this.setValueSetSourceForm(textContent);
                                break;
                            }
                        case "ValueSetInclusionValueSetMapping":
                            {
                                // The stored identifier is resolved against the owner's project
                                // migration set, so the result depends on what that set holds at
                                // load time.
                                if(textContent!=null && !textContent.isEmpty()) this.setValueSetMapping(owner.getProject().getMigrationSet().findMapping(textContent));
                                break;
                            }
                        case "ValueSetInclusionValueSetSourceField":
                            {
                                if(textContent!=null && !textContent.isEmpty()) this.setValueSetSourceField(textContent);
                                break;
                            }
                        case "ValueSetInclusionValueSetSourceQuery":
                            {
                                if(textContent!=null && !textContent.isEmpty()) this.setValueSetQuery(textContent);
                                break;
                            }
                    }
                }
                
            }
        }
        // Must come after all setters, because each of them may have marked changed.
        this.afterLoad();
    }

    /**
     * Applies the same rules as validate(MessageLog, int), but appends LogEntry errors and counts
     * them. It returns true only when the count stays zero.
     */
    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        Form valueSetFormObj = null;
        int count=0;
        // ALL filters have nothing to check, so the result is true at once.
        if(this.filterType==FilterType.ALL){return (count==0);}
        
        // Both non-ALL types require the source field to be named and to exist on the owner's
        // source form.
        if(this.sourceField !=null && !this.sourceField.isEmpty())
        {
            try {  
                FieldDef sourceFieldObj = owner.findSourceForm().getField(this.sourceField);
                if(owner.findSourceForm() == null || sourceFieldObj == null)
                {
                    errorList.add(new LogEntry(String.format("Field '%s' does not exist on the Source Form",sourceField), Logger.LogLevel.ERROR));
                    ++count;
                }
            }
            catch (Exception ex)
            {
                errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, sourceField,ex.getMessage()), Logger.LogLevel.ERROR));
                ++count;
            }
        }
        else
        {
            errorList.add(new LogEntry(source+"Source Field cannot be empty", Logger.LogLevel.ERROR));
            ++count;
        }
        
        // valueSetFormObj comes from the ADHOC_QUERY form lookup or from the FROM_MIGRATION
        // mapping's source form, and the value set field check at the end uses it.
        if(this.filterType==FilterType.ADHOC_QUERY)
        {
            if(this.valueSetSourceForm !=null && !this.valueSetSourceForm.isEmpty())
            {
                try {
                    valueSetFormObj=owner.getProject().getForms().findForm(valueSetSourceForm);
                    if(valueSetFormObj == null)
                    {
                        errorList.add(new LogEntry(String.format("Form '%s' does not exist on the source server.",valueSetSourceForm), Logger.LogLevel.ERROR));
                        ++count;
                    }
                }
                catch (Exception ex)
                {
                    errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, sourceField,ex.getMessage() ), Logger.LogLevel.ERROR));
                    ++count;
                }
            }
            else
            {
                errorList.add(new LogEntry(source+"Value Set Form cannot be empty", Logger.LogLevel.ERROR));
                ++count;
            }
            if(this.valueSetSourceQuery !=null && !this.valueSetSourceQuery.isEmpty())
            {
                try
                {
                    // The query is checked only by building its qualifier text against the
                    // migration set's variable map; the result is discarded, and any exception
                    // counts as an error.
                    owner.getProject().getQueryService().buildQualifierText(this.valueSetSourceForm, owner.getProject().getMigrationSet().getDefinition().getVariableMap(), this.valueSetSourceQuery);
                }
                catch(Exception ex)
                {
                    errorList.add(new LogEntry(source + "Defined Value Set Source Query is Invalid\n" + ex.getMessage(), Logger.LogLevel.ERROR));
                    ++count;
                }
            }
            else
            {
                errorList.add(new LogEntry(source+"Value Set Query cannot be empty", Logger.LogLevel.ERROR));
                ++count;
            }
        }
        else if(this.filterType==FilterType.FROM_MIGRATION)
        {
            if(this.valueSetMapping == null)
            {
                errorList.add(new LogEntry(source+"Value Set Mapping cannot be empty", Logger.LogLevel.ERROR));
                ++count;
            }
            else
            {
                try {
                    if(!this.valueSetMapping.isEnabled())
                    {
                        errorList.add(new LogEntry(String.format("Form Mapping '%s' must be enabled in the project to be used as a value set source.",this.valueSetMapping), Logger.LogLevel.ERROR));
                        ++count;
                    }
                    valueSetFormObj = this.valueSetMapping.findSourceForm();

                    // The value set mapping must come earlier than the owner. For example, orders
                    // 3 and 5 pass, while 5 and 5, or 6 and 5, add an error.
                    if(this.valueSetMapping.getOrder()>=this.owner.getOrder())
                    {
                        errorList.add(new LogEntry(String.format("Form Mapping '%s' must be before the current dmd in the project to be used as a value set source.",this.valueSetMapping), Logger.LogLevel.ERROR));
                        ++count;
                    }
                }
                catch (Exception ex)
                {
                    errorList.add(new LogEntry(String.format("%sError while checking Field '%s'. %s", source, sourceField,ex.getMessage() ), Logger.LogLevel.ERROR));
                    ++count;
                }
            }
        }
        if(this.valueSetSourceField !=null && !this.valueSetSourceField.isEmpty())
        {
            try {
                // When no form object was found, a named value set field is not checked against
                // any form.
                if(valueSetFormObj != null)
                {
                    if(valueSetFormObj.getField(this.valueSetSourceField) == null)
                    {
                        errorList.add(new LogEntry(String.format("%sField '%s' does not exist on Source Form %s", source, this.valueSetSourceField,valueSetFormObj.getName() ), Logger.LogLevel.ERROR));
                        ++count;
                    }
                }
            }
            catch (Exception ex)
            {
                errorList.add(new LogEntry(String.format("%sError while checking Value Set Source Field '%s'. %s", source, this.valueSetSourceField,ex.getMessage()), Logger.LogLevel.ERROR));
                ++count;
            }
        }
        else
        {
            // An empty or null value set field is an error for both non-ALL types.
            errorList.add(new LogEntry(source+"Value Set Source Field cannot be empty", Logger.LogLevel.ERROR));
            ++count;
        }
        
        return (count==0);
    }

    /**
     * Clears changed; loadXml calls this as its last step.
     */
    @Override
    public void afterLoad() {
        this.changed=false;
    }

    @Override
    public String describe() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the changed flag: true after any setter edit or rename since the last afterLoad, or
     * since construction.
     */
    @Override
    public boolean isConfigured() {
        return changed;
    }

    /**
     * Adds one entry naming the owner for a FROM_MIGRATION filter affected by an update. A null
     * updatedDMD means the check always applies; otherwise updatedDMD must equal the value set
     * mapping or the owner. The entry is added when the value set mapping's order is not before
     * the owner's, or on removal of the value set mapping or a null one. For example, removing the
     * value set mapping flags the filter even if its order is still earlier.
     */
    public void addInvalidMappings(List<String> invalidList,DataMappingDefinition updatedDMD,boolean isRemoved)
    {
        if(this.filterType == FilterType.FROM_MIGRATION && valueSetMapping != null && (updatedDMD==null || updatedDMD.equals(valueSetMapping) || updatedDMD.equals(owner)))
        {
            if((valueSetMapping!=null && valueSetMapping.getOrder()>=owner.getOrder()) || (isRemoved && (updatedDMD==null || updatedDMD.equals(valueSetMapping))))
                invalidList.add(String.format("%s: Source Filter Inclusion: Value Set Migration Mapping", owner.getIdentifier()));
        }
    }
    
    /**
     * Returns the value set field name only when the value set's form equals the given name.
     * FROM_MIGRATION compares the mapping's source form, and ADHOC_QUERY looks up the form and
     * compares its name. Other cases give null, and lookup exceptions are written to the owner's
     * log and also give null.
     */
    public String getSourceFieldFor(String sourceForm)
    {
        switch (filterType) {
            case FROM_MIGRATION:
                if(valueSetMapping != null && valueSetMapping.getSourceForm().equals(sourceForm))
                    return valueSetSourceField;
                break;
            case ADHOC_QUERY:
                try {
                    Form frm=owner.getProject().getForms().findForm(valueSetSourceForm);
                    if(frm != null && frm.getName().equals(sourceForm))
                        return valueSetSourceField;
                } catch (Exception ex) {
                    owner.getLog().logException(ex);
                }
                break;
        }
        return null;
    }
    /**
     * Returns one entry labelled with the owner's display label when the ADHOC_QUERY text
     * references the identifier, and an empty list otherwise, including when parsing throws.
     */
    public List<String> getVariableReferences(String variableIdentifier)
    {
        List l=new ArrayList<>();
        if(this.filterType==FilterType.ADHOC_QUERY)
        {
            try {
                Qualifier  qual=new Qualifier(Fragment.Purpose.SOURCE_FILTER,valueSetSourceQuery);
                if(qual.references(variableIdentifier))
                l.add(String.format("[%s] Inclusion Value Set Query",owner.getDisplayLabel()));
            } catch (Exception e) {}
        }
        return l;
    }
    /**
     * Rewrites the ADHOC_QUERY text by parsing it, renaming the identifier and storing the
     * qualifier's string form, but only when at least one occurrence changed. It returns the
     * number of changes, which is 0 for other types or when parsing throws.
     */
    public int renameIdentifier(String oldIdentifier, String newIdentifier)
    {
        int totalChangeCount=0;
        if(this.filterType==FilterType.ADHOC_QUERY)
        {
            try
            {
                Qualifier qual=new Qualifier(Fragment.Purpose.SOURCE_FILTER,valueSetSourceQuery);
                int changeCount=qual.renameIdentifier(oldIdentifier,newIdentifier);
                if(changeCount>0)
                {
                    // Assigned directly rather than through setValueSetQuery, so changed is marked
                    // separately after the block.
                    this.valueSetSourceQuery=qual.toString();
                    totalChangeCount+=changeCount;
                }
            }
            catch (Exception e){}

        }
        if(totalChangeCount>0) this.setChanged();
        return totalChangeCount;
    }
    
    /**
     * Resolves the value set field definition from the mapping's source form for FROM_MIGRATION,
     * or from the named form through the project forms for ADHOC_QUERY. ALL and a missing mapping
     * give null, and lookup exceptions propagate to the caller.
     */
    public FieldDef getValueSetField() throws Exception
    {
        switch (filterType) {
            case FROM_MIGRATION:
                if(valueSetMapping!=null) return valueSetMapping.findSourceForm().getField(this.valueSetSourceField);
                return null;
            case ADHOC_QUERY:
                return owner.getProject().getForms().findField(this.valueSetSourceForm, this.valueSetSourceField);
            default:
                return null;
        }
    }
    
    /**
     * Both filtering types look up the filter's source field by name on the owner's source form;
     * ALL gives null, and exceptions propagate.
     */
    public FieldDef getFilterSourceField() throws Exception
    {
        switch (filterType) {
            case FROM_MIGRATION:
            case ADHOC_QUERY:
                return owner.getProject().getForms().findField(owner.getSourceForm(), this.sourceField);
            default:
                return null;
        }
    }

    /**
     * Applies the same rules as collectErrors, but reports each failure through validationResults
     * with this filter as the node. Each call's returned flag is OR-ed into error, the method
     * returns its negation, and options is not consulted.
     */
    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error=false;
        Form valueSetFormObj = null;
        // ALL filters have nothing to check.
        if(this.filterType==FilterType.ALL) return !error;
        
        if(this.sourceField !=null && !this.sourceField.isEmpty())
        {
            try {  
                FieldDef sourceFieldObj = owner.findSourceForm().getField(this.sourceField);
                if(owner.findSourceForm() == null || sourceFieldObj == null)
                    error|=validationResults.addFailure(false,this, String.format("Field '%s' does not exist on the Source Form",sourceField));
            }
            catch (Exception ex)
            {
                error|=validationResults.addFailure(false,this, String.format("Error while checking Field '%s'. %s",sourceField,ex.getMessage()));
            }
        }
        else
            error|=validationResults.addFailure(false, this,"Source Field cannot be empty");
        
        if(this.filterType==FilterType.ADHOC_QUERY)
        {
            if(this.valueSetSourceForm !=null && !this.valueSetSourceForm.isEmpty())
            {
                try {
                    valueSetFormObj=owner.getProject().getForms().findForm(valueSetSourceForm);
                    if(valueSetFormObj == null)
                        error|=validationResults.addFailure(false,this, String.format("Form '%s' does not exist on the source server.",valueSetSourceForm));
                }
                catch (Exception ex)
                {
                    error|=validationResults.addFailure(false,this,String.format("Error while checking source field %s [%s]",sourceField,ex.getMessage()));
                }
            }
            else
                error|=validationResults.addFailure(false,this, "Value Set Form cannot be empty");
            if(this.valueSetSourceQuery !=null && !this.valueSetSourceQuery.isEmpty())
            {
                try
                {
                    owner.getProject().getQueryService().buildQualifierText(this.valueSetSourceForm, owner.getProject().getMigrationSet().getDefinition().getVariableMap(), this.valueSetSourceQuery);
                }
                catch(Exception ex)
                {
                    error|=validationResults.addFailure(false,this, String.format("Defined Value Set Source Query is Invalid [%s]",ex.getMessage()));
                }
            }
            else
                error|=validationResults.addFailure(false,this, "Value Set Query cannot be empty");
        }
        else if(this.filterType==FilterType.FROM_MIGRATION)
        {
            if(this.valueSetMapping == null)
                error|=validationResults.addFailure(false,this, "Value Set Mapping cannot be empty");
            else
            {
                try {
                    if(!this.valueSetMapping.isEnabled())
                        error|=validationResults.addFailure(false,this, String.format("Form Mapping '%s' must be enabled in the project to be used as a value set source.",this.valueSetMapping));
                    valueSetFormObj = this.valueSetMapping.findSourceForm();

                    // Uses the same ordering rule as collectErrors, where an equal order also
                    // fails.
                    if(this.valueSetMapping.getOrder() >= this.owner.getOrder())
                        error|=validationResults.addFailure(false,this, String.format("Form Mapping '%s' must be before the current dmd in the project to be used as a value set source.",this.valueSetMapping));
                }
                catch (Exception ex)
                {
                    error|=validationResults.addFailure(false,this, String.format("Error while checking Field '%s'. %s",sourceField,ex.getMessage()));
                }
            }
        }
        // A named field is checked only when a value set form object was found above.
        if(this.valueSetSourceField !=null && !this.valueSetSourceField.isEmpty())
        {
            try {
                if(valueSetFormObj != null)
                    if(valueSetFormObj.getField(this.valueSetSourceField) == null)
                        error|=validationResults.addFailure(false,this, String.format("Field '%s' does not exist on Source Form %s", this.valueSetSourceField,valueSetFormObj.getName()));
            }
            catch (Exception ex)
            {
                error|=validationResults.addFailure(false,this, String.format("Error while checking Value Set Source Field '%s'. %s", this.valueSetSourceField,ex.getMessage()));
            }
        }
        else
            error|=validationResults.addFailure(false,this, "Value Set Source Field cannot be empty");
        return !error;
    }

    /**
     * Returns a fixed label, the same for every instance, as this node's name.
     */
    @Override
    public String getName4() {
        return "Inclusion Filter";
    }

    /**
     * Reports the owning mapping as this node's parent.
     */
    @Override
    public ValidationNode getParent2() {
        return this.owner;
    }
}
