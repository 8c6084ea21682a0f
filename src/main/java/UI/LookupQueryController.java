/*
 * Edits the lookup queries of a DataMappingDefinition. setModel points the list at the
 * definition's queries and starts a blank query. Selecting an item loads it into the editor
 * through showQuery, which records it as selectedQuery; changing the type reloads the search-form
 * combo from the target or source session. applyChanges builds a new LookupQuery from the
 * controls, checks it, and then either adds it or replaces the selected query under its old
 * identifier before reselecting the stored copy. dispose detaches the listeners, binding and list.
 */
package UI;

import Controls.FormsComboBox;
import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;
import app.form.Form;
import app.form.FormCache;
import app.util.AppConstants;
import formula.Fragment;
import mapping.DataMappingDefinition;
import mapping.LookupQuery;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller of the Lookup Queries tab of the form-mapping editor (DMDLookupQuery.fxml).
 * Lists the lookup queries of the form mapping and edits one at a time: a new one (Add) or the selected one.
 */
public class LookupQueryController implements Initializable {

    private DataMappingDefinition mappingDefinition;
    private Stage stage;
    // the query being edited; null while a new query is edited
    private LookupQuery selectedQuery;

    @FXML
    private ListView<LookupQuery> lstQueries;
    @FXML
    private TextField txtIdentifier;
    @FXML
    private ComboBox<String> cboType;
    @FXML
    private FormsComboBox cboSearchForm;
    @FXML
    private TextArea txtQuery;
    @FXML
    private Label lblError;
    @FXML
    private Button btnRemove;

    /**
     * A null selection is ignored, so clearing the selection leaves the editor to the explicit
     * showQuery(null) calls that follow it.
     */
    private final ChangeListener<LookupQuery> selectionListener = new ChangeListener<LookupQuery>() {
        @Override
        public void changed(ObservableValue<? extends LookupQuery> observable, LookupQuery oldValue, LookupQuery newValue) {
            if (newValue != null) {
                showQuery(newValue);
            }
        }
    };

    /**
     * Also fires when showQuery sets the type, so the form list is reloaded for the server of each
     * query shown.
     */
    private final ChangeListener<String> typeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            loadForms(newValue);
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cboType.setItems(FXCollections.observableArrayList(LookupQuery.SOURCE, LookupQuery.TARGET));
        // Remove is enabled only while a list item is selected.
        btnRemove.disableProperty().bind(lstQueries.getSelectionModel().selectedItemProperty().isNull());
        lstQueries.getSelectionModel().selectedItemProperty().addListener(selectionListener);
        cboType.valueProperty().addListener(typeListener);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Lists the lookup queries of the form mapping
     * @param dmd
     */
    public void setModel(DataMappingDefinition dmd) {
        this.mappingDefinition = dmd;
        lstQueries.setItems(dmd.getLookupQueries());
        // After loading a model, the editor starts on a blank new query.
        showQuery(null);
    }

    /**
     * @return the identifier of the query being edited
     */
    public String getQueryName() {
        return txtIdentifier.getText();
    }

    /**
     * @return true if the query being edited differs from the stored one (or a new query has been started)
     */
    public boolean hasChanges() {
        // Before setModel there is nothing to compare against.
        if (mappingDefinition == null) {
            return false;
        }
        // A new query counts as changed only once an identifier or query text is typed; type and
        // search form are ignored, as showQuery(null) presets them.
        if (selectedQuery == null) {
            return !AppConstants.equalsOrBothEmpty(txtIdentifier.getText(), null)
                    || !AppConstants.equalsOrBothEmpty(txtQuery.getText(), null);
        }
        return !AppConstants.equalsOrBothEmpty(txtIdentifier.getText(), selectedQuery.getIdentifier())
                || !AppConstants.equalsOrBothEmpty(cboType.getValue(), selectedQuery.getType())
                || !AppConstants.equalsOrBothEmpty(getSearchFormText(), selectedQuery.getSearchForm())
                || !AppConstants.equalsOrBothEmpty(txtQuery.getText(), selectedQuery.getQuery());
    }

    /**
     * Checks the query being edited, then adds it to the form mapping or replaces the stored one
     * @return true when applied
     * @throws Exception the reason the query is invalid, or why the form mapping refused it
     */
    public boolean applyChanges() throws Exception {
        // A fresh query is built each time; selectedQuery is never modified in place but swapped
        // out by replaceLookupQuery.
        LookupQuery query = new LookupQuery(mappingDefinition);
        // Trimming makes an identifier of only spaces empty, so the check below rejects it.
        query.setIdentifier(txtIdentifier.getText() == null ? null : txtIdentifier.getText().trim());
        query.setType(cboType.getValue());
        query.setSearchForm(getSearchFormText());
        query.setQuery(txtQuery.getText());

        if (query.getIdentifier() == null || query.getIdentifier().isEmpty()) {
            throw new Exception("The Lookup Query must have an Identifier");
        }
        if (query.getSearchForm() == null || query.getSearchForm().isEmpty()) {
            throw new Exception("The Lookup Query must have a Search Form");
        }
        try {
            // getQualifier is called only to parse the query text; a parse failure is shown in
            // lblError and also rethrown for the caller's dialog.
            query.getQualifier();
        } catch (Exception ex) {
            lblError.setText(ex.getMessage());
            throw new Exception(String.format("Invalid Lookup Query\n%s", ex.getMessage()), ex);
        }

        if (selectedQuery == null) {
            mappingDefinition.addLookupQuery(query);
        } else {
            // Replacing under the old identifier lets a rename work: editing Q1 to Q2 replaces the
            // Q1 entry with the new Q2 query.
            mappingDefinition.replaceLookupQuery(selectedQuery.getIdentifier(), query);
        }
        // The stored copy is found by the new identifier; the explicit showQuery also sets
        // selectedQuery when select does not change the selection.
        LookupQuery stored = mappingDefinition.findLookupQuery(query.getIdentifier());
        lstQueries.getSelectionModel().select(stored);
        showQuery(stored);
        return true;
    }

    public void dispose() {
        lstQueries.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        cboType.valueProperty().removeListener(typeListener);
        btnRemove.disableProperty().unbind();
        // Detaches the list from the definition's query list before the references are dropped.
        lstQueries.setItems(null);
        mappingDefinition = null;
        stage = null;
    }

    // Shows the query in the editor; null starts a new query
    private void showQuery(LookupQuery query) {
        // Set first, so that hasChanges and applyChanges know whether a new query or a stored one
        // is being edited.
        selectedQuery = query;
        lblError.setText(null);
        if (query == null) {
            txtIdentifier.setText(null);
            // A new query defaults to SOURCE, which reloads the form list if the type was
            // different.
            cboType.setValue(LookupQuery.SOURCE);
            cboSearchForm.selectForm(null);
            txtQuery.setText(null);
        } else {
            txtIdentifier.setText(query.getIdentifier());
            cboType.setValue(query.getType());
            cboSearchForm.selectForm(query.getSearchForm());
            txtQuery.setText(query.getQuery());
        }
    }

    // Lists the forms of the server the query searches
    private void loadForms(String type) {
        // Before setModel, or with no type chosen, the form list is left as it is.
        if (mappingDefinition == null || type == null) {
            return;
        }
        FormCache session = LookupQuery.TARGET.equals(type)
                ? mappingDefinition.getProject().getTargetSession()
                : mappingDefinition.getProject().getSourceSession();
        // Only non-virtual forms are offered, loaded in the background.
        cboSearchForm.loadFormsInBackground(session, null, Form.nonVirtualFilter());
    }

    private String getSearchFormText() {
        // With no form picked from the list, the typed editor text is used, so a name that is not
        // in the list can still be entered.
        if (cboSearchForm.getValue() == null) {
            return cboSearchForm.getEditor().getText();
        }
        return cboSearchForm.getValue().getName();
    }

    @FXML
    private void handleAdd(ActionEvent event) {
        // The selection is cleared first; the listener ignores the resulting null, and
        // showQuery(null) then starts a blank query.
        lstQueries.getSelectionModel().clearSelection();
        showQuery(null);
        txtIdentifier.requestFocus();
    }

    @FXML
    private void handleRemove(ActionEvent event) {
        LookupQuery query = lstQueries.getSelectionModel().getSelectedItem();
        if (query == null) {
            return;
        }
        // Proceeds only when confirm returns 1; any other answer keeps the query.
        if (Dialogs.confirm("Confirm Lookup Query Removal",
                String.format("Are you sure you want to remove the Lookup Query '%s'?", query.getIdentifier())) != 1) {
            return;
        }
        try {
            // The query is removed by its identifier and the editor is reset to a blank query.
            mappingDefinition.removeLookupQuery(query.getIdentifier());
            lstQueries.getSelectionModel().clearSelection();
            showQuery(null);
        } catch (Exception ex) {
            Dialogs.showError(mappingDefinition, "Failed to Remove Lookup Query", ex);
        }
    }

    @FXML
    private void handleApply(ActionEvent event) {
        try {
            applyChanges();
        } catch (Exception ex) {
            Dialogs.showError(mappingDefinition, "Failed to Apply Lookup Query", ex);
        }
    }

    @FXML
    private void handleRevert(ActionEvent event) {
        // Reloads the stored query, or blanks the editor while a new query is being edited.
        showQuery(selectedQuery);
    }

    @FXML
    private void handleBuild(ActionEvent event) {
        // The builder's purpose follows the chosen type, and it is given the typed search form
        // name together with the query text area and error label.
        DialogHelper.showQueryBuilderDialog(mappingDefinition, stage, getSearchFormText(),
                LookupQuery.TARGET.equals(cboType.getValue()) ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP,
                txtQuery, lblError, "Lookup Query");
    }
}
