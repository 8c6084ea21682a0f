/*
 * JavaFX controller for a configuration dialog that copies stored settings into its controls,
 * keeps a flag saying whether the controls differ from those settings, and writes a validated new
 * settings object when the user applies. After FXML loading calls initialize, the caller must call
 * setStage and loadSettings before the user acts, because the handlers use both the stage and the
 * loaded settings. One shared listener recomputes the change flag after every edit. That flag
 * enables Apply, shows the message label, decides whether closing asks for confirmation, and
 * together with restartRequired decides whether a restart notice appears.
 */
package TalneRo.UI;

import Controls.IntegerTextField;

import TalneRo.model.ConfigurationSettings;
import TalneRo.model.Utility;

import UI.dialogs.Dialogs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller class for ConfigOptions
 */
public class ConfigOptionsController implements Initializable {

    /**
     * Stays null until loadSettings runs. Apply replaces it with the newly validated object, and
     * hasChanges compares the controls against whatever it currently holds.
     */
    private ConfigurationSettings settings = null;
    /**
     * Set by setStage and dereferenced by the browse, Apply and Cancel handlers, so it must be set
     * before any of them run.
     */
    private Stage stage;

    /**
     * Single source of truth for the Apply button's enabled state and the message label's
     * visibility, both bound in initialize.
     */
    private final BooleanProperty settingsChanged = new SimpleBooleanProperty();
    /**
     * Supplied by the caller of loadSettings and read only by showRestartNotice, together with
     * settingsChanged.
     */
    private boolean restartRequired = false;

    /**
     * Shared by every text and checkbox property, so any edit reruns the full comparison in
     * hasChanges instead of tracking which field moved. hasChanges reads every watched value,
     * which revalidates them, so later invalidations keep firing.
     */
    private final InvalidationListener changeListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            settingsChanged.setValue(hasChanges());
        }
    };

    @FXML
    private Label lblARAPIPath;
    @FXML
    private CheckBox chkSupportAR;
    @FXML
    private IntegerTextField txtMaxMemory;
    @FXML
    private IntegerTextField txtInitialMemory;
    @FXML
    private TextField txtARAPIPath;
    @FXML
    private Button btnBrowseARAPIPath;
    @FXML
    private TextField txtAdditionalParams;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnCancel;
    @FXML
    private Label lblMessage;
    @FXML
    private Button btnHelp;
    @FXML
    private CheckBox chkSupportOracle;
    @FXML
    private Label lblOracleDriverPath;
    @FXML
    private TextField txtOracleDriverPath;
    @FXML
    private Button btnBrowseOracleDriverPath;
    @FXML
    private Label lblSQLServerDriverPath;
    @FXML
    private TextField txtSQLServerDriverPath;
    @FXML
    private Button btnBrowseSQLServerDriverPath;
    @FXML
    private CheckBox chkSupportSQLServer;

    /**
     * Runs when the FXML is loaded, before loadSettings, so settings can still be null if a
     * listener fires this early.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // path controls are enabled only while their checkbox is selected
        txtARAPIPath.disableProperty().bind(Bindings.not(chkSupportAR.selectedProperty()));
        // The label and browse button bind to the text field's disable state rather than the
        // checkbox, so all three switch together.
        lblARAPIPath.disableProperty().bind(txtARAPIPath.disableProperty());
        btnBrowseARAPIPath.disableProperty().bind(txtARAPIPath.disableProperty());

        txtOracleDriverPath.disableProperty().bind(Bindings.not(chkSupportOracle.selectedProperty()));
        txtSQLServerDriverPath.disableProperty().bind(Bindings.not(chkSupportSQLServer.selectedProperty()));
        lblOracleDriverPath.disableProperty().bind(txtOracleDriverPath.disableProperty());
        btnBrowseOracleDriverPath.disableProperty().bind(txtOracleDriverPath.disableProperty());
        lblSQLServerDriverPath.disableProperty().bind(txtSQLServerDriverPath.disableProperty());
        btnBrowseSQLServerDriverPath.disableProperty().bind(txtSQLServerDriverPath.disableProperty());

        // every edit re-evaluates whether the settings differ from the loaded ones
        txtOracleDriverPath.textProperty().addListener(changeListener);
        txtARAPIPath.textProperty().addListener(changeListener);
        txtSQLServerDriverPath.textProperty().addListener(changeListener);
        txtAdditionalParams.textProperty().addListener(changeListener);

        chkSupportAR.selectedProperty().addListener(changeListener);
        chkSupportOracle.selectedProperty().addListener(changeListener);
        chkSupportSQLServer.selectedProperty().addListener(changeListener);
        txtMaxMemory.textProperty().addListener(changeListener);
        txtInitialMemory.textProperty().addListener(changeListener);

        // The message shows and Apply becomes clickable only while settingsChanged is true.
        lblMessage.visibleProperty().bind(settingsChanged);
        btnApply.disableProperty().bind(Bindings.not(settingsChanged));
    }

    /**
     * A close from the window decoration is routed through canClose, and consuming the event keeps
     * the window open. Hiding the stage from code does not raise this request.
     */
    public void setStage(Stage stg) {
        this.stage = stg;
        this.stage.setOnCloseRequest(new EventHandler() {
            @Override
            public void handle(Event event) {
                if (!canClose()) {
                    event.consume();
                }
            }
        });
    }

    /**
     * Each load method sets control values, which fires changeListener against a partly filled
     * form. The last line overwrites whatever those intermediate calls produced.
     */
    public void loadSettings(boolean requiresRestart, File cfg) throws Exception {
        settings = new ConfigurationSettings();
        boolean configLoaded = settings.loadConfig(cfg);

        if (configLoaded) {
            // print adds no line terminator, so consecutive loads run together on one output line.
            System.out.print(String.format("Configuration File Loaded. [%s]", cfg.getAbsolutePath()));
        } else {
            System.out.print(String.format("Configuration File Not found, using defaults. [%s]", cfg.getAbsolutePath()));
        }
        
        this.loadARAPIPath();
        this.loadOracleDriverPath();
        this.loadSQLServerDriverPath();
        this.loadGeneralSettings();
        this.restartRequired = requiresRestart;
        // Forced to true when no file was loaded or its version is unsupported, so Apply starts
        // enabled and the user can write a fresh file even with untouched defaults. Otherwise it
        // is false, because the controls now mirror settings exactly.
        this.settingsChanged.setValue((!configLoaded || !settings.isConfigVersionSupported()) ? true : false);
    }

    /**
     * When no path is stored, the checkbox is cleared but the text field is pre-filled with a
     * discovered location, so the user only needs to tick the box and apply.
     */
    private void loadARAPIPath() {
        if (!settings.hasArapiLibPath()) {
            // we clear checkbox and look for location of ARAPI library
            // if we found something we put in textbox, so user can hit Save button
            chkSupportAR.setSelected(false);
            try {
                txtARAPIPath.setText(Utility.findArapiPath());
            } catch (Exception ex) {
                // Lookup failures go only to standard error and leave the text field as it was.
                System.err.printf(String.format("Error while looking for AR System API folders\n%s", ex.getMessage()));
                ex.printStackTrace(System.err);
                // not shown to the user, they can use the browse button instead
            }
        } else {
            // we have AR System API lib path so we set UI to match
            chkSupportAR.setSelected(true);
            txtARAPIPath.setText(settings.getArapiLibPath());
        }
    }

    /**
     * With no stored path, both the checkbox and the text are cleared, so ticking the box starts
     * from an empty field.
     */
    private void loadOracleDriverPath() {
        if (!settings.hasOracleDriverPath()) {
            chkSupportOracle.setSelected(false);
            txtOracleDriverPath.setText("");
        } else {
            chkSupportOracle.setSelected(true);
            txtOracleDriverPath.setText(settings.getOracleDriverPath());
        }
    }

    /**
     * Same pattern as the Oracle path. Selection and text are set together so hasChanges sees a
     * consistent pair.
     */
    private void loadSQLServerDriverPath() {
        if (!settings.hasMssqlDriverPath()) {
            chkSupportSQLServer.setSelected(false);
            txtSQLServerDriverPath.setText("");
        } else {
            chkSupportSQLServer.setSelected(true);
            txtSQLServerDriverPath.setText(settings.getMssqlDriverPath());
        }
    }

    /**
     * Returns true on the first difference found. For each path, a ticked box compares the field
     * text with the stored path, while an unticked box counts as a change only when a stored path
     * exists. Text left in a disabled field is therefore ignored.
     */
    private boolean hasChanges() {
        if (settings==null) { // should never occur, but better than NullPointerException
            return true;
        }
        // An unsupported config version reports a change regardless of edits, which keeps Apply
        // enabled until a new file is written.
        if (!settings.isConfigVersionSupported()) { // forces user to Apply 
            return true;
        }
        if (chkSupportAR.isSelected()) {
            if (!Objects.equals(txtARAPIPath.getText(), settings.getArapiLibPath())) {
                return true;
            }
        } else if (!settings.getArapiLibPath().isEmpty()) {
            return true;
        }
        if (chkSupportOracle.isSelected()) {
            if (!Objects.equals(txtOracleDriverPath.getText(), settings.getOracleDriverPath())) {
                return true;
            }
        } else if (!settings.getOracleDriverPath().isEmpty()) {
            return true;
        }
        if (chkSupportSQLServer.isSelected()) {
            if (!Objects.equals(txtSQLServerDriverPath.getText(), settings.getMssqlDriverPath())) {
                return true;
            }
        } else if (!settings.getMssqlDriverPath().isEmpty()) {
            return true;
        }
        // Memory values are compared as text against the decimal form of the stored integer. For
        // example, a stored 512 with the field showing "0512" counts as a change.
        if (!Objects.equals(txtInitialMemory.getText(), Integer.toString(settings.getInitialMemoryMb()))) {
            return true;
        }
        if (!Objects.equals(txtMaxMemory.getText(), Integer.toString(settings.getMaxMemoryMb()))) {
            return true;
        }
        if (!Objects.equals(txtAdditionalParams.getText(), settings.getOtherRtParams())) {
            return true;
        }
        return false;
    }

    /**
     * Writes the memory values with Integer.toString, so the text comparisons in hasChanges match
     * exactly right after loading.
     */
    private void loadGeneralSettings() {
        txtMaxMemory.setText(Integer.toString(settings.getMaxMemoryMb()));
        txtInitialMemory.setText(Integer.toString(settings.getInitialMemoryMb()));
        txtAdditionalParams.setText(settings.getOtherRtParams());
    }

    /**
     * Chooses a directory rather than a file. An empty field starts the search from a discovered
     * location. Otherwise the dialog opens in the parent of the current path, one level above the
     * chosen directory. An initial directory is set only when the candidate exists as a directory.
     */
    @FXML
    private void handleARAPIBrowseButtonClick(ActionEvent event) {
        DirectoryChooser fc = new DirectoryChooser();
        File initialFolder;
        fc.setTitle("Select AR API Library (lib) Directory");
        if (txtARAPIPath.getText().isEmpty()) {
            try {
                initialFolder = new File(Utility.findArapiPath() + "/*");
            } catch (Exception ex) {
                initialFolder = new File("");
            }
            if (initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        } else {
            File initialFile = new File(txtARAPIPath.getText());
            initialFolder = initialFile.getParentFile();
            if (initialFolder != null && initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        }
        // A cancelled dialog returns null and leaves the field unchanged. A selection sets the
        // text, which fires changeListener.
        File f = fc.showDialog(stage.getOwner());
        if (f != null) {
            txtARAPIPath.textProperty().set(f.getAbsolutePath());
        }
    }

    /**
     * Picks a single .jar file. When the field holds a path, the dialog opens in that file's
     * folder.
     */
    @FXML
    private void handleOracleDriverBrowseButtonClick(ActionEvent event) {
        FileChooser fc = new FileChooser();
        File initialFolder;
        fc.setTitle("Select Oracle Driver (ojdbc)");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Java Archive File", "*.jar"));
        if (txtOracleDriverPath.getText().isEmpty()) {
            initialFolder = new File("");
            if (initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        } else {
            File initialFile = new File(txtOracleDriverPath.getText());
            initialFolder = initialFile.getParentFile();
            if (initialFolder != null && initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        }
        File f = fc.showOpenDialog(stage.getOwner());
        if (f != null) {
            txtOracleDriverPath.textProperty().set(f.getAbsolutePath());
        }
    }

    /**
     * Mirrors the Oracle handler with its own field and title. Only the absolute path of the
     * chosen jar is stored.
     */
    @FXML
    private void handleSQLServerDriverBrowseButtonClick(ActionEvent event) {
        FileChooser fc = new FileChooser();
        File initialFolder;
        fc.setTitle("Select SQL Server Driver (sqljdbc)");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Java Archive File", "*.jar"));
        if (txtSQLServerDriverPath.getText().isEmpty()) {
            initialFolder = new File("");
            if (initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        } else {
            File initialFile = new File(txtSQLServerDriverPath.getText());
            initialFolder = initialFile.getParentFile();
            if (initialFolder != null && initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        }
        File f = fc.showOpenDialog(stage.getOwner());
        if (f != null) {
            txtSQLServerDriverPath.textProperty().set(f.getAbsolutePath());
        }
    }

    /**
     * The Java executable path and config file path are not edited here, so they are copied from
     * the current settings. An unticked path passes null to its setter.
     */
    @FXML
    private void handleApplyAction(ActionEvent event) {
        // build a new ConfigurationSettings object from the UI, validate it and write it out
        ConfigurationSettings tmp = new ConfigurationSettings();
        tmp.setJavaExecPath(settings.getJavaExecPath());
        tmp.setMaxMemoryMb(Integer.parseInt(txtMaxMemory.getText()));
        tmp.setInitialMemoryMb(Integer.parseInt(txtInitialMemory.getText()));
        tmp.setArapiLibPathOrEmpty(chkSupportAR.isSelected() ? txtARAPIPath.getText() : null);
        tmp.setOracleDriverPath(chkSupportOracle.isSelected() ? txtOracleDriverPath.getText() : null);
        tmp.setMssqlDriverPath(chkSupportSQLServer.isSelected() ? txtSQLServerDriverPath.getText() : null);
        tmp.setOtherRtParams(txtAdditionalParams.getText());
        tmp.setConfigFilePath(settings.getConfigFilePath());

        StringBuilder messages = new StringBuilder(200);
        // Checks run in a fixed order. validate returning false blocks with its messages. An empty
        // AR path with its box ticked blocks next. Leftover text in messages from a passing
        // validate is treated as warnings that need confirmation.
        boolean valid = tmp.validate(messages);
        if (!valid) {
            Dialogs.showError("Invalid Configuration Settings", messages.toString());
            return;
        } else if (chkSupportAR.isSelected() && txtARAPIPath.getText().isEmpty()) {
            Dialogs.showError("Invalid Configuration Settings", "No AR API Library Path has been selected.");
            return;
        } else if (messages.length() > 0) {
            int response = Dialogs.showConfirm("Configuration Settings - Warnings",
                    messages
                            .append("\nDo you want to apply these settings?")
                            .toString());
            // Any response other than 1 aborts, leaving the dialog open and the stored settings
            // unchanged.
            if (response != 1) {
                return;
            }
        }

        // try and write the settings out.
        this.settings = tmp;
        try {
            settings.saveConfig();
            // settingsChanged is still true at this point, so the notice appears whenever the
            // caller asked for a restart.
            showRestartNotice();
            stage.hide();
        } catch (Exception ex) {
            Dialogs.showError("Failed to Write Configuration Settings", ex.getMessage());
        }

    }

    /**
     * settingsChanged is cleared only after canClose agrees, and stage.hide does not raise a close
     * request, so confirmation is not asked twice.
     */
    @FXML
    private void handleCancelAction(ActionEvent event) {
        if (canClose()) {
            settingsChanged.setValue(false);
            stage.hide();
        }
    }

    /**
     * An unchanged form closes at once. Otherwise a confirmation where response 0 keeps the dialog
     * open and any other response allows closing. An exception from the dialogs also allows
     * closing.
     */
    private boolean canClose() {
        try {
            if (!settingsChanged.getValue()) {
                showRestartNotice();
                return true;
            }
            int responseConfirm = Dialogs.showConfirm("Confirm Close", "Do you want to close the Configuration Options without saving?");
            if (responseConfirm != 0) {
                return true;
            }
        } catch (Exception e) {
            // we will not prevent them leaving over a random error, unlikely anyway.
            return true;
        }

        return false;
    }

    /**
     * Shows the notice only when both restartRequired and settingsChanged are true. Exceptions
     * from the dialog are swallowed so closing or applying continues.
     */
    private void showRestartNotice() {
        try {
            if (restartRequired && settingsChanged.getValue()) {
                Dialogs.showInfo("Restart Required", "You must restart the Precision Bridge Application for these changes to take effect.");
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * @return the settings
     */
    public ConfigurationSettings getSettings() {
        // Returns null before loadSettings runs. After a successful Apply it returns the newly
        // saved object.
        return settings;
    }

    /**
     * Opens the help window as an application-modal utility window and blocks until the user
     * closes it. An IOException from loading the FXML is printed and no window appears.
     */
    @FXML
    private void handleHelpAction(ActionEvent event) {
        try {
            // The leading slash makes this an absolute classpath resource path, independent of the
            // controller's package.
            FXMLLoader loader = new FXMLLoader(HelpController.class.getResource("/TalneRo/UI/Help.fxml"));
            
            // creates a new stage
            Stage newStage = new Stage();
            // Create a Parent with the loader above
            Parent root = (Parent) loader.load();
            // Accessing the controller to use the exposed method on controller. 
            HelpController controller = loader.<HelpController>getController();
            
            // Style and modality must be set before the stage is first shown, otherwise JavaFX
            // throws IllegalStateException, so both are configured before showAndWait.
            newStage.initStyle(StageStyle.UTILITY);
            Scene scene = new Scene(root);
            // Attach the scene to the stage
            newStage.setScene(scene);

            // Set a suitable Title at this point.
            newStage.setTitle("Precision Bridge Configuration Tool Help");

            // Call the controller 
            controller.loadHelpPage(newStage);
            // Set Modality for the new stage. 
            newStage.initModality(Modality.APPLICATION_MODAL);

            // showAndWait blocks this handler until the help window closes.
            newStage.showAndWait();
        } catch (IOException ex) {
            System.out.printf("Class: %s", Utility.class.getName());
            System.out.printf(ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }
    
}
