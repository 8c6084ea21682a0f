package UI;

import UI.dialogs.Dialogs;
import app.form.ChoiceOption;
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
 * Controller of the value search dialog (ValueSelection.fxml) opened by DialogHelper.showValueSelectionDialog:
 * lists the choice values of one field, marking those already mapped.
 */
public class ValueSelectionController extends SelectionDialogController<ChoiceOption> implements Initializable {

    private Project project;
    private FormCache formCache;
    private String form;
    private String field;
    private Set<String> mappedValues = new HashSet<>();

    @FXML
    private TableColumn<ChoiceOption, String> colValue;
    @FXML
    private TableColumn<ChoiceOption, String> colLabel;
    @FXML
    private TableColumn<ChoiceOption, String> colMapped;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colValue.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
        colLabel.setCellValueFactory(cellData -> cellData.getValue().labelProperty());
        colMapped.setCellValueFactory(cellData -> new SimpleStringProperty(mappedValues.contains(cellData.getValue().getValue()) ? "Mapped" : ""));
    }

    public void init(Project project, FormCache formCache) {
        this.project = project;
        this.formCache = formCache;
    }

    public void setSourceAndField(String form, String field) {
        this.form = form;
        this.field = field;
    }

    /**
     * @param mappedValues the values already mapped; they are marked in the list
     */
    public void setMappedValues(Set<String> mappedValues) {
        this.mappedValues = mappedValues == null ? new HashSet<>() : mappedValues;
    }

    /**
     * Lists the values of the field
     */
    public void load() {
        try {
            setAll(formCache.getValues(form, field, null, null, null));
        } catch (Exception ex) {
            Dialogs.showError(project, "Failed to List the Values", ex);
        }
    }

    /**
     * Selects the value in the list, if it is there
     * @param value
     */
    public void setSelectedValue(ChoiceOption value) {
        choose(value);
    }

    /**
     * @return the chosen value, or null when cancelled
     */
    public ChoiceOption getSelectedValue() {
        return getChosen();
    }

    @Override
    protected boolean matches(ChoiceOption option, String text) {
        return (option.getValue() != null && option.getValue().toLowerCase().contains(text))
                || (option.getDisplayLabel() != null && option.getDisplayLabel().toLowerCase().contains(text));
    }
}
