package UI;

import UI.dialogs.Dialogs;
import app.form.FieldDef;
import app.form.FormCache;
import mapping.Project;

import java.net.URL;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;

/**
 * Controller of the field search dialog (FieldSelection.fxml) opened by DialogHelper.showFieldSelectionDialog:
 * lists the fields of one form, marking those already mapped.
 */
public class FieldSelectionController extends SelectionDialogController<FieldDef> implements Initializable {

    private Project project;
    private FormCache formCache;
    private String sourceForm;
    private Set<String> mappedFields = new HashSet<>();

    @FXML
    private TableColumn<FieldDef, String> colName;
    @FXML
    private TableColumn<FieldDef, String> colLabel;
    @FXML
    private TableColumn<FieldDef, String> colType;
    @FXML
    private TableColumn<FieldDef, String> colMapped;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
        colLabel.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getKind()));
        colType.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCatalogName()));
        colMapped.setCellValueFactory(cellData -> new SimpleStringProperty(mappedFields.contains(cellData.getValue().getName()) ? "Mapped" : ""));
    }

    public void init(Project project, FormCache formCache) {
        this.project = project;
        this.formCache = formCache;
    }

    public void setSourceForm(String sourceForm) {
        this.sourceForm = sourceForm;
    }

    /**
     * @param mappedFields names of the fields already mapped; they are marked in the list
     */
    public void setMappedFields(Set<String> mappedFields) {
        this.mappedFields = mappedFields == null ? new HashSet<>() : mappedFields;
    }

    /**
     * Lists the fields of the form
     */
    public void load() {
        try {
            setAll(formCache.getFields(sourceForm, null, null, false, null, null));
        } catch (Exception ex) {
            Dialogs.showError(project, formCache.resolve("Failed to List the [#Field#]s"), ex);
        }
    }

    /**
     * Selects the field in the list, if it is there
     * @param field
     */
    public void setSelectedField(FieldDef field) {
        choose(field);
    }

    /**
     * @return the chosen field, or null when cancelled
     */
    public FieldDef getSelectedField() {
        return getChosen();
    }

    @Override
    protected boolean matches(FieldDef field, String text) {
        return field.getName().toLowerCase().contains(text)
                || (field.getKind() != null && field.getKind().toLowerCase().contains(text));
    }
}
