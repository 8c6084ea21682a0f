/*
 * Edits four named report filters (Server, Type, Location and Value) through check boxes, operator
 * combo boxes, text fields and two radio buttons. loadFilters must run before the dialog is shown:
 * it fills the operator lists and copies each given filter, or a default when one is missing, into
 * the controls and into filtersByName. Apply rebuilds all four filters from the controls and
 * closes the dialog, and Clear resets them to defaults. The caller reads the result through
 * getFilters after the stage closes.
 */
package UI.difference;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import migration.report.difference.Filter;
import UI.dialogs.Dialogs;

public class FilterDialog implements Initializable {

	/**
	 * Working set of filters, keyed by each filter's name; getFilters hands out this map itself.
	 */
	private final Map<String, Filter> filtersByName = new HashMap<>();

	private Stage stage = null;

	public DifferenceReportController owner;

	@FXML private ComboBox<String> cboTypeOperator;
	@FXML private TextField txtTypeFilter;

	@FXML private ComboBox<String> cboLocationOperator;
	@FXML private TextField txtLocationFilter;

	@FXML private ComboBox<String> cboValueOperator;
	@FXML private TextField txtValueFilter;

	@FXML private CheckBox chkType;
	@FXML private CheckBox chkLocation;
	@FXML private CheckBox chkValue;
	@FXML private CheckBox chkServer;
	@FXML private RadioButton optSource;
	@FXML private RadioButton optTarget;

	@FXML private Button btnApply;
	@FXML private Button btnClear;
	@FXML private Button btnClose;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Each input is enabled only while its check box is ticked; the text fields follow their
		// combo box, so they share that check box's state.
		optSource.disableProperty().bind(Bindings.not(chkServer.selectedProperty()));
		optTarget.disableProperty().bind(Bindings.not(chkServer.selectedProperty()));

		cboTypeOperator.disableProperty().bind(Bindings.not(chkType.selectedProperty()));
		cboLocationOperator.disableProperty().bind(Bindings.not(chkLocation.selectedProperty()));
		cboValueOperator.disableProperty().bind(Bindings.not(chkValue.selectedProperty()));

		txtTypeFilter.disableProperty().bind(cboTypeOperator.disableProperty());
		txtLocationFilter.disableProperty().bind(cboLocationOperator.disableProperty());
		txtValueFilter.disableProperty().bind(cboValueOperator.disableProperty());

		// Apply, and Clear through the next binding, stay disabled while no filter check box is
		// ticked.
		btnApply.disableProperty().bind(
				Bindings.not(
						chkServer.selectedProperty().or(chkType.selectedProperty())
								.or(chkLocation.selectedProperty()).or(chkValue.selectedProperty())
				));
		btnClear.disableProperty().bind(btnApply.disableProperty());
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public void loadFilters(Map<String, Filter> filters) throws Exception {
		filtersByName.clear();

		// All three combo boxes share one item list, which holds the operators from Filter.
		cboTypeOperator.setItems(FXCollections.observableArrayList(Filter.OPERATORS));
		cboLocationOperator.setItems(cboTypeOperator.getItems());
		cboValueOperator.setItems(cboTypeOperator.getItems());

		Filter filter = filters.get("Server");
		// A missing entry falls back to a Filter built from just its name, so each group of
		// controls still gets values.
		if (filter == null) filter = new Filter("Server");
		chkServer.setSelected(filter.enabled);
		// Only the exact value SOURCE selects the source radio button; any other value selects
		// target.
		if (filter.value.equals("SOURCE")) optSource.setSelected(true);
		else optTarget.setSelected(true);
		filtersByName.put(filter.name, filter);

		filter = filters.get("Type");
		if (filter == null) filter = new Filter("Type");
		chkType.setSelected(filter.enabled);
		cboTypeOperator.setValue(filter.operator);
		txtTypeFilter.setText(filter.value);
		filtersByName.put(filter.name, filter);

		filter = filters.get("Location");
		if (filter == null) filter = new Filter("Location");
		chkLocation.setSelected(filter.enabled);
		cboLocationOperator.setValue(filter.operator);
		txtLocationFilter.setText(filter.value);
		filtersByName.put(filter.name, filter);

		filter = filters.get("Value");
		if (filter == null) filter = new Filter("Value");
		chkValue.setSelected(filter.enabled);
		cboValueOperator.setValue(filter.operator);
		txtValueFilter.setText(filter.value);
		filtersByName.put(filter.name, filter);
	}

	@FXML private void handleApplyAction(ActionEvent event) {
		try {
			// Server always uses the is operator, and its value records which radio button is
			// selected.
			filtersByName.put("Server", new Filter(
					"Server", "is", (optSource.isSelected() ? "SOURCE" : "TARGET"), chkServer.isSelected()));
			filtersByName.put("Type", new Filter("Type", cboTypeOperator.getValue(), txtTypeFilter.getText(), chkType.isSelected()));
			filtersByName.put("Location", new Filter("Location", cboLocationOperator.getValue(), txtLocationFilter.getText(), chkLocation.isSelected()));
			filtersByName.put("Value", new Filter("Value", cboValueOperator.getValue(), txtValueFilter.getText(), chkValue.isSelected()));

			// The stage closes only after all four puts succeed, so an exception leaves the dialog
			// open with the error shown.
			this.stage.close();
		} catch (Exception ex) {
			Dialogs.showError("Invalid Filter Settings", ex.getMessage());
		}
	}

	@FXML private void handleClearAction(ActionEvent event) {
		// Emptying the map first means loadFilters, which receives this same map, stores defaults
		// for all four names.
		filtersByName.clear();
		try {
			loadFilters(filtersByName);
		} catch (Exception ex) {
			Dialogs.showError("Failed to Clear Filters", ex.getMessage());
		}
		this.stage.close();
	}

	@FXML private void handleCloseAction(ActionEvent event) {
		this.stage.close();
	}


	public Map<String, Filter> getFilters() {
		return filtersByName;
	}
}
