/*
 * Holds one pairing of a target form and a source form, with three include flags, as JavaFX
 * properties so that views can bind to them. A mapping is built either from plain values or from
 * the attributes of an XML element, and writeXml writes the same attributes back, so a mapping
 * survives a save and reload. One invalidation listener at a time can watch all five properties.
 * Equality, hashing and the identity test look only at the two form names.
 */
package app.report.diff;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FormMapping {

    private final SimpleStringProperty targetForm = new SimpleStringProperty();
    private final SimpleStringProperty sourceForm = new SimpleStringProperty();

    private final SimpleBooleanProperty incMissingSrc = new SimpleBooleanProperty();
    private final SimpleBooleanProperty incMissingTgt = new SimpleBooleanProperty();
    private final SimpleBooleanProperty incFieldDiff = new SimpleBooleanProperty();

    /**
     * The listener currently registered on all five properties by attachListener, or null when
     * none is registered.
     */
    private InvalidationListener listener = null;

    public FormMapping(String tgtForm, String srcForm, boolean incMissingSrcFields, boolean incMissingTgtFields,
                       boolean incFieldDifferences) {

        targetForm.setValue(tgtForm);
        sourceForm.setValue(srcForm);

        incMissingTgt.setValue(incMissingTgtFields);
        incMissingSrc.setValue(incMissingSrcFields);
        incFieldDiff.setValue(incFieldDifferences);
    }

    /**
     * A missing attribute comes back from getAttribute as an empty string, so an absent flag reads
     * as false and an absent form name as "". The flag is matched against "Yes" ignoring case. The
     * field-difference flag is read from the attribute "incMissingDiff", the same name writeXml
     * uses.
     */
    public FormMapping(Document doc, Element root) {

        root.getChildNodes();

        targetForm.setValue(root.getAttribute("targetForm"));
        sourceForm.setValue(root.getAttribute("sourceForm"));

        incMissingTgt.setValue(root.getAttribute("incMissingTgt").equalsIgnoreCase("Yes"));
        incMissingSrc.setValue(root.getAttribute("incMissingSrc").equalsIgnoreCase("Yes"));
        incFieldDiff.setValue(root.getAttribute("incMissingDiff").equalsIgnoreCase("Yes"));

    }

    /**
     * Passing the listener that is already stored does nothing, so it is never added twice.
     * Passing null removes the current listener and registers nothing.
     */
    public void attachListener(InvalidationListener definitionInvalidationListener) {

    // Remove the old listener, add the new one & store it.
        // Only make changes when the new listener is different from
        // the one that's currently registered.

        if (listener != definitionInvalidationListener) {

            if (listener != null) {

                targetForm.removeListener(listener);
                sourceForm.removeListener(listener);

                incMissingTgt.removeListener(listener);
                incMissingSrc.removeListener(listener);
                incFieldDiff.removeListener(listener);
            }

            if (definitionInvalidationListener != null) {

                targetForm.addListener(definitionInvalidationListener);
                sourceForm.addListener(definitionInvalidationListener);

                incMissingTgt.addListener(definitionInvalidationListener);
                incMissingSrc.addListener(definitionInvalidationListener);
                incFieldDiff.addListener(definitionInvalidationListener);
            }

            listener = definitionInvalidationListener;
        }

    }

    /**
     * The given listener is removed from every property even if it is not the stored one. The
     * stored reference is cleared only on a match, so a later attachListener with that listener
     * registers it again.
     */
    public void detachListener(InvalidationListener definitionInvalidationListener) {

        targetForm.removeListener(definitionInvalidationListener);
        sourceForm.removeListener(definitionInvalidationListener);

        incMissingTgt.removeListener(definitionInvalidationListener);
        incMissingSrc.removeListener(definitionInvalidationListener);
        incFieldDiff.removeListener(definitionInvalidationListener);

        if (listener == definitionInvalidationListener) {
            listener = null;
        }
    }

    /**
     * Flags are written as "Yes" or "No". For example, incFieldDiff true gives
     * incMissingDiff="Yes", which the XML constructor reads back as true. The new element is
     * appended to parent and also returned.
     */
    public Element writeXml(Document doc, Element parent) {

        Element frmElement = doc.createElement("FormDefinition");
        frmElement.setAttribute("targetForm", targetForm.getValue());
        frmElement.setAttribute("sourceForm", sourceForm.getValue());

        frmElement.setAttribute("incMissingTgt", incMissingTgt.getValue() ? "Yes" : "No");
        frmElement.setAttribute("incMissingSrc", incMissingSrc.getValue() ? "Yes" : "No");
        frmElement.setAttribute("incMissingDiff", incFieldDiff.getValue() ? "Yes" : "No");

        parent.appendChild(frmElement);
        return frmElement;
    }

    public SimpleStringProperty targetFormProperty() {

        return targetForm;
    }

    public SimpleStringProperty sourceFormProperty() {

        return sourceForm;
    }

    public SimpleBooleanProperty incMissingSrcProperty() {

        return incMissingSrc;
    }

    public SimpleBooleanProperty incMissingTgtProperty() {

        return incMissingTgt;
    }

    public SimpleBooleanProperty incFieldDiffProperty() {

        return incFieldDiff;
    }

    /**
     * The three flags are ignored, so two mappings of the same forms with different flags count as
     * equal. Null names match each other through Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FormMapping other = (FormMapping) obj;
        if (Objects.equals(this.targetForm.getValue(), other.targetForm.getValue()) && Objects.equals(this.sourceForm.getValue(), other.sourceForm.getValue())) {
            return true;
        }
        return false;
    }


    /**
     * Uses the same two names as equals, so equal mappings always hash alike. With both names
     * null, the hash is 41*3 = 123, then 41*123 = 5043.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.targetForm.getValue());
        hash = 41 * hash + Objects.hashCode(this.sourceForm.getValue());
        return hash;
    }

    
    /**
     * True when a form maps to itself, including when both names are null.
     */
    public boolean isIdentityMapping() {
        
        return Objects.equals(targetForm.getValue(), sourceForm.getValue());
    }

}
