package UI;

import Controls.FormsComboBox;
import Controls.SourceFieldComboBox;

import UI.dialogs.Dialogs;
import UI.dialogs.DialogHelper;

import formula.Expression.DataType2;

import app.form.FieldDef;
import app.form.Form;

import mapping.FieldMapping;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.ProjectVariables.Variable;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public abstract class AbstractFormView implements Observer, Initializable {

    protected Project project;

    protected MappingDefinition session;
    protected boolean dirty = false;

    protected Stage stage;

    public AbstractFormView() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    /**
     * Sets up the view for the given project, session and field mapping
     * @param project
     * @param session
     * @param fm
     * @throws Exception
     */
    public abstract void open(Project project, MappingDefinition session, FieldMapping fm) throws Exception;

    public abstract boolean canApply();

    public abstract FieldMapping getSelectedField();

    public abstract Node getView();

    public abstract boolean isEditable();

    public abstract boolean hasChanges();

    public abstract double getScale();

    /**
     * Whether the given node belongs to this view; false by default
     * @param n
     * @return
     */
    public boolean isOwnedBy(Node n) { return false; }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    /**
     * Stops observing the selected field
     */
    public synchronized void detach() {
        if (getSelectedField() != null)
            getSelectedField().deleteObserver(this);
    }

    protected void populateCombo(ComboBox cbo) throws Exception {
        Set<String> m = session.getMappedFieldNames();
        DialogHelper.showFieldSelectionDialog(project, stage, session.getSourceForm(), cbo, project.getSourceSession(), m);
    }

    protected void restoreInvalidValue(ComboBox cbo, String originalValue, Boolean element, Boolean element2) {
        if(element == true && element2 == false) {
            //Editor text does not match any item - restore a valid value
            if (cbo.getEditor().getText().length() > 0 && !cbo.getItems().contains(cbo.valueProperty().getValue())) {
                if(cbo.getItems().size() > 0) {
                    cbo.valueProperty().setValue(cbo.getItems().get(0));
                } else {
                    cbo.valueProperty().setValue(originalValue);
                }
            }
        }
    }

    /**
     * Show a confirmation dialog to confirm applying a mapping change
     * @return
     */
    public int confirmApply() {
        int rst = 0;
        rst = Dialogs.showConfirm("Apply Changes?", project.getTargetName(String.format("Do you want to apply the changes made to the mapping for [#Field#] '%s'?", getSelectedField().getTargetField())));

        return rst;
    }

    /**
     * Returns the text from a source field ComboBox
     * @param cbo
     * @return
     */
    protected String getSourceFieldText(SourceFieldComboBox cbo) {
        if (cbo.getValue() == null) {
            return cbo.getEditor().getText();
        } else {
            return ((FieldDef)cbo.getValue()).getName();
        }
    }

    /**
     * Returns the text from an editable ComboBox
     * @param cbo
     * @return
     */
    protected String getComboText(ComboBox<String> cbo) {
        if (cbo.getValue() == null) {
            return cbo.getEditor().getText();
        } else {
            return cbo.getValue();
        }
    }

    /**
     * Returns the text from a forms ComboBox
     * @param cbo
     * @return
     */
    protected String getFormText(FormsComboBox cbo) {
        if (cbo.getValue() == null) {
            return cbo.getEditor().getText();
        } else {
            return ((Form)cbo.getValue()).getName();
        }
    }

    /**
     * Assigns a handler to the scene accelerator to handle a click on the button when the focus owner is a descendant of the scope
     * @param scene
     * @param button
     * @param scope
     * @param key
     */
    protected void bindShortcut(Scene scene, Button button, Pane scope, KeyCode key) {
        scene.getAccelerators().put(
                new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN),
                () -> {
                    if(isDescendantOf(scope, scene.getFocusOwner())) {
                        button.fire();
                    }
                });
    }

    public boolean isDescendantOf(Pane parent, Node n) {
        while (n.getParent() != null && n.getParent() != parent) {
            if (parent.getChildren().contains(n)) return true;
            n = n.getParent();
        }
        return parent.getChildren().contains(n) || n.getParent() == parent;
    }

    public DataType2 getVariableValue(FieldMapping fm) throws Exception {
        DataType2 rst = null;

        switch (fm.getTargetKind()) {
            case VARIABLE: {
                Variable var = session.getOwner().getVariables().findVariable(fm.getTargetField());
                if (var != null) {
                    rst = var.getType();
                } else {
                    throw new Exception(String.format("Temporary Variable %s does not exist", fm.getTargetField()));
                }
                break;
            }
            default: {
                rst = project.getTargetSession().readFieldDetails(session.getTargetForm(), fm.getTargetField());
                break;
            }
        }

        return rst;
    }
}
