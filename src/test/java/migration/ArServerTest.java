package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Value;

import app.convert.ValueTransformer;
import app.execution.Execution;
import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import app.lookup.QueryLookup;
import app.migrate.MigrationBatchTask;
import formula.Expression.DataType2;
import mapping.AppSettings;
import mapping.ConnectParameters.ConnectionRole;
import mapping.DataMappingDefinition;
import mapping.LookupQuery;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ProjectVariables;
import mapping.RemedyConnection;
import mapping.VariableProperty;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import migration.error.CancelledException;
import migration.error.DuplicateIdException;
import records.FieldValue;
import records.Record;
import records.RecordSet;

/**
 * The Remedy server (ArServer) as the program joins it: created by Project.createServer for a RemedyConnection,
 * its forms read through the FormCache, against the AR System API stand-in and a data folder written here.
 */
class ArServerTest {

    @TempDir
    Path dir;

    private Project project;

    @BeforeEach
    void writeServer() throws Exception {
        // The connection's server name "srv1" selects this folder under the pb.ar.data folder. A
        // .fields file lists id=name|type|option, with enum values as value=label pairs. A
        // .entries file starts with a header of field IDs, followed by tab-separated rows.
        Path srv = Files.createDirectories(dir.resolve("ar").resolve("srv1"));
        // The login must match what project(...) is given in setAuthentication.
        Files.writeString(srv.resolve("users.properties"), "Demo=secret\n");
        Files.writeString(srv.resolve("incident.fields"), String.join("\n",
                "formName=HPD:Help Desk",
                "2=Submitter|CHAR|REQUIRED",
                "3=Create Date|TIME|SYSTEM",
                "5=Last Modified By|CHAR|SYSTEM",
                "6=Modified Date|TIME|SYSTEM",
                "7=Status|ENUM|REQUIRED|0=New;1=Assigned;4=Closed",
                "8=Summary|CHAR|REQUIRED",
                "4=Assignee Login|CHAR|OPTIONAL",
                "536870920=Priority|INTEGER|OPTIONAL",
                "536870921=Panel|CHAR|DISPLAY", ""));
        // Column 1 holds the 15-digit entry ID. The rest follow the header's field IDs: Status,
        // Summary, Assignee Login, Priority.
        Files.writeString(srv.resolve("incident.entries"), String.join("\n",
                "1\t7\t8\t4\t536870920",
                "000000000000001\t1\tPrinter jam\tallen\t1",
                "000000000000002\t4\tNo mail\tbob\t1",
                "000000000000003\t1\tSlow PC\tbob\t3", ""));
        Files.writeString(srv.resolve("people.fields"), String.join("\n",
                "formName=CTM:People",
                "4=Login ID|CHAR|REQUIRED",
                "8=Full Name|CHAR|REQUIRED", ""));
        // Two people share the login bob, so a lookup on bob gets two matches.
        Files.writeString(srv.resolve("people.entries"), String.join("\n",
                "1\t4\t8",
                "000000000000001\tallen\tAllen Key",
                "000000000000002\tbob\tBob Builder",
                "000000000000003\tbob\tBobby Tables", ""));
        // A display-type form is listed with the others but cannot serve as a mapping source.
        Files.writeString(srv.resolve("dialog.fields"), "formName=Home Page\nformType=Display\n8=Title|CHAR|OPTIONAL\n");
        System.setProperty("pb.ar.data", dir.resolve("ar").toString());
        project = project("secret");
    }

    @AfterEach
    void clear() {
        if (project != null) {
            // The project is disconnected before the data folder property is cleared.
            project.disconnect();
        }
        // The property is system-wide, so it is cleared to keep it from leaking into other tests.
        System.clearProperty("pb.ar.data");
    }

    /** A project as MainController.createProject and ProjectPropertiesController build it, Remedy on both sides. */
    private Project project(String password) throws Exception {
        ProjectModel pd = new ProjectModel("MappingProject", dir.toString(), null, null);
        Project p = new Project(pd);
        pd.setProjectFiles(p);
        for (ConnectionRole role : new ConnectionRole[] {ConnectionRole.SOURCE, ConnectionRole.TARGET}) {
            RemedyConnection c = new RemedyConnection(p, role, false);
            c.setServerName("srv1");
            c.setAuthentication("Demo", password, false);
            if (role == ConnectionRole.SOURCE) {
                pd.setSource(c);
            } else {
                pd.setTarget(c);
            }
        }
        return p;
    }

    @Test
    void formsAndFieldsAreListedFromTheServer() throws Exception {
        FormCache cache = project.connectSource(false);
        // Forms come back sorted by form name, not by file name.
        assertEquals(Arrays.asList("CTM:People", "HPD:Help Desk", "Home Page"), cache.getFormNames());
        Form incident = cache.getForm("HPD:Help Desk");
        assertTrue(incident.supportsSourceMapping());
        assertFalse(cache.getForm("Home Page").supportsSourceMapping());

        FieldDef status = cache.getField("HPD:Help Desk", "Status");
        assertEquals("7", status.getLabel());
        assertEquals("Assigned", status.getLabelForValue("1"));
        assertEquals("4", status.getValueForLabel("Closed"));
        assertTrue(status.isSystem());
        assertEquals("INTEGER", cache.getField("HPD:Help Desk", "Priority").getCatalogName());
        assertNull(cache.getField("HPD:Help Desk", "Panel"));
        // Request ID is not in the fields file but is still expected among the field names.
        assertTrue(cache.getFieldNames("HPD:Help Desk", null, null, false, null, null).contains("Request ID"));
    }

    @Test
    void aQualifiedQueryReturnsTheMatchingEntriesOnly() throws Exception {
        FormCache cache = project.connectSource(false);
        MigrationServer server = project.getSourceServer();
        Form incident = cache.getForm("HPD:Help Desk");
        // as DataRetrieveStep builds the source filter, with the execution's variables
        Map<String, VariableProperty> variables = new HashMap<>();
        ProjectVariables.Variable login = project.getSettings().getDefinition().addVariable("login", DataType2.STRING);
        variables.put(login.getIdentifier(), new VariableProperty(login, "bob"));
        // 'Assigned' is enum value 1. Entry 1 has login allen and Priority 1, which is not below
        // 1. Entry 2 is Closed (4). Only entry 3 (Assigned, bob) matches.
        MigrationServer.QueryContext filter = server.buildQualifier(incident.getName(), variables,
                "[Status] = 'Assigned' AND ([Assignee Login] = #login# OR [Priority] < 1)");

        LinkedHashMap<String, FieldDef> fields = cache.getFieldMap(incident.getName(), new String[] {"Request ID", "Summary"});
        RecordSet found = server.queryEntries(incident, filter, 0, 100, fields);
        assertEquals(Arrays.asList("000000000000003"), new ArrayList<>(found.keys()));
        assertEquals("Slow PC", found.getValue("000000000000003", "Summary").value.toString());
        assertEquals(1, server.countQualified(incident.getName(), filter));
    }

    @Test
    void entriesAreCreatedAndUpdatedInTheServersFiles() throws Exception {
        FormCache cache = project.connectTarget(false);
        MigrationServer server = project.getTargetServer();
        Form incident = cache.getForm("HPD:Help Desk");
        DataMappingDefinition def = new DataMappingDefinition(project, "HPD:Help Desk", "HPD:Help Desk", "m1");
        List<String> names = Arrays.asList("Summary", "Status", "Priority");
        // as UpdateStep runs a target that takes no batches
        MigrationBatchTask task = new MigrationBatchTask(server, incident, names, 10, project.getState(), def.getMigrateMethod(),
                def.getCreateOption(), def.getUpdateOption(), new MigrationServer.OptionValue[] {MigrationServer.OptionValue.DEFAULT,
                        MigrationServer.OptionValue.DEFAULT});
        // The first record carries NEW_ENTRY_MARKER and is created. The second carries an existing
        // entry ID and is updated.
        RecordSet entries = new RecordSet(names, 2);
        entries.putEntry(new Record(names, new FieldValue[] {new FieldValue(new Value("Paper out"), 4),
                new FieldValue(new Value(0, DataType.toDataType(6)), 6), new FieldValue(new Value(2), 2)}, RecordSet.NEW_ENTRY_MARKER));
        // An empty Value clears Priority, which the file stores as \N.
        entries.putEntry(new Record(names, new FieldValue[] {new FieldValue(new Value("No mail at all"), 4),
                new FieldValue(new Value(1, DataType.toDataType(6)), 6), new FieldValue(new Value(), 2)}, "000000000000002"));
        task.start(entries);
        task.process();
        assertEquals(1, task.getCreatedCount());
        assertEquals(1, task.getUpdatedCount());

        List<String> lines = Files.readAllLines(dir.resolve("ar/srv1/incident.entries"));
        List<String> header = Arrays.asList(lines.get(0).split("\t"));
        Map<String, String[]> rows = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            rows.put(line.split("\t")[0], line.split("\t", -1));
        }
        // The file held entries 1 to 3, so the created entry gets the next ID, 4.
        String[] created = rows.get("000000000000004");
        assertEquals("Paper out", created[header.indexOf("8")]);
        assertEquals("0", created[header.indexOf("7")]);
        assertEquals("2", created[header.indexOf("536870920")]);
        // Submitter is not among the migrated fields; it is expected to be filled with the login
        // user.
        assertEquals("Demo", created[header.indexOf("2")]);
        String[] updated = rows.get("000000000000002");
        assertEquals("No mail at all", updated[header.indexOf("8")]);
        assertEquals("1", updated[header.indexOf("7")]);
        assertEquals("\\N", updated[header.indexOf("536870920")]);
        // Fields outside the migrated names keep their old values.
        assertEquals("bob", updated[header.indexOf("4")]);
        // Three original rows plus the one created.
        assertEquals(4, rows.size());
    }

    @Test
    void skippedUpdatesAndVanishedEntriesLeaveTheFileAlone() throws Exception {
        FormCache cache = project.connectTarget(false);
        List<String> names = Arrays.asList("Summary");
        MigrationBatchTask task = new MigrationBatchTask(project.getTargetServer(), cache.getForm("HPD:Help Desk"), names, 10,
                project.getState(), MigrationServer.MigrationMethod.DEFAULT, AppSettings.CreateOption.CREATE, AppSettings.UpdateOption.SKIP,
                new MigrationServer.OptionValue[] {MigrationServer.OptionValue.DEFAULT, MigrationServer.OptionValue.DEFAULT});
        RecordSet entries = new RecordSet(names, 1);
        entries.putEntry(new Record(names, new FieldValue[] {new FieldValue(new Value("changed"), 4)}, "000000000000002"));
        Path file = dir.resolve("ar/srv1/incident.entries");
        String before = Files.readString(file);
        task.start(entries);
        task.process();
        assertEquals(1, task.getSkippedCount());
        assertEquals(before, Files.readString(file));

        task = new MigrationBatchTask(project.getTargetServer(), cache.getForm("HPD:Help Desk"), names, 10,
                project.getState(), MigrationServer.MigrationMethod.DEFAULT, AppSettings.CreateOption.CREATE, AppSettings.UpdateOption.UPDATE,
                new MigrationServer.OptionValue[] {MigrationServer.OptionValue.DEFAULT, MigrationServer.OptionValue.DEFAULT});
        entries = new RecordSet(names, 1);
        // This ID is not in the file. With the UPDATE option the record gets an error instead of
        // being created, and the file is untouched.
        Record gone = new Record(names, new FieldValue[] {new FieldValue(new Value("changed"), 4)}, "000000000000077");
        entries.putEntry(gone);
        task.start(entries);
        task.process();
        assertEquals(1, task.getErrorCount());
        assertTrue(gone.getMessage().contains("000000000000077 does not exist"), gone.getMessage());
        assertEquals(before, Files.readString(file));
    }

    @Test
    void aLookupResolvesAValueOnASecondForm() throws Throwable {
        FormCache cache = project.connectSource(false);
        project.connectTarget(false);
        MigrationServer source = project.getSourceServer();
        DataMappingDefinition def = new DataMappingDefinition(project, "HPD:Help Desk", "HPD:Help Desk", "m1");
        // as MappingProcessor builds a source lookup
        Form people = cache.getForm("CTM:People");
        // #Assignee Login# takes its value from the incident row being looked up, not from a
        // project variable.
        MigrationServer.QueryContext query = source.buildQualifier(people.getName(), def, "[Login ID] = #Assignee Login#", false);
        LinkedHashMap<String, FieldDef> retrieve = new LinkedHashMap<>();
        retrieve.put("Full Name", people.getField("Full Name"));
        ValueTransformer s2t = ValueTransformer.create(new Execution(project), MigrationServer.MigrationMethod.DEFAULT);
        QueryLookup lookup = QueryLookup.create(source, project.getTargetServer(), s2t, people.getName(), query, retrieve);

        Form incident = cache.getForm("HPD:Help Desk");
        RecordSet incidents = source.queryEntries(incident, source.buildQualifier(incident.getName(), new HashMap<>(), ""), 0, 10,
                cache.getFieldMap(incident.getName(), new String[] {"Assignee Login"}));
        // Rows keep file order: entry 1 allen, entry 2 bob (changed below to nobody so it has no
        // match), entry 3 bob.
        Record[] rows = incidents.entryList().toArray(new Record[0]);
        rows[1].putValue("Assignee Login", new Value("nobody"), 4);
        // The target entry array only needs the same length as the source rows.
        lookup.setSourceAndTargetEntries(rows, new Record[3]);
        assertEquals("Allen Key", lookup.getLookupValue(0, "Full Name", LookupQuery.ConcatMode.Use_First).value.toString());
        // no match, and two matches (only the first is taken, if the mapping allows it)
        assertThrows(CancelledException.class, () -> lookup.getLookupValue(1, "Full Name", LookupQuery.ConcatMode.Use_First));
        // Use_First takes the first match in file order, Bob Builder.
        assertEquals("Bob Builder", lookup.getLookupValue(2, "Full Name", LookupQuery.ConcatMode.Use_First).value.toString());
        assertThrows(DuplicateIdException.class, () -> lookup.getLookupValue(2, "Full Name", LookupQuery.ConcatMode.Log_Error));
    }
}
