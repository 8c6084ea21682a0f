package UI.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Controls.TimeTextField;
import app.execution.Execution;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import mapping.ConnectParameters.ConnectionRole;
import mapping.ServiceNowConnection;
import migration.MigrationServer;
import migration.ServiceNowMigratorTest;
import standin.snow.ServiceNowStandIn;
import testutil.Fx;

/**
 * The execution view's list (ExecutionListController, as MainController.bindExecutionPanels loads it): an execution
 * scheduled at a time and cancelled before it starts; a saved project loaded for execution, rescheduled, run, its log
 * asked for, and unloaded.
 */
class ExecutionListTest {

    @TempDir
    Path dir;
    private ExecutionWindow w;

    @BeforeEach
    void open() throws Exception {
        w = ExecutionWindow.open(dir);
        w.incidents();
        // Looked up once after the incidents are set up. list() returns this same table.
        table = (TableView<Execution>) w.root().lookup("#tblExecutionList");
    }

    @AfterEach
    void close() throws Exception {
        w.close();
    }

    private TableView<Execution> table;

    private TableView<Execution> list() {
        return table;
    }

    @Test
    void anExecutionScheduledAtATimeIsCancelledBeforeItStarts() throws Exception {
        Parent options = w.execute();
        // Two hours ahead, so the run can't start during the test. LocalTime wraps past midnight,
        // and only the time of day is compared below.
        LocalTime later = LocalTime.now().plusHours(2);
        Fx.run(() -> {
            ((ComboBox<String>) options.lookup("#cboScheduleType")).setValue("At Specific Time");
            ((TimeTextField) options.lookup("#txtScheduleEarliestTime")).setText(String.format("%d:%02d", later.getHour(), later.getMinute()));
        });

        List<String> confirmation = ExecutionWindow.schedule(options);

        assertTrue(confirmation.contains("At Specific Time"), confirmation.toString());
        Execution scheduled = w.awaitStatus(Execution.SCHEDULED_STATUS);
        // The text field gives only hours and minutes, so seconds and nanos are dropped before
        // comparing.
        assertEquals(later.withSecond(0).withNano(0), scheduled.getScheduledTime().toLocalTime());
        ExecutionListController list = w.field("executionList");
        Fx.run(() -> list().getSelectionModel().select(scheduled));
        // Posted without waiting, because cancelSelected opens the confirmation answered next.
        Fx.later(list::cancelSelected);
        ExecutionWindow.answer("Cancel Selected Executions", ButtonType.OK);
        // Cancelling a scheduled execution returns it to LOADED rather than removing it.
        assertEquals(Execution.LOADED_STATUS, Fx.call(scheduled::getStatus));
        // Gives a run that started anyway time to write to the target before the check.
        Thread.sleep(500);
        assertTrue(w.entries("tgt", "incident").isEmpty());
    }

    /** The saved project opened for execution (File › Load Recent), as far as its execution options dialog, once ready. */
    private Parent openForExecution() throws Exception {
        Fx.run(() -> {
            // Fx.run takes a lambda that can't throw checked exceptions, so failures are rethrown
            // unchecked.
            try {
                w.project.getSettings().saveToFile(w.project.getProjectXmlFile());
                w.project.saveState(); // a new project's options, as File › Save writes them with it
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        File folder = new File(w.project.getProjectXmlFile()).getParentFile();
        // Posted without waiting, because the handler opens the modal Open Project dialog.
        Fx.later(() -> w.main.openExecutionHandler(folder).handle(null));
        Parent properties = ExecutionWindow.window("Open Project");
        Fx.run(() -> ((Button) properties.lookup("#btnOK")).fire());
        return ExecutionWindow.options();
    }

    @Test
    void aProjectFromServiceNowToServiceNowOpenedForExecutionOffersItsScopesAndOptions() throws Exception {
        // Port 0 leaves the choice of port open. The port actually used is read back from getPort.
        ServiceNowStandIn snow = ServiceNowStandIn.start(0, ServiceNowMigratorTest.instance(dir.resolve("snow")).toFile());
        try {
            for (ConnectionRole role : new ConnectionRole[] {ConnectionRole.SOURCE, ConnectionRole.TARGET}) {
                ServiceNowConnection c = new ServiceNowConnection(w.project, role, false);
                c.setUrl("http://127.0.0.1:" + snow.getPort());
                c.setAuthentication("admin", "secret", true);
                if (role == ConnectionRole.SOURCE)
                    w.project.getSettings().setSource(c);
                else
                    w.project.getSettings().setTarget(c);
            }

            Parent options = openForExecution();

            assertEquals(List.of("global"), Fx.call(() -> ((ComboBox<String>) options.lookup("#cboApplication")).getItems()));
            assertEquals(List.of("YES", "NO"), Fx.call(() -> ((ComboBox<String>) options.lookup("#cboMigrateSysIDs")).getItems()));
            assertEquals("NO", Fx.call(() -> ((ComboBox<String>) options.lookup("#cboMigrateSysIDs")).getValue()));
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the server running.
            snow.stop();
        }
    }

    @Test
    void aProjectLoadedForExecutionIsRescheduledRunAndUnloaded() throws Exception {
        w.project.getState().setMigrateOption(w.project, 1, MigrationServer.OptionValue.YES, false); // saved from a ServiceNow source
        Parent options = openForExecution();
        Fx.run(() -> ((Button) options.lookup("#btnLoadExecution")).fire());
        Execution loaded = w.awaitStatus(Execution.LOADED_STATUS);
        // the NONE shown in place of Migrate Sys ID's YES, which a Remedy source doesn't offer, is what the execution holds
        assertEquals(MigrationServer.OptionValue.NONE, loaded.getProject().getState().getMigrateOptionValue(1));
        ExecutionListController list = w.field("executionList");

        Fx.run(() -> list().getSelectionModel().select(loaded));
        // Posted without waiting, because scheduleSelected opens the options dialog read next.
        Fx.later(list::scheduleSelected);
        Parent reschedule = ExecutionWindow.options();
        assertEquals("Re-Schedule Execution", Fx.call(() -> ((Button) reschedule.lookup("#btnScheduleExecution")).getText()));
        ExecutionWindow.schedule(reschedule);
        w.awaitStatus(Execution.COMPLETE_STATUS);
        // The two source incidents.
        assertEquals(2, w.entries("tgt", "incident").size());

        Fx.run(() -> list().getSelectionModel().clearSelection());
        // With nothing selected, viewLog only reports that no execution is selected.
        Fx.later(list::viewLog);
        ExecutionWindow.answer("No Execution Selected", ButtonType.OK);
        Fx.run(() -> list().getSelectionModel().select(loaded));
        Fx.later(list::unloadSelected);
        ExecutionWindow.answer("Unload Selected Executions", ButtonType.OK);
        // Unloading removes the execution from the list and marks it UNLOADED.
        assertFalse(Fx.call(() -> list().getItems().contains(loaded)));
        assertEquals(Execution.UNLOADED_STATUS, loaded.getStatus());
    }
}
