package UI;

import app.form.FieldDef;
import formula.Expression;
import mapping.MappingDefinition;
import mapping.Project;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Controller of the Expression Builder dialog (AssignmentExpressionDialog.fxml) opened by the assignment mapping editor:
 * edits an assignment expression, offers the source fields to insert, and checks the text with the expression parser.
 */
public class ExpressionBuilderController {

    private Stage stage;
    private boolean cancelled = true;

    @FXML
    private Label lblTargetType;
    @FXML
    private ListView<FieldDef> lstSourceFields;
    @FXML
    private TextArea txtExpression;
    @FXML
    private Label lblResult;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @param project
     * @param mappingDefinition field mappings of the form mapping being edited
     * @param targetType data type the expression is assigned to
     * @throws Exception when the source fields cannot be listed
     */
    public void open(Project project, MappingDefinition mappingDefinition, Expression.DataType2 targetType) throws Exception {
        lblTargetType.setText(targetType == null ? "" : targetType.name());
        lstSourceFields.setItems(project.getSourceSession().observeFields(mappingDefinition.getSourceForm(), null, null, false, null, null));
        lblResult.setText(null);
    }

    public void setExpression(String expression) {
        txtExpression.setText(expression);
    }

    public String getExpression() {
        return txtExpression.getText();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    // Parses the expression and shows the parser's message, if any
    private boolean validate() {
        try {
            new Expression(txtExpression.getText() == null ? "" : txtExpression.getText());
            lblResult.setText("The expression is valid.");
            return true;
        } catch (Exception ex) {
            lblResult.setText(ex.getMessage());
            return false;
        }
    }

    @FXML
    private void handleSourceFieldClick(MouseEvent event) {
        FieldDef field = lstSourceFields.getSelectionModel().getSelectedItem();
        if (event.getClickCount() == 2 && field != null) {
            txtExpression.insertText(txtExpression.getCaretPosition(), String.format("[%s]", field.getName()));
            txtExpression.requestFocus();
        }
    }

    @FXML
    private void handleValidate(ActionEvent event) {
        validate();
    }

    @FXML
    private void handleOk(ActionEvent event) {
        if (validate()) {
            cancelled = false;
            stage.close();
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        cancelled = true;
        stage.close();
    }
}
