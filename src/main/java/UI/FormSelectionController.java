package UI;

import UI.dialogs.Dialogs;
import app.form.Form;
import app.form.FormCache;
import mapping.Project;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;

/**
 * Controller of the form search dialog (FormSelection.fxml): lists the forms of a server, marking those already mapped.
 * Used with a single selection by DialogHelper.showFormSelectionDialog and with a multiple selection by the difference report.
 */
public class FormSelectionController extends SelectionDialogController<Form> implements Initializable {

    private Project project;
    private FormCache formCache;
    private Set<String> mappedForms = new HashSet<>();
    private Form.FormFilter filter;

    @FXML
    private TableColumn<Form, String> colName;
    @FXML
    private TableColumn<Form, String> colLabel;
    @FXML
    private TableColumn<Form, String> colMapped;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        colName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
        colLabel.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getVisibleAttribute(Form.LABEL_KEY, true)));
        colMapped.setCellValueFactory(cellData -> new SimpleStringProperty(mappedForms.contains(cellData.getValue().getName()) ? "Mapped" : ""));
    }

    /**
     * @param project
     * @param formCache session whose forms are listed
     */
    public void init(Project project, FormCache formCache) {
        this.project = project;
        this.formCache = formCache;
    }

    /**
     * Same as init(project, formCache)
     */
    public void load(Project project, FormCache formCache) {
        init(project, formCache);
    }

    /**
     * @param mappedForms names of the forms already mapped; they are marked in the list
     */
    public void setMappedForms(Set<String> mappedForms) {
        this.mappedForms = mappedForms == null ? new HashSet<>() : mappedForms;
    }

    public void setFilter(Form.FormFilter filter) {
        this.filter = filter;
    }

    public void setMultiSelect(boolean multiSelect) {
        tblItems.getSelectionModel().setSelectionMode(multiSelect ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    }

    /**
     * Lists the forms of the session that pass the filter
     */
    public void load() {
        try {
            setAll(formCache.getForms(null, null, null, null, null, filter));
        } catch (Exception ex) {
            Dialogs.showError(project, formCache.resolve("Failed to List the [#Form#]s"), ex);
        }
    }

    /**
     * Same as load()
     */
    public void loadForms() {
        load();
    }

    /**
     * @return the chosen form, or null when cancelled
     */
    public Form getSelected() {
        return getChosen();
    }

    /**
     * @return the chosen forms; none when cancelled
     */
    public List<Form> getSelectedForms() {
        if (!accepted) {
            return Collections.emptyList();
        }
        return new ArrayList<>(tblItems.getSelectionModel().getSelectedItems());
    }

    @Override
    protected boolean matches(Form form, String text) {
        String label = form.getVisibleAttribute(Form.LABEL_KEY, true);
        return form.getName().toLowerCase().contains(text) || (label != null && label.toLowerCase().contains(text));
    }
}
