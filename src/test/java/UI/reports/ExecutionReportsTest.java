package UI.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import UI.execution.ExecutionWindow;
import app.execution.Execution;
import diagnostics.CsvReader;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import mapping.DataMappingDefinition;
import mapping.Project;
import migration.report.ReportHistory;
import testutil.Fx;

/**
 * The Execution Reports tab of the main window after a run (history, form-mapping summary, migration report, one
 * record's detail, clear), reports loaded from an execution folder, and the target count report saved as CSV.
 */
class ExecutionReportsTest {

    @TempDir
    Path dir;
    private ExecutionWindow w;

    @BeforeEach
    void open() throws Exception {
        w = ExecutionWindow.open(dir);
    }

    @AfterEach
    void close() throws Exception {
        w.close();
    }

    /** Runs the incident mapping from the window, every record in the migration report, and returns the history table once it lists the run. */
    private TableView<ReportHistory.Entry> run() throws Exception {
        w.incidents();
        Parent options = w.execute();
        Fx.run(() -> {
            ((CheckBox) options.lookup("#chkMigrationReport")).setSelected(true);
            ComboBox<String> level = (ComboBox<String>) options.lookup("#cboMigrationReportLevel");
            // The last level in the list is the one taken to report every record.
            level.setValue(level.getItems().get(level.getItems().size() - 1));
        });
        ExecutionWindow.schedule(options);
        w.awaitStatus(Execution.COMPLETE_STATUS);
        Parent reports = w.field("pnlExecutionReports");
        TableView<ReportHistory.Entry> history = Fx.call(() -> (TableView<ReportHistory.Entry>) reports.lookup("#tblHistoryList"));
        // The history table fills after the run has completed, so its single entry is awaited.
        ExecutionWindow.await(() -> history.getItems().size() == 1 ? true : null);
        return history;
    }

    /** A cell of a table of the view, the column named by its fx:id (nested columns included). */
    private static Object cell(Parent root, String table, String column, int row) throws Exception {
        // One level of nested columns is flattened. An unknown id, or a column nested deeper,
        // fails with NoSuchElementException.
        return Fx.call(() -> ((TableView<?>) root.lookup(table)).getColumns().stream()
                .flatMap(c -> c.getColumns().isEmpty() ? java.util.stream.Stream.of(c) : c.getColumns().stream())
                .filter(c -> column.equals(c.getId())).findFirst().get().getCellData(row));
    }

    /** The controller behind an FXML handler (FXMLLoader's handler holds it). */
    private static Object controllerOf(Object o, int depth) throws Exception {
        // The walk stops at a TargetCountDialog, at null, or past depth 2. The depth bound keeps
        // it from following cycles through the handler's objects.
        if (o instanceof TargetCountDialog || o == null || depth > 2)
            return o instanceof TargetCountDialog ? o : null;
        for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) {
            // Primitive fields cannot hold the controller, and static fields lead away from the
            // handler, so both are skipped.
            if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            Object found = controllerOf(f.get(o), depth + 1);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void aRunIsListedItsSummaryReportAndOneRecordOpenAndClearingEmptiesTheList() throws Exception {
        TableView<ReportHistory.Entry> history = run();
        Parent reports = w.field("pnlExecutionReports");
        TabPane tabs = Fx.call(() -> (TabPane) reports.lookup("#thReports"));
        // The run is expected to have created two records.
        assertEquals(2, Fx.call(() -> history.getItems().get(0).createCount));

        Fx.run(() -> {
            history.getSelectionModel().select(0);
            ((Button) reports.lookup("#btnShowSummary")).fire();
        });
        // Show Summary selects the tab it opens, so the selected tab's content is the summary.
        Parent summary = Fx.call(() -> (Parent) tabs.getSelectionModel().getSelectedItem().getContent());
        assertEquals("INC", cell(summary, "#tblSummary", "colIdentifier", 0));
        assertEquals(2, cell(summary, "#tblSummary", "colCreated", 0));

        Fx.run(() -> {
            ((TableView<?>) summary.lookup("#tblSummary")).getSelectionModel().select(0);
            ((Button) summary.lookup("#btnViewMigrationReport")).fire();
        });
        Parent report = Fx.call(() -> (Parent) ((TabPane) summary.lookup("#thExecutionReports")).getSelectionModel().getSelectedItem().getContent());
        TableView<?> records = Fx.call(() -> (TableView<?>) report.lookup("#tblReport"));
        assertEquals(2, Fx.call(() -> records.getItems().size()));
        String target = (String) cell(report, "#tblReport", "colTargetID", 0);
        // Row cells exist only after layout, and an empty row has no item, so the first filled row
        // is awaited.
        Node row = ExecutionWindow.await(() -> records.lookupAll(".table-row-cell").stream()
                .filter(r -> ((TableRow<?>) r).getIndex() == 0 && ((TableRow<?>) r).getItem() != null).findFirst().orElse(null));
        // A primary click with click count 2, i.e. a double-click. It is fired without waiting
        // because it opens the entry window, which is looked up next.
        Fx.later(() -> Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, false, false, false, null)));
        Parent detail = ExecutionWindow.window("Migration Report Entry: ");
        assertEquals(target, Fx.call(() -> ((TextField) detail.lookup("#txtTargetID")).getText()));
        Fx.run(() -> ((Button) detail.lookup("#btnClose")).fire());

        // A second run of the same mapping. It is scheduled without answering a save prompt, and
        // the history then holds two entries.
        w.handle("handleExecuteAction");
        ExecutionWindow.schedule(ExecutionWindow.options());
        ExecutionWindow.await(() -> history.getItems().size() == 2 ? true : null);
        // Only the first entry is checked. After it is cleared, the tab pane still has two tabs.
        Fx.run(() -> history.getItems().get(0).selected.set(true));
        // Fired without waiting, since the confirmation it shows is answered from this thread.
        Fx.later(() -> ((Button) reports.lookup("#btnClearChecked")).fire());
        ExecutionWindow.answer("Confirm Clear Selected", ButtonType.OK);
        assertEquals(2, Fx.call(() -> tabs.getTabs().size()));

        // Clear All empties the history and brings the tab pane down to one tab.
        Fx.later(() -> ((Button) reports.lookup("#btnClearAll")).fire());
        ExecutionWindow.answer("Confirm Clear Loaded Execution Reports Table", ButtonType.OK);
        assertTrue(Fx.call(() -> history.getItems().isEmpty()));
        assertEquals(1, Fx.call(() -> tabs.getTabs().size()));
    }

    @Test
    void reportsLoadedFromAnExecutionFolderShowTheRunAndAFolderWithoutReportsIsRefused() throws Exception {
        TableView<ReportHistory.Entry> history = run();
        ReportHistory.Entry ran = Fx.call(() -> history.getItems().get(0));
        // The execution folder is the parent of the run's primary CSV. The history is cleared so
        // that the loaded report ends up as its only entry.
        Path folder = Path.of(Project.getPrimaryCsvPath(ran.projectLocation, ran.executionTimestamp)).getParent();
        Fx.run(() -> ReportHistory.getInstance().clear());

        w.handle("handleViewMigrationReportAction");
        Parent load = ExecutionWindow.window("Load Execution Reports");
        // Select by Project and Execution lists the run
        assertEquals(List.of(ran.executionTimestamp), Fx.call(() -> {
            ComboBox<String> projects = (ComboBox<String>) load.lookup("#cboProjectFolder");
            projects.setValue(ran.projectLocation);
            return List.copyOf(((ComboBox<String>) load.lookup("#cboExecution")).getItems());
        }));
        // An empty folder holds no reports, so loading from it must be refused.
        Path empty = Files.createDirectories(dir.resolve("empty"));
        Fx.run(() -> {
            ((RadioButton) load.lookup("#optSelectByReportFolder")).setSelected(true);
            ((TextField) load.lookup("#txtReportExecutionFolder")).setText(empty.toString());
        });
        Fx.later(() -> ((Button) load.lookup("#btnLoad")).fire());
        assertTrue(ExecutionWindow.answer("Unable to Load Execution Summary Report", ButtonType.OK).contains("does not exist"));
        ComboBox<String> projects = Fx.call(() -> (ComboBox<String>) load.lookup("#cboProjectFolder"));
        Fx.run(() -> {
            projects.setValue(""); // the editable combo's text cleared
            ((TextField) load.lookup("#txtReportExecutionFolder")).setText(folder.toString());
            ((Button) load.lookup("#btnLoad")).fire();
        });
        // Loading with the editable combo's text cleared must not add a blank or null item to the
        // project list.
        assertTrue(Fx.call(() -> !projects.getItems().contains("") && !projects.getItems().contains(null)), "the project list gained an empty line");

        ReportHistory.Entry loaded = ExecutionWindow.await(() -> history.getItems().size() == 1 ? history.getItems().get(0) : null);
        assertEquals(List.of(ran.executionIdentifier, ran.executionTimestamp, 2),
                List.of(loaded.executionIdentifier, loaded.executionTimestamp, loaded.createCount));
        Parent reports = w.field("pnlExecutionReports");
        // Loading opens a second tab beside the history, so two tabs are awaited before the
        // selected one is read.
        Parent summary = ExecutionWindow.await(() -> ((TabPane) reports.lookup("#thReports")).getTabs().size() == 2
                ? (Parent) ((TabPane) reports.lookup("#thReports")).getSelectionModel().getSelectedItem().getContent() : null);
        assertEquals(2, cell(summary, "#tblSummary", "colCreated", 0));
    }

    @Test
    void theTargetCountReportCountsEachTargetFormAndSavesTheCountsAsCsv() throws Exception {
        // The target forms get three incident entries and one people entry, which are the counts 3
        // and 1 expected below. Each file's first line lists the field ids.
        Files.writeString(dir.resolve("ar/tgt/incident.entries"), "1\t7\t8\n000000000000001\t0\tOne\n000000000000002\t0\tTwo\n000000000000003\t0\tThree\n");
        Files.writeString(dir.resolve("ar/tgt/people.entries"), "1\t8\n000000000000001\tann\n");
        w.incidents();
        Fx.call(() -> {
            // A second form mapping, to TGT:People, gives the report its second row. It needs no
            // field mappings.
            w.project.getSettings().addMapping(new DataMappingDefinition(w.project, "SRC:Incident", "TGT:People", "PPL"), -1);
            return null;
        });

        w.handle("handleViewTargetCountReport");
        Parent dialog = ExecutionWindow.window("Precision Bridge - Target Count Report");
        TableView<?> counts = Fx.call(() -> (TableView<?>) dialog.lookup("#tblCounts"));
        List<List<String>> shown = ExecutionWindow.await(() -> {
            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i < counts.getItems().size(); i++) {
                int r = i;
                rows.add(counts.getColumns().stream().map(c -> (String) c.getCellData(r)).toList());
            }
            // Counting happens in the background, so the rows are taken only when both show digits
            // in the count column.
            return rows.size() == 2 && rows.stream().allMatch(r -> r.get(2).matches("\\d+")) ? rows : null;
        });
        assertEquals(List.of(List.of("INC", "TGT:Incident", "3"), List.of("PPL", "TGT:People", "1")), shown);

        Path csv = dir.resolve("counts.csv");
        // The controller is taken from the Save button's handler so that saveReport can be called
        // with a path, bypassing file selection.
        TargetCountDialog controller = (TargetCountDialog) controllerOf(Fx.call(() -> ((Button) dialog.lookup("#btnSave")).getOnAction()), 0);
        Method save = TargetCountDialog.class.getDeclaredMethod("saveReport", String.class);
        save.setAccessible(true);
        // Queued, because saving shows the Report Saved dialog, which this thread answers next.
        Fx.later(() -> {
            try {
                save.invoke(controller, csv.toString());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        ExecutionWindow.answer("Report Saved", ButtonType.OK);
        List<List<String>> written = new ArrayList<>();
        try (BufferedReader r = Files.newBufferedReader(csv)) {
            // Records are read three fields at a time until readRecord returns null. The header
            // record comes first.
            for (String[] v; (v = CsvReader.readRecord(r, 3)) != null;)
                written.add(List.of(v));
        }
        assertEquals(List.of(List.of("Identifier", "Target Form", "Record Count"), List.of("INC", "TGT:Incident", "3"),
                List.of("PPL", "TGT:People", "1")), written);
    }
}
