/*
 * Edits a project's business hours one weekday at a time. setProject takes the project's
 * BusinessHours and selects Monday, and the day listener then fills the list with that day's time
 * windows. Add parses the two time fields into a window, and Remove drops the selected window by
 * its row. Each change goes straight into the BusinessHours object, and the list is rebuilt
 * afterwards.
 */
package UI;

import UI.dialogs.Dialogs;

import mapping.BusinessHours;
import mapping.Project;
import mapping.TimeOfDay;
import mapping.TimeWindow;

import java.net.URL;
import java.time.DayOfWeek;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller of the project's business hours: the time windows of each day of the week.
 */
public class BusinessHoursController implements Initializable {

    @FXML
    private ComboBox<DayOfWeek> cboDay;
    @FXML
    private ListView<String> lstWindows;
    @FXML
    private TextField txtStartTime;
    @FXML
    private TextField txtEndTime;

    private Stage stage;
    private BusinessHours hours;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cboDay.getItems().addAll(DayOfWeek.values());
        cboDay.valueProperty().addListener((observable, oldValue, newValue) -> showDay());
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setProject(Project prj) {
        // hours must be set before the day is chosen, because choosing the day fires the listener
        // and showDay reads hours.
        hours = prj.getSettings().getBusinessHours();
        cboDay.setValue(DayOfWeek.MONDAY);
    }

    private void showDay() {
        lstWindows.getItems().clear();
        if (hours != null && cboDay.getValue() != null) {
            for (TimeWindow w : hours.getWindows(cboDay.getValue()))
                lstWindows.getItems().add(String.format("%s - %s", w.start, w.end));
        }
    }

    @FXML
    private void handleAddAction(ActionEvent event) {
        try {
            // A parse failure, blank or missing text, or a rejected window lands in the catch and
            // is shown as an error dialog; the list stays unchanged.
            hours.addWindow(cboDay.getValue(), new TimeWindow(TimeOfDay.parse(txtStartTime.getText().trim()), TimeOfDay.parse(txtEndTime.getText().trim())));
            showDay();
        } catch (Exception ex) {
            Dialogs.showError("Invalid Time Window", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @FXML
    private void handleRemoveAction(ActionEvent event) {
        int index = lstWindows.getSelectionModel().getSelectedIndex();
        if (index >= 0) {
            // showDay builds the rows in getWindows order, so the selected row index points at the
            // same window. The shortened list is then written back with setWindows.
            List<TimeWindow> windows = hours.getWindows(cboDay.getValue());
            windows.remove(index);
            hours.setWindows(cboDay.getValue(), windows);
            showDay();
        }
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        stage.hide();
    }
}
