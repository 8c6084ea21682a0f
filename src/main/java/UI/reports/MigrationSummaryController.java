/*
 * Builds a per-mapping summary of one migration execution in a JavaFX table from a 14-field CSV
 * report, and opens each mapping's detailed report in a new tab. create loads the FXML view, fills
 * the parent pane with it and stores the history entry; loadSummary then reads the file into the
 * shared rows list that initialize bound to the table, and hides count columns whose totals are
 * zero. The entry's project location and execution timestamp, combined with a row identifier, give
 * the report path used for tooltips, enabling the button and opening tabs.
 */
package UI.reports;

import mapping.Project;
import migration.report.ReportHistory;
import diagnostics.CsvReader;
import UI.dialogs.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Controller for the execution report view; its fields marked FXML are injected by FXMLLoader
 * before initialize runs.
 */
public class MigrationSummaryController implements Initializable {
    @FXML private AnchorPane pnlMain;
    @FXML private TableView<MappingSummary> tblSummary;
    @FXML private TableColumn<MappingSummary, String> colIdentifier;
    @FXML private TableColumn<MappingSummary, String> colSource;
    @FXML private TableColumn<MappingSummary, String> colTarget;
    @FXML private TableColumn<MappingSummary, Integer> colMigrations;
    @FXML private TableColumn<MappingSummary, Integer> colCreated;
    @FXML private TableColumn<MappingSummary, Integer> colUpdated;
    @FXML private TableColumn<MappingSummary, Integer> colSkipped;
    @FXML private TableColumn<MappingSummary, Integer> colErrors;
    @FXML private TableColumn<MappingSummary, Integer> colWarnings;
    @FXML private TableColumn<MappingSummary, Integer> colAttachments;
    @FXML private TableColumn<MappingSummary, Integer> colAttachMigrated;
    @FXML private TableColumn<MappingSummary, Integer> colAttachError;
    @FXML private TableColumn<MappingSummary, Integer> colAttachWarnings;
    @FXML private TableColumn<MappingSummary, Integer> colDeletions;
    @FXML private HBox hBarButtons;
    @FXML private Button btnViewMigrationReport;
    @FXML private TabPane thExecutionReports;
    @FXML private Tab tabSummary;
    /**
     * Backing list of the table, set as its items in bindColumns, so clearing and adding here
     * updates the view directly; adjustColumns totals over it.
     */
    private ObservableList<MappingSummary> rows = FXCollections.observableArrayList();
    private ExecutionHistoryController parentController = null;
    /**
     * Set by create after the FXML load, so it is null during initialize; hasReportFile turns the
     * resulting exception into false.
     */
    private ReportHistory.Entry context;
    private Stage stage;

    public void initialize(URL url, ResourceBundle rb){
        bindColumns();

        // Keeps the view button usable only for a selected row whose report file can be read;
        // clearing the selection passes null and disables it.
        tblSummary.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            btnViewMigrationReport.setDisable((newValue == null) || !hasReportFile(context, newValue.identifier));
        });
    }


    /**
     * An unreadable file only shows a dialog and leaves the current rows and columns untouched;
     * failure to open the reader propagates, while errors while parsing records are reported
     * inside readSummaryFile, after which adjustColumns still runs on the rows read so far.
     */
    public void loadSummary(File reportFile) throws Exception{
        if(!reportFile.canRead()){
            Dialogs.showError("Unable to read file", String.format("The migraion summary report file does not exist or cannot be read\n[%s]",reportFile.getPath()));
            return;
        }

        try{
            readSummaryFile(reportFile);
            adjustColumns();
            // Set after adjustColumns, which gives both groups a minimum width of 150, so their
            // preferred width matches that minimum.
            colMigrations.setPrefWidth(150.0);
            colAttachments.setPrefWidth(150.0);

        }catch (Exception ex){
            throw ex;
        }
    }


    /**
     * FXML loading already calls initialize, so columns are bound before parentController and
     * context are assigned; the four zero anchors make the loaded pane fill the parent.
     */
    public static MigrationSummaryController create(Pane parentPane, ExecutionHistoryController parentController, ReportHistory.Entry entry) throws Exception {
        FXMLLoader loader = new FXMLLoader(ExecutionHistoryController.class.getResource("/UI/reports/ExecutionReport.fxml"));
        AnchorPane pane = loader.load();
        parentPane.getChildren().add(pane);
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);

        MigrationSummaryController controller = loader.getController();
        controller.parentController = parentController;
        controller.context = entry;

        return loader.getController();
    }


    /**
     * Skips one header record, then groups only consecutive records with the same identifier
     * (field 1) into one row, taking the source and target form from fields 2 and 3 of the first
     * record; e.g. identifiers A, A, B, A give three rows: A with two records summed, B, then A
     * again.
     */
    private void readSummaryFile(File filePath) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        rows.clear();

        try {

            // Skip the header record
            CsvReader.readRecord(reader, 14);

            // Placeholder with an empty identifier that is never added to rows; leading records
            // whose identifier is empty are summed into it and so never shown.
            MappingSummary currentEntry = new MappingSummary("", "", "");
            String[] values;
            while ((values = CsvReader.readRecord(reader, 14)) != null) {
                if(!currentEntry.identifier.equals(values[1])){
                    currentEntry = new MappingSummary(values[1], values[2], values[3]);
                    rows.add(currentEntry);
                }

                // Each count is parsed on its own, so a blank, non-numeric or missing field adds
                // nothing without losing the other counts; e.g. created fields "3", "", "2" across
                // one run sum to 5.
                try{currentEntry.created = currentEntry.created + Integer.valueOf(values[5]);}catch (Exception ignored){}
                try{currentEntry.updated = currentEntry.updated + Integer.valueOf(values[6]);}catch (Exception ignored){}
                try{currentEntry.skipped = currentEntry.skipped + Integer.valueOf(values[7]);}catch (Exception ignored){}
                try{currentEntry.errors = currentEntry.errors + Integer.valueOf(values[8]);}catch (Exception ignored){}
                try{currentEntry.warnings = currentEntry.warnings + Integer.valueOf(values[9]);}catch (Exception ignored){}

                try{currentEntry.attachMigrated = currentEntry.attachMigrated + Integer.valueOf(values[10]);}catch (Exception ignored){}
                try{currentEntry.attachErrors = currentEntry.attachErrors + Integer.valueOf(values[11]);}catch (Exception ignored){}
                try{currentEntry.attachWarnings = currentEntry.attachWarnings + Integer.valueOf(values[12]);}catch (Exception ignored){}
                try{currentEntry.deletions = currentEntry.deletions + Integer.valueOf(values[13]);}catch (Exception ignored){}
            }
        } catch (Exception ex) {
            // Any other error stops reading and is shown in a dialog instead of being thrown; rows
            // added before it stay in the table.
            Dialogs.showError(null, "Failed to load report data", ex);
            return;
        } finally {
            // Runs on the early return from the catch block as well, so the reader is closed on
            // every path once the try is entered.
            reader.close();
        }
    }



    /**
     * Button handler; the null check covers activation with no row selected even though the
     * selection listener normally disables the button then.
     */
    @FXML
    private void handleViewMigrationReport(ActionEvent event){
        try {
            MappingSummary selectedItem = tblSummary.getSelectionModel().getSelectedItem();
            if(selectedItem == null){
                Dialogs.showError("No Form Mapping Selected", "Select the Form Mapping from the list that you would like to se the Migration Report for.");
                return;
            }

            openReport(context, selectedItem.identifier);
        }
        catch (Exception e) {
            Dialogs.showError("Error While Displaying Report", e.getMessage());
        }
    }


    /**
     * Removes the columns that have no values in the results
     * so that they will not be shown
     */
    private void adjustColumns(){
        int totalCreate = 0;
        int totalUpdate = 0;
        int totalSkip = 0;
        int totalErr = 0;
        int totalWarn = 0;

        int totalAMig = 0;
        int totalAErr = 0;
        int totalAWarn = 0;

        int totalDelete = 0;

        for(MappingSummary s : rows){
            totalCreate += s.created;
            totalUpdate += s.updated;
            totalSkip += s.skipped;
            totalErr += s.errors;
            totalWarn += s.warnings;

            totalAMig += s.attachMigrated;
            totalAErr += s.attachErrors;
            totalAWarn += s.attachWarnings;

            totalDelete += s.deletions;
        }

        // Sub-columns are removed from their group headers first, so a group can keep some
        // children; e.g. zero created and updated but two errors leaves only Errors under
        // Migrations. Removed columns are not put back by a later load.
        if(totalCreate == 0) colMigrations.getColumns().remove(colCreated);
        if(totalUpdate == 0) colMigrations.getColumns().remove(colUpdated);
        if(totalErr == 0) colMigrations.getColumns().remove(colErrors);
        if(totalWarn == 0) colMigrations.getColumns().remove(colWarnings);
        if(totalSkip == 0) colMigrations.getColumns().remove(colSkipped);

        if(totalAMig == 0) colAttachments.getColumns().remove(colAttachMigrated);
        if(totalAErr == 0) colAttachments.getColumns().remove(colAttachError);
        if(totalAWarn == 0) colAttachments.getColumns().remove(colAttachWarnings);

        // A group header is removed only when every child total is zero, which matches all its
        // children having been removed above.
        if ((totalCreate + totalUpdate + totalErr + totalSkip + totalWarn) == 0) tblSummary.getColumns().remove(colMigrations);
        if ((totalAMig + totalAErr + totalAWarn) == 0) tblSummary.getColumns().remove(colAttachments);
        if(totalDelete == 0) tblSummary.getColumns().remove(colDeletions);

        // Splits 150 across the remaining children with a floor of 60: three children give 50,
        // raised to 60; two give 75; one gives 150. The division sits inside the loop, so an empty
        // group never divides by zero.
        colMigrations.setMinWidth(150.0);
        for(TableColumn column : colMigrations.getColumns()){
            column.setMinWidth(Integer.max(150/colMigrations.getColumns().size() , 60));
        }
        colAttachments.setMinWidth(150.0);
        for(TableColumn column : colAttachments.getColumns()){
            column.setMinWidth(Integer.max(150/colAttachments.getColumns().size() , 60));
        }
    }


    /**
     * Zero counts become null so their cells show blank instead of 0, while text columns show
     * their values as they are.
     */
    private void bindColumns(){
        colIdentifier.setCellValueFactory(v ->      new ReadOnlyObjectWrapper<>(v.getValue().identifier));
        colSource.setCellValueFactory(v ->          new ReadOnlyObjectWrapper<>(v.getValue().sourceForm));
        colTarget.setCellValueFactory(v ->          new ReadOnlyObjectWrapper<>(v.getValue().targetForm));
        colCreated.setCellValueFactory(v ->         new ReadOnlyObjectWrapper<>(v.getValue().created == 0 ? null : v.getValue().created));
        colUpdated.setCellValueFactory(v ->         new ReadOnlyObjectWrapper<>(v.getValue().updated == 0 ? null : v.getValue().updated));
        colSkipped.setCellValueFactory(v ->         new ReadOnlyObjectWrapper<>(v.getValue().skipped == 0 ? null : v.getValue().skipped));
        colErrors.setCellValueFactory(v ->          new ReadOnlyObjectWrapper<>(v.getValue().errors == 0 ? null : v.getValue().errors));
        colWarnings.setCellValueFactory(v ->        new ReadOnlyObjectWrapper<>(v.getValue().warnings == 0 ? null : v.getValue().warnings));
        colAttachMigrated.setCellValueFactory(v ->  new ReadOnlyObjectWrapper<>(v.getValue().attachMigrated == 0 ? null : v.getValue().attachMigrated));
        colAttachError.setCellValueFactory(v ->     new ReadOnlyObjectWrapper<>(v.getValue().attachErrors == 0 ? null : v.getValue().attachErrors));
        colAttachWarnings.setCellValueFactory(v ->  new ReadOnlyObjectWrapper<>(v.getValue().attachWarnings == 0 ? null : v.getValue().attachWarnings));
        colDeletions.setCellValueFactory(v ->       new ReadOnlyObjectWrapper<>(v.getValue().deletions == 0 ? null : v.getValue().deletions));
        // Each row's tooltip checks the disk via hasReportFile whenever the row is updated, so it
        // reflects whether that mapping's report can currently be opened.
        tblSummary.setRowFactory(new Callback<TableView<MappingSummary>, TableRow<MappingSummary>>() {
            @Override
            public TableRow<MappingSummary> call(TableView<MappingSummary> mappingTableView) {
                TableRow row = new TableRow<MappingSummary>(){
                    @Override
                    protected void updateItem(MappingSummary item, boolean empty){
                        super.updateItem(item,empty);
                        if(item != null){
                            Tooltip t;
                            if(hasReportFile(context, item.identifier)){
                                t = new Tooltip(String.format("Double click to open the Migration Report for %s", item.identifier));
                            } else {
                                t = new Tooltip(String.format("No Migration Report available for %s", item.identifier));
                            }
                            setTooltip(t);
                        }
                        else{
                            // Rows are recycled by the table, so an empty row must drop any
                            // tooltip left from the item it showed before.
                            setTooltip(null);
                        }
                    }
                };
                return row;
            }
        });
        tblSummary.setItems(rows);
    }

    /**
     * Acts only on the second click; the first click has already selected the row whose report is
     * then opened.
     */
    @FXML
    private void handleTableDblClick(MouseEvent event){
        if (event.getClickCount() == 2) {
            try {
                MappingSummary selectedItem = tblSummary.getSelectionModel().getSelectedItem();
                if(selectedItem != null){
                    openReport(context, selectedItem.identifier);
                }
            }
            catch (Exception e) {
                Dialogs.showError("Error While Displaying Report", e.getMessage());
            }
        }
    }



    /**
     * Any exception while resolving the path, including a null entry, counts as no report, so
     * callers can use this in listeners and cell updates without handling errors.
     */
    private boolean hasReportFile(ReportHistory.Entry entry, String dmdIdentifier){
        try{
            File file = new File(Project.getDmdCsvPath(entry.projectLocation, entry.executionTimestamp, dmdIdentifier));
            return file.canRead();
        }
        catch (Exception ex){
            return false;
        }
    }


    /**
     * Each call adds a new closable tab titled with the identifier, even if one for the same
     * mapping is already open, and selects it; errors are shown in a dialog rather than thrown.
     */
    void openReport(ReportHistory.Entry entry, String dmdIdentifier) throws Exception {
        try {
            File file = new File(Project.getDmdCsvPath(entry.projectLocation, entry.executionTimestamp, dmdIdentifier));
            if(!file.canRead()){
                Dialogs.showError("Unable to open Report File", String.format("The Migration Report either does not exist or cannot be read.\n[%s]",file.getPath()));
                return;
            }

            AnchorPane pane = new AnchorPane();
            // A new pane is handed to MigrationReportController.open together with the stage and
            // file, then used as the content of the new tab.
            MigrationReportController.open(pane, stage, file);

            Tab reportTab = new Tab(dmdIdentifier);
            reportTab.setClosable(true);
            reportTab.setContent(pane);

            thExecutionReports.getTabs().add(reportTab);
            thExecutionReports.getSelectionModel().select(reportTab);
        } catch (Exception ex) {
            Dialogs.showError(null, "Failed to open Report", ex);
        }
    }


    /**
     * One table row: identity and form names from the first record of a run, with each count
     * summed over that run's records.
     */
    private class MappingSummary {
        private String identifier;
        private String sourceForm;
        private String targetForm;
        private int created;
        private int updated;
        private int skipped;
        private int errors;
        private int warnings;
        private int attachMigrated;
        private int attachErrors;
        private int attachWarnings;
        private int deletions;

        /**
         * Counts start at zero so readSummaryFile can add each record's values to them.
         */
        MappingSummary(String identifier, String sourceForm, String targetForm){
            this.identifier = identifier;
            this.sourceForm = sourceForm;
            this.targetForm = targetForm;
            created = 0;
            updated = 0;
            skipped = 0;
            errors = 0;
            warnings = 0;
            attachMigrated = 0;
            attachErrors = 0;
            attachWarnings = 0;
            deletions = 0;

        }
    }
}
