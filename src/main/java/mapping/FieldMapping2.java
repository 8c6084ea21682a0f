/*
 * Holds one source-field to target-field mapping, saves it as a ReferenceFieldMapping XML element,
 * and checks both names against the fields of two forms. The setters compare old and new values
 * null-safely and call setChanged only on a real difference. That marks the Observable as changed
 * and also sets the changed flag that isConfigured reports. afterLoad clears the flag, so running
 * it after loadXml starts the mapping in an unchanged state. equals and hashCode use only the two
 * field names.
 */
package mapping;

import java.util.List;
import java.util.Objects;
import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import app.form.Form;
import diagnostics.LogEntry;

public class FieldMapping2 extends Observable implements ConnectionConfig
{

    protected Project      project;

    private String sourceField = null;
    private String targetField = null;

    protected boolean changed = false;

    public FieldMapping2(String srcField, String tgtField)
    {
        this.sourceField = srcField;
        this.targetField = tgtField;
    }

    protected FieldMapping2()
    {
    }

    public String getSourceField()
    {
        return sourceField;
    }

    public String getTargetField()
    {
        return targetField;
    }

    public void setTargetField(String target)
    {
        // Null-safe inequality: null to null, or two equal strings, leave the changed state
        // untouched, while any other transition, including null to a value, marks the mapping
        // changed.
        if (this.targetField == null ? target != null : !this.targetField.equals(target))
        {
            setChanged();
        }
        this.targetField = target;
    }

    public void setSourceField(String source)
    {
        if (this.sourceField == null ? source != null : !this.sourceField.equals(source))
        {
            setChanged();
        }
        this.sourceField = source;
    }

    @Override
    public Element appendXml(Document doc, Element parent)
    {

        // create the Field Mapping node      
        Element valMapping = doc.createElement("ReferenceFieldMapping");

        Element srcValue = doc.createElement("SourceField");
        srcValue.appendChild(doc.createTextNode(this.sourceField));

        Element tgtValue = doc.createElement("TargetField");
        tgtValue.appendChild(doc.createTextNode(this.targetField));

        // Populate the elements
        valMapping.appendChild(srcValue);
        // An unset target produces no TargetField element, so a later loadXml finds none and keeps
        // whatever targetField already holds.
        if (this.targetField != null)
        {
            valMapping.appendChild(tgtValue);
        }

        return valMapping;
    }

    @Override
    public void loadXml(Document doc, Element root)
    {

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node subNode = children.item(i);
            String textContent = subNode.getTextContent();
            // Names match ignoring case, and empty text is skipped so an empty element does not
            // overwrite the current value; child nodes with other names, such as whitespace text
            // nodes, match neither branch.
            if (subNode.getNodeName().equalsIgnoreCase("TargetField")
                    && !textContent.isEmpty())
            {
                this.targetField = textContent;
            }
            if (subNode.getNodeName().equalsIgnoreCase("SourceField")
                    && !textContent.isEmpty())
            {
                this.sourceField = textContent;
            }
        }
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source)
    {
        return true;
    }

    /**
     * Returns the number of problems found and appends one message line per problem to errors.
     * Fields are looked up only when both names are set; otherwise a single incomplete-mapping
     * error is counted. With both names set and neither found on its form, the result is 2.
     */
    public int validateAgainst(Form sourceForm, Form targetForm, StringBuilder errors) throws Exception
    {
        int errorCount = 0;
        
        if (sourceField != null && targetField != null)
        {
            FieldDef srcRefFldObj = sourceForm.getField(sourceField);
            if (srcRefFldObj == null)
            {
                errors.append(String.format("The Source Field %s defined in the field mappings does not exist on %s\n",
                        sourceField, sourceForm.getName()));
                errorCount++;
            }
            
            FieldDef tgtRefFldObj = targetForm.getField(targetField);
            if (tgtRefFldObj == null)
            {
                errors.append(String.format("The Target Field %s defined in the field mappings does not exist on %s\n",
                        targetField, targetForm));
                errorCount++;
            }
        }
        else
        {
            errors.append(String.format("Field mappings is incomplete\n",
                    sourceField, sourceForm.getName()));
            errorCount++;
        }
        return errorCount;
    }

    @Override
    public String describe()
    {
        return String.format("'%s' -> '%s'", sourceField, targetField);
    }

    @Override
    public boolean isConfigured()
    {
        return changed;
    }

    @Override
    public void afterLoad()
    {
        this.changed = false;
    }

    /**
     * Overrides Observable.setChanged to make it public and to record the change in the changed
     * flag, which Observable's own clearChanged does not reset.
     */
    @Override
    public void setChanged()
    {
        super.setChanged();
        this.changed = true;
    }

    public void clearObservers()
    {
        deleteObservers();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof FieldMapping2))
        {
            return false;
        }

        return Objects.equals(((FieldMapping2) obj).sourceField, this.sourceField)
                && Objects.equals(((FieldMapping2) obj).targetField, this.targetField);
    }
    
    @Override
    public int hashCode()
    {
        // Combines the two nullable names with multiplier 59, so objects that are equal under
        // equals get the same hash.
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.sourceField);
        hash = 59 * hash + Objects.hashCode(this.targetField);
        return hash;
    }
}
