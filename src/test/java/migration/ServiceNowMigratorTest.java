package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

import app.convert.ValueConverter2;
import app.form.ChoiceOption;
import app.form.FieldDef;
import app.form.FormCache;
import app.lookup.QueryLookup;
import app.migrate.MigrationBatchTask;
import mapping.AppSettings;
import mapping.ConnectParameters.ConnectionRole;
import mapping.LookupQuery;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ServiceNowConnection;
import mapping.VariableProperty;
import records.Record;
import records.RecordSet;
import standin.snow.ServiceNowStandIn;

/**
 * The ServiceNow server as the program joins it: created by Project for a ServiceNowConnection, against the
 * stand-in on a free loopback port.
 */
public class ServiceNowMigratorTest {

    /**
     * Fixed 32-character ids, so assertions can name rows in the table files.
     */
    static final String ALICE = "a0000000000000000000000000000001";
    static final String BOB = "b0000000000000000000000000000002";
    static final String SOURCE_ALICE = "c0000000000000000000000000000003";
    static final String INC1 = "e0000000000000000000000000000001";
    static final String INC2 = "e0000000000000000000000000000002";

    /**
     * Every instance started by a test is stopped afterwards, including both instances of the
     * lookup test.
     */
    private final List<ServiceNowStandIn> standIns = new ArrayList<>();
    private Project project;

    @AfterEach
    void stop() {
        // The project is still null when a test fails before project() runs.
        if (project != null) {
            project.disconnect();
        }
        standIns.forEach(ServiceNowStandIn::stop);
    }

    /** Writes a table file; the columns of each line are separated by '|'. */
    public static void table(Path dir, String name, String... lines) throws Exception {
        List<String> l = new ArrayList<>();
        for (String line : lines) {
            // The files are tab-separated, so a column value given here cannot contain '|'.
            l.add(line.replace('|', '\t'));
        }
        Files.write(dir.resolve(name + ".txt"), l);
    }

    /** An instance with task, incident (extends task) and sys_user; the users are given as "sys_id|user_name|name". */
    public static Path instance(Path dir, String... users) throws Exception {
        Files.createDirectories(dir);
        // These credentials must match the ones connection() sets.
        Files.writeString(dir.resolve("users.txt"), "# user:password\nadmin:secret\n");
        // incident's super_class is task's sys_id, which is why incident lists task's fields and
        // "Extends: task".
        table(dir, "sys_db_object", "sys_id|name|label|super_class",
                "10000000000000000000000000000001|task|Task|",
                "10000000000000000000000000000002|incident|Incident|10000000000000000000000000000001",
                "10000000000000000000000000000003|sys_user|User|");
        // The display flags make number and name the display fields of task and sys_user. number,
        // which incident inherits, is its only mandatory field.
        table(dir, "sys_dictionary", "name|element|column_label|internal_type|mandatory|max_length|reference|display",
                "task|number|Number|string|true|40||true",
                "task|short_description|Short description|string|false|160||",
                "incident|caller_id|Caller|reference|false|32|sys_user|",
                "incident|state|State|choice|false|40||",
                "sys_user|user_name|User ID|string|true|40||",
                "sys_user|name|Name|string|false|80||true");
        // The rows are out of sequence order. The inactive choice 9 has the lowest sequence, so it
        // would come first if it were kept.
        table(dir, "sys_choice", "name|element|value|label|sequence|inactive",
                "incident|state|2|In Progress|20|",
                "incident|state|9|Retired|5|true",
                "incident|state|1|New|10|");
        // The header row comes first, followed by the given users.
        List<String> u = new ArrayList<>(List.of("sys_id|user_name|name"));
        u.addAll(Arrays.asList(users));
        table(dir, "sys_user", u.toArray(new String[0]));
        return dir;
    }

    public static Path target(Path dir) throws Exception {
        instance(dir, ALICE + "|alice|Alice Archer", BOB + "|bob|Bob Baker");
        table(dir, "incident", "sys_id|number|short_description|caller_id|state",
                INC1 + "|INC0001|Printer jams|" + BOB + "|1",
                INC2 + "|INC0002|Mail down|" + ALICE + "|2");
        return dir;
    }

    private String start(Path folder) throws Exception {
        // Port 0 lets a free port be picked, and getPort reads it back for the URL.
        ServiceNowStandIn s = ServiceNowStandIn.start(0, folder.toFile());
        standIns.add(s);
        return "http://127.0.0.1:" + s.getPort();
    }

    private static ServiceNowConnection connection(Project project, ConnectionRole role, String url) throws Exception {
        ServiceNowConnection c = new ServiceNowConnection(project, role, false);
        c.setUrl(url);
        c.setAuthentication("admin", "secret", false);
        return c;
    }

    /** A new project as MainController and ProjectPropertiesController build it. */
    private Project project(Path dir, String sourceUrl, String targetUrl) throws Exception {
        ProjectModel pd = new ProjectModel("MappingProject", dir.toString(), null, null);
        project = new Project(pd);
        // The project files are set before the connections are attached.
        pd.setProjectFiles(project);
        // A null sourceUrl gives a project with a target only.
        if (sourceUrl != null) {
            pd.setSource(connection(project, ConnectionRole.SOURCE, sourceUrl));
        }
        pd.setTarget(connection(project, ConnectionRole.TARGET, targetUrl));
        return project;
    }

    /** The rows of a stand-in table file, by sys_id, column to value. */
    public static Map<String, Map<String, String>> rows(Path dir, String table) throws Exception {
        List<String> lines = Files.readAllLines(dir.resolve(table + ".txt"));
        // The -1 limit keeps trailing empty columns. Lines shorter than the header are padded with
        // "" below.
        String[] cols = lines.get(0).split("\t", -1);
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split("\t", -1);
            Map<String, String> r = new HashMap<>();
            for (int i = 0; i < cols.length; i++) {
                r.put(cols[i], i < v.length ? v[i] : "");
            }
            // The map is keyed by sys_id, so a repeated sys_id keeps only its last line.
            rows.put(r.get("sys_id"), r);
        }
        return rows;
    }

    @Test
    void tablesAndFieldsAreListedFromTheDictionary(@TempDir Path dir) throws Exception {
        FormCache cache = project(dir, null, start(target(dir.resolve("snow")))).connectTarget(false);

        assertTrue(cache.getConnection() instanceof ServiceNowMigrator);
        assertEquals(List.of("incident", "sys_user", "task"), cache.getFormNames());
        assertEquals("Extends: task", cache.getForm("incident").getDetail());
        // the table's own fields and those of the table it extends
        assertEquals(List.of("caller_id", "number", "short_description", "state"),
                cache.getFieldNames("incident", null, null, false, null, null).stream().sorted().toList());
        FieldDef caller = cache.getField("incident", "caller_id");
        assertEquals(ServiceNowMigrator.TYPE_REFERENCE, caller.getPosition());
        assertEquals("sys_user", caller.getAttribute(FieldDef.REFERENCE_KEY, true));
        // The mandatory-only list holds number, which incident inherits from task.
        assertEquals(List.of("number"), cache.getFieldNames("incident", null, null, true, null, null));
        // active choices only, in sequence order
        List<String> choices = new ArrayList<>();
        for (ChoiceOption c : cache.getField("incident", "state").listObjects()) {
            choices.add(c.getValue() + "=" + c.getDisplayLabel());
        }
        assertEquals(List.of("1=New", "2=In Progress"), choices);
        assertEquals("name", cache.getDisplayName("sys_user"));
        assertEquals("number", cache.getDisplayName("incident"));
    }

    @Test
    void batchedGetRecordsAnswersEachQueryInRequestOrder(@TempDir Path dir) throws Exception {
        FormCache cache = project(dir, null, start(target(dir.resolve("snow")))).connectTarget(false);
        ServiceNowMigrator snow = (ServiceNowMigrator) cache.getConnection();

        // Both queries go out in one call. The second filters on state 1 or 2, newest number
        // first.
        SOAPMessage msg = snow.queryRecords("incident", new String[]{"number=INC0002", "stateIN1,2^ORDERBYDESCnumber"},
                snow.listColumnsExcept("incident", List.of("number")), 2);

        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList responses = (NodeList) xpath.evaluate("//getRecordsResponse", msg.getSOAPBody(), XPathConstants.NODESET);
        // There is one getRecordsResponse per query, in the order the queries were sent.
        assertEquals(2, responses.getLength());
        assertEquals("INC0002", xpath.evaluate("getRecordsResult/number/text()", responses.item(0)));
        assertEquals(1.0, xpath.evaluate("count(getRecordsResult)", responses.item(0), XPathConstants.NUMBER));
        assertEquals("INC0002,INC0001", xpath.evaluate("getRecordsResult[1]/number", responses.item(1)) + ","
                + xpath.evaluate("getRecordsResult[2]/number", responses.item(1)));
        // the other columns are left out, the sys_id is kept
        assertEquals(0.0, xpath.evaluate("count(//short_description)", msg.getSOAPBody(), XPathConstants.NUMBER));
        assertEquals(INC2, xpath.evaluate("getRecordsResult/sys_id", responses.item(0)));
    }

    @Test
    void sourceFiltersAreCountedAndFetchedAsEncodedQueries(@TempDir Path dir) throws Exception {
        FormCache cache = project(dir, null, start(target(dir.resolve("snow")))).connectTarget(false);
        ServiceNowMigrator snow = (ServiceNowMigrator) cache.getConnection();
        LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
        fields.put("number", cache.getField("incident", "number"));
        Map<String, VariableProperty> noVariables = new HashMap<>();

        // as DataRetrieveStep counts and reads the source records of a filter
        MigrationServer.QueryContext q = snow.buildQualifier("incident", noVariables, "([state] = '9' OR [state] = '1') AND [caller_id] != NULL");
        assertEquals(1, snow.countQualified("incident", q));
        assertEquals("INC0001", snow.fetchRecords(cache.getForm("incident"), q, 0, 10, fields).firstEntry().getText("number"));
        // an OR joins single conditions only: ^OR binds to the one condition before it
        assertThrows(Exception.class, () -> snow.buildQualifier("incident", noVariables,
                "([state] = '1' OR [state] = '9') AND [number] = 'INC0001' OR [number] = 'INC0002'"));
        // An OR ahead of an AND is refused as well.
        assertThrows(Exception.class, () -> snow.buildQualifier("incident", noVariables,
                "[number] = 'INC0002' OR [state] = '9' AND [number] LIKE 'INC%'"));
    }

    @Test
    void recordsAreInsertedUpdatedAndDeletedAsTheEngineWritesThem(@TempDir Path dir) throws Exception {
        Path data = target(dir.resolve("snow"));
        Project p = project(dir, null, start(data));
        FormCache cache = p.connectTarget(false);
        ServiceNowMigrator snow = (ServiceNowMigrator) cache.getConnection();
        List<String> fields = List.of("number", "short_description", "state");

        // as UpdateStep runs a target that is not batch capable
        assertFalse(snow.isBatchCapable());
        MigrationBatchTask task = new MigrationBatchTask(snow, cache.getForm("incident"), fields, 10, p.getAppSettings(),
                MigrationServer.MigrationMethod.DEFAULT, AppSettings.CreateOption.DEFAULT, AppSettings.UpdateOption.DEFAULT,
                new MigrationServer.OptionValue[]{MigrationServer.OptionValue.NONE, MigrationServer.OptionValue.NONE});
        RecordSet entries = new RecordSet(fields, 2);
        Record created = entries.addEntry("SRC-1");
        created.putValue("number", "INC0003", ServiceNowMigrator.TYPE_STRING);
        // The tab inside this value is stored as a backslash-t in the tab-separated file, as
        // checked below.
        created.putValue("short_description", "VPN\tslow", ServiceNowMigrator.TYPE_STRING);
        created.putValue("state", "1", ServiceNowMigrator.TYPE_CHOICE);
        Record updated = entries.addEntry("SRC-2");
        // With an entry id set, this record updates INC1. The record without one is inserted and
        // is given its sys_id.
        updated.setEntryId(INC1);
        updated.putValue("number", "INC0001", ServiceNowMigrator.TYPE_STRING);
        updated.putValue("short_description", "Printer fixed", ServiceNowMigrator.TYPE_STRING);
        updated.putValue("state", "2", ServiceNowMigrator.TYPE_CHOICE);
        task.start(entries);
        // process() is called until it returns false.
        while (task.process()) {
        }
        assertEquals("Created: 1, Updated: 1, Errors 0, Skipped: 0, Warnings: 0", task.getSummary());

        Map<String, Map<String, String>> rows = rows(data, "incident");
        // The two existing incidents plus the one inserted.
        assertEquals(3, rows.size());
        Map<String, String> inserted = rows.get(created.getEntryId());
        assertEquals("INC0003", inserted.get("number"));
        assertEquals("VPN\\tslow", inserted.get("short_description"));
        assertEquals("Printer fixed", rows.get(INC1).get("short_description"));
        assertEquals("2", rows.get(INC1).get("state"));
        // caller_id is not among the written fields, so the update leaves it as BOB.
        assertEquals(BOB, rows.get(INC1).get("caller_id"));

        // as TargetDeleteStep deletes a target record
        snow.matchesValue("incident", created.getEntryId());
        assertFalse(rows(data, "incident").containsKey(created.getEntryId()));
        // The record is already gone, so a second call throws EntryException.
        assertThrows(EntryException.class, () -> snow.matchesValue("incident", created.getEntryId()));
    }

    @Test
    void targetLookupMatchesASourceReferenceByItsDisplayValue(@TempDir Path dir) throws Throwable {
        // The source Alice has a different sys_id from the target's ALICE and shares only the name
        // "Alice Archer".
        Path source = instance(dir.resolve("source"), SOURCE_ALICE + "|aarcher|Alice Archer");
        Project p = project(dir, start(source), start(target(dir.resolve("target"))));
        MigrationServer src = p.connectSource(false).getConnection();
        FormCache targetCache = p.connectTarget(false);
        MigrationServer tgt = targetCache.getConnection();

        // as MappingProcessor builds the lookup of a LookupMapping on the target
        MigrationServer.QueryContext qual = tgt.buildQualifier("incident", null, "[caller_id] = #SRC.caller_id#", true);
        LinkedHashMap<String, FieldDef> retrieve = new LinkedHashMap<>();
        retrieve.put("number", targetCache.getField("incident", "number"));
        QueryLookup lookup = QueryLookup.create(src, tgt, new ValueConverter2(src, tgt, p.getState()), "incident", qual, retrieve);

        Record sourceEntry = new Record(List.of("caller_id"));
        sourceEntry.setEntryId("S1");
        sourceEntry.putValue("caller_id", SOURCE_ALICE, ServiceNowMigrator.TYPE_REFERENCE);
        Record targetEntry = new Record(List.of("number"));
        lookup.setSourceAndTargetEntries(new Record[]{sourceEntry}, new Record[]{targetEntry});

        // The source caller matches the target's ALICE by the name display value, and ALICE is
        // INC0002's caller.
        assertEquals("INC0002", lookup.getLookupValue(0, "number", LookupQuery.ConcatMode.Use_First).value);
        // getString gives the sys_id of the matched incident.
        assertEquals(INC2, lookup.getString(0, LookupQuery.ConcatMode.Use_First));
    }
}
