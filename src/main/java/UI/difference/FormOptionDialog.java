/*
 * Asks how target forms mapped to differently named source forms should appear in the report,
 * offering three choices held as MappingOption. The caller sets the stage and message, shows the
 * dialog, and after it closes reads getSelection, which is null after Cancel.
 */
package UI.difference;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import UI.dialogs.Dialogs;

public class FormOptionDialog  implements Initializable {

	private Stage stage;

	@FXML private Label lblMessage;
	@FXML private RadioButton optSameName;
	@FXML private RadioButton optMappedForm;
	@FXML private RadioButton optDoNotAdd;
	@FXML private Button btnOK;
	@FXML private Button btnCancel;
	@FXML private ToggleGroup grpOptions;

	public enum MappingOption {
		SAME_NAME_SOURCE,
		MAPPED_SOURCE,
		DO_NOT_ADD
	}
	private MappingOption selection = null;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// OK stays disabled until one of the radio buttons in the group is selected.
		btnOK.disableProperty().bind(
				grpOptions.selectedToggleProperty().isNull());
	}

	public void setMessage(int formCount) {
		StringBuilder str = new StringBuilder(200);
		// Only a count of exactly one gets the singular wording; any other count, zero included,
		// uses the plural sentence.
		if (formCount == 1) {
			str.append("One target form is mapped to a source form of a different name.\n");
		} else {
			str.append(formCount).append(" target forms are mapped to a source form of a different name.\n");
		}
		str.append("Please select how you want to configure these forms in the report.");
		lblMessage.setText(str.toString());
	}

	@FXML private void handleOKAction(ActionEvent event) {
		// A button id that is not an enum constant makes valueOf throw, which skips close and
		// shows the error instead.
		try {
			if (grpOptions.getSelectedToggle() == null) {
				Dialogs.showError("No Option Selected", "Please select one of the otions above");
			} else {
				// the radio button ids match the enum constant names
				selection = MappingOption.valueOf(((RadioButton)grpOptions.getSelectedToggle()).getId());
			}
			this.stage.close();
		} catch (Exception ex) {
			Dialogs.showError("Unexpected Error", ex.getMessage());
		}
	}

	@FXML private void handleCancelAction(ActionEvent event) {
		this.selection = null;
		stage.close();
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public MappingOption getSelection() {
		return selection;
	}
}
