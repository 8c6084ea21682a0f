/*
 * Holds one source-to-target value pair belonging to a field mapping, and reads and writes it as a
 * ValueMapping XML element. It checks the pair against the loaded value sets of the source and
 * target fields and resolves display labels through the project's sessions. Edits set both the
 * Observable changed state and a local flag, which isConfigured reports. afterLoad should follow
 * loadXml so that loading alone leaves the pair unconfigured.
 */
package mapping;

import java.util.List;
import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.form.FieldDef;
import diagnostics.LogEntry;

public class ValueMapping2 extends Observable implements ConnectionConfig {

    protected Project project;
    protected ValueMapping mapping;
    private String sourceValue = null;
    private String targetValue = null;
    /**
     * Set only through setChanged and cleared only by afterLoad, so it marks edits made since the
     * last load.
     */
    protected boolean changed = false;

    public ValueMapping2(Project p, ValueMapping fm) {
        project = p;
        mapping = fm;
    }

    public ValueMapping2(Project p, ValueMapping fm, String srcVal, String tgtVal) {
        project = p;
        mapping = fm;
        sourceValue = srcVal;
        targetValue = tgtVal;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String tgt) {
        // Null-safe comparison: null to null counts as no change, and null to "A" counts as a
        // change. The value is assigned either way, but observers are never notified here.
        if (targetValue == null ? tgt != null : !targetValue.equals(tgt)) {
            setChanged();
        }
        targetValue = tgt;
    }

    public void setSourceValue(String src) {
        if (sourceValue == null ? src != null : !sourceValue.equals(src)) {
            setChanged();
        }
        sourceValue = src;
    }

    @Override
    public Element appendXml(Document doc, Element parent) {
        // The returned element is not attached to parent; the caller must append it. SourceValue
        // is always written, and TargetValue only when targetValue is non-null.
        Element valMapping = doc.createElement("ValueMapping");
        Element srcValue = doc.createElement("SourceValue");
        srcValue.appendChild(doc.createTextNode(sourceValue));
        Element tgtValue = doc.createElement("TargetValue");
        tgtValue.appendChild(doc.createTextNode(targetValue));
        valMapping.appendChild(srcValue);
        if (targetValue != null) {
            valMapping.appendChild(tgtValue);
        }
        return valMapping;
    }

    @Override
    public void loadXml(Document doc, Element root) {

        // Child names match case-insensitively, and text or other nodes with different names are
        // skipped. Empty text keeps the previous value rather than clearing it. Nothing here calls
        // setChanged.
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node subNode = nl.item(i);
            String textContent = subNode.getTextContent();
            if (subNode.getNodeName().equalsIgnoreCase("TargetValue")) {
                if (!textContent.isEmpty()) {
                    targetValue = textContent;
                }
            }
            if (subNode.getNodeName().equalsIgnoreCase("SourceValue")) {
                if (!textContent.isEmpty()) {
                    sourceValue = textContent;
                }
            }
        }

    }

    @Override
    public boolean collectErrors(List<LogEntry> errorList, String source) {
        return true;
    }

    /**
     * Returns at the first failure and appends at most one message when str is non-null. A missing
     * source value always fails. Value-set checks run only for loaded elements, and the target
     * check also needs a non-null targetValue and a FieldDef target.
     */
    public boolean validateValues(ConnectionSource source, ConnectionSource targetElement, StringBuilder str) {
        if (sourceValue == null) {
            if (str != null) {
                str.append("NULL: Source value cannot be null");
            }
            return false;
        }
        if (source.isLoaded()) {
            if (!source.contains(sourceValue)) {
                if (str != null) {
                    str.append(String.format("%s:  is not a valid source value", sourceValue));
                }
                return false;
            }
        }
        // A null target value is accepted and shown as NULL by describe.
        if (targetValue == null || !(targetElement instanceof FieldDef)) {
            return true;
        }
        FieldDef targetField = (FieldDef) targetElement;
        if (targetField.isLoaded()) {
            if (!targetField.contains(targetValue)) {
                if (str != null) {
                    str.append(String.format("%s: '%s' is not a valid target value", sourceValue,targetValue));
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public String describe() {
        if (targetValue == null) {
            return String.format("'%s' -> NULL", getSourceLabel());
        }
        return String.format("'%s' -> '%s'", getSourceLabel(),getTargetLabel());
    }

    @Override
    public boolean isConfigured() {
        return changed;
    }

    @Override
    public void afterLoad() {
        changed = false;
    }

    /**
     * Overrides the Observable method, so the inherited state and the local flag are always set
     * together.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        changed = true;
    }

    public void clearObservers() {
        deleteObservers();
    }

    public String getSourceLabel() {
        try {
            // Any lookup failure, including missing sessions or fields, falls through to the raw
            // value. A null label does the same.
            FieldDef srcFld = project.getSourceSession().findField(mapping.getSource().getSourceFormName(), mapping.getSourceField());
            String lbl = srcFld.getLabelForValue(sourceValue);
            if (lbl != null) {
                return lbl;
            }
        } catch (Exception ex) {
            // DO NOTHING!
        }

        return sourceValue;
    }

    public String getTargetLabel() {
        try {
            FieldDef tgtFld = project.getTargetSession().findField(mapping.getSource().getTargetFormName(), mapping.getTargetField());
            String lbl = tgtFld.getLabelForValue(targetValue);
            if (lbl != null) {
                return lbl;
            }
        } catch (Exception ex) {
            // DO NOTHING!
        }

        return targetValue;
    }

    /**
     * Unlike validateValues, a null source or target skips its check. Failures go to
     * validationResults instead of stopping early.
     */
    public boolean validate(MessageLog validationResults, int options, ConnectionSource source, ConnectionSource target) throws Exception {
        boolean error = false;
        if (source != null) {
            if (sourceValue == null) {
                // Each addFailure return is OR'ed into error, and the result is its negation.
                error |= validationResults.addFailure(false, mapping, "NULL: Source value cannot be null");
            } else if (source.isLoaded()) {
                if (!source.contains(sourceValue)) {
                    error |= validationResults.addFailure(false, mapping, String.format("%s:  is not a valid source value", sourceValue));
                }
            }
        }
        if (target != null && targetValue != null && (target instanceof FieldDef) && target.isLoaded()) {
            if (!target.contains(targetValue)) {
                error |= validationResults.addFailure(false, mapping, String.format("%s: '%s' is not a valid target value", sourceValue,targetValue));
                // A failing target check returns false at once, whatever addFailure returned.
                return false;
            }
        }
        return !error;
    }
}
