/*
 * Edits a BaseItem's variable list through a table, an identifier field and a type combo.
 * Selecting a row loads it into the form and turns the action button into Update; with nothing
 * selected the button reads Add and creates a variable. setVariableSource must run before any
 * handler, because the table, add, rename and remove all use the ProjectVariables it fetches.
 * prefix is wrapped around both ends of every identifier that is stored and is stripped again when
 * shown.
 */
package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.Callback;

import UI.dialogs.Dialogs;
import formula.Expression;
import mapping.BaseItem;
import mapping.DataMappingDefinition;
import mapping.ProjectRef;
import mapping.ProjectVariables;

public class VariableEditorController implements Initializable {


    @FXML
    private TextField txtIdentifier;

    @FXML
    private ComboBox<Expression.DataType2> cboType;

    @FXML
    private TableView<ProjectVariables.Variable> tblVariableList;

    @FXML
    private TableColumn<ProjectVariables.Variable, String> colIdentifier;

    @FXML
    private TableColumn<ProjectVariables.Variable, String> colType;

    @FXML
    private Button btnRemove;

    @FXML
    private Button btnNew;

    @FXML
    private Button btnUpdate;

    @FXML
    private Button btnClose;

    /**
     * Owner of the variables; it is searched for references before a remove and given to error
     * dialogs and renameVariable.
     */
    private BaseItem variableSource;
    /**
     * Delimiter added on both sides; for example, prefix '$' and text 'count' store '$count$'. It
     * is empty by default, so names are stored as typed.
     */
    private String prefix = "";
    private Stage stage = null;
    private ProjectVariables variableList;
    /**
     * Held in a field so the same listener instance stays registered on the table selection.
     */
    private ChangeListener selectionListener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cboType.itemsProperty().set(ProjectVariables.getSupportedTypes());
        // Remove and New need a selected row; New only clears the selection to return to Add mode.
        btnRemove.disableProperty().bind(tblVariableList.getSelectionModel().selectedItemProperty().isNull());
        btnNew.disableProperty().bind(tblVariableList.getSelectionModel().selectedItemProperty().isNull());
        selectionListener = createSelectionListener();
        tblVariableList.getSelectionModel().selectedItemProperty().addListener(selectionListener);
        // Starts in Add mode with an empty form.
        showVariable((ProjectVariables.Variable)null);
    }

    /**
     * Takes the variable list from the source and binds the table columns and rows to it.
     */
    public void setVariableSource(BaseItem varSrc) {
        this.variableSource = varSrc;
        this.variableList = varSrc.getDefinition();
        bindColumns();
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setStage(Stage s) {
        stage = s;
    }

    private void bindColumns() {
        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ProjectVariables.Variable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ProjectVariables.Variable, String> t) {
                return t.getValue().identifierProperty();
            }
        });

        colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ProjectVariables.Variable, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ProjectVariables.Variable, String> t) {
                // The type column shows the type property converted to its string form.
                return t.getValue().typeProperty().asString();
            }
        });

        tblVariableList.setItems(variableList.getVariables());
    }


    /**
     * With no selection a new variable is added; otherwise the selected variable is renamed and
     * retyped through renameVariable. The raw text is validated before the prefix is added, and
     * any failure is shown in an error dialog.
     */
    @FXML
    private void handleUpdateVariableEvent(ActionEvent event) {
        ProjectVariables.Variable selectedItem = tblVariableList.getSelectionModel().selectedItemProperty().getValue();
        if (selectedItem == null) {
            try {
                ProjectVariables.validateIdentifier(txtIdentifier.getText());
                variableList.addVariable(prefix +txtIdentifier.getText()+prefix, cboType.getValue());
            }catch (Exception ex) {
                Dialogs.showException(variableSource, "Failed to Add Variable", ex);
            }
        }
        else {
            try {
                ProjectVariables.validateIdentifier(txtIdentifier.getText());
                variableList.renameVariable(variableSource, selectedItem.getIdentifier(), prefix+txtIdentifier.getText()+prefix, cboType.getValue());
            }catch (Exception ex) {
                Dialogs.showException(variableSource, "Failed to Update Variable", ex);
            }
        }
    }

    /**
     * A variable is removed only when validate finds no references to it in the source; found
     * references are listed in an alert and block removal. In a mapping definition where the
     * variable is mapped, removal also needs a confirmation returning 1.
     */
    @FXML
    private void handleRemoveVariableEvent(ActionEvent event) {
        try {
            ProjectVariables.Variable selectedItem = tblVariableList.getSelectionModel().selectedItemProperty().getValue();
            ProjectVariables.Variable removedVar = null;

            if (selectedItem != null) {
                List<ProjectRef> rList = new ArrayList<>(10);
                if (variableSource.validate(selectedItem, "", rList, true)) {
                    StringBuilder str = new StringBuilder("This Variable is referenced in the following:\n\n");

                    for (ProjectRef s : rList)
                         str.append("    - ").append(s.description).append("\n");
                    str.append("Please remove ");

                    // Wording follows the count: 'these references' for two or more, 'this
                    // reference' for one.
                    if (rList.size() > 1)
                        str.append("these references");
                    else
                        str.append("this reference");
                    str.append(" before removing the variable ")
                            .append("'").append(selectedItem.getIdentifier()).append("'");

                    Dialogs.showAlert(String.format("Reference%s to '%s' found", rList.size() > 1 ? "s":"", selectedItem.getIdentifier()), str.toString());
                }

                else if (variableSource instanceof DataMappingDefinition
                        && ((DataMappingDefinition) variableSource).getFieldMappings().isMapped(selectedItem.getIdentifier())) {
                    switch(Dialogs.confirm(
                            String.format("%s has been Mapped", selectedItem.getIdentifier()),
                            "This mapping will also be removed.\n\n" +
                                    "Do you want to continue?")) {

                        case 1:
                            removedVar = variableList.removeVariable(selectedItem.getIdentifier());
                            break;
                    }
                }
                else
                    removedVar = variableList.removeVariable(selectedItem.getIdentifier());
            }
        }catch (Exception ex) {
            Dialogs.showException(variableSource, "Failed to Remove Variable", ex);
        }
    }

    @FXML
    private void handleNewVariableEvent(ActionEvent event) {
        // Clearing the selection fires the listener with null, which resets the form to Add mode.
        tblVariableList.getSelectionModel().clearSelection();
    }

    @FXML
    private void handleCloseEvent(ActionEvent event) {
        stage.close();
    }

    private ChangeListener<ProjectVariables.Variable> createSelectionListener() {
        return new ChangeListener<ProjectVariables.Variable>() {
            @Override
            public void changed(ObservableValue<? extends ProjectVariables.Variable> observable, ProjectVariables.Variable oldValue, ProjectVariables.Variable newValue) {
                showVariable(newValue);
            }
        };
    }

    /**
     * Null switches to Add mode with an empty form; otherwise the identifier is shown without the
     * prefix delimiters, so Update wraps it only once.
     */
    private void showVariable(ProjectVariables.Variable variable) {
        if (variable == null) {
            btnUpdate.setText("Add");
            cboType.setValue(null);
            txtIdentifier.setText(null);
        }
        else {
            btnUpdate.setText("Update");
            cboType.setValue(variable.getType());
            txtIdentifier.setText(variable.stripDelimiters(prefix));
        }
    }
}
