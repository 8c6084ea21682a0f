/*
 * Shows one migration report entry's fields in a utility-styled modal window. `show` loads the
 * FXML, gives the controller its stage through `setStage` before `populate`, since `populate` sets
 * the stage title, and then blocks in `showAndWait` until the user closes it. A load failure
 * prints to standard error and no window appears.
 */
package UI.reports;

import UI.dialogs.Dialogs;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Simple class to display the report details from an existing entry.
 *
 */
public class MigrationReportEntryController implements Initializable {

    @FXML
    private TextField txtTargetID;

    @FXML
    private TextArea txtMessage;

    @FXML
    private TextField txtSourceID;

    @FXML
    private TextField txtTimestamp;

    @FXML
    private TextField txtResult;

    @FXML
    private TextField txtStatus;

    @FXML
    private Button btnClose;

    /**
     * Set through `setStage`; `populate` and `handleCloseAction` both dereference it, so it must
     * be set first.
     */
    private Stage stage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setStage(Stage s) {
        this.stage = s;
    }

    public void populate(
            String dmdIdentifier, String timestamp, String result, String status,
            String sourceID, String targetID, String message) {
        // The title carries the identifier, so several entries opened one after another can be
        // told apart.
        this.stage.setTitle(String.format("Migration Report Entry: %s", dmdIdentifier));

        this.txtTimestamp.setText(timestamp);
        this.txtStatus.setText(status);
        this.txtResult.setText(result);
        this.txtSourceID.setText(sourceID);
        this.txtTargetID.setText(targetID);
        this.txtMessage.setText(message);
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        this.stage.close();
    }

    public static void show(
            String dmdIdentifier, String timestamp, String result, String status,
            String sourceID, String targetID, String message) {
        try {
            // The FXML is resolved against the application's class rather than this one.
            FXMLLoader loader = new FXMLLoader(Dialogs.getApplication().getClass().getResource("/UI/reports/MigrationReportEntryDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            MigrationReportEntryController controller = loader.getController();
            newStage.initStyle(StageStyle.UTILITY);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            controller.setStage(newStage);
            controller.populate(dmdIdentifier, timestamp, result, status, sourceID, targetID, message);
            // JavaFX allows modality to be set only before the stage is first shown, so this call
            // must stay ahead of `showAndWait`.
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.showAndWait();
        } catch (IOException ex) {
            // Only `IOException` is caught; the failure is printed to standard error, without a
            // dialog, along with the application class used to find the resource.
            System.err.printf("Class: %s\n", Dialogs.getApplication().getClass().getName());
            System.err.println(ex.getMessage());
        }
    }
}
