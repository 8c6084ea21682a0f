/*
 * Shows the execution report history as a table and opens each entry's execution log or its
 * summary report, one summary per tab in the same tab pane. The table shows the entries list of
 * the ReportHistory singleton directly, and a listener on that list rebuilds the grouped count
 * columns whenever it changes. Each summary tab is tagged with its entry under the
 * "HistoryReportEntry" property key. That tag lets a second open request switch to the existing
 * tab, and lets the clear actions find which tabs to close. Instances come from loadInto, since
 * FXML loading creates the controller and runs initialize; setStage supplies the owner passed to
 * the load dialog.
 */
package UI.reports;

import Controls.EditingCheckbox;

import UI.dialogs.DialogHelper;
import UI.dialogs.Dialogs;
import app.execution.Execution;
import mapping.Project;
import migration.report.ReportHistory;
import migration.report.ReportHistory.Entry;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Callback;

public class ExecutionHistoryController implements Initializable {
	@FXML private TableView<Entry>                tblHistoryList;
	@FXML private TableColumn<Entry,String>      colExecutionID;
	@FXML private TableColumn<Entry,String>         colTargetServer;
	@FXML private TableColumn<Entry,String>      colStatus;
	@FXML private TableColumn<Entry,String>      colStartTime;
	@FXML private TableColumn<Entry,String>      colEndTime;
	@FXML private Button                          btnOpenLog;
	@FXML private Button                          btnShowSummary;

	MigrationSummaryController reportController;

	/**
	 * Exposed to callers only as a read-only property and reset to null by clearSelectedEntry; it
	 * is separate from the table's own selection model.
	 */
	private ObjectProperty<Entry> selectedEntry = new SimpleObjectProperty<>();
	/**
	 * Stays null until setStage is called; showLoadDialog hands it to
	 * LoadExecutionReportsController.show as is.
	 */
	private Stage stage = null;
	@FXML private TableColumn<Entry,Boolean> colSelected;
	@FXML private Button btnLoadFromFile;
	@FXML private Button btnClearAll;
	@FXML private Button btnClearChecked;
	private Label noticeLabel;
	private Label hintLabel;
	@FXML private TableColumn<Entry,String> colSourceServer;
	@FXML private TableColumn<Entry,String> colScheduledTime;
	@FXML private TableColumn<Entry,String> colMigrations;
	@FXML private TableColumn<Entry,String> colCreated;
	@FXML private TableColumn<Entry,String> colUpdated;
	@FXML private TableColumn<Entry,String> colSkipped;
	@FXML private TableColumn<Entry,String> colErrors;
	@FXML private TableColumn<Entry,String> colWarnings;
	@FXML private TableColumn<Entry,String> colAttachments;
	@FXML private TableColumn<Entry,String> colAttachMigrated;
	@FXML private TableColumn<Entry,String> colAttachError;
	@FXML private TableColumn<Entry,String> colAttachWarnings;
	@FXML private TableColumn<Entry,String>          colDeletions;
	@FXML private TabPane thReports;
	@FXML private Tab tabExecutionReports;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Must run before the bindings below, because setupColumns replaces the table's items
		// list, and Bindings.isEmpty binds to the list object that getItems returns at that
		// moment.
		setupColumns();

		// Both clear buttons are disabled while the history list is empty.
		this.btnClearAll.disableProperty().bind(Bindings.isEmpty(tblHistoryList.getItems()));
		this.btnClearChecked.disableProperty().bind(Bindings.isEmpty(tblHistoryList.getItems()));

		this.btnShowSummary.disableProperty().bind(tblHistoryList.getSelectionModel().selectedItemProperty().isNull());
		// The log button copies the summary button's disabled state, so both are enabled exactly
		// when a table row is selected.
		this.btnOpenLog.disableProperty().bind(btnShowSummary.disableProperty());

		// Remove the sub-columns (they will be added as needed during runtime)
		tblHistoryList.getColumns().remove(colMigrations);
		tblHistoryList.getColumns().remove(colAttachments);
		tblHistoryList.getColumns().remove(colDeletions);
	}
	public void setStage(Stage s) {
		this.stage=s;
	}

	/**
	 * The FXML root must be a TabPane or the cast fails; it is anchored to all four edges, which
	 * takes effect when parentPane is an AnchorPane.
	 */
	public static ExecutionHistoryController loadInto(Pane parentPane) throws Exception {
		FXMLLoader loader = new FXMLLoader(ExecutionHistoryController.class.getResource("/UI/reports/ExecutionHistoryReports.fxml"));
		TabPane tabPane = loader.load();
		parentPane.getChildren().add(tabPane);
		AnchorPane.setBottomAnchor(tabPane, 0.0);
		AnchorPane.setTopAnchor(tabPane, 0.0);
		AnchorPane.setRightAnchor(tabPane, 0.0);
		AnchorPane.setLeftAnchor(tabPane, 0.0);

		ExecutionHistoryController controller = loader.getController();
		return controller;
	}
	public void setReportController(MigrationSummaryController ctl) {
		this.reportController = ctl;
	}

	/**
	 * Initialize the columns defined for this table view.
	 */
	public void setupColumns() {

		// For identifier "Nightly" and projectVersion 3 this shows "Nightly (v3) [t]", where t is
		// the display form of the timestamp; %d needs an integral projectVersion.
		colExecutionID.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(
				String.format("%s (v%d) [%s]",cellData.getValue().executionIdentifier,cellData.getValue().projectVersion,Execution.toDisplayTimestamp(cellData.getValue().executionTimestamp))
			);
		});
		colTargetServer.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().targetServer);
		});
		colSourceServer.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().sourceServer);
		});
		colStatus.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().status);
		});
		colStartTime.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().startTimestamp);
		});
		colEndTime.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().endTimestamp);
		});
		colScheduledTime.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().scheduledTimestamp);
		});
		// Counter columns show an empty cell instead of zero
		colCreated.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().createCount==0 ? "" :cellData.getValue().createCount);
		});
		colUpdated.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().updateCount==0 ? "" :cellData.getValue().updateCount);
		});
		colSkipped.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().skipCount==0 ? "" :cellData.getValue().skipCount);
		});
		colErrors.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().errorCount==0 ? "" :cellData.getValue().errorCount);
		});
		colWarnings.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().warningCount==0 ? "" :cellData.getValue().warningCount);
		});
		colAttachMigrated.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().attachCount==0 ? "" :cellData.getValue().attachCount);
		});
		colAttachError.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().attachErrorCount==0 ? "" :cellData.getValue().attachErrorCount);
		});
		colAttachWarnings.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().attachWarningCount==0 ? "" :cellData.getValue().attachWarningCount);
		});
		colDeletions.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().deleteCount==0 ? "" :cellData.getValue().deleteCount);
		});
		// The column uses the entry's own selected property, so ticking a box changes the entry
		// itself; countSelected and removeSelected in handleClearChecked work from that state.
		colSelected.setCellValueFactory(cellData->{
			return cellData.getValue().selected;
		});
		colSelected.setCellFactory(new Callback<TableColumn<Entry, Boolean>, TableCell<Entry, Boolean>>() {
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public TableCell call(TableColumn p) {
				// Each cell gets its own EditingCheckbox built around a new CheckBox.
				EditingCheckbox checkbox = new EditingCheckbox(tblHistoryList, new CheckBox());
				checkbox.setTooltip(new Tooltip("To Remove this Report form the table, check the row and select 'Clear Checked'"));
				return checkbox;
			}
		});

		// Only the text columns get row tooltips; installTooltipFactory replaces the column's cell
		// factory, so the counter and checkbox columns keep their defaults.
		installTooltipFactory(colExecutionID);
		installTooltipFactory(colTargetServer);
		installTooltipFactory(colSourceServer);
		installTooltipFactory(colScheduledTime);
		installTooltipFactory(colStartTime);
		installTooltipFactory(colEndTime);
		installTooltipFactory(colStatus);

		// The table shares the singleton's list, so any addition to or removal from ReportHistory
		// updates the rows and fires the listener below.
		tblHistoryList.setItems(ReportHistory.getInstance().getEntries());
		tblHistoryList.getItems().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable o) {
				updateColumnVisibility();
			}
		});
	}

	@FXML private void handleViewLog(ActionEvent event) {
		Entry entry = this.tblHistoryList.getSelectionModel().getSelectedItem();
		if (entry==null) {
			Dialogs.showError("No Execution Selected", "Please Select an entry from the Execution History table");
			return;
		} else {
			// The placeholder gives the error dialog a value to print if building the path throws.
			String logLocation = "<unknown>";
			try {
				// If the path to the log file is recorded with the history record then use it,
				// otherwise build the default log file path
				if (entry.logLocation != null && !entry.logLocation.isEmpty()) logLocation = entry.logLocation;
				else logLocation = Project.getExecutionLogPath(entry.projectLocation, entry.executionTimestamp);

				File file = new File(logLocation);
				// isFile is false both for a missing path and for a directory, and either case
				// shows a warning instead of opening anything.
				if (!file.isFile()) {
					Dialogs.showWarning("Cannot Open Execution Log File", String.format("Log file %s does not exist", file.getAbsoluteFile()));
				}
				else {
					DialogHelper.openFile(file, "Failed to open Execution Log File", "Unable to open the log file %s.\n%s");
				}
			} catch (Exception ex) {
				Dialogs.showError("Failed to open Execution Log File",String.format(
					"Unable to open the log file %s.\n%s",logLocation,ex.getMessage())
				);
			}
		}
	}
	@FXML private void handleViewMigrationSummary(ActionEvent event) {
		Entry entry = this.tblHistoryList.getSelectionModel().getSelectedItem();
		// This repeats the button's disabled binding so that calling the handler with no selection
		// shows an error instead of doing nothing.
		if (entry==null) {
			Dialogs.showError("No Execution Selected", "Please Select an entry from the Execution History table");
			return;
		} else {
			openSummaryReport(entry);
		}
	}

	public ReadOnlyObjectProperty<Entry> selectedEntryProperty() {
		return selectedEntry;
	}
	public void clearSelectedEntry() {
		selectedEntry.setValue(null);
	}

	@FXML private void handleLoadFromFile(ActionEvent event) {
		showLoadDialog();
	}

	public boolean showLoadDialog() {
		try {
			LoadExecutionReportsController controller = LoadExecutionReportsController.show(stage, "Load Execution Reports");
			// showAndWait blocks until the dialog closes; after that a null loaded report means
			// nothing was loaded and the method returns false.
			controller.getStage().showAndWait();
			if (controller.getLoadedReport()==null) return false;
			else {
				// The loaded report is selected in the table and its summary tab is opened or
				// brought forward; any exception in the dialog shows an error and returns false.
				this.tblHistoryList.getSelectionModel().select(controller.getLoadedReport());
				openSummaryReport(controller.getLoadedReport());
				return true;
			}
		} catch (Exception ex) {
			Dialogs.showError("Error While Opening Dialog",ex.getMessage());
			return false;
		}
	}

	@FXML private void handleClearAll(ActionEvent event) {
		// A confirm result of -1 cancels the action and leaves both tabs and history unchanged.
		if (Dialogs.confirm(
			"Confirm Clear Loaded Execution Reports Table",
			"Note that this will not remove the underlying report files, "
			+ "so the reports can still be re-loaded and viewed at a later date.\n\n"
			+ "Do you want to remove all entries form the loaded execution reports table "
			+ "and close all open reports?"
		) == -1) return;

		// Close all open tabs except the table exposing the Execution History Report
		for (Iterator<Tab> iterator = thReports.getTabs().iterator(); iterator.hasNext();) {
			Tab tab = iterator.next();
			if (tab!=tabExecutionReports) {
				// Tabs are removed through the iterator so the list can change during the loop;
				// the identity test keeps only the history table tab.
				iterator.remove();
			}
		}
		// Clearing the history empties the shared table list, which fires the listener and hides
		// all group columns.
		ReportHistory.getInstance().clear();
	}
	@FXML private void handleClearChecked(ActionEvent event) {
		// With zero checked entries the method shows an error and returns before asking for
		// confirmation.
		int selectedEntryCount = ReportHistory.getInstance().countSelected();
		if (selectedEntryCount==0) {
			Dialogs.showError("No Entries Checked","Check one or more entries to remove first");
			return;
		}

		if (Dialogs.confirm(
			"Confirm Clear Selected Loaded Execution Reports Table Entries",
			String.format(
				"Note that this will not remove the underlying report files, "
				+ "so the reports can still be re-loaded and viewed at a later date.\n\n"
				+ "Do you want to remove %s checked %s from the loaded execution reports table "
				+ "and close any related open reports?",selectedEntryCount,selectedEntryCount==1 ? "entry" : "entries"

			)) == -1) return;

		// Close all associated report tabs
		for (Iterator<Tab> iterator = thReports.getTabs().iterator(); iterator.hasNext();) {
			Tab tab = iterator.next();
			// Tabs without the property, such as the history table tab, return null and stay open.
			Entry entry = (Entry) tab.getProperties().get("HistoryReportEntry");
			if (entry!=null && Boolean.TRUE.equals(entry.selected.getValue()) && ReportHistory.getInstance().find(entry)!=null) {
				iterator.remove();
			}
		}

		ReportHistory.getInstance().removeSelected();

	}
	@FXML private void handleTableDblClick(javafx.scene.input.MouseEvent event) {
		// The handler fires on every click, so it acts only on the second click of a double click
		// and only when a row is selected.
		if (event.getClickCount()==2 && tblHistoryList.getSelectionModel().getSelectedItem()!=null) {
			openSummaryReport(tblHistoryList.getSelectionModel().getSelectedItem());
		}
	}

	public void openSummaryReport(Entry hEntry) {
		try {
			if (hEntry!=null) {
				// The summary is the primary CSV, whose path is built from the entry's project
				// location and execution timestamp.
				String summaryReportPath = Project.getPrimaryCsvPath(hEntry.projectLocation,hEntry.executionTimestamp);
				File summaryReportFile = new File(summaryReportPath);
				// canRead is false for both a missing file and an unreadable one; either case
				// shows an error and opens no tab.
				if (!summaryReportFile.canRead()) {
					Dialogs.showError("Cannot open Form Mapping Summary Report File",String.format(
						"The form mapping report file does not exist or cannot be read.\n[%s]",summaryReportPath)
					);
					return;
				}
				// Look for an existing tab for this report, if one exist then switch to it
				for (Tab tab : thReports.getTabs()) {
					Entry entry = (Entry) tab.getProperties().get("HistoryReportEntry");
					// Tabs are matched by object identity, so a different Entry instance for the
					// same execution opens a second tab.
					if (entry!=null && entry==hEntry) {
						thReports.getSelectionModel().select(tab);
						return;
					}
				}

				// No existing tab? Create new pane and tab and open summary report into it
				AnchorPane ap = new AnchorPane();
				// Each tab gets its own summary controller, stored in this local variable, which
				// hides the field of the same name.
				final MigrationSummaryController reportController = MigrationSummaryController.create(ap,this,hEntry);
				reportController.loadSummary(summaryReportFile);

				// The title uses the raw execution timestamp, not the display form used in the
				// execution ID column.
				Tab newTab = new Tab(String.format("%s [%s]",hEntry.executionIdentifier,hEntry.executionTimestamp));
				newTab.getProperties().put("HistoryReportEntry", hEntry);
				newTab.setClosable(true);
				newTab.setContent(ap);
				newTab.getProperties().put("Controller", reportController);
				thReports.getTabs().add(newTab);
				// The closing policy is set again on every new tab: only the selected tab shows a
				// close button.
				thReports.setTabClosingPolicy(TabPane.TabClosingPolicy.SELECTED_TAB);
				thReports.getSelectionModel().select(newTab);
			}
		} catch (Exception ex) {
			// Exceptions from creating the controller or loading the summary are shown as an error
			// dialog and no tab is added.
			Dialogs.showError("Error while Displaying Report",ex.getMessage());
		}
	}
	void installTooltipFactory(TableColumn<Entry,String> col) {
		col.setCellFactory((TableColumn<Entry, String> tableColumn) -> {
			TableCell<Entry, String> cell = new TableCell<Entry, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					this.setText(item);
					if (!(empty|| item==null)) {
						// The row's entry is looked up by cell index in the table's items, so the
						// tooltip always shows the path for the row the cell currently shows.
						Entry entry = this.getTableView().getItems().get(this.getIndex());
						Tooltip tooltip = new Tooltip(
							String.format(
								"Double click to open Form Mapping Summary Report\n\n[%s]",
								Project.getPrimaryCsvPath(entry.projectLocation,entry.executionTimestamp)
							)
						);
						this.setTooltip(tooltip);
					} else {
						// Cells are reused as rows scroll, so empty cells or cells with a null
						// value have their tooltip removed to drop one left over from another row.
						this.setTooltip(null);
					}
				}
			};
			return cell ;
		});
	}
	private void updateColumnVisibility() {
		int totalCreate = 0,totalUpdate = 0, totalSkip = 0, totalErr = 0, totalWarn = 0;
		int totalAMig   = 0, totalAErr   = 0, totalAWarn = 0;
		int totalDelete = 0;
		// How many columns we are using depends on what statistics we have to show
		this.colAttachments.getColumns().clear();
		this.colMigrations.getColumns().clear();
		this.tblHistoryList.getColumns().remove(colAttachments);
		this.tblHistoryList.getColumns().remove(colMigrations);
		this.tblHistoryList.getColumns().remove(colDeletions);

		for (Entry entry:ReportHistory.getInstance().getEntries()) {
			totalCreate += entry.createCount;
			totalUpdate += entry.updateCount;
			totalSkip   += entry.skipCount;
			totalErr    += entry.errorCount;
			totalWarn   += entry.warningCount;
			totalAMig   += entry.attachCount;
			totalAErr   += entry.attachErrorCount;
			totalAWarn  += entry.attachWarningCount;
			totalDelete += entry.deleteCount;
		}
		// Within the migrations group the order is created, updated, errors, warnings, skipped,
		// and only columns with a non-zero total are added.
		if (totalCreate>0) this.colMigrations.getColumns().add(colCreated);
		if (totalUpdate>0) this.colMigrations.getColumns().add(colUpdated);
		if (totalErr>0)    this.colMigrations.getColumns().add(colErrors);
		if (totalWarn>0)   this.colMigrations.getColumns().add(colWarnings);
		if (totalSkip>0)   this.colMigrations.getColumns().add(colSkipped);
		if (totalAMig>0)   this.colAttachments.getColumns().add(colAttachMigrated);
		if (totalAErr>0)   this.colAttachments.getColumns().add(colAttachError);
		if (totalAWarn>0)  this.colAttachments.getColumns().add(colAttachWarnings);
		if (totalCreate+totalUpdate+totalErr+totalSkip+totalWarn>0) {
			// Group columns are added to the end of the table, so they always come after the fixed
			// columns, in the order migrations, attachments, deletions.
			this.tblHistoryList.getColumns().add(this.colMigrations);
		}
		if (totalAMig+totalAErr+totalAWarn>0) {
			this.tblHistoryList.getColumns().add(this.colAttachments);
		}
		if (totalDelete>0) this.tblHistoryList.getColumns().add(this.colDeletions);

		this.colMigrations.setMinWidth(150);
		for (TableColumn column: this.colMigrations.getColumns()) {
			// The 150-pixel group minimum is split among its child columns, with at least 60 each:
			// one child gets 150, two get 75, and three get 60 because 50 is raised. The loop body
			// runs only when there are children, so the division never uses a size of zero.
			column.setMinWidth(Integer.max(150/this.colMigrations.getColumns().size(),60));
		}

		this.colAttachments.setMinWidth(150);
		for (TableColumn column: this.colAttachments.getColumns()) {
			column.setMinWidth(Integer.max(150/this.colAttachments.getColumns().size(),60));
		}

	}
}
