/*
 * Holds the ordered list of attachment field names that a form mapping migrates when its
 * attachments option is the set option, and writes, reads and checks that list. Setters mark the
 * object changed, afterLoad clears that mark, and isConfigured reports it, so only edits made
 * after a load count as configuration. Error collection and validation do nothing unless the
 * owning form mapping is in set mode. Validation then compares each name with the attachment
 * fields that the source session lists for the source form.
 */
package mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.XmlSupport;
import diagnostics.LogEntry;
import diagnostics.Logger;

/**
 * The attachment fields chosen for migration when a form mapping migrates a set of its attachment
 * fields (DataMappingDefinition.ATTACH_SET). XML element AttachmentSet with Type="Source" (or
 * "Target") and one Field element per attachment field.
 */
public class AttachmentSet extends Observable implements ConnectionConfig, ValidationNode {

    private final DataMappingDefinition owner;
    private final boolean isTarget;
    private final List<String> fields = new ArrayList<>();

    public AttachmentSet(DataMappingDefinition owner, boolean isTarget) {
        this.owner = owner;
        this.isTarget = isTarget;
    }

    /**
     * @return The attachment fields of the set.
     */
    public Collection<String> getAttachmentFields() {
        // Returns the backing list itself, not a copy, so changes made through it are not marked
        // as changes; getSelection gives a copy.
        return fields;
    }

    public List<String> getSelection() {
        return new ArrayList<>(fields);
    }

    public void setSelection(List<String> selection) {
        // A null selection empties the set, and the change mark is set either way, even when the
        // list ends up the same.
        fields.clear();
        if (selection != null) {
            fields.addAll(selection);
        }
        setChanged();
    }

    /**
     * @return The fields as one line, separated by commas.
     */
    public String getSelectionText() {
        return String.join(", ", fields);
    }

    //------------------------------------------------------------------\\
    // XML and state
    //------------------------------------------------------------------\\

    @Override
    public Element appendXml(Document doc, Element parent) {
        Element set = doc.createElement(XmlSupport.ATTACHMENT_SET);
        // isTarget only decides the Type attribute; the field list is written the same way for
        // both kinds.
        set.setAttribute(XmlSupport.SOURCE_TYPE, isTarget ? "Target" : "Source");
        for (String field : fields) {
            Element e = doc.createElement(XmlSupport.SOURCE_FIELD);
            e.appendChild(doc.createTextNode(field));
            set.appendChild(e);
        }
        return set;
    }

    @Override
    public void loadXml(Document doc, Element source) {
        fields.clear();
        // getElementsByTagName matches Field elements at any depth below the set, in document
        // order, and entries with empty text are dropped, so an empty saved field is not read
        // back.
        NodeList nl = source.getElementsByTagName(XmlSupport.SOURCE_FIELD);
        for (int i = 0; i < nl.getLength(); i++) {
            String text = nl.item(i).getTextContent();
            if (text != null && !text.isEmpty()) {
                fields.add(text);
            }
        }
    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        // Only a set-mode form mapping with no fields yields a warning; any other attachments
        // option passes.
        if (owner.getAttachmentsOption() == DataMappingDefinition.ATTACH_SET && fields.isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: No attachment fields are selected", source), Logger.LogLevel.WARNING));
            return false;
        }
        return true;
    }

    @Override
    public void afterLoad() {
        clearChanged();
    }

    @Override
    public String describe() {
        return getSelectionText();
    }

    @Override
    public boolean isConfigured() {
        return hasChanged();
    }

    //------------------------------------------------------------------\\
    // Validation
    //------------------------------------------------------------------\\

    /**
     * Checks that a set is chosen when the form mapping migrates a set, and that each field is an
     * attachment field of the source form.
     */
    @Override
    public boolean validate(MessageLog validationResults, int options) throws Exception {
        boolean error = false;
        // Outside set mode the list is ignored, so fields left from an earlier selection do not
        // fail validation.
        if (owner.getAttachmentsOption() != DataMappingDefinition.ATTACH_SET) {
            return true;
        }
        if (fields.isEmpty()) {
            return !validationResults.addFailure(true, this, "No attachment fields are selected");
        }
        try {
            List<String> available = owner.getProject().getSourceSession().getFieldNames(owner.getSourceForm(),
                    null, "Attachment", false, null, null);
            for (String field : fields) {
                if (!available.contains(field)) {
                    error |= validationResults.addFailure(false, this,
                            String.format("Attachment field %s does not exist on the source form", field));
                }
            }
        } catch (Exception ex) {
            // If listing the source fields fails, that is recorded as one message instead of being
            // thrown.
            error |= validationResults.addFailure(false, this,
                    String.format("Unable to check the attachment fields [%s]", ex.getMessage()));
        }
        return !error;
    }

    @Override
    public String getName4() {
        return "Attachment Set";
    }

    @Override
    public ValidationNode getParent2() {
        return owner;
    }
}
