package migration.report.difference;

import static UI.difference.DifferenceReportTest.FORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import UI.difference.DifferenceReportTest;
import app.report.diff.DifferenceReport;
import app.report.diff.FormMapping;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.ServiceNowConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.snow.ServiceNowStandIn;
import testutil.Fx;

/**
 * The rules of a difference report run (ReportTask, as DifferenceReportController.executeReport creates it) on the
 * project of DifferenceReportTest: forms missing on a server, the per-form options, and how a run ends.
 */
class ReportTaskTest {

    @TempDir
    Path dir;

    private Project project;
    private ServiceNowStandIn snow;

    @AfterEach
    void close() {
        // Only what the test opened is closed. A test that fails during setup leaves these fields
        // null.
        if (project != null) {
            project.disconnect();
        }
        if (snow != null) {
            snow.stop();
        }
    }

    /** Runs the definition and returns its rows as "server|type|location|target value|source value". */
    private List<String> run(ReportTask report) throws Exception {
        // The FX toolkit must be running before the task starts.
        Fx.start();
        report.start();
        // Waits for the background task to end before its results are read.
        report.task.get();
        Fx.run(() -> { });   // the results are added on the FX thread
        // Rows are sorted so the order in which they were added does not matter. String.valueOf
        // turns a null value into "null", as the expected rows spell it.
        return report.getResults().stream().map(d -> String.join("|", d.serverProperty().get(), d.typeProperty().get(),
                d.locationProperty().get(), String.valueOf(d.targetValueProperty().get()), String.valueOf(d.sourceValueProperty().get())))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void missingFormsAndTheFormOptionsDecideWhatIsReported() throws Exception {
        project = DifferenceReportTest.connectedProject(dir);
        // A form that only the source defines. The source is connected again below so this file is
        // read.
        Files.writeString(dir.resolve("ar/arsrc/only.fields"), "formName=PB:Source Only\nformType=Regular\n8=Short Description|CHAR|REQUIRED|\n");
        project.connectSource(true);

        DifferenceReport definition = new DifferenceReport(DifferenceReport.FieldMatchType.MATCH_NAME);
        // missing target fields only: neither the field missing on the source nor the type difference
        definition.addEntry(new FormMapping(FORM, FORM, false, true, false));
        // The form exists only on the source, so it is reported missing on the TARGET.
        definition.addEntry(new FormMapping("PB:Source Only", "PB:Source Only", true, true, true));
        // PB:Nowhere exists on neither server, and its row is reported on the SOURCE.
        definition.addEntry(new FormMapping("PB:Other", "PB:Nowhere", true, true, true));
        ReportTask report = new ReportTask(project, definition);

        assertEquals(List.of("SOURCE|Missing Form|PB:Nowhere|PB:Other|null",
                "TARGET|Missing Field|PB:Asset : Serial [536870913]|null|Serial",
                "TARGET|Missing Form|PB:Source Only|null|PB:Source Only"), run(report));
        // A run that completes ends with the value true.
        assertTrue(Fx.call(report.task::getValue));
        // The message is passed again as the failure text, so a wrong message is shown when the
        // check fails.
        assertTrue(Fx.call(() -> report.messageProperty().get()).startsWith("Processing Complete"), Fx.call(() -> report.messageProperty().get()));
    }

    @Test
    void fieldIdsAreComparedOnlyWhereBothServersHaveThem() throws Exception {
        project = DifferenceReportTest.connectedProject(dir);
        Path sn = Files.createDirectories(dir.resolve("snow"));
        Files.writeString(sn.resolve("users.txt"), "admin:secret\n");
        Files.writeString(sn.resolve("sys_db_object.txt"), "sys_id\tname\tlabel\tsuper_class\n10000000000000000000000000000002\tu_asset\tAsset\t\n");
        Files.writeString(sn.resolve("sys_dictionary.txt"), "name\telement\tcolumn_label\tinternal_type\tmandatory\tmax_length\treference\tdisplay\n"
                + "u_asset\tSerial\tSerial\tstring\tfalse\t40\t\t\n");
        // Port 0 takes a free port, which getPort then reports.
        snow = ServiceNowStandIn.start(0, sn.toFile());
        ServiceNowConnection target = (ServiceNowConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.TARGET, "Service Now", false);
        target.setUrl("http://127.0.0.1:" + snow.getPort());
        target.setAuthentication("admin", "secret", false);
        project.getSettings().setTarget(target);
        // The target is reset before connecting, so the connection uses the new settings.
        project.resetTarget();
        project.connectTarget(true);

        DifferenceReport definition = new DifferenceReport(DifferenceReport.FieldMatchType.MATCH_NAME);
        definition.addEntry(new FormMapping("u_asset", FORM, false, false, true));
        // Only Field ID rows are checked, and none may appear.
        assertEquals(List.of(), run(new ReportTask(project, definition)).stream().filter(d -> d.contains("|Field ID|")).toList());
    }

    @Test
    void aCancelledOrFailedRunEndsFalse() throws Exception {
        project = DifferenceReportTest.connectedProject(dir);
        DifferenceReport definition = new DifferenceReport(DifferenceReport.FieldMatchType.MATCH_ID);
        definition.addEntry(new FormMapping(FORM, FORM, true, true, true));

        ReportTask cancelled = new ReportTask(project, definition);
        // The run is cancelled before it starts, so no rows are added.
        cancelled.cancel();
        assertEquals(List.of(), run(cancelled));
        assertFalse(Fx.call(cancelled.task::getValue));
        assertEquals("Processing Cancelled", Fx.call(() -> cancelled.messageProperty().get()));

        // the source server is gone before its fields were read
        project.getSourceServer().disconnect();
        ReportTask failed = new ReportTask(project, definition);
        // run returns normally here, and the failure is read from exceptionProperty.
        run(failed);
        assertFalse(Fx.call(failed.task::getValue));
        assertNotNull(Fx.call(() -> failed.exceptionProperty().get()));
        assertEquals("Processing Failed", Fx.call(() -> failed.messageProperty().get()));
    }
}
