/*
 * Builds a modal window that summarises a project's execution settings and reports whether the
 * user chose to continue. confirm creates a window-modal Stage owned by the parent, and
 * loadOptions loads the FXML layout into it and fills the options grid with section headers and
 * name/value rows. confirm then hands the stage to the controller so the button handlers can close
 * it, blocks in showAndWait, and returns the flag the handlers set. Any exception while building
 * the window shows a project error and counts as not confirmed.
 */
package UI.execution;

import mapping.AppSettings;
import mapping.Project;

import app.execution.Execution;

import java.net.URL;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import UI.dialogs.Dialogs;

public class ExecutionConfirmationDialog implements Initializable {

    @FXML
    private GridPane pnlOptions;
    @FXML
    private Label lblConfirmation;
    @FXML
    private HBox pnlButtons;
    @FXML
    private Button btnContinue;
    @FXML
    private Button btnCancel;

    /**
     * Stays false unless Continue is pressed, so closing the window any other way makes confirm
     * return false.
     */
    private boolean confirmed = false;
    /**
     * Set by confirm only after loading; both button handlers close through it, so the controller
     * works only when shown via confirm.
     */
    private Stage stage = null;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * The name goes in column 0 and the value in column 1 of the given row; only the name label
     * gets the header style.
     */
    public void addOptionRow(int rowIndex, String name, String value) {
        Label lblHeader = new Label(name);
        Label lblValue = new Label(value);
        pnlOptions.addRow(rowIndex, lblHeader, lblValue);
        lblHeader.getStyleClass().add("blackHeader");
    }

    /**
     * The header label spans both columns, and its 5-pixel top margin separates one section from
     * the previous one.
     */
    public void addHeaderRow(int rowIndex, String name) {
        Label lblHeader = new Label(name);
        pnlOptions.addRow(rowIndex);
        GridPane.setMargin(lblHeader, new Insets(5.0, 0.0, 0.0, 0.0));
        pnlOptions.add(lblHeader, 0, rowIndex, 2, 1);
        lblHeader.getStyleClass().add("largeBlueHeader");
    }

    /**
     * Loads the layout, anchors it to all four edges of parentPane so it fills the window, and
     * fills the grid in section order.
     */
    public static ExecutionConfirmationDialog loadOptions(AnchorPane parentPane, Stage parentStage, 
            Project project, AppSettings settings, String message) throws Exception {
        FXMLLoader loader = new FXMLLoader(ExecutionListController.class.getResource("/UI/Execution/ExecutionProperties.fxml"));
        VBox p = loader.load();
        parentPane.getChildren().add(p);
        AnchorPane.setBottomAnchor(p, 0.0);
        AnchorPane.setTopAnchor(p, 0.0);
        AnchorPane.setRightAnchor(p, 0.0);
        AnchorPane.setLeftAnchor(p, 0.0);

        ExecutionConfirmationDialog controller = loader.getController();
        controller.lblConfirmation.setText(message);
        
        // Rows start at 1 and each add post-increments the counter, so rows stay consecutive even
        // when optional rows are skipped: Project header 1, Name 2, Version 3, Source 4, Target 5,
        // Scheduling header 6.
        int rowCount = 1;

        controller.addHeaderRow(rowCount++, "Project");
        controller.addOptionRow(rowCount++, "   Name:", project.getSettings().getName());
        controller.addOptionRow(rowCount++, "   Project Version:", Integer.toString(project.getSettings().getVersion()));
        controller.addOptionRow(rowCount++, "   Source Server;", project.getSourceServer().getDescription());
        controller.addOptionRow(rowCount++, "   Target Server:", project.getTargetServer().getDescription());

        controller.addHeaderRow(rowCount++, "Scheduling");
        controller.addOptionRow(rowCount++, "   Run Execution:", AppSettings.getScheduleTypeLabel(settings.getScheduleType()));
        // Computed in the target server's time zone; it is shown as the earliest start and is also
        // the base for the latest start below.
        ZonedDateTime nextExecTime = Execution.calculateNextExecution(project.getTargetServer().getTimeZone(), settings);
        // The earliest start row appears only for specific-time schedules.
        if (settings.getScheduleType() == AppSettings.ScheduleType.SPECIFICTIME) {
            controller.addOptionRow(rowCount++, "   Earliest Start:", Execution.formatTimestamp(nextExecTime));
        }
        // The latest start row appears whenever a latest time is set, whatever the schedule type.
        if (settings.getSchLatestTime() != null) {
            controller.addOptionRow(rowCount++, "   Latest Start:", 
                    Execution.formatTimestamp(Execution.calculateLatestExecution(project.getTargetServer().getTimeZone(), settings, nextExecTime)));
        }
        // The dependency row is skipped when the project name is null or empty.
        if (settings.getSchDepProject() != null && !settings.getSchDepProject().isEmpty()) {
            controller.addOptionRow(rowCount++, "   Execute After:", settings.getSchDepProject());
        }
        controller.addOptionRow(rowCount++, "   Priority:", AppSettings.getPriorityLabel(settings.getPriority()));

        // The Variables section appears only when at least one variable exists, with one row per
        // entry in the map's iteration order.
        if (settings.getVariables().size() > 0) {
            controller.addHeaderRow(rowCount++, "Variables");
            for (Map.Entry<String, String> e : settings.getVariables().entrySet()) {
                controller.addOptionRow(rowCount++, String.format("   %s:", e.getKey()), e.getValue());
            }
        }
        
        int targetServerType = project.getTargetServer().getType();
        int sourceServerType = project.getSourceServer().getType();

        controller.addHeaderRow(rowCount++, "Migration Options");
        controller.addOptionRow(rowCount++, "   Migration Method:", settings.getMigrateMethodLabel(targetServerType));
        // The business-rules and sys ID rows are considered only for target type 1, and the sys ID
        // row also needs source type 1; either row is dropped when its label is null.
        if (targetServerType == 1) {
            String migOpt1 = settings.getMigrateOptionLabel(targetServerType, 0);
            String migOpt2 = settings.getMigrateOptionLabel(targetServerType, 1);

            if (migOpt1 != null) {
                controller.addOptionRow(rowCount++, "   Run Business Rules:", migOpt1);
            }
            if (sourceServerType == 1 && migOpt2 != null) {
                controller.addOptionRow(rowCount++, "   Migrate Sys ID's:", migOpt2);
            }
        }
        controller.addOptionRow(rowCount++, "   New Record Action:", settings.getCreateOptionLabel());
        controller.addOptionRow(rowCount++, "   Existing Record Action:", settings.getUpdateOptionLabel());

        // This is the same controller that was filled above.
        return loader.getController();
    }

    public static boolean confirm(Stage parentStage, String title, Project project, AppSettings settings, String message) {
        try {
            Stage stage = new Stage();
            AnchorPane p = new AnchorPane();
            Scene scene = new Scene(p);
            stage.setScene(scene);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(parentStage);
            stage.setTitle(title);
            ExecutionConfirmationDialog dlgController = loadOptions(p, stage, project, settings, message);
            // This must be set before showAndWait, because the handlers close the window through
            // it.
            dlgController.stage = stage;
            // Blocks until a button handler closes the stage.
            stage.showAndWait();
            return dlgController.confirmed;
        } catch (Exception ex) {
            // A failure to load or fill the window is reported and treated as a refusal.
            Dialogs.showProjectError(project, "Error Showing Execution Confirmation", ex.getMessage());
            return false;
        }
    }

    @FXML
    private void handleContinueAction(ActionEvent event) {
        confirmed = true;
        stage.close();
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        confirmed = false;
        stage.close();
    }
}
