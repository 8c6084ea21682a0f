package UI;

import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;
import app.util.AppConstants;
import formula.Fragment;
import formula.Qualifier;
import mapping.DataMappingDefinition;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Controller of the Source Filter tab of the form-mapping editor (DMDSourceFilter.fxml).
 * Edits the source qualification of the form mapping; the applied text is published through
 * filterProperty(), which the editor writes back to the form mapping.
 */
public class SourceFilterController implements Initializable {

    private DataMappingDefinition mappingDefinition;
    private Stage stage;
    private final ReadOnlyStringWrapper filter = new ReadOnlyStringWrapper();

    @FXML
    private TextArea txtFilter;
    @FXML
    private Label lblError;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnRevert;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnApply.disableProperty().bind(txtFilter.textProperty().isEqualTo(filter));
        btnRevert.disableProperty().bind(btnApply.disableProperty());
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Shows the source qualification of the given form mapping
     * @param dmd
     * @throws Exception
     */
    public void setModel(DataMappingDefinition dmd) throws Exception {
        this.mappingDefinition = dmd;
        reload();
    }

    /**
     * The applied source qualification
     * @return
     */
    public ReadOnlyStringProperty filterProperty() {
        return filter.getReadOnlyProperty();
    }

    /**
     * Reloads the text from the form mapping, discarding any edit
     */
    public void reload() {
        if (mappingDefinition == null) {
            return;
        }
        filter.set(mappingDefinition.getSourceQualification());
        txtFilter.setText(mappingDefinition.getSourceQualification());
        lblError.setText(null);
    }

    /**
     * @return true if the text differs from the form mapping's source qualification
     */
    public boolean hasChanges() {
        return mappingDefinition != null
                && !AppConstants.equalsOrBothEmpty(txtFilter.getText(), mappingDefinition.getSourceQualification());
    }

    /**
     * Checks the text with the qualification parser, then publishes it
     * @return true when applied
     * @throws Exception the parser's message when the qualification is invalid
     */
    public boolean applyChanges() throws Exception {
        String text = txtFilter.getText();
        if (text != null && text.trim().isEmpty()) {
            text = null;
        }
        if (text != null) {
            try {
                new Qualifier(Fragment.Purpose.SOURCE_FILTER, text);
            } catch (Exception ex) {
                lblError.setText(ex.getMessage());
                throw new Exception(String.format("Invalid Source Filter\n%s", ex.getMessage()), ex);
            }
        }
        lblError.setText(null);
        filter.set(text);
        return true;
    }

    public void dispose() {
        btnApply.disableProperty().unbind();
        btnRevert.disableProperty().unbind();
        mappingDefinition = null;
        stage = null;
    }

    @FXML
    private void handleApply(ActionEvent event) {
        try {
            applyChanges();
        } catch (Exception ex) {
            Dialogs.showError(mappingDefinition, "Failed to Apply Source Filter", ex);
        }
    }

    @FXML
    private void handleRevert(ActionEvent event) {
        reload();
    }

    @FXML
    private void handleBuild(ActionEvent event) {
        DialogHelper.showQueryBuilderDialog(mappingDefinition, stage, mappingDefinition.getSourceForm(),
                Fragment.Purpose.SOURCE_FILTER, txtFilter, lblError, "Source Filter");
    }
}
