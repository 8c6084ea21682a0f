package UI;

import app.form.Form;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

/**
 * Controller of the Auto-Generate Mappings dialog (AutoGenerateMappingsDialog.fxml): chooses how target fields are
 * matched to source fields; the result feeds DataMappingDefinition.findFieldMatches(matchType, overwrite, includeSystemFields).
 */
public class GenerateMappingsDialogController {

    /** Match type: target and source field have the same name */
    public static final int MATCH_BY_NAME = 0;
    /** Match type: target and source field have the same label */
    public static final int MATCH_BY_LABEL = 1;
    /** Match type: target and source field have the same ID */
    public static final int MATCH_BY_ID = 2;

    private Stage stage;
    private boolean confirmed = false;
    // forms of the source server, by name, that the matches are drawn from
    private Map<String, Form> sourceFields;

    @FXML
    private ToggleGroup grpMatchType;
    @FXML
    private RadioButton optMatchName;
    @FXML
    private RadioButton optMatchLabel;
    @FXML
    private RadioButton optMatchID;
    @FXML
    private CheckBox chkOverwrite;
    @FXML
    private CheckBox chkIncludeSystemFields;

    public void setStage(Stage stage) {
        this.stage = stage;
        stage.setTitle("Auto-Generate Mappings");
    }

    public void setSourceFields(Map<String, Form> sourceFields) {
        this.sourceFields = sourceFields;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * @return MATCH_BY_NAME, MATCH_BY_LABEL or MATCH_BY_ID
     */
    public int getMatchType() {
        if (optMatchLabel.isSelected()) {
            return MATCH_BY_LABEL;
        }
        if (optMatchID.isSelected()) {
            return MATCH_BY_ID;
        }
        return MATCH_BY_NAME;
    }

    public boolean isOverwrite() {
        return chkOverwrite.isSelected();
    }

    public boolean isIncludeSystemFields() {
        return chkIncludeSystemFields.isSelected();
    }

    @FXML
    private void handleOk(ActionEvent event) {
        confirmed = true;
        stage.close();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        confirmed = false;
        stage.close();
    }
}
