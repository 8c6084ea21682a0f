package app.attachments.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import UI.RemedyProjectFixture;
import app.execution.Execution;
import app.execution.ExecutionManager;
import app.execution.FormLoadTask;
import app.execution.MigrationRunTest;
import app.execution.ProgressTracker;
import app.execution.ScheduledTask;
import javafx.beans.value.ChangeListener;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.ConnectParameters.ConnectionRole;
import mapping.DataMappingDefinition;
import mapping.FieldMapping;
import mapping.KeyMapping;
import mapping.Project;
import mapping.ProjectModel;
import mapping.RemedyConnection;
import mapping.ServiceNowConnection;
import mapping.SimpleMapping;
import migration.ServiceNowMigratorTest;
import standin.snow.ServiceNowStandIn;
import testutil.Fx;

/**
 * Attachment migration in whole runs of a saved project, joined as MigrationRunTest joins a run: the engine's
 * DataMigrateStep runs the attachment step MigrationStep.create picks for the source and target, each chunk.
 */
class AttachmentMigrationRunTest {

    /**
     * Written to the blob as ISO-8859-1 and decoded back the same way in attachments, so each char
     * stands for one byte both ways.
     */
    private static final String SHOT = "\u0089PNG\r\n\u001a\n shot";
    /**
     * 18 characters, matching the size given for log.txt in remedySource's entries.
     */
    private static final String LOG = "line one\nline two\n";
    /** the Printer jams incident of ServiceNowMigratorTest.target */
    private static final String INC1 = "e0000000000000000000000000000001";

    @TempDir
    Path dir;

    private final List<Project> projects = new ArrayList<>();
    private final List<ServiceNowStandIn> standIns = new ArrayList<>();

    @AfterEach
    void close() {
        projects.forEach(Project::disconnect);
        standIns.forEach(ServiceNowStandIn::stop);
        System.clearProperty("pb.ar.data");
    }

    private ConnectParameters snow(Project project, ConnectionRole role, Path data) throws Exception {
        // Port 0 lets the server take a free port, which is read back for the URL.
        ServiceNowStandIn s = ServiceNowStandIn.start(0, data.toFile());
        standIns.add(s);
        ServiceNowConnection c = new ServiceNowConnection(project, role, false);
        c.setUrl("http://127.0.0.1:" + s.getPort());
        c.setAuthentication("admin", "secret", false);
        return c;
    }

    /**
     * A Remedy project (SRC:Incident with the attachment fields Screenshot and Log) to the ServiceNow stand-in's
     * incident table; entry 1 holds shot.png and log.txt, entry 2 a file of the size given and no content.
     */
    private DataMappingDefinition remedyToServiceNow(Path data, long bigSize) throws Exception {
        Project design = remedySource(bigSize);
        design.getSettings().setTarget(snow(design, ConnectionRole.TARGET, data));
        return toIncidents(design, "SRC:Incident", "Summary");
    }

    /** A new project of SRC:Incident on the Remedy stand-in as its source, as remedyToServiceNow describes it. */
    private Project remedySource(long bigSize) throws Exception {
        RemedyProjectFixture.writeServers(dir);
        Path src = dir.resolve("ar/src");
        Files.writeString(src.resolve("incident.fields"), "formName=SRC:Incident\n"
                + "1=Request ID|CHAR|SYSTEM|\n"
                + "8=Summary|CHAR|REQUIRED|\n"
                + "536870915=Screenshot|ATTACHMENT|OPTIONAL|\n"
                + "536870916=Log|ATTACHMENT|OPTIONAL|\n");
        // Attachment values are "file name,size". Entry 1's Screenshot holds a Windows path, yet
        // only shot.png is expected in the target. Entry 2 has no Screenshot (\N), and its Log has
        // the size bigSize.
        Files.writeString(src.resolve("incident.entries"), "1\t8\t536870915\t536870916\n"
                + "000000000000001\tPrinter jam\tC:\\\\Users\\\\ann\\\\shot.png,9\tlog.txt,18\n"
                + "000000000000002\tNo mail\t\\N\tbig.bin," + bigSize + "\n");
        // Blobs are named "<entry id>-<field id>". Entry 2's Log blob is written only by the test
        // that needs its content.
        Files.createDirectories(src.resolve("incident.blobs"));
        Files.write(src.resolve("incident.blobs/000000000000001-536870915"), SHOT.getBytes(StandardCharsets.ISO_8859_1));
        Files.writeString(src.resolve("incident.blobs/000000000000001-536870916"), LOG);

        Project design = newProject();
        design.getSettings().setSource(remedy(design, ConnectionRole.SOURCE, "src"));
        return design;
    }

    private static ConnectParameters remedy(Project project, ConnectionRole role, String server) throws Exception {
        RemedyConnection remedy = (RemedyConnection) ConnectParameters.create(project, role, "Remedy", false);
        remedy.setServerName(server);
        remedy.setAuthentication("Demo", "pw", false);
        return remedy;
    }

    /** A new project as MainController and ProjectPropertiesController build it. */
    private Project newProject() throws Exception {
        ProjectModel pd = new ProjectModel("RunProject", Files.createDirectories(dir.resolve("projects")).toString(), null, null);
        Project design = new Project(pd);
        pd.setProjectFiles(design);
        projects.add(design);
        return design;
    }

    /** The form mapping INC of the source form to the target's incident table, short_description from the field given. */
    private static DataMappingDefinition toIncidents(Project design, String form, String field) throws Exception {
        DataMappingDefinition dmd = new DataMappingDefinition(design, form, "incident", "INC");
        design.getSettings().addMapping(dmd, -1);
        SimpleMapping description = (SimpleMapping) FieldMapping.create(design, dmd.getFieldMappings(), FieldMapping.MappingType.Simple);
        description.setTarget("short_description", FieldMapping.TargetType.FIELD);
        description.setSourceField(field);
        dmd.getFieldMappings().updateFieldMapping(description);
        return dmd;
    }

    /** A finished run of the saved project, the execution options given applied as the options dialog applies them. */
    private Execution run(Project design, Consumer<AppSettings> options) throws Exception {
        // as MainController.startExecution and ExecutionStagingProgressController.createExecution(design, true, true)
        design.clearState();
        design.getState().setApplicationScope("{default}");
        options.accept(design.getState());
        Project project = MigrationRunTest.loadForExecution(design);
        // Kept so that close disconnects the loaded project as well as the design.
        projects.add(project);
        Fx.start();
        Execution execution = new Execution(project);

        List<String> prompts = new ArrayList<>();
        // Every prompt raised by a task of this execution is recorded and answered with status -1
        // so the run goes on. The list must stay empty, so a run that asks anything fails the
        // test.
        ChangeListener<FormLoadTask> started = (o, old, task) -> {
            // Tasks of other executions are ignored, since the manager is shared.
            if (task != null && task.getExecution() == execution)
                task.messageProperty.addListener((m, was, message) -> {
                    if (message != null) {
                        prompts.add(message.title + ": " + message.message);
                        message.setStatus(-1);
                    }
                });
        };
        Fx.run(() -> ExecutionManager.getInstance().currentTaskProperty().addListener(started));
        try {
            ScheduledTask.startTask(execution, new ProgressTracker(), true);
            // Waits at most 1200 × 50 ms, about one minute.
            for (int i = 0; i < 1200 && !execution.isFinished(); i++)
                Thread.sleep(50);
            assertTrue(execution.isFinished(), "the run did not finish: " + execution.getStatus() + "\n" + log(execution));
        } finally {
            // Removed in finally, so a failed run leaves no listener on the shared manager.
            Fx.run(() -> ExecutionManager.getInstance().currentTaskProperty().removeListener(started));
        }
        assertEquals(List.of(), prompts);
        return execution;
    }

    private static String log(Execution execution) {
        try {
            // The log only feeds assertion messages. A missing log yields text instead of an
            // exception, so the assertion still reports.
            return Files.readString(Path.of(execution.getLogFilePath()));
        } catch (Exception ex) {
            return "no log: " + ex;
        }
    }

    /** The attachments of the stand-in's records: "short_description/file_name" to the content (joined from sys_attachment_doc). */
    private static Map<String, String> attachments(Path data, String table) throws Exception {
        Map<String, Map<String, String>> records = ServiceNowMigratorTest.rows(data, table);
        Map<String, Map<String, String>> docs = Files.exists(data.resolve("sys_attachment_doc.txt"))
                ? ServiceNowMigratorTest.rows(data, "sys_attachment_doc") : Map.of();
        Map<String, String> found = new TreeMap<>();
        // Without a sys_attachment table there are no attachments, and the map stays empty. The
        // chunk table may also be missing.
        if (!Files.exists(data.resolve("sys_attachment.txt")))
            return found;
        for (Map<String, String> a : ServiceNowMigratorTest.rows(data, "sys_attachment").values()) {
            if (!table.equals(a.get("table_name")))
                continue;
            // A file's chunks are joined in position order, not stored order. Positions are
            // compared as numbers, so 10 sorts after 9.
            String content = docs.values().stream().filter(d -> a.get("sys_id").equals(d.get("sys_attachment")))
                    .sorted((x, y) -> Integer.parseInt(x.get("position")) - Integer.parseInt(y.get("position")))
                    .map(d -> new String(Base64.getMimeDecoder().decode(d.get("data")), StandardCharsets.ISO_8859_1))
                    .collect(Collectors.joining());
            // The key is the owning record's short_description and the file name, e.g. "Printer
            // jam/shot.png". An attachment whose record is missing throws NullPointerException.
            found.put(records.get(a.get("table_sys_id")).get("short_description") + "/" + a.get("file_name"), content);
        }
        return found;
    }

    @Test
    void remedyAttachmentsOfAllFieldsLandInTheServiceNowRecords() throws Exception {
        Path data = ServiceNowMigratorTest.instance(dir.resolve("snow"));
        remedyToServiceNow(data, 4).setAttachmentsOption(DataMappingDefinition.ATTACH_ALL);
        // Four bytes, matching the size 4 given for big.bin, so entry 2's Log also has content to
        // carry.
        Files.writeString(dir.resolve("ar/src/incident.blobs/000000000000002-536870916"), "big!");

        Execution run = run(projects.get(0), s -> { });

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        assertEquals(Map.of("Printer jam/shot.png", SHOT, "Printer jam/log.txt", LOG, "No mail/big.bin", "big!"),
                attachments(data, "incident"), log(run));
    }

    @Test
    void aRemedyAttachmentFieldMappedToARemedyOneCarriesTheFile() throws Exception {
        Project design = remedySource(4);
        Files.writeString(dir.resolve("ar/tgt/incident.fields"), "formName=TGT:Incident\n1=Request ID|CHAR|SYSTEM|\n"
                + "8=Description|CHAR|REQUIRED|\n536870930=Shot|ATTACHMENT|OPTIONAL|\n");
        design.getSettings().setTarget(remedy(design, ConnectionRole.TARGET, "tgt"));
        DataMappingDefinition dmd = new DataMappingDefinition(design, "SRC:Incident", "TGT:Incident", "INC");
        design.getSettings().addMapping(dmd, -1);
        for (String[] targetAndSource : new String[][] {{"Description", "Summary"}, {"Shot", "Screenshot"}}) {
            SimpleMapping simple = (SimpleMapping) FieldMapping.create(design, dmd.getFieldMappings(), FieldMapping.MappingType.Simple);
            simple.setTarget(targetAndSource[0], FieldMapping.TargetType.FIELD);
            simple.setSourceField(targetAndSource[1]);
            dmd.getFieldMappings().updateFieldMapping(simple);
        }

        Execution run = run(design, s -> { });

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        // The target blob is named after target entry 1 and the Shot field id 536870930.
        assertEquals(SHOT, Files.readString(dir.resolve("ar/tgt/incident.blobs/000000000000001-536870930"), StandardCharsets.ISO_8859_1));
    }

    @Test
    void anAttachmentSetMigratesOnlyTheSelectedFields() throws Exception {
        Path data = ServiceNowMigratorTest.instance(dir.resolve("snow"));
        DataMappingDefinition dmd = remedyToServiceNow(data, 4);
        // as AttachmentMigrationController: "Selected Attachments", then the fields chosen
        dmd.setAttachmentsOption(DataMappingDefinition.ATTACH_SET);
        // With only Screenshot selected, log.txt and big.bin stay behind and only shot.png
        // arrives.
        dmd.getAttachmentSet().setSelection(List.of("Screenshot"));

        Execution run = run(projects.get(0), s -> { });

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        assertEquals(Map.of("Printer jam/shot.png", SHOT), attachments(data, "incident"), log(run));
    }

    @Test
    void anAttachmentOverTheSizeLimitIsReportedAndNotMigrated() throws Exception {
        Path data = ServiceNowMigratorTest.instance(dir.resolve("snow"));
        // 2 × 1024 × 1024 = 2,097,152 bytes, which is over the 1 MB limit set below.
        remedyToServiceNow(data, 2 * 1024 * 1024).setAttachmentsOption(DataMappingDefinition.ATTACH_ALL);

        Execution run = run(projects.get(0), s -> {
            s.setMaxAttachSizeMb(1);
            // The migration report is turned on so that the refusal lands in the INC report CSV.
            s.setWriteMigrateReport(true);
        });

        assertEquals(Map.of("Printer jam/shot.png", SHOT, "Printer jam/log.txt", LOG), attachments(data, "incident"), log(run));
        String report = Files.readString(Path.of(run.getProject().getDmdCsvFile(run.getName(), "INC")));
        assertTrue(report.contains("big.bin: Attachment too large for migration"), report);
    }

    /**
     * The ServiceNow stand-in's incidents (Printer jams, Mail down) to the incident table of a second stand-in. Printer
     * jams has notes.txt and trace.log, the latter gzip compressed in two sys_attachment_doc chunks (stored last first).
     */
    private Path serviceNowToServiceNow() throws Exception {
        Path src = ServiceNowMigratorTest.target(dir.resolve("src"));
        // trace.log is stored gzip-compressed, yet its text is expected uncompressed in the
        // target.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(LOG.getBytes());
        }
        byte[] z = zipped.toByteArray();
        Base64.Encoder b64 = Base64.getEncoder();
        // The sizes match the contents: "hello notes" is 11 bytes, and LOG before compression is
        // 18.
        ServiceNowMigratorTest.table(src, "sys_attachment", "sys_id|table_name|table_sys_id|file_name|content_type|size_bytes|compressed",
                "f1|incident|" + INC1 + "|notes.txt|text/plain|11|false",
                "f2|incident|" + INC1 + "|trace.log|text/plain|18|true");
        // trace.log is split after its 10th byte. d3 (position 1) is stored before d2 (position
        // 0), so reassembly has to go by position.
        ServiceNowMigratorTest.table(src, "sys_attachment_doc", "sys_id|sys_attachment|position|length|data",
                "d1|f1|0|11|" + b64.encodeToString("hello notes".getBytes()),
                "d3|f2|1|" + (z.length - 10) + "|" + b64.encodeToString(Arrays.copyOfRange(z, 10, z.length)),
                "d2|f2|0|10|" + b64.encodeToString(Arrays.copyOfRange(z, 0, 10)));
        Path tgt = ServiceNowMigratorTest.instance(dir.resolve("tgt"));

        Project design = newProject();
        design.getSettings().setSource(snow(design, ConnectionRole.SOURCE, src));
        design.getSettings().setTarget(snow(design, ConnectionRole.TARGET, tgt));
        toIncidents(design, "incident", "short_description").setAttachmentsOption(DataMappingDefinition.ATTACH_ALL);
        return tgt;
    }

    /** With "use server to server attachment migration" through the attachment records, else through GetAttachment. */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void serviceNowAttachmentsGoToServiceNowRecords(boolean serverToServer) throws Exception {
        Path tgt = serviceNowToServiceNow();

        Execution run = run(projects.get(0), s -> s.setUseS2SAttachmentMigration(serverToServer));

        assertEquals(Execution.COMPLETE_STATUS, run.getStatus(), log(run));
        assertEquals(Map.of("Printer jams/notes.txt", "hello notes", "Printer jams/trace.log", LOG), attachments(tgt, "incident"), log(run));
        // the scripted web service is installed on the source only when it is used
        assertEquals(!serverToServer, Files.exists(dir.resolve("src/sys_web_service.txt")) && ServiceNowMigratorTest.rows(dir.resolve("src"),
                "sys_web_service").values().stream().anyMatch(ws -> ws.get("name").startsWith("ITSMB:GetAttachment")));
    }

    @Test
    void aSecondRunKeepsTheUnchangedAttachmentsAndReplacesTheChangedOnes() throws Exception {
        Path tgt = serviceNowToServiceNow();
        DataMappingDefinition dmd = projects.get(0).getSettings().getFormMappings().get(0);
        // Keyed on short_description, so the second run matches the first run's records instead of
        // adding new ones.
        dmd.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.Mappings);
        dmd.getKeyMapping().addMapping("short_description");
        run(projects.get(0), s -> s.setUseS2SAttachmentMigration(true));
        // the source changed: its stand-in restarted on the same port with the files edited
        int port = standIns.get(0).getPort();
        standIns.get(0).stop();
        Path src = dir.resolve("src");
        // Changing the size from 11 to 13 and the content to "hello notes 2" makes notes.txt a
        // changed file, while trace.log stays the same. The search text relies on tabs separating
        // the stored fields.
        Files.writeString(src.resolve("sys_attachment.txt"), Files.readString(src.resolve("sys_attachment.txt")).replace("notes.txt\ttext/plain\t11", "notes.txt\ttext/plain\t13"));
        Files.writeString(src.resolve("sys_attachment_doc.txt"), Files.readString(src.resolve("sys_attachment_doc.txt"))
                .replace(Base64.getEncoder().encodeToString("hello notes".getBytes()), Base64.getEncoder().encodeToString("hello notes 2".getBytes())));
        standIns.set(0, ServiceNowStandIn.start(port, src.toFile()));

        Execution second = run(projects.get(0), s -> s.setUseS2SAttachmentMigration(true));

        assertEquals(Execution.COMPLETE_STATUS, second.getStatus(), log(second));
        assertEquals(Map.of("Printer jams/notes.txt", "hello notes 2", "Printer jams/trace.log", LOG), attachments(tgt, "incident"), log(second));
        // Two attachment records, not three, because the changed notes.txt replaced its earlier
        // copy.
        assertEquals(2, ServiceNowMigratorTest.rows(tgt, "sys_attachment").size());
        // notes.txt is migrated again, and trace.log is found already present.
        assertTrue(log(second).contains("1 migrated, 1 already present"), log(second));
    }
}
