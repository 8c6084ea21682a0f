/*
 * Runs project executions from the main window through the ExecutionWindow helper, opened on a
 * temporary folder before each test. Each test prepares the incident mapping, drives the options
 * dialog with execute and schedule, and answers the prompts the run raises. It then waits with
 * awaitStatus and reads the target's entries back. A default uncaught-exception handler installed
 * in open collects whatever any thread throws, and close fails the test unless nothing was
 * collected.
 */
package UI.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.execution.DataRow;
import app.execution.Execution;
import java.nio.file.Files;
import java.time.DayOfWeek;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import mapping.DataMappingDefinition;
import mapping.DeleteOption;
import mapping.FieldMapping;
import mapping.KeyMapping;
import mapping.SimpleMapping;
import mapping.TimeWindow;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import testutil.Fx;

/**
 * Project › Execute from the main window (MainController.handleExecuteAction): the save prompt, the execution options
 * dialog, the confirmation, the initialisation panel, the run's progress panel and the execution list.
 */
class ExecuteFromWindowTest {

    @TempDir
    Path dir;
    private ExecutionWindow w;

    /**
     * Copy-on-write, because the handler can add to it from worker threads while the test thread
     * reads it.
     */
    private final List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    @BeforeEach
    void open() throws Exception {
        // The previous handler is kept so that close can restore it.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        w = ExecutionWindow.open(dir);
    }

    /** The panels' listeners, on the worker and the FX thread, threw nothing. */
    @AfterEach
    void close() throws Exception {
        w.close();
        // The handler is restored before the assertion, so a failure there does not leave the
        // collecting handler installed.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), thrown);
    }

    @Test
    void aProjectExecutedFromTheOptionsDialogCompletesAndIsShownInTheList() throws Exception {
        w.incidents();

        // The confirmation text must name the project P1 and the start As Soon As Possible.
        List<String> confirmation = ExecutionWindow.schedule(w.execute());

        assertTrue(confirmation.containsAll(List.of("P1", "As Soon As Possible")), confirmation.toString());
        Execution run = w.awaitStatus(Execution.COMPLETE_STATUS);
        // Both source incidents reach the target; their field 8 values are compared in sorted
        // order.
        assertEquals(List.of("No mail", "Printer jam"),
                w.entries("tgt", "incident").values().stream().map(r -> r.get("8")).sorted().toList());
        Parent root = w.root();
        assertTrue(Fx.call(() -> ((TableView<?>) root.lookup("#tblExecutionList")).getItems().contains(run)));
        Parent progress = w.field("pnlCurrentExecution");
        // The progress panel's title names the run that executed.
        assertEquals("Executing: " + run, Fx.call(() -> ((Label) progress.lookup("#lblTitle")).getText()));
    }

    @Test
    void anOptionUntickedInTheOptionsDialogReachesTheRun() throws Exception {
        w.incidents();
        Parent options = w.execute();
        // Unticking S2S attachment migration in the dialog must reach the project state the
        // finished run holds.
        Fx.run(() -> ((CheckBox) options.lookup("#chkUseS2SAttachmentMigration")).setSelected(false));

        ExecutionWindow.schedule(options);

        assertFalse(w.awaitStatus(Execution.COMPLETE_STATUS).getProject().getState().isUseS2SAttachmentMigration());

        // Execute again, the options dialog cancelled: the options last saved stay in force
        w.handle("handleExecuteAction");
        // Reopening the options dialog and cancelling it keeps the value saved by the last run.
        Parent again = ExecutionWindow.options();
        Fx.run(() -> ((Button) again.lookup("#btnCancel")).fire());
        assertFalse(w.project.getState().isUseS2SAttachmentMigration());
    }

    @Test
    void aLogFileThatExistsIsAppendedToWhenTheUserSaysNotToOverwriteIt() throws Exception {
        w.incidents();
        // The log file already holds a line, so the options dialog asks about overwriting it.
        Path log = Files.writeString(dir.resolve("run.log"), "An earlier run\n");
        Parent options = w.execute();
        Fx.run(() -> ((javafx.scene.control.TextField) options.lookup("#txtLogFilePath")).setText(log.toString()));

        // The button is fired later because it opens a confirmation that waits for an answer.
        Fx.later(() -> ((Button) options.lookup("#btnScheduleExecution")).fire());
        // Answering NO to the overwrite question means the run appends, so the earlier line must
        // remain first.
        assertTrue(ExecutionWindow.answer("Confirm Execution Settings", ButtonType.NO).contains("The log file already exists"));
        Parent confirm = ExecutionWindow.window("Confirm Execution");
        Fx.run(() -> ((Button) confirm.lookup("#btnContinue")).fire());

        w.awaitStatus(Execution.COMPLETE_STATUS);
        String text = Files.readString(log);
        assertTrue(text.startsWith("An earlier run") && text.contains("Execution of P1"), text);
    }

    @Test
    void aPromptOfTheInitialisationIsAnsweredInTheWindowAndCancelsIt() throws Exception {
        DataMappingDefinition dmd = w.incidents();
        Fx.run(() -> {
            // Adds a simple mapping from Owner to Priority. The prompt expected below shows that
            // Priority is reported as a missing target once Remove Missing Target Mappings is
            // ticked.
            SimpleMapping gone = (SimpleMapping) FieldMapping.create(w.project, dmd.getFieldMappings(), FieldMapping.MappingType.Simple);
            gone.setTarget("Priority", FieldMapping.TargetType.FIELD);
            gone.setSourceField("Owner");
            dmd.getFieldMappings().updateFieldMapping(gone);
        });
        Parent options = w.execute();
        Fx.run(() -> ((CheckBox) options.lookup("#chkRemoveMissingTargetMappings")).setSelected(true));

        ExecutionWindow.schedule(options);

        ExecutionWindow.answer("Mappings with Missing Targets Detected", ButtonType.CANCEL);
        ExecutionStagingProgressController staging = w.field("executionStaging");
        // Cancelling that prompt ends the initialisation; await returns once the staging
        // execution's status reads CANCELLED.
        assertEquals(Execution.CANCELLED_STATUS, ExecutionWindow.await(() -> {
            String status = staging.executionProperty().getValue().getStatus();
            return Execution.CANCELLED_STATUS.equals(status) ? status : null;
        }));
        Parent panel = w.field("pnlStaging");
        assertEquals("CANCELLED. Initialisation terminated.", ExecutionWindow.await(() -> {
            String text = ((Label) panel.lookup("#lblErrorMessage")).getText();
            return text.startsWith("CANCELLED.") ? text : null;
        }));
        // Nothing was migrated, because the run never got past the initialisation.
        assertTrue(w.entries("tgt", "incident").isEmpty());
    }

    @Test
    void aPromptOfTheRunIsAnsweredInTheWindowAndAbortsIt() throws Exception {
        // A time window is added to the business hours for every day of the week, and the mapping
        // is restricted to migrating out of hours only.
        Fx.call(() -> {
            for (DayOfWeek day : DayOfWeek.values())
                w.project.getSettings().getBusinessHours().addWindow(day, new TimeWindow(0, 0, 0, 0));
            return null;
        });
        w.incidents().setBusinessHoursOption(DataMappingDefinition.BusinessHoursRestriction.MIGRATE_OUT_OF_HOURS_ONLY);
        Parent options = w.execute();
        // Prompt for Action makes the run ask before it migrates within those hours.
        Fx.run(() -> ((ComboBox<String>) options.lookup("#cboBusinessHoursRestrictionAction")).setValue("Prompt for Action"));

        ExecutionWindow.schedule(options);

        ExecutionWindow.answer("Migration Within Business Hours Detected", ButtonType.CANCEL);
        // The prompt can appear again before the run fails, so each poll answers it with CANCEL if
        // it is shown. The log must record the abort.
        Execution run = w.awaitStatus(Execution.FAILED_STATUS,
                () -> ExecutionWindow.answerIfShown("Migration Within Business Hours Detected", ButtonType.CANCEL));
        assertTrue(Files.readString(Path.of(run.getLogFilePath())).contains("Abort initiated following attempt to migrate"));
        assertTrue(w.entries("tgt", "incident").isEmpty());
    }

    @Test
    void aRunCancelledFromItsProgressPanelAfterTheInitialisationEndsCancelled() throws Exception {
        awaitDeletions();
        Parent progress = w.field("pnlCurrentExecution");
        Fx.run(() -> ((Button) progress.lookup("#btnCancel")).fire());
        java.util.Set<Parent> pressed = new java.util.HashSet<>();
        // After Cancel on the progress panel, each deletion dialog is cancelled and its
        // confirmation answered. The three old rows plus the two migrated incidents leave five
        // target rows.
        w.awaitStatus(Execution.CANCELLED_STATUS, () -> pressInDeletionDialogs(pressed, "#btnCancel", "Confirm Cancellation of Deletion"));
        assertEquals(5, w.entries("tgt", "incident").size());
    }

    @Test
    void aDeletionConfirmedWithTwoOfThreeRowsCheckedDeletesOnlyThose() throws Exception {
        Parent dialog = awaitDeletions();
        TableView<DataRow> table = (TableView<DataRow>) dialog.lookup("#tblDeletions");
        assertEquals(3, Fx.call(() -> table.getItems().size()));
        String kept = Fx.call(() -> {
            // Rows 0 and 2 are checked, and row 1's identifier is kept to find the row that must
            // survive.
            table.getSelectionModel().selectIndices(0, 2);
            ((Button) dialog.lookup("#btnCheckSelected")).fire();
            return table.getItems().get(1).identifierProperty().getValue();
        });
        Fx.later(() -> ((Button) dialog.lookup("#btnDeleteChecked")).fire());
        // The confirmation counts only the checked rows, here 2.
        assertTrue(ExecutionWindow.answer("Confirm Target Record Deletion", ButtonType.OK).contains("You are about to delete 2 records from 'TGT:Incident'"));

        // The first dialog was already pressed above, so the set starts with it and only dialogs
        // seen later are pressed.
        java.util.Set<Parent> pressed = new java.util.HashSet<>(java.util.Set.of(dialog));
        w.awaitStatus(Execution.COMPLETE_STATUS, () -> pressInDeletionDialogs(pressed, "#btnDeleteChecked", "Confirm Target Record Deletion"));
        var target = w.entries("tgt", "incident");
        // The target ends with the two migrated incidents plus the one unchecked old row.
        assertEquals(java.util.stream.Stream.of("No mail", "Printer jam", target.get(kept).get("8")).sorted().toList(),
                target.values().stream().map(r -> r.get("8")).sorted().toList());
        assertTrue(target.get(kept).get("8").startsWith("Old"));
    }

    /**
     * Presses the button in each deletion dialog not pressed yet (the rows are shared: a dialog of another main window
     * shows them too), then answers the confirmation if it is shown.
     */
    private static Object pressInDeletionDialogs(java.util.Set<Parent> pressed, String button, String confirmation) {
        // filter(pressed::add) lets a dialog through only the first time it is seen, since Set.add
        // returns false for a repeat. The button is fired later because it may open a confirmation
        // that waits.
        javafx.stage.Window.getWindows().stream().filter(x -> x.isShowing() && x instanceof javafx.stage.Stage
                && "Confirm Record Deletions [TGT:Incident]".equals(((javafx.stage.Stage) x).getTitle()))
                .map(x -> x.getScene().getRoot()).filter(pressed::add)
                .forEach(d -> Fx.later(() -> ((Button) d.lookup(button)).fire()));
        // The result of answerIfShown is returned, so that awaitStatus can use this method as its
        // poll step.
        return ExecutionWindow.answerIfShown(confirmation, ButtonType.OK);
    }

    /** Runs SRC:Incident to TGT:Incident deleting unmatched targets, and returns the deletion dialog of its three old rows. */
    private Parent awaitDeletions() throws Exception {
        DataMappingDefinition dmd = w.incidents();
        Fx.call(() -> {
            // Keying on Description with DELETE_UNMATCHED makes target rows with no matching
            // source row candidates for deletion.
            dmd.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.Mappings);
            dmd.getKeyMapping().addMapping("Description");
            dmd.getDeleteOptions().setDeleteOption(DeleteOption.DeleteType.DELETE_UNMATCHED);
            dmd.getDeleteOptions().setUseKeyMapping(true);
            return null;
        });
        // Seeds the target with three rows whose field 8 starts with Old. The header line lists
        // the field ids, and the columns are separated by tabs.
        Files.writeString(w.dir.resolve("ar/tgt/incident.entries"), "1\t7\t8\t536870920\t536870921\t536870922\n"
                + "000000000000001\t0\tOld one\t\\N\t\\N\t\\N\n"
                + "000000000000002\t0\tOld two\t\\N\t\\N\t\\N\n"
                + "000000000000003\t0\tOld three\t\\N\t\\N\t\\N\n");

        ExecutionWindow.schedule(w.execute());

        // The deletion dialog's title names the target form.
        return ExecutionWindow.window("Confirm Record Deletions [TGT:Incident]");
    }
}
