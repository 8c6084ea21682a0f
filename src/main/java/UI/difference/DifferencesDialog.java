/*
 * Shows a list of Difference rows in one lazily built, undecorated popup window that hides itself
 * as soon as it loses focus. The static show method gets the shared controller through
 * getInstance, which loads the FXML once and keeps the controller the loader created. populate
 * then swaps in the rows and title and resizes the window before the stage is shown. The FXML
 * loader calls initialize during load, and there each column's cell factory is wired to read one
 * property of the Difference in its row.
 */
package UI.difference;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import app.form.FieldDef;
import migration.report.difference.Difference;

public class DifferencesDialog implements Initializable {

	/**
	 * Shared controller; it stays null until the first load succeeds, so a failed load is tried
	 * again on the next call.
	 */
	private static DifferencesDialog instance = null;

	private Stage stage;

	@FXML private Label lblTitle;

	@FXML private TableView<Difference> tblDifference;
	@FXML private TableColumn<Difference, FieldDef> colField;
	@FXML private TableColumn<Difference, String> colType;
	@FXML private TableColumn<Difference, String> colSource;
	@FXML private TableColumn<Difference, String> colTarget;

	public static DifferencesDialog getInstance() throws Exception {
		if (instance == null) {
			FXMLLoader loader = new FXMLLoader(DifferencesDialog.class.getResource("/UI/reports/difference/DifferencesPopup.fxml"));
			Stage stage = new Stage();
			// initStyle and initModality must run before the stage is ever shown, which holds
			// because this block runs once, before any show.
			stage.initStyle(StageStyle.UNDECORATED);
			Parent root = loader.load();

			DifferencesDialog dlgController = loader.getController();

			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.initModality(Modality.WINDOW_MODAL);

			dlgController.setStage(stage);
			instance = dlgController;
		}
		return instance;
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Difference, String>,
				ObservableValue<String>>() {
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Difference, String> t) {
				return t.getValue().typeProperty();
			}
		});
		colSource.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Difference, String>,
				ObservableValue<String>>() {
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Difference, String> t) {
				return t.getValue().sourceProperty();
			}
		});
		colTarget.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Difference, String>,
				ObservableValue<String>>() {
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Difference, String> t) {
				return t.getValue().targetProperty();
			}
		});
		colField.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Difference, FieldDef>, ObservableValue<FieldDef>>() {
			public ObservableValue<FieldDef> call(TableColumn.CellDataFeatures<Difference, FieldDef> t) {
				return t.getValue().fieldProperty();
			}
		});
	}

	public static void show(String title, ObservableList<Difference> differences) throws Exception {
		DifferencesDialog dlgController = getInstance();
		dlgController.populate(title, differences);
		dlgController.stage.show();
	}

	private void setStage(Stage stage) {
		this.stage = stage;

		// Hiding on focus loss closes the popup when the user clicks elsewhere; the next show
		// reuses the same stage.
		this.stage.focusedProperty().addListener(
				(observable, wasFocused, isNowFocused) -> {
					if (!isNowFocused) {
						this.stage.hide();
					}
				});
	}

	private void populate(String title, ObservableList<Difference> results) {
		// The table uses the caller's list directly, so later changes to that list appear in the
		// table.
		tblDifference.setItems(results);
		lblTitle.setText(title);
		// The height fits between 2 and 10 rows at 24 px each, plus 30: 0 rows gives 78, 5 rows
		// gives 150, and 25 rows gives 270, with the rest scrolling.
		tblDifference.setPrefHeight(30 + 24 * (results.size() < 2 ? 2 : results.size() > 10 ? 10 : results.size()));
		// sizeToScene makes the undecorated window follow the new table height.
		stage.sizeToScene();
	}

}
