package app.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import UI.RemedyProjectFixture;
import migration.MigrationServer;
import migration.OracleConnectorTest;
import migration.ServiceNowMigratorTest;
import migration.report.ReportFile;
import migration.report.ReportHistory;
import standin.snow.ServiceNowStandIn;
import app.execution.ExecutionTask.TaskMessage;
import app.execution.FormLoadTask.FormResult;
import javafx.beans.value.ChangeListener;
import mapping.AppSettings;
import mapping.AssignmentMapping;
import mapping.ConnectParameters;
import mapping.ConnectParameters.ConnectionRole;
import mapping.DataMappingDefinition;
import mapping.DeleteOption;
import mapping.FieldMapping;
import mapping.IdListMapping;
import mapping.KeyMapping;
import mapping.MappingDefinition;
import mapping.OracleConnection;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ReferenceFieldMapping;
import mapping.RemedyConnection;
import mapping.ServiceNowConnection;
import mapping.SqlServerConnection;
import mapping.TimeWindow;
import mapping.SimpleMapping;
import mapping.ValueMapping;
import mapping.ValueMapping2;
import testutil.Fx;

/**
 * Whole runs of a saved project, joined as the program joins them below the window: the project loaded again from its
 * file and a new Execution made of it (ExecutionStagingProgressController.createExecution), initialised by a
 * ScheduledTask, then started by the ExecutionManager's scheduler as a FormLoadTask. The window's prompts are answered
 * here as the window answers them, through the tasks' messageProperty and resultProperty.
 */
public class MigrationRunTest {

    @TempDir
    Path dir;

    private final List<Project> projects = new ArrayList<>();
    private ServiceNowStandIn snow;
    private Throwable initFailure;
    private Consumer<AppSettings> options = state -> { };

    @AfterEach
    void close() {
        projects.forEach(Project::disconnect);
        if (snow != null)
            snow.stop();
        System.clearProperty("pb.ar.data");
        System.clearProperty("pb.db.data");
    }

    /** A new project as MainController and ProjectPropertiesController build it, without its connections. */
    private Project newProject() throws Exception {
        ProjectModel pd = new ProjectModel("RunProject", Files.createDirectories(dir.resolve("projects")).toString(), null, null);
        Project project = new Project(pd);
        pd.setProjectFiles(project);
        projects.add(project);
        return project;
    }

    /** A new project on the servers of RemedyProjectFixture. */
    private Project remedyProject() throws Exception {
        RemedyProjectFixture.writeServers(dir);
        Project project = newProject();
        project.getSettings().setSource(remedy(project, ConnectionRole.SOURCE, "src"));
        project.getSettings().setTarget(remedy(project, ConnectionRole.TARGET, "tgt"));
        return project;
    }

    /** The ServiceNow stand-in started in process on a data folder (once), as a connection of the project. */
    private ConnectParameters snow(Project project, ConnectionRole role, Path data) throws Exception {
        // Only one server runs per test. When source and target are both ServiceNow, the second
        // call reuses it and its data argument is not read.
        snow = (snow != null) ? snow : ServiceNowStandIn.start(0, data.toFile());
        ServiceNowConnection c = new ServiceNowConnection(project, role, false);
        c.setUrl("http://127.0.0.1:" + snow.getPort());
        c.setAuthentication("admin", "secret", false);
        return c;
    }

    private static ConnectParameters remedy(Project project, ConnectionRole role, String server) throws Exception {
        RemedyConnection c = (RemedyConnection) ConnectParameters.create(project, role, "Remedy", false);
        c.setServerName(server);
        c.setAuthentication("Demo", "pw", false);
        return c;
    }

    /**
     * The cast is unchecked: if T does not match the class FieldMapping.create returns for the
     * type, the ClassCastException is raised in the caller, at its assignment.
     */
    private static <T extends FieldMapping> T create(Project project, MappingDefinition set, FieldMapping.MappingType type, String target) {
        @SuppressWarnings("unchecked")
        T m = (T) FieldMapping.create(project, set, type);
        m.setTarget(target, FieldMapping.TargetType.FIELD);
        return m;
    }

    /** SRC:Incident to TGT:Incident: Summary to Description, Amount = Cost * 2, Status through a value mapping. */
    private DataMappingDefinition incidents(Project project) throws Exception {
        DataMappingDefinition dmd = new DataMappingDefinition(project, "SRC:Incident", "TGT:Incident", "INC");
        project.getSettings().addMapping(dmd, -1);
        MappingDefinition set = dmd.getFieldMappings();
        SimpleMapping simple = create(project, set, FieldMapping.MappingType.Simple, "Description");
        simple.setSourceField("Summary");
        set.updateFieldMapping(simple);
        AssignmentMapping assignment = create(project, set, FieldMapping.MappingType.Assignment, "Amount");
        assignment.setAssignmentText("[Cost] * 2");
        assignment.setErrorActionName("Log Error");
        set.updateAssignment(assignment);
        ValueMapping value = create(project, set, FieldMapping.MappingType.Value, "Status");
        value.setSourceField("Status", false);
        // Source status 1 becomes 2; any other value takes the default 0.
        value.parseNoMatchAction("Set Default");
        value.setDefaultValue("0");
        value.addMapping(new ValueMapping2(project, value, "1", "2"));
        set.applyMapping(value);
        return dmd;
    }

    /** The design project saved and loaded again for execution, as ExecutionStagingProgressController.createExecution(design, true, true) does. */
    public static Project loadForExecution(Project design) throws Exception {
        // The run works on a copy read back from the saved file, not on the design's objects.
        // Source and target mappings are copied over explicitly, and the design is bound as parent
        // only when its state is not loaded.
        design.getSettings().saveToFile(design.getProjectXmlFile());
        Project project = Project.load(new File(design.getProjectXmlFile()), false, false);
        project.getSettings().getSourceMappings().copyFrom(design.getSettings().getSourceMappings());
        project.getSettings().getTargetMappings().copyFrom(design.getSettings().getTargetMappings());
        if (!design.getState().isLoaded())
            project.bindParent(design, project.getLog());
        return project;
    }

    /** A finished run of the saved project, prompts and deletion confirmations answered by the functions given. */
    private Execution run(Project design, Function<TaskMessage, Integer> prompts, Predicate<FormResult> confirm) throws Exception {
        // as MainController.startExecution: the state cleared, then what the execution options dialog changes applied
        design.clearState();
        // Runs after clearState, so options a test sets are not wiped before the save.
        options.accept(design.getState());
        Project project = loadForExecution(design);
        projects.add(project);
        if (project.getSettings().getSource() instanceof OracleConnection)
            OracleConnectorTest.connectBehindLicence(project);
        Fx.start();
        Execution execution = new Execution(project);

        // Stands in for the window's dialog: the prompt's status becomes the answer the test's
        // function gives. A null message, when the property is cleared, is skipped.
        ChangeListener<TaskMessage> answer = (o, old, message) -> {
            if (message != null)
                message.setStatus(prompts.apply(message));
        };
        // ExecutionManager is a single instance shared by all tests, so only tasks of this
        // execution get the listeners; tasks of any other execution are ignored.
        ChangeListener<FormLoadTask> started = (o, old, task) -> {
            if (task != null && task.getExecution() == execution) {
                task.messageProperty.addListener(answer);
                task.resultProperty.addListener((r, was, result) -> {
                    // Deletions are confirmed only when confirm returns true. The function may
                    // tick rows first, as the user would.
                    if (result != null && confirm.test(result))
                        result.markLoaded();
                });
            }
        };
        // The listener is added and removed on the FX thread. Removal sits in finally so a failed
        // run leaves no listener on the shared manager for the next test.
        Fx.run(() -> ExecutionManager.getInstance().currentTaskProperty().addListener(started));
        try {
            ProgressTracker tracker = new ProgressTracker();
            // The listener may be called on any thread, hence a thread-safe list. Each name in it
            // is a change made off the FX thread, which the assertion below rejects.
            List<String> offFx = new java.util.concurrent.CopyOnWriteArrayList<>();
            tracker.getItems().addListener((javafx.collections.ListChangeListener<ProgressTracker.ProgressItem>) c -> {
                if (!javafx.application.Platform.isFxApplicationThread())
                    offFx.add(Thread.currentThread().getName());
            });
            ScheduledTask init = ScheduledTask.startTask(execution, tracker, true);
            init.messageProperty.addListener(answer);
            // Polls for up to 1200 × 50 ms = 60 s. A run still going after that fails the
            // assertion, which reports its status and log.
            for (int i = 0; i < 1200 && !execution.isFinished(); i++)
                Thread.sleep(50);
            assertTrue(execution.isFinished(), "the run did not finish: " + execution.getStatus() + "\n" + log(execution));
            assertEquals(List.of(), offFx, "the progress list, which the progress tables show, was changed off the FX thread");
            // Read through Fx.call on the FX thread. It stays null when initialisation did not
            // fail.
            initFailure = Fx.call(init::getException);
        } finally {
            Fx.run(() -> ExecutionManager.getInstance().currentTaskProperty().removeListener(started));
        }
        return execution;
    }

    /** A finished run that asked nothing (a prompt is answered with Cancel, and fails the test). */
    private Execution run(Project design) throws Exception {
        // Every prompt is recorded and answered -1 (Cancel), and no deletion is confirmed. The
        // empty-list assertion fails the test if anything was asked.
        List<String> prompts = new ArrayList<>();
        Execution execution = run(design, m -> { prompts.add(m.title + ": " + m.message); return -1; }, r -> false);
        assertEquals(List.of(), prompts);
        return execution;
    }

    /** The execution log. */
    private static String log(Execution execution) {
        // Returns the exception's text instead of throwing, so it can sit in assertion messages
        // even when the run wrote no log.
        try {
            return Files.readString(Path.of(execution.getLogFilePath()));
        } catch (Exception ex) {
            return "no log: " + ex;
        }
    }

    /** The entries of a form of the AR System stand-in, by entry id: field id to value. */
    private Map<String, Map<String, String>> entries(String server, String base) throws Exception {
        // split with -1 keeps trailing empty columns, and a short row fills its missing columns
        // with "". Rows are keyed by field 1, the entry id, so a repeated id keeps only its last
        // row.
        List<String> lines = Files.readAllLines(dir.resolve("ar").resolve(server).resolve(base + ".entries"));
        String[] ids = lines.get(0).split("\t", -1);
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split("\t", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < ids.length; i++)
                row.put(ids[i], i < v.length ? v[i] : "");
            rows.put(row.get("1"), row);
        }
        return rows;
    }

    private static Map<String, String> find(Map<String, Map<String, String>> rows, String field, String value) {
        // Fails with an AssertionError listing all rows when nothing matches. value must not be
        // null.
        return rows.values().stream().filter(r -> value.equals(r.get(field))).findFirst()
                .orElseThrow(() -> new AssertionError(value + " not in " + rows));
    }

    @Test
    void remedyToRemedyCreatesThenUpdatesThroughTheKeyMapping() throws Exception {
        Project design = remedyProject();
        incidents(design);

        Execution first = run(design);

        assertEquals(Execution.COMPLETE_STATUS, first.getStatus(), log(first));
        Map<String, Map<String, String>> target = entries("tgt", "incident");
        assertEquals(2, target.size(), target.toString());
        Map<String, String> jam = find(target, "8", "Printer jam");
        // 10 is the assignment [Cost] * 2 applied to the source's 5 (the row edited below). Status
        // 0 is the value mapping's default.
        assertEquals("10", jam.get("536870921"));
        assertEquals("0", jam.get("7"));
        assertEquals("2", find(target, "8", "No mail").get("7"));

        // second run keyed on the description: the source changed, the same target entries are updated
        design.getSettings().getFormMappings().get(0).getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.Mappings);
        design.getSettings().getFormMappings().get(0).getKeyMapping().addMapping("Description");
        Path src = dir.resolve("ar/src/incident.entries");
        // Changes Printer jam's cost from 5 to 50. If the row no longer holds this exact text,
        // replace changes nothing and the 100 below fails.
        Files.writeString(src, Files.readString(src).replace("Printer jam\tann\t5", "Printer jam\tann\t50"));

        Execution second = run(design);

        assertEquals(Execution.COMPLETE_STATUS, second.getStatus(), log(second));
        Map<String, Map<String, String>> updated = entries("tgt", "incident");
        // The same entry ids mean updates, not creations.
        assertEquals(target.keySet(), updated.keySet());
        // 50 * 2 = 100 through the assignment.
        assertEquals("100", updated.get(jam.get("1")).get("536870921"));
    }

    @Test
    void aRecordIdKeyUpdatesOnTheSecondRunWhatTheFirstCreated() throws Exception {
        Project design = remedyProject();
        incidents(design).getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.RecordID);
        run(design);
        Map<String, String> jam = find(entries("tgt", "incident"), "8", "Printer jam");
        Path src = dir.resolve("ar/src/incident.entries");
        Files.writeString(src, Files.readString(src).replace("Printer jam\tann\t5", "Printer jam\tann\t50"));

        Execution second = run(design);

        assertEquals(Execution.COMPLETE_STATUS, second.getStatus(), log(second));
        Map<String, Map<String, String>> target = entries("tgt", "incident");
        // Still two entries: with a RecordID key the second run updated rather than created.
        assertEquals(2, target.size(), target.toString());
        assertEquals("100", target.get(jam.get("1")).get("536870921"));
    }

    @Test
    void aFormMappingRestrictedToOutOfHoursAbortsTheRunWithinBusinessHours() throws Exception {
        Project design = remedyProject();
        incidents(design).setBusinessHoursOption(DataMappingDefinition.BusinessHoursRestriction.MIGRATE_OUT_OF_HOURS_ONLY);
        // A 0:00–0:00 window on every day. The test relies on these windows counting any time it
        // runs as business hours.
        for (DayOfWeek day : DayOfWeek.values())
            design.getSettings().getBusinessHours().addWindow(day, new TimeWindow(0, 0, 0, 0));

        Execution run = run(design);

        assertEquals(Execution.FAILED_STATUS, run.getStatus(), log(run));
        assertTrue(log(run).contains("Abort initiated following attempt to migrate to target 'TGT:Incident' during Business Hours"), log(run));
        // The abort comes before anything is written to the target.
        assertTrue(Files.notExists(dir.resolve("ar/tgt/incident.entries")));
    }

    /** SRC:Incident to TGT:People, Login = Owner, keyed on the login. */
    private DataMappingDefinition people(Project project) throws Exception {
        DataMappingDefinition dmd = new DataMappingDefinition(project, "SRC:Incident", "TGT:People", "PPL");
        project.getSettings().addMapping(dmd, -1);
        SimpleMapping login = create(project, dmd.getFieldMappings(), FieldMapping.MappingType.Simple, "Login");
        login.setSourceField("Owner");
        dmd.getFieldMappings().updateFieldMapping(login);
        dmd.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.Mappings);
        dmd.getKeyMapping().addMapping("Login");
        return dmd;
    }

    /** A reference from the incident's Person ID to the person the people mapping made of its Request ID. */
    private void personReference(Project design, DataMappingDefinition ppl, DataMappingDefinition inc, String noMatchAction) throws Exception {
        ReferenceFieldMapping person = create(design, inc.getFieldMappings(), FieldMapping.MappingType.Reference, "Person ID");
        person.setKeyMapping(ppl);
        person.setSourceField("Request ID");
        person.setNoMatchActionFromText(noMatchAction);
        person.setMultiMatchActionFromText("Use First");
        inc.getFieldMappings().updateFieldMapping(person);
    }

    @Test
    void aReferenceMappingIsResolvedThroughTheKeyCacheOfAnEarlierFormMapping() throws Exception {
        Project design = remedyProject();
        // People is added before incidents: the reference reads keys the people mapping recorded,
        // so that mapping must run first.
        DataMappingDefinition ppl = people(design);
        DataMappingDefinition inc = incidents(design);
        personReference(design, ppl, inc, "Log Error");

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        Map<String, Map<String, String>> people = entries("tgt", "people");
        Map<String, Map<String, String>> incidents = entries("tgt", "incident");
        assertEquals(find(people, "8", "ann").get("1"), find(incidents, "8", "Printer jam").get("536870922"));
        assertEquals(find(people, "8", "bob").get("1"), find(incidents, "8", "No mail").get("536870922"));
    }

    @Test
    void aReferenceMappingThatFindsNoMatchSkipsTheRecordWhenToldTo() throws Exception {
        Project design = remedyProject();
        DataMappingDefinition ppl = people(design);
        // Only ann's person is made, so No mail finds no person and is skipped.
        ppl.setSourceQualification("[Owner] = 'ann'");
        DataMappingDefinition inc = incidents(design);
        personReference(design, ppl, inc, "Skip Record");

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        Map<String, Map<String, String>> incidents = entries("tgt", "incident");
        assertEquals(List.of("Printer jam"), incidents.values().stream().map(r -> r.get("8")).toList(), log(run));
        assertEquals(find(entries("tgt", "people"), "8", "ann").get("1"), find(incidents, "8", "Printer jam").get("536870922"));
    }

    /** The target holds an incident that no source record matches. */
    private void oldTargetIncident() throws Exception {
        // One incident whose description no source record has, so delete unmatched finds exactly
        // one row.
        Files.writeString(dir.resolve("ar/tgt/incident.entries"), "1\t7\t8\t536870920\t536870921\t536870922\n"
                + "000000000000001\t0\tOld ticket\t\\N\t\\N\t\\N\n");
    }

    /**
     * Keyed on Description, a target record whose Description no source record yields is offered
     * for deletion.
     */
    private static void deleteUnmatched(DataMappingDefinition dmd) throws Exception {
        dmd.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.Mappings);
        dmd.getKeyMapping().addMapping("Description");
        dmd.getDeleteOptions().setDeleteOption(DeleteOption.DeleteType.DELETE_UNMATCHED);
        dmd.getDeleteOptions().setUseKeyMapping(true);
    }

    @Test
    void deleteUnmatchedDeletesTheTargetRecordsTheUserConfirms() throws Exception {
        Project design = remedyProject();
        deleteUnmatched(incidents(design));
        oldTargetIncident();
        List<String> asked = new ArrayList<>();

        // the user ticks the rows shown and confirms
        Execution run = run(design, m -> -1, result -> {
            asked.add(result.formName + ": " + result.rows.size());
            result.rows.forEach(row -> row.selectedProperty().set(true));
            return true;
        });

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        // Only Old ticket was offered.
        assertEquals(List.of("TGT:Incident: 1"), asked);
        Map<String, Map<String, String>> target = entries("tgt", "incident");
        // Old ticket was deleted; the two source incidents remain.
        assertEquals(List.of("No mail", "Printer jam"), target.values().stream().map(r -> r.get("8")).sorted().toList());
    }

    @Test
    void aRunCancelledMidWayStopsBeforeTheNextStep() throws Exception {
        Project design = remedyProject();
        deleteUnmatched(incidents(design));
        people(design);
        oldTargetIncident();

        // the window's Cancel button while the deletions are shown for confirmation
        Execution run = run(design, m -> -1, result -> {
            try {
                Fx.run(() -> ExecutionManager.getInstance().cancelCurrent());
            } catch (Exception ex) {
                // the worker thread is interrupted while it waits
            }
            // Nothing is confirmed, so no deletion happens.
            return false;
        });

        assertEquals(Execution.CANCELLED_STATUS, run.getStatus(), log(run));
        assertTrue(log(run).contains("Execution Aborted"), log(run));
        Map<String, Map<String, String>> target = entries("tgt", "incident");
        // Old ticket plus the two created incidents: the cancel stopped the deletion.
        assertEquals(3, target.size());
        // The people mapping, the next step, never ran.
        assertTrue(Files.notExists(dir.resolve("ar/tgt/people.entries")) || entries("tgt", "people").isEmpty());
    }

    @Test
    void theExecutionSummaryIsReadBackAsTheHistoryRecordedIt() throws Exception {
        Project design = remedyProject();
        incidents(design);

        Execution run = run(design);

        ReportHistory.Entry read = ReportFile.readExecution(new File(run.getProject().getSecondaryCsvFile(run.getName())));
        ReportHistory.Entry recorded = Fx.call(() -> ReportHistory.getInstance().getEntries().stream()
                .filter(e -> e.executionTimestamp.equals(run.getName())).findFirst().orElseThrow());
        assertEquals("RunProject", read.executionIdentifier);
        assertEquals(run.getName(), read.executionTimestamp);
        assertEquals(Execution.COMPLETE_STATUS, read.status);
        assertEquals(2, read.createCount);
        // Compared as lists, so a failure shows every field at once.
        assertEquals(List.of(recorded.projectLocation, recorded.logLocation, recorded.targetServer, recorded.sourceServer,
                recorded.startTimestamp, recorded.endTimestamp, recorded.scheduledTimestamp),
                List.of(read.projectLocation, read.logLocation, read.targetServer, read.sourceServer,
                read.startTimestamp, read.endTimestamp, read.scheduledTimestamp));
        assertEquals(List.of(recorded.projectVersion, recorded.createCount, recorded.updateCount, recorded.skipCount,
                recorded.errorCount, recorded.warningCount, recorded.deleteCount),
                List.of(read.projectVersion, read.createCount, read.updateCount, read.skipCount, read.errorCount,
                read.warningCount, read.deleteCount));
    }

    @Test
    void anEvaluationRunStopsAtFiftyRecords() throws Exception {
        Project design = remedyProject();
        incidents(design);
        // A header of five field ids, then 51 rows, one past the limit. Row 7, for instance, is
        // "000000000000007, 0, Case 7, ann, 7" in tab-separated columns.
        StringBuilder source = new StringBuilder("1\t7\t8\t536870913\t536870914\n");
        for (int i = 1; i <= 51; i++)
            source.append(String.format("%015d\t0\tCase %d\tann\t%d%n", i, i, i));
        Files.writeString(dir.resolve("ar/src/incident.entries"), source);

        Execution run = run(design);

        assertTrue(run.traceEnabled);
        // Exactly the first 50 were created; the 51st was stopped by the limit.
        assertEquals(50, entries("tgt", "incident").size(), log(run));
        assertTrue(log(run).contains("Evaluation limit reached"), log(run));
    }

    @Test
    void serviceNowToRemedy() throws Exception {
        RemedyProjectFixture.writeServers(dir);
        Path data = ServiceNowMigratorTest.target(dir.resolve("snow"));
        Project design = newProject();
        design.getSettings().setSource(snow(design, ConnectionRole.SOURCE, data));
        design.getSettings().setTarget(remedy(design, ConnectionRole.TARGET, "tgt"));
        simpleMappings(design, "incident", "TGT:Incident", "INC", "Description", "short_description");

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        assertEquals(List.of("Mail down", "Printer jams"),
                entries("tgt", "incident").values().stream().map(r -> r.get("8")).sorted().toList());
    }

    @Test
    void remedyToServiceNow() throws Exception {
        RemedyProjectFixture.writeServers(dir);
        Path data = ServiceNowMigratorTest.instance(dir.resolve("snow"));
        Project design = newProject();
        design.getSettings().setSource(remedy(design, ConnectionRole.SOURCE, "src"));
        design.getSettings().setTarget(snow(design, ConnectionRole.TARGET, data));
        simpleMappings(design, "SRC:Incident", "incident", "INC", "short_description", "Summary");

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        assertEquals(List.of("No mail", "Printer jam"), ServiceNowMigratorTest.rows(data, "incident").values().stream()
                .map(r -> r.get("short_description")).sorted().toList());
        // Migrate Sys ID's is offered only from a ServiceNow source
        assertEquals(List.of("NONE"), run.getProject().getMigrationOptions(MigrationServer.MigrationMethod.NONE, 1, false, false));
    }

    @Test
    void serviceNowToServiceNowInsertsTheSourceSysIdsWhenChosen() throws Exception {
        // Source and target are the same instance, read from incident and written to task.
        Path data = ServiceNowMigratorTest.target(dir.resolve("snow"));
        Project design = newProject();
        design.getSettings().setSource(snow(design, ConnectionRole.SOURCE, data));
        design.getSettings().setTarget(snow(design, ConnectionRole.TARGET, data));
        simpleMappings(design, "incident", "task", "TSK", "short_description", "short_description");
        // Sets migration option 1 to YES; the assertion below checks that task has the same
        // sys_ids as incident.
        options = state -> state.setMigrateOption(design, 1, MigrationServer.OptionValue.YES, false);

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        // Equal key sets show the source sys_ids were inserted rather than new ones made.
        assertEquals(ServiceNowMigratorTest.rows(data, "incident").keySet(), ServiceNowMigratorTest.rows(data, "task").keySet());
    }

    @Test
    void anUnmatchedIdListEntryOnlyWarnsWritingTheMatchedIdsOfARecordNotSkipped() throws Exception {
        // alice exists in sys_user and gone does not, so each watch list resolves alice and only
        // warns for gone.
        String alice = "a0000000000000000000000000000001", gone = "d0000000000000000000000000000009";
        Path data = ServiceNowMigratorTest.instance(dir.resolve("snow"), alice + "|alice|Alice Archer");
        // Appends the task.watch_list column, a glide_list referencing sys_user.
        Files.writeString(data.resolve("sys_dictionary.txt"), "task\twatch_list\tWatch list\tglide_list\tfalse\t4000\tsys_user\t\n",
                StandardOpenOption.APPEND);
        ServiceNowMigratorTest.table(data, "incident", "sys_id|number|short_description|watch_list",
                "e0000000000000000000000000000001|INC0001|Printer jams|" + alice + "," + gone,
                "e0000000000000000000000000000002|INC0002|Mail down|" + alice + "," + gone);
        Project design = newProject();
        design.getSettings().setSource(snow(design, ConnectionRole.SOURCE, data));
        design.getSettings().setTarget(snow(design, ConnectionRole.TARGET, data));
        DataMappingDefinition dmd = simpleMappings(design, "incident", "task", "TSK");
        MappingDefinition set = dmd.getFieldMappings();
        ValueMapping description = create(design, set, FieldMapping.MappingType.Value, "short_description");
        description.setSourceField("short_description", false);
        // Only Printer jams has a pair, so Mail down is skipped.
        description.parseNoMatchAction("Skip Record");
        description.addMapping(new ValueMapping2(design, description, "Printer jams", "Printer fault"));
        set.applyMapping(description);
        IdListMapping watchers = create(design, set, FieldMapping.MappingType.IDList, "watch_list");
        watchers.setSourceField("watch_list");
        watchers.setNoMatchAction(IdListMapping.NoMatchAction.Warning);
        set.refreshMapping(watchers);

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        // One task, Printer jam's, with just alice in its watch list.
        assertEquals(List.of(List.of("Printer fault", alice)), ServiceNowMigratorTest.rows(data, "task").values().stream()
                .map(r -> List.of(r.get("short_description"), r.get("watch_list"))).toList(), log(run));
    }

    @Test
    void sqlServerToRemedyStopsUnlicensedAtTheSourcesRefusal() throws Exception {
        RemedyProjectFixture.writeServers(dir);
        System.setProperty("pb.db.data", dir.resolve("db").toString());
        Project design = newProject();
        ProjectModel pd = design.getSettings();
        SqlServerConnection source = new SqlServerConnection(design, ConnectionRole.SOURCE, false);
        source.setDataSource("dbhost");
        source.setDatabaseName("itsm");
        source.setSchema("dbo");
        source.setAuthentication("sa", "secret", false);
        pd.setSource(source);
        pd.setTarget(remedy(design, ConnectionRole.TARGET, "tgt"));
        // With no licence, the run fails when connecting the source, before any mapping runs.
        pd.addMapping(new DataMappingDefinition(design, "dbo.incident", "TGT:Incident", "INC"), -1);

        Execution run = run(design);

        assertEquals(Execution.FAILED_STATUS, run.getStatus());
        // Line separators are normalised so the text compares the same on every platform.
        assertEquals("Initialisation Failed:\nFailed to connect to Source Server\n"
                + "Licence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.",
                initFailure.getMessage().replace(System.lineSeparator(), "\n"));
        assertTrue(Files.notExists(dir.resolve("ar/tgt/incident.entries")));
    }

    /** A project of the Oracle stand-in's SCOTT.INCIDENT as its source, connected behind the licence check by run. */
    private Project oracleProject() throws Exception {
        System.setProperty("pb.db.data", dir.resolve("db").toString());
        OracleConnectorTest.sql("CREATE TABLE INCIDENT (ID NUMBER(10) PRIMARY KEY, TITLE VARCHAR2(50), COST NUMBER(10), OPENED TIMESTAMP, DUE DATE)",
                "INSERT INTO INCIDENT VALUES (1, 'Printer jam', 5, TIMESTAMP '2024-03-01 10:00:00', DATE '2024-03-02')",
                "INSERT INTO INCIDENT VALUES (2, 'No mail', 7, TIMESTAMP '2024-03-05 16:30:00', DATE '2024-03-06')");
        Project design = newProject();
        OracleConnection source = new OracleConnection(design, ConnectionRole.SOURCE, false);
        source.setDataSource("dbhost");
        source.setServiceName("ORCL");
        source.setAuthentication("scott", "tiger", false);
        design.getSettings().setSource(source);
        return design;
    }

    /** A form mapping added to the project, of simple mappings: target field, source field, ... */
    private DataMappingDefinition simpleMappings(Project design, String sourceForm, String targetForm, String identifier, String... targetAndSource) throws Exception {
        DataMappingDefinition dmd = new DataMappingDefinition(design, sourceForm, targetForm, identifier);
        design.getSettings().addMapping(dmd, -1);
        for (int i = 0; i < targetAndSource.length; i += 2) {
            SimpleMapping simple = create(design, dmd.getFieldMappings(), FieldMapping.MappingType.Simple, targetAndSource[i]);
            simple.setSourceField(targetAndSource[i + 1]);
            dmd.getFieldMappings().updateFieldMapping(simple);
        }
        return dmd;
    }

    @Test
    void oracleToRemedyUpdatesTheEntryTheKeyMappingFinds() throws Exception {
        RemedyProjectFixture.writeServers(dir);
        // An existing entry, id 000000000000001, whose Description the key mapping matches.
        Files.writeString(dir.resolve("ar/tgt/incident.entries"), "1\t7\t8\t536870920\t536870921\t536870922\n"
                + "000000000000001\t0\tPrinter jam\t\\N\t\\N\t\\N\n");
        Project design = oracleProject();
        design.getSettings().setTarget(remedy(design, ConnectionRole.TARGET, "tgt"));
        DataMappingDefinition dmd = simpleMappings(design, "SCOTT.INCIDENT", "TGT:Incident", "INC", "Description", "TITLE", "Amount", "COST");
        dmd.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.Mappings);
        dmd.getKeyMapping().addMapping("Description");

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        Map<String, Map<String, String>> target = entries("tgt", "incident");
        assertEquals(2, target.size(), target.toString());
        // The existing entry was updated in place with COST 5.
        assertEquals("5", target.get("000000000000001").get("536870921"));
        assertEquals("7", find(target, "8", "No mail").get("536870921"));
    }

    @Test
    void oracleDatesReachServiceNowInItsFormats() throws Exception {
        Path data = ServiceNowMigratorTest.instance(dir.resolve("snow"));
        Files.writeString(data.resolve("sys_dictionary.txt"), "incident\topened_at\tOpened\tglide_date_time\tfalse\t40\t\t\n"
                + "incident\tdue_date\tDue\tglide_date\tfalse\t40\t\t\n", StandardOpenOption.APPEND);
        Project design = oracleProject();
        design.getSettings().setTarget(snow(design, ConnectionRole.TARGET, data));
        simpleMappings(design, "SCOTT.INCIDENT", "incident", "INC", "short_description", "TITLE", "opened_at", "OPENED", "due_date", "DUE");

        Execution run = run(design);

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        Map<String, String> jam = ServiceNowMigratorTest.rows(data, "incident").values().stream()
                .filter(r -> "Printer jam".equals(r.get("short_description"))).findFirst().orElseThrow();
        // DUE, a DATE column, arrives as the date alone.
        assertEquals(List.of("2024-03-01 10:00:00", "2024-03-02"), List.of(jam.get("opened_at"), jam.get("due_date")));
    }
}
