/*
 * Fills the About dialog's three labels from LicenceKeys once FXML injection is done, and hides
 * the dialog's stage when the close action fires. Whoever opens the dialog must pass that stage in
 * through setStage before the close handler can run.
 */
package UI;

import app.util.LicenceKeys;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Controller of the About dialog: product version, release date and support contact.
 */
public class AboutController implements Initializable {

    @FXML
    private Label lblVersion;
    @FXML
    private Label lblReleaseDate;
    @FXML
    private Label lblSupportEmail;

    private Stage stage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lblVersion.setText(LicenceKeys.getVersionString());
        lblReleaseDate.setText(LicenceKeys.RELEASE_DATE);
        lblSupportEmail.setText(LicenceKeys.SUPPORT_EMAIL);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        stage.hide();
    }
}
