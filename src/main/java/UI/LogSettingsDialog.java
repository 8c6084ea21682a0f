/*
 * Edits the global log settings kept in AppSettings (level, debug inclusion, overwrite) and shows
 * the project's log file path. initialize fills the level list and ties the debug checkbox to the
 * chosen level. setSettings must then be called with the project before the buttons are used, and
 * setDialogStage before OK or Cancel, because the handlers read both. OK writes only the values
 * that differ from AppSettings, applies a new level to the project's log at once, and saves global
 * settings only if something changed. View and clear act directly on the project's log file.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;
import diagnostics.Logger;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import mapping.AppSettings;
import mapping.Project;

/**
 * Dialog for defining the settings which control the project log file, if 
 * logging activity has been enabled.
 */
public class LogSettingsDialog implements Initializable {
    
    @FXML
    private ComboBox<String> cboLoggingLevel;
    @FXML
    private CheckBox chkIncludeDebug;
    @FXML
    private TextField txtLogFilePath;
    @FXML
    private CheckBox chkOverwrite;    
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnViewLog;
    @FXML
    private Button btnClearLog;

   
    /**
     * The project whose log path is shown and whose log is stopped, restarted, cleared or given a
     * new level; set by setSettings.
     */
    private Project settings;
    private Stage dialogStage;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // populate the combobox with the different logging levels
        cboLoggingLevel.getItems().addAll(Logger.getLevelNames());
        
        // if "None" or no level is selected then disable the "include debug" option
        chkIncludeDebug.disableProperty().bind(
                Bindings.or(
                    Bindings.equal(cboLoggingLevel.valueProperty(), "None"), 
                    Bindings.isNull(cboLoggingLevel.valueProperty()))
        );

        // when the option becomes disabled, deselect the checkbox
        chkIncludeDebug.disableProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Because the box is cleared when it is disabled, OK stores debug inclusion as
                // false whenever the level is "None" or unset.
                if (newValue) chkIncludeDebug.setSelected(false);
            }
        });

    }    
    
    public void setSettings(Project project) {
        settings = project;
        // The path comes from the project, while the other three controls come from the global
        // AppSettings.
        txtLogFilePath.setText(project.getProjectLogFile());
        cboLoggingLevel.setValue(Logger.getLevelName(AppSettings.getInstance().getLogLevel()));
        chkIncludeDebug.setSelected(AppSettings.getInstance().isLogIncDebug());
        chkOverwrite.setSelected(AppSettings.getInstance().isLogOverwriteOption());
    }

    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }
    
    
    @FXML
    private void handleOKButtonClick(ActionEvent event) {
        boolean isChanged = false;
        
        // Each setting is written only when it differs from AppSettings, and isChanged records
        // whether a save is needed.
        if (AppSettings.getInstance().isLogIncDebug() != chkIncludeDebug.isSelected()) {
            AppSettings.getInstance().setLogIncDebug(chkIncludeDebug.isSelected());
            isChanged = true;
        }
        
        if (AppSettings.getInstance().getLogLevel() != Logger.parseLevel(cboLoggingLevel.getValue())) {
            // A null or empty combo value stores LogLevel.NONE; otherwise the parsed level is
            // stored and applied to the project's log before any save.
            if ((cboLoggingLevel.getValue() != null)  &&  (! cboLoggingLevel.getValue().isEmpty()) ) {
                AppSettings.getInstance().setLogLevel(Logger.parseLevel(cboLoggingLevel.getValue()));
            }
            else {
                AppSettings.getInstance().setLogLevel(Logger.LogLevel.NONE);
            }
            settings.getLog().setLevel(AppSettings.getInstance().getLogLevel());
            isChanged = true;
        }
        
        if (AppSettings.getInstance().isLogOverwriteOption() != chkOverwrite.isSelected()) { 
            AppSettings.getInstance().setLogOverwriteOption(chkOverwrite.isSelected());
            isChanged = true;
        }
        
        try {
            // If saving fails, an error is shown but the new values stay in the in-memory
            // AppSettings, and the dialog still closes below.
            if (isChanged) AppSettings.saveGlobalSettings();
        } catch (Exception ex) {
            UI.dialogs.Dialogs.showError(settings, "Unable to Update Settings File", ex);
        }
        
        dialogStage.close();
        
    }

    @FXML
    private void handleCancelButtonClick(ActionEvent event) {
        dialogStage.close();
    }

    @FXML
    private void handleViewLogClick(ActionEvent event) {
        // logClosed records whether this method stopped the log, so finally reactivates it only in
        // that case; a log that was already inactive stays inactive.
        boolean logClosed = false;
        try {
            File file = new File(settings.getProjectLogFile());
            if(settings.getLog().isActive()){
                settings.getLog().stop();
                logClosed = true;
            }
            // The file is checked after the log has been stopped, and only a regular file is
            // opened.
            if (! file.isFile()) {
                Dialogs.showWarning("Cannot open log file", String.format("Log file %s does not exist", file.getAbsoluteFile()));
            }
            else {
                DialogHelper.openFile(file, "Failed to open Log File", "Unable to open the log file %s.\n%s");
                // The calling thread sleeps for three seconds after the open request before
                // finally reactivates the log.
                try { Thread.sleep(3000); } catch (InterruptedException ex) {}                
            }
        } catch (Exception ex) {
            // caused by failure of Desktop module
            UI.dialogs.Dialogs.showError(settings, "Failed to open Log File", 
                    String.format("Unable to open the log file %s.\n%s", 
                            settings.getProjectLogFile(), ex.getMessage()));
        }
        finally{
            //Starts logger again
            if (logClosed) settings.getLog().setActive(true);
        }
    }

    @FXML
    private void handleClearLogClick(ActionEvent event) {
        try {
            // 1 = user confirmed
            if (UI.dialogs.Dialogs.confirmAction("Confirm Clear Log", 
                    "The current contents of the log will be deleted.\n\nDo you want to continue?")
                    == 1 ) {
                // Clears only after confirmAction returns 1; any failure is reported with the log
                // file path and the exception message.
                settings.getLog().clear();
            }
        } catch (Exception ex) {
            UI.dialogs.Dialogs.showError(settings, "Failed to clear Log File", 
                    String.format("Unable to clear the log file %s.\n%s", 
                            settings.getProjectLogFile(), ex.getMessage()));
        }
    }

}
