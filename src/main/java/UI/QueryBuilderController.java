package UI;

import formula.Fragment;
import formula.Qualifier;
import mapping.DataMappingDefinition;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Controller of the query dialog (QueryBuilderDialog.fxml) opened by DialogHelper.showQueryBuilderDialog:
 * edits a qualification on one form and checks it with the qualification parser.
 */
public class QueryBuilderController {

    private Stage stage;
    private Fragment.Purpose purpose;
    private boolean cancelled = true;
    private String errorMessage;

    @FXML
    private Label lblForm;
    @FXML
    private TextArea txtQuery;
    @FXML
    private Label lblError;

    /**
     * @param stage the dialog's window
     * @param title window title
     */
    public void setDialog(Stage stage, String title) {
        this.stage = stage;
        stage.setTitle(title);
    }

    /**
     * @param dmd form mapping the query belongs to
     * @param queryForm form the query runs against
     * @param purpose what the qualification is used for
     * @param initialText the current query text
     */
    public void load(DataMappingDefinition dmd, String queryForm, Fragment.Purpose purpose, String initialText) {
        this.purpose = purpose;
        lblForm.setText(queryForm);
        txtQuery.setText(initialText);
        lblError.setText(null);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getQueryText() {
        return txtQuery.getText();
    }

    /**
     * @return the parser's message for the query text, or null when it is valid
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    // Parses the query text and shows the parser's message, if any
    private boolean validate() {
        errorMessage = null;
        try {
            new Qualifier(purpose, txtQuery.getText());
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
        }
        lblError.setText(errorMessage);
        return errorMessage == null;
    }

    @FXML
    private void handleValidate(ActionEvent event) {
        validate();
    }

    @FXML
    private void handleOk(ActionEvent event) {
        validate();
        cancelled = false;
        stage.close();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        cancelled = true;
        stage.close();
    }
}
