package migration.report.difference;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import app.form.FieldDef;
import app.form.Form;

/**
 * One row of the difference report: a form or field that is missing on one server,
 * or an attribute of a field that differs between the target and the source server.
 *
 * The server is "TARGET" or "SOURCE", the server the difference is reported on.
 * The related field is the target field, except for a field missing on the target,
 * where it is the source field.
 */
public class Difference {

    public static final String SOURCE = "SOURCE";
    public static final String TARGET = "TARGET";
    public static final String MISSING_FORM = "Missing Form";
    public static final String MISSING_FIELD = "Missing Field";

    private final ReadOnlyStringWrapper server = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper type = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper location = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper targetValue = new ReadOnlyStringWrapper();
    private final ReadOnlyStringWrapper sourceValue = new ReadOnlyStringWrapper();
    private final SimpleObjectProperty<FieldDef> field = new SimpleObjectProperty<>();

    private String relatedTargetForm = null;
    private String relatedSourceForm = null;

    /**
     * @param server       "TARGET" or "SOURCE"
     * @param type         the kind of difference, e.g. "Missing Field" or the name of the differing attribute
     * @param location     description of the form or field concerned
     * @param targetValue  the value on the target server
     * @param sourceValue  the value on the source server
     */
    public Difference(String server, String type, String location, String targetValue, String sourceValue) {
        this.server.set(server);
        this.type.set(type);
        this.location.set(location);
        this.targetValue.set(targetValue);
        this.sourceValue.set(sourceValue);
    }

    public ReadOnlyStringProperty serverProperty() {
        return server.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty typeProperty() {
        return type.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty locationProperty() {
        return location.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty sourceValueProperty() {
        return sourceValue.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty targetValueProperty() {
        return targetValue.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty sourceProperty() {
        return sourceValueProperty();
    }

    public ReadOnlyStringProperty targetProperty() {
        return targetValueProperty();
    }

    public ObservableValue<FieldDef> fieldProperty() {
        return field;
    }

    /**
     * @return the field the difference is about (the same instance as in the form cache), or null
     */
    public FieldDef getField() {
        return field.get();
    }

    public FieldDef getRelatedField() {
        return getField();
    }

    public String getRelatedTargetForm() {
        return relatedTargetForm;
    }

    public String getRelatedSourceForm() {
        return relatedSourceForm;
    }

    /**
     * Sets the forms and the field the difference relates to; any of them may be null.
     */
    public void setRelated(Form tgtForm, Form srcForm, FieldDef fld) {
        relatedTargetForm = tgtForm == null ? null : tgtForm.getName();
        relatedSourceForm = srcForm == null ? null : srcForm.getName();
        field.set(fld);
    }

    /**
     * Indicates if the difference belongs to the mapping of the given target and source forms.
     * Forms are compared by name; a form missing on its server is null on both sides.
     */
    public boolean appliesTo(Form tgtForm, Form srcForm) {
        return Objects.equals(relatedTargetForm, tgtForm == null ? null : tgtForm.getName())
                && Objects.equals(relatedSourceForm, srcForm == null ? null : srcForm.getName())
                && (relatedTargetForm != null || relatedSourceForm != null);
    }
}
