package UI.reports;

import Controls.EditingCheckbox;

import UI.dialogs.Dialogs;
import app.execution.Execution;
import mapping.Project;
import migration.report.ReportHistory;
import migration.report.ReportHistory.HistoryEntry;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
	@FXML private TableView<HistoryEntry>                tblHistoryList;
	@FXML private TableColumn<HistoryEntry,String>      colExecutionID;
	@FXML private TableColumn<HistoryEntry,String>         colTargetServer;
	@FXML private TableColumn<HistoryEntry,String>      colStatus;
	@FXML private TableColumn<HistoryEntry,String>      colStartTime;
	@FXML private TableColumn<HistoryEntry,String>      colEndTime;
	@FXML private Button                          btnOpenLog;
	@FXML private Button                          btnShowSummary;

	MigrationSummaryController reportController;

	private ObjectProperty<HistoryEntry> selectedEntry = new SimpleObjectProperty<>();
	private Stage stage = null;
	@FXML private TableColumn<HistoryEntry,Boolean> colSelected;
	@FXML private Button btnLoadFromFile;
	@FXML private Button btnClearAll;
	@FXML private Button btnClearChecked;
	private Label noticeLabel;
	private Label hintLabel;
	@FXML private TableColumn<HistoryEntry,String> colSourceServer;
	@FXML private TableColumn<HistoryEntry,String> colScheduledTime;
	@FXML private TableColumn<HistoryEntry,String> colMigrations;
	@FXML private TableColumn<HistoryEntry,String> colCreated;
	@FXML private TableColumn<HistoryEntry,String> colUpdated;
	@FXML private TableColumn<HistoryEntry,String> colSkipped;
	@FXML private TableColumn<HistoryEntry,String> colErrors;
	@FXML private TableColumn<HistoryEntry,String> colWarnings;
	@FXML private TableColumn<HistoryEntry,String> colAttachments;
	@FXML private TableColumn<HistoryEntry,String> colAttachMigrated;
	@FXML private TableColumn<HistoryEntry,String> colAttachError;
	@FXML private TableColumn<HistoryEntry,String> colAttachWarnings;
	@FXML private TableColumn<HistoryEntry,String>          colDeletions;
	@FXML private TabPane thReports;
	@FXML private Tab tabExecutionReports;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		setupColumns();

		this.btnClearAll.disableProperty().bind(Bindings.isEmpty(tblHistoryList.getItems()));
		this.btnClearChecked.disableProperty().bind(Bindings.isEmpty(tblHistoryList.getItems()));

		this.btnShowSummary.disableProperty().bind(tblHistoryList.getSelectionModel().selectedItemProperty().isNull());
		this.btnOpenLog.disableProperty().bind(btnShowSummary.disableProperty());

		// Remove the sub-columns (they will be added as needed during runtime)
		tblHistoryList.getColumns().remove(colMigrations);
		tblHistoryList.getColumns().remove(colAttachments);
		tblHistoryList.getColumns().remove(colDeletions);
	}
	public void setStage(Stage s) {
		this.stage=s;
	}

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

		colExecutionID.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(
				String.format("%s (v%d) [%s]",cellData.getValue().name,cellData.getValue().version,Execution.toDisplayTimestamp(cellData.getValue().timestamp))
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
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().startTime);
		});
		colEndTime.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().endTime);
		});
		colScheduledTime.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper<String>(cellData.getValue().scheduledTime);
		});
		// Counter columns show an empty cell instead of zero
		colCreated.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().created==0 ? "" :cellData.getValue().created);
		});
		colUpdated.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().updated==0 ? "" :cellData.getValue().updated);
		});
		colSkipped.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().skipped==0 ? "" :cellData.getValue().skipped);
		});
		colErrors.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().errors==0 ? "" :cellData.getValue().errors);
		});
		colWarnings.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().warnings==0 ? "" :cellData.getValue().warnings);
		});
		colAttachMigrated.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().attachMigrated==0 ? "" :cellData.getValue().attachMigrated);
		});
		colAttachError.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().attachErrors==0 ? "" :cellData.getValue().attachErrors);
		});
		colAttachWarnings.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().attachWarnings==0 ? "" :cellData.getValue().attachWarnings);
		});
		colDeletions.setCellValueFactory(cellData -> {
			return new ReadOnlyObjectWrapper(cellData.getValue().deletions==0 ? "" :cellData.getValue().deletions);
		});
		colSelected.setCellValueFactory(cellData->{
			return cellData.getValue().selected;
		});
		colSelected.setCellFactory(new Callback<TableColumn<HistoryEntry, Boolean>, TableCell<HistoryEntry, Boolean>>() {
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public TableCell call(TableColumn p) {
				EditingCheckbox checkbox = new EditingCheckbox(tblHistoryList, new CheckBox());
				checkbox.setTooltip(new Tooltip("To Remove this Report form the table, check the row and select 'Clear Checked'"));
				return checkbox;
			}
		});

		installTooltipFactory(colExecutionID);
		installTooltipFactory(colTargetServer);
		installTooltipFactory(colSourceServer);
		installTooltipFactory(colScheduledTime);
		installTooltipFactory(colStartTime);
		installTooltipFactory(colEndTime);
		installTooltipFactory(colStatus);

		tblHistoryList.setItems(ReportHistory.getInstance().getEntries());
		tblHistoryList.getItems().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable o) {
				updateColumnVisibility();
			}
		});
	}

	@FXML private void handleViewLog(ActionEvent event) {
		HistoryEntry entry = this.tblHistoryList.getSelectionModel().getSelectedItem();
		if (entry==null) {
			Dialogs.showError("No Execution Selected", "Please Select an entry from the Execution History table");
			return;
		} else {
			String logLocation = "<unknown>";
			try {
				// If the path to the log file is recorded with the history record then use it,
				// otherwise build the default log file path
				if (entry.logPath != null && !entry.logPath.isEmpty()) logLocation = entry.logPath;
				else logLocation = Project.getExecutionLogPath(entry.projectPath, entry.timestamp);

				File file = new File(logLocation);
				if (!file.isFile()) {
					Dialogs.showWarning("Cannot Open Execution Log File", String.format("Log file %s does not exist", file.getAbsoluteFile()));
				}
				else {
					Desktop.getDesktop().open(file);
				}
			} catch (IOException ex) {
				Dialogs.showError("Failed to open Execution Log File",String.format(
					"Unable to open the log file %s.\n%s",logLocation,ex.getMessage())
				);
			}
		}
	}
	@FXML private void handleViewMigrationSummary(ActionEvent event) {
		HistoryEntry entry = this.tblHistoryList.getSelectionModel().getSelectedItem();
		if (entry==null) {
			Dialogs.showError("No Execution Selected", "Please Select an entry from the Execution History table");
			return;
		} else {
			openSummaryReport(entry);
		}
	}

	public ReadOnlyObjectProperty<HistoryEntry> selectedEntryProperty() {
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
			controller.getStage().showAndWait();
			if (controller.getLoadedReport()==null) return false;
			else {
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
		if (Dialogs.confirm(
			"Confirm Clear Loaded Execution Reports Table",
			"Note that this will not remove the underlying report files, "
			+ "so the reports can still be re-loaded and viewed at a later date.\n\n"
			+ "Do you want to remove all entries form the loaded execution reports table "
			+ "and close all open reports?"
		) == 0) return;

		// Close all open tabs except the table exposing the Execution History Report
		for (Iterator<Tab> iterator = thReports.getTabs().iterator(); iterator.hasNext();) {
			Tab tab = iterator.next();
			if (tab!=tabExecutionReports) {
				iterator.remove();
			}
		}
		ReportHistory.getInstance().clear();
	}
	@FXML private void handleClearChecked(ActionEvent event) {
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

			)) == 0) return;

		// Close all associated report tabs
		for (Iterator<Tab> iterator = thReports.getTabs().iterator(); iterator.hasNext();) {
			Tab tab = iterator.next();
			HistoryEntry entry = (HistoryEntry) tab.getProperties().get("HistoryReportEntry");
			if (entry!=null && ReportHistory.getInstance().find(entry)!=null) {
				iterator.remove();
			}
		}

		ReportHistory.getInstance().removeSelected();

	}
	@FXML private void handleTableDblClick(javafx.scene.input.MouseEvent event) {
		if (event.getClickCount()==2 && tblHistoryList.getSelectionModel().getSelectedItem()!=null) {
			openSummaryReport(tblHistoryList.getSelectionModel().getSelectedItem());
		}
	}

	public void openSummaryReport(HistoryEntry hEntry) {
		try {
			if (hEntry!=null) {
				String summaryReportPath = Project.getPrimaryCsvPath(hEntry.projectPath,hEntry.timestamp);
				File summaryReportFile = new File(summaryReportPath);
				if (!summaryReportFile.canRead()) {
					Dialogs.showError("Cannot open Form Mapping Summary Report File",String.format(
						"The form mapping report file does not exist or cannot be read.\n[%s]",summaryReportPath)
					);
					return;
				}
				// Look for an existing tab for this report, if one exist then switch to it
				for (Tab tab : thReports.getTabs()) {
					HistoryEntry entry = (HistoryEntry) tab.getProperties().get("HistoryReportEntry");
					if (entry!=null && entry==hEntry) {
						thReports.getSelectionModel().select(tab);
						return;
					}
				}

				// No existing tab? Create new pane and tab and open summary report into it
				AnchorPane ap = new AnchorPane();
				final MigrationSummaryController reportController = MigrationSummaryController.create(ap,this,hEntry);
				reportController.loadSummary(summaryReportFile);

				Tab newTab = new Tab(String.format("%s [%s]",hEntry.name,hEntry.timestamp));
				newTab.getProperties().put("HistoryReportEntry", hEntry);
				newTab.setClosable(true);
				newTab.setContent(ap);
				newTab.getProperties().put("Controller", reportController);
				thReports.getTabs().add(newTab);
				thReports.setTabClosingPolicy(TabPane.TabClosingPolicy.SELECTED_TAB);
				thReports.getSelectionModel().select(newTab);
			}
		} catch (Exception ex) {
			Dialogs.showError("Error while Displaying Report",ex.getMessage());
		}
	}
	void installTooltipFactory(TableColumn<HistoryEntry,String> col) {
		col.setCellFactory((TableColumn<HistoryEntry, String> tableColumn) -> {
			TableCell<HistoryEntry, String> cell = new TableCell<HistoryEntry, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					this.setText(item);
					if (!(empty|| item==null)) {
						HistoryEntry entry = this.getTableView().getItems().get(this.getIndex());
						Tooltip tooltip = new Tooltip(
							String.format(
								"Double click to open Form Mapping Summary Report\n\n[%s]",
								Project.getPrimaryCsvPath(entry.projectPath,entry.timestamp)
							)
						);
						this.setTooltip(tooltip);
					} else {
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

		for (HistoryEntry entry:ReportHistory.getInstance().getEntries()) {
			totalCreate += entry.created;
			totalUpdate += entry.updated;
			totalSkip   += entry.skipped;
			totalErr    += entry.errors;
			totalWarn   += entry.warnings;
			totalAMig   += entry.attachMigrated;
			totalAErr   += entry.attachErrors;
			totalAWarn  += entry.attachWarnings;
			totalDelete += entry.deletions;
		}
		if (totalCreate>0) this.colMigrations.getColumns().add(colCreated);
		if (totalUpdate>0) this.colMigrations.getColumns().add(colUpdated);
		if (totalErr>0)    this.colMigrations.getColumns().add(colErrors);
		if (totalWarn>0)   this.colMigrations.getColumns().add(colWarnings);
		if (totalSkip>0)   this.colMigrations.getColumns().add(colSkipped);
		if (totalAMig>0)   this.colAttachments.getColumns().add(colAttachMigrated);
		if (totalAErr>0)   this.colAttachments.getColumns().add(colAttachError);
		if (totalAWarn>0)  this.colAttachments.getColumns().add(colAttachWarnings);
		if (totalCreate+totalUpdate+totalErr+totalSkip+totalWarn>0) {
			this.tblHistoryList.getColumns().add(this.colMigrations);
		}
		if (totalAMig+totalAErr+totalAWarn>0) {
			this.tblHistoryList.getColumns().add(this.colAttachments);
		}
		if (totalDelete>0) this.tblHistoryList.getColumns().add(this.colDeletions);

		this.colMigrations.setMinWidth(150);
		for (TableColumn column: this.colMigrations.getColumns()) {
			column.setMinWidth(Integer.max(150/this.colMigrations.getColumns().size(),60));
		}

		this.colAttachments.setMinWidth(150);
		for (TableColumn column: this.colAttachments.getColumns()) {
			column.setMinWidth(Integer.max(150/this.colAttachments.getColumns().size(),60));
		}

	}
}
