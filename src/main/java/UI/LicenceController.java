/*
 * Shows a licence's company, contact, key and status in the Licence dialog and lets the user apply
 * a new key. setLicence must be called before any button is used, because showStatus and both
 * handlers read the licence field. showStatus fills the status labels from the licence after
 * loading and again after every apply attempt, while the editable fields are filled only once by
 * setLicence.
 */
package UI;

import UI.dialogs.Dialogs;

import mapping.Licence;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller of the Licence dialog: shows the licence and its status, and applies a licence key.
 */
public class LicenceController implements Initializable {

    @FXML
    private TextField txtCompany;
    @FXML
    private TextField txtContactName;
    @FXML
    private TextField txtContactPhone;
    @FXML
    private Label lblHostId;
    @FXML
    private Label lblType;
    @FXML
    private Label lblActiveDate;
    @FXML
    private Label lblExpiryDate;
    @FXML
    private Label lblStatus;
    @FXML
    private TextField txtLicenceKey;

    private Stage stage;
    private Licence licence;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // the licence is shown by setLicence
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Fills the editable fields from the licence, which is kept for the handlers; the read-only
     * labels are left to showStatus.
     */
    public void setLicence(Licence licence) {
        this.licence = licence;
        txtCompany.setText(licence.getCompany());
        txtContactName.setText(licence.getContactName());
        txtContactPhone.setText(licence.getContactPhone());
        txtLicenceKey.setText(licence.getLicenceKey());
        showStatus();
    }

    private void showStatus() {
        lblHostId.setText(licence.getMacAddress());
        // Type, active date and expiry date are blanked unless isLicensed, so an unlicensed copy
        // shows only the host id and the status message.
        lblType.setText(licence.isLicensed() ? Licence.typeName(licence.getType()) : "");
        lblActiveDate.setText(licence.isLicensed() ? licence.getActiveDateText() : "");
        lblExpiryDate.setText(licence.isLicensed() ? licence.getExpiryDateText() : "");
        lblStatus.setText(licence.getStatusMessage());
    }

    /**
     * Apply the key entered: it is checked by the licence, and its message shown if it is refused.
     */
    @FXML
    private void handleApplyAction(ActionEvent event) {
        licence.setCompany(txtCompany.getText());
        licence.setContactName(txtContactName.getText());
        licence.setContactPhone(txtContactPhone.getText());
        // Company and contact details are copied into the licence first; the key is trimmed so
        // pasted surrounding spaces are not part of it.
        licence.applyKey(txtLicenceKey.getText().trim());
        try {
            licence.activate();
        } catch (Exception ex) {
            // When the exception carries no message, the licence's own status message is shown
            // instead.
            Dialogs.showError("Licence Key Not Accepted", ex.getMessage() == null ? licence.getStatusMessage() : ex.getMessage());
        }
        // Runs whether or not activate threw, so the labels always reflect the outcome.
        showStatus();
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        stage.hide();
    }
}
