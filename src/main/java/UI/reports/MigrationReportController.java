/*
 * Loads a six-column CSV migration report into a JavaFX table and lets the user narrow it with two
 * combo boxes and three text fields. open loads the FXML, fills the parent pane with it and hands
 * the file to loadReport. loadReport reads every record after the header into the entries list,
 * installs the column and row factories and calls applyFilters. applyFilters rebuilds the table
 * items from entries on each call, so entries stays the full unfiltered set and the Apply and
 * Clear handlers only re-run it. Double-clicking a populated row opens a detail view for that
 * entry.
 */
package UI.reports;

import migration.report.FilteredReport;
import app.util.AppConstants;
import diagnostics.CsvReader;
import UI.dialogs.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Shows the entries of a migration report in a filterable table.
 */
public class MigrationReportController implements Initializable {

    /**
     * Offers the action names from AppConstants; a selection keeps only rows whose type equals it
     * exactly, and a null value means no type filter.
     */
    @FXML
    private ComboBox<String> cboMigResult;

    /**
     * Offers the labels from FilteredReport; a selection keeps only rows whose status equals it
     * exactly, and null means no status filter.
     */
    @FXML
    private ComboBox<String> cboStatus;

    /**
     * Case-sensitive substring filter on the target ID; null or empty text turns it off.
     */
    @FXML
    private TextField txtTargetID;

    /**
     * Case-sensitive substring filter on the source ID; null or empty text turns it off.
     */
    @FXML
    private TextField txtSourceID;

    /**
     * Case-insensitive substring filter on the message, matched through the regex that
     * applyFilters builds.
     */
    @FXML
    private TextField txtMessage;

    @FXML
    private Button btnApply;

    @FXML
    private Button btnClear;

    @FXML
    private TableView<MigrationReportRow> tblReport;

    @FXML
    private TableColumn<MigrationReportRow, String> colTimestamp;

    @FXML
    private TableColumn<MigrationReportRow, String> colType;

    @FXML
    private TableColumn<MigrationReportRow, String> colStatus;

    @FXML
    private TableColumn<MigrationReportRow, String> colTargetID;

    @FXML
    private TableColumn<MigrationReportRow, String> colSourceID;

    @FXML
    private TableColumn<MigrationReportRow, String> colMessage;

    /**
     * Every row read from the current report, in file order; applyFilters copies the matching
     * subset into the table and never changes this list.
     */
    private final List<MigrationReportRow> entries = new ArrayList<>();
    private Stage stage;
    /**
     * Only the file name, not the path; it is handed to the entry detail view on double-click.
     */
    private String reportName;

    /**
     * The FXML load must finish first, because it creates the controller and injects the controls
     * that loadReport and applyFilters use.
     */
    public static MigrationReportController open(Pane parentPane, Stage s, File file) throws Exception {
        try {
            FXMLLoader loader = new FXMLLoader(MigrationReportController.class.getResource("/UI/reports/MigrationReport.fxml"));
            AnchorPane p = loader.load();
            parentPane.getChildren().add(p);
            // Zero anchors on all four sides make the loaded pane stretch with the parent pane.
            AnchorPane.setBottomAnchor(p, 0d);
            AnchorPane.setTopAnchor(p, 0d);
            AnchorPane.setRightAnchor(p, 0d);
            AnchorPane.setLeftAnchor(p, 0d);
            MigrationReportController reportController = loader.getController();
            // The report is loaded before the stage is set, so the table is already filled when
            // the caller gets the controller.
            reportController.loadReport(file);
            reportController.setStage(s);
            return reportController;
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Initializable
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Combo items are fixed here, so the filters can only offer values known to the
        // application, not values taken from the report.
        this.cboMigResult.setItems(FXCollections.observableArrayList(Arrays.asList(AppConstants.ACTION_NAMES)));
        this.cboStatus.setItems(FXCollections.observableArrayList(FilteredReport.getStatusLabels()));
        this.colMessage.getStyleClass().add("LeftAlignColumn");
    }

    public void setStage(Stage s) {
        this.stage = s;
    }

    /**
     * read the contents of the report
     *
     * @param reportFile
     * @throws Exception
     */
    public void loadReport(File reportFile) throws Exception {
        // Reloading replaces the previous report, because entries is cleared and the column and
        // row factories are set again.
        this.reportName = reportFile.getName();
        // open the file and read the body of the report
        BufferedReader f = new BufferedReader(new FileReader(reportFile));
        this.entries.clear();
        try {
            // the first record is the header
            CsvReader.readRecord(f, 6);

            // read the rest of the file
            String[] values;
            // Each record is expected to have six fields; the loop ends when readRecord returns
            // null. The header record read just before is discarded.
            while ((values = CsvReader.readRecord(f, 6)) != null) {
                // Maps CSV columns 0, 3, 4, 1, 2 and 5 to timestamp, type, status, target ID,
                // source ID and message, following the constructor's parameter order.
                this.entries.add(new MigrationReportRow(values[0], values[3], values[4], values[1], values[2], values[5]));
            }
        } catch (Exception ex) {
            // On a read failure the error is shown and the rows read so far are kept and
            // displayed; the finally block still closes the reader.
            Dialogs.showError(null, "Failed to load report data", ex);
        } finally {
            f.close();
        }

        // Factories are set only after entries is filled, and applyFilters then uses whatever
        // filter values the controls already hold.
        configureColumns();

        // Now apply the filter to the entire set
        applyFilters();
    }

    // configures the various columsn
    private void configureColumns() {

        this.colTimestamp.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MigrationReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<MigrationReportRow, String> t) {
                // Each call wraps the row's immutable string in a new property, so the cell shows
                // a fixed value and no change listeners are needed.
                return t.getValue().timestampProperty();
            }
        });
        this.colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MigrationReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<MigrationReportRow, String> t) {
                return t.getValue().typeProperty();
            }
        });
        this.colStatus.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MigrationReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<MigrationReportRow, String> t) {
                return t.getValue().statusProperty();
            }
        });

        this.colTargetID.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MigrationReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<MigrationReportRow, String> t) {
                return t.getValue().targetIdProperty();
            }
        });

        this.colSourceID.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MigrationReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<MigrationReportRow, String> t) {
                return t.getValue().sourceIdProperty();
            }
        });

        this.colMessage.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MigrationReportRow, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<MigrationReportRow, String> t) {
                return t.getValue().messageProperty();
            }
        });

        // The message column renders through a Text node instead of the default label, so long
        // messages wrap.
        this.colMessage.setCellFactory(new Callback<TableColumn<MigrationReportRow, String>, TableCell<MigrationReportRow, String>>() {
            @Override
            public TableCell<MigrationReportRow, String> call(TableColumn<MigrationReportRow, String> param) {
                TableCell<MigrationReportRow, String> cell = new TableCell<>();
                Text text = new Text();
                cell.setGraphic(text);
                cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
                // The wrap width follows the column width and the computed cell height, so the row
                // grows to fit the wrapped lines.
                text.wrappingWidthProperty().bind(cell.widthProperty());
                text.textProperty().bind(cell.itemProperty());
                return cell;
            }
        });

        // configure the rows in the listener
        configureRows(tblReport);

    }

    /**
     * Builds a new item list on each call. For message text "Error" the pattern is
     * (?i:.*\QError\E.*): Pattern.quote makes regex characters in the input literal, the .* pair
     * lets matches() accept the text anywhere, and ?i makes it match "fatal error here".
     */
    private void applyFilters() {
        // these might be null
        String messageMatchPattern = this.txtMessage.getText() == null
                ? ""
                : "(?i:.*" + Pattern.quote(this.txtMessage.getText()) + ".*)";

        List<MigrationReportRow> l = new ArrayList<>();
        for (MigrationReportRow e : this.entries) {
            // The conditions are joined with and-ed clauses, so a row is shown only if it passes
            // every active filter, and the later tests are skipped once one fails.
            boolean include = (this.cboMigResult.getValue() == null) || this.cboMigResult.getValue().equals(e.type);
            include = include && ((this.cboStatus.getValue() == null) || this.cboStatus.getValue().equals(e.status));
            // Null and empty text both count as no filter. Row fields are never null because the
            // row constructor replaces null with an empty string.
            include = include && ((this.txtTargetID.getText() == null) || this.txtTargetID.getText().isEmpty() || e.targetId.contains(this.txtTargetID.getText()));
            include = include && ((this.txtSourceID.getText() == null) || this.txtSourceID.getText().isEmpty() || e.sourceId.contains(this.txtSourceID.getText()));
            // Uses the regex built above; the empty-string pattern chosen for null text is never
            // reached, because the null check short-circuits first.
            include = include && ((this.txtMessage.getText() == null) || this.txtMessage.getText().isEmpty() || e.message.matches(messageMatchPattern));
            // if you make it to the end, include the entry
            if (include) {
                l.add(e);
            }
        }

        // set the items in the sorted list
        this.tblReport.setItems(FXCollections.observableArrayList(l));
    }

    // Apply the current selection filter
    @FXML
    private void handleApplyFilters(ActionEvent event) {
        applyFilters();
    }

    // reset the selection filter values
    @FXML
    private void handleClearFilters(ActionEvent event) {
        // Setting all filter controls to null makes every test in applyFilters pass, so the table
        // shows the whole report again.
        this.cboMigResult.setValue(null);
        this.cboStatus.setValue(null);
        this.txtMessage.setText(null);
        this.txtTargetID.setText(null);
        this.txtSourceID.setText(null);
        applyFilters();
    }

    /**
     * Uses the stage given to setStage by open.
     */
    private void handleClose(ActionEvent event) {
        this.stage.close();
    }

    /**
     * Every row gets its own mouse-click filter, so double-click handling lives on rows rather
     * than on cells.
     */
    private void configureRows(TableView<MigrationReportRow> table) {
        final PseudoClass drillable = PseudoClass.getPseudoClass("disabled");

        table.setRowFactory(new Callback<TableView<MigrationReportRow>, TableRow<MigrationReportRow>>() {
            @Override
            public TableRow<MigrationReportRow> call(TableView<MigrationReportRow> mappingTableView) {
                final TableRow<MigrationReportRow> row = new TableRow<MigrationReportRow>() {
                    BooleanProperty rowProperty = null;

                    @Override
                    protected void updateItem(MigrationReportRow item, boolean empty) {
                        super.updateItem(item, empty);
                    }
                };

                // handle row selection
                row.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        // show the report entry dialog
                        if (event.getClickCount() > 1) {
                            // A click count above one means a double-click. The source is the row
                            // the filter was added to.
                            TableRow c = (TableRow) event.getSource();
                            // Empty rows at the bottom of the table have a null item and are
                            // ignored.
                            if (c == null || c.getItem() == null || c.getItem().getClass() != MigrationReportRow.class) {
                                return;
                            }
                            MigrationReportRow e = (MigrationReportRow) c.getItem();
                            // Passes sourceId before targetId, which is the reverse of the row
                            // constructor's order.
                            MigrationReportEntryController.show(reportName, e.timestamp, e.type, e.status, e.sourceId, e.targetId, e.message);
                        }
                    }
                });

                return row;
            }
        });
    }

    /**
     * A non-static inner class holding one immutable report record; its getters and property
     * methods feed the filters and the table columns.
     */
    public class MigrationReportRow {

        private final String timestamp;
        private final String type;
        private final String status;
        private final String targetId;
        private final String sourceId;
        private final String message;

        /**
         * Null arguments become empty strings, so the equals, contains and matches calls in
         * applyFilters never receive a null field.
         */
        public MigrationReportRow(String ts, String type, String stat, String tgtID, String srcID, String msg) {
            this.timestamp = ts == null ? "" : ts;
            this.type = type == null ? "" : type;
            this.status = stat == null ? "" : stat;
            this.targetId = tgtID == null ? "" : tgtID;
            this.sourceId = srcID == null ? "" : srcID;
            this.message = msg == null ? "" : msg;
        }

        public String getTimestamp() {
            return this.timestamp;
        }

        public String getType() {
            return this.type;
        }

        public String getStatus() {
            return this.status;
        }

        public String getTargetId() {
            return this.targetId;
        }

        public String getSourceId() {
            return this.sourceId;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Returns a new property on every call instead of keeping one, which is enough because the
         * values never change.
         */
        public SimpleStringProperty timestampProperty() {
            return new SimpleStringProperty(this.timestamp);
        }

        public SimpleStringProperty typeProperty() {
            return new SimpleStringProperty(this.type);
        }

        public SimpleStringProperty statusProperty() {
            return new SimpleStringProperty(this.status);
        }

        public SimpleStringProperty sourceIdProperty() {
            return new SimpleStringProperty(this.sourceId);
        }

        public SimpleStringProperty targetIdProperty() {
            return new SimpleStringProperty(this.targetId);
        }

        public SimpleStringProperty messageProperty() {
            return new SimpleStringProperty(this.message);
        }

    }

}
