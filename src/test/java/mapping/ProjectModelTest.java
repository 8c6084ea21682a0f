package mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import formula.Expression.DataType2;

/**
 * The project model: create, save as <location>/<name>/<name>.xml, load back, validate, rename
 * references, copy a project folder.
 */
class ProjectModelTest {

    /** A new project as MainController.createProject and ProjectPropertiesController build it. */
    private static Project newProject(Path location, String name) throws Exception {
        ProjectModel pd = new ProjectModel("MappingProject", location.toString(), null, null);
        Project project = new Project(pd);
        pd.setProjectFiles(project);
        pd.setName(name);
        pd.setLocation(location.toString());
        pd.setNotes("Remedy to ServiceNow");
        RemedyConnection source = (RemedyConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.SOURCE, "Remedy", false);
        source.setServerName("arserver");
        source.setPort(46262);
        source.setAuthentication("Demo", "secret", true);
        pd.setSource(source);
        ServiceNowConnection target = (ServiceNowConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.TARGET, "Service Now", false);
        target.setUrl("http://127.0.0.1:8080");
        target.setAuthentication("admin", "pw", true);
        pd.setTarget(target);
        return project;
    }

    /** The groups mapping (with a record-ID key) and the incidents mapping with one field mapping of each kind. */
    private static DataMappingDefinition addMappings(Project project) throws Exception {
        ProjectModel pd = project.getSettings();
        pd.getDefinition().addVariable("Region", DataType2.STRING);
        pd.getBusinessHours().addWindow(DayOfWeek.MONDAY, new TimeWindow(8, 0, 17, 30));

        DataMappingDefinition groups = new DataMappingDefinition(project, "CTM:Support Group", "sys_user_group", "Groups");
        pd.addMapping(groups, -1);
        groups.getKeyMapping().setKeyTypeValue(KeyMapping.KeyType.RecordID);

        DataMappingDefinition dmd = new DataMappingDefinition(project, "HPD:Help Desk", "incident", "Incidents");
        pd.addMapping(dmd, -1);
        dmd.setSourceQualification("'Region' = #Region# AND 'Status' < 4");
        dmd.getVariables().addVariable("!Counter!", DataType2.INTEGER);
        LookupQuery query = new LookupQuery(dmd);
        query.setIdentifier("Owner");
        query.setType(LookupQuery.TARGET);
        query.setSearchForm("sys_user");
        query.setQuery("'user_name' = [Assignee]");
        dmd.addLookupQuery(query);

        MappingDefinition set = dmd.getFieldMappings();
        SimpleMapping simple = (SimpleMapping) create(project, set, FieldMapping.MappingType.Simple, "short_description");
        simple.setSourceField("Description");
        simple.setDefaultValue("none");
        set.updateFieldMapping(simple);

        AssignmentMapping assignment = (AssignmentMapping) create(project, set, FieldMapping.MappingType.Assignment, "impact");
        assignment.setAssignmentText("#!Counter!# * 2 + 1");
        assignment.setErrorActionName("Log Error");
        set.updateAssignment(assignment);

        AssignmentMapping counter = (AssignmentMapping) FieldMapping.create(project, set, FieldMapping.MappingType.Assignment);
        counter.setTarget("!Counter!", FieldMapping.TargetType.VARIABLE);
        counter.setAssignmentText("[Priority]");
        set.updateAssignment(counter);

        ValueMapping value = (ValueMapping) create(project, set, FieldMapping.MappingType.Value, "state");
        value.setSourceField("Status", false);
        value.parseNoMatchAction("Set Default");
        value.setDefaultValue("1");
        value.addMapping(new ValueMapping2(project, value, "0", "1"));
        value.addMapping(new ValueMapping2(project, value, "4", "6"));
        set.applyMapping(value);

        ReferenceFieldMapping reference = (ReferenceFieldMapping) create(project, set, FieldMapping.MappingType.Reference, "assignment_group");
        reference.setKeyMapping(groups);
        reference.setSourceField("Assigned Group ID");
        reference.setNoMatchActionFromText("Log Error");
        reference.setMultiMatchActionFromText("Use First");
        set.updateFieldMapping(reference);

        LookupMapping lookup = (LookupMapping) create(project, set, FieldMapping.MappingType.Lookup, "assigned_to");
        lookup.setQueryIdentifier("Owner");
        lookup.setValueField("sys_id");
        lookup.setNoMatchAction(LookupQuery.parseNoMatchAction("Skip Record"));
        lookup.setMultiMatchAction(LookupQuery.parseConcatMode("Concatenate CSV"));
        set.updateFieldMapping(lookup);

        IdListMapping idList = (IdListMapping) create(project, set, FieldMapping.MappingType.IDList, "watch_list");
        idList.setTempVariableSource(false);
        idList.setSourceField("Watchers");
        idList.setMappingType(IdListMapping.parseMappingType("Use Selected Field Mappings"));
        idList.setNoMatchAction(IdListMapping.parseNoMatchAction("Log Error"));
        idList.setMultiMatchAction(IdListMapping.parseMultiMatchAction("Use First"));
        idList.setTargetReferenceForm("sys_user");
        idList.setSourceReferenceForm("User");
        set.refreshMapping(idList);

        IdReplaceMapping idReplace = (IdReplaceMapping) create(project, set, FieldMapping.MappingType.IDReplace, "condition");
        idReplace.setTempVariableSource(false);
        idReplace.setSourceField("Qualification");
        idReplace.setNoMatchAction(IdReplaceMapping.parseNoMatchAction("Use Source"));
        idReplace.setMultiMatchAction(IdReplaceMapping.parseMultiMatchAction("Use First"));
        idReplace.setSourceTable("HPD:Help Desk", false);
        idReplace.setTargetTable("incident", false);
        idReplace.setIncludeEncodedQueries(true);
        set.updateMapping(idReplace);
        return dmd;
    }

    /** As DmdEditorController.createMapping: a new mapping of a type for a target field. */
    private static FieldMapping create(Project project, MappingDefinition set, FieldMapping.MappingType type, String targetField) {
        FieldMapping m = FieldMapping.create(project, set, type);
        m.setTarget(targetField, FieldMapping.TargetType.FIELD);
        return m;
    }

    private static String xml(ConnectionConfig part) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("Root"));
        part.appendXml(doc, doc.getDocumentElement());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    @Test
    void aProjectIsSavedAndLoadedBack(@TempDir Path dir) throws Exception {
        Project project = newProject(dir, "Migration");
        DataMappingDefinition dmd = addMappings(project);
        assertEquals(8, dmd.getFieldMappings().getCount());
        ProjectModel pd = project.getSettings();

        pd.saveToFile(project.getProjectXmlFile());
        File xmlFile = dir.resolve("Migration").resolve("Migration.xml").toFile();
        assertTrue(xmlFile.isFile(), project.getProjectXmlFile());

        Project loaded = Project.load(xmlFile, false, false);
        ProjectModel lp = loaded.getSettings();
        assertEquals("Migration", lp.getName());
        assertEquals(dir.toString(), lp.getLocation());
        assertEquals("Remedy to ServiceNow", lp.getNotes());
        assertEquals(xml(pd.getSource()), xml(lp.getSource()));
        assertEquals("arserver", ((RemedyConnection) lp.getSource()).getServerName());
        assertEquals("Demo", lp.getSource().getUserName());
        assertEquals(xml(pd.getTarget()), xml(lp.getTarget()));
        assertEquals("http://127.0.0.1:8080", ((ServiceNowConnection) lp.getTarget()).getUrl());
        assertEquals(2, lp.getFormMappingCount());
        for (int i = 0; i < 2; i++) {
            // a new form mapping takes the target's default method when first asked; a loaded one when loaded
            assertEquals(pd.getFormMapping(i).getMigrateMethod(), lp.getFormMapping(i).getMigrateMethod());
            assertEquals(xml(pd.getFormMapping(i)), xml(lp.getFormMapping(i)));
        }
        DataMappingDefinition ld = lp.findMapping("Incidents");
        assertEquals("HPD:Help Desk", ld.getSourceForm());
        assertEquals("incident", ld.getTargetForm());
        assertEquals(dmd.getFieldMappings().getMappings().stream().map(m -> m.getType() + ":" + m.getTargetField()).collect(Collectors.toList()),
                ld.getFieldMappings().getMappings().stream().map(m -> m.getType() + ":" + m.getTargetField()).collect(Collectors.toList()));
        assertEquals(new formula.Expression("#!Counter!# * 2 + 1").toString(), ((AssignmentMapping) ld.getFieldMappings().findMapping("impact")).getAssignmentText());
        assertEquals(lp.findMapping("Groups"), ((ReferenceFieldMapping) ld.getFieldMappings().findMapping("assignment_group")).getKeyMapping());
        assertEquals(2, ((ValueMapping) ld.getFieldMappings().findMapping("state")).getValueMappings().size());
        assertNotNull(ld.findLookupQuery("Owner"));
        assertEquals(xml(pd.getDefinition()), xml(lp.getDefinition()));
        assertNotNull(lp.getDefinition().findVariable("Region"));
        assertEquals(xml(pd.getBusinessHours()), xml(lp.getBusinessHours()));
        assertTrue(lp.getBusinessHours().isActive(LocalDateTime.of(2024, 1, 1, 9, 0)));     // a Monday
        assertFalse(lp.getBusinessHours().isActive(LocalDateTime.of(2024, 1, 1, 18, 0)));
        assertFalse(lp.getBusinessHours().isActive(LocalDateTime.of(2024, 1, 2, 9, 0)));
    }

    @Test
    void aConnectionsCopyHoldsItsSettingsAndCredentials(@TempDir Path dir) throws Exception {
        ProjectModel pd = newProject(dir, "Migration").getSettings();
        assertEquals(xml(pd.getSource()), xml(((RemedyConnection) pd.getSource()).copy()));
        assertEquals(xml(pd.getTarget()), xml(((ServiceNowConnection) pd.getTarget()).copy()));
    }

    @Test
    void businessHoursAreThoseOfTheTargetServersClock() throws Exception {
        // ServiceNow's clock is UTC; the local clock is on another day
        java.time.ZonedDateTime utc = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        java.util.TimeZone local = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(utc.getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-12"));
        try {
            BusinessHours hours = new BusinessHours(null);
            hours.addWindow(utc.getDayOfWeek(), new TimeWindow(0, 0, 0, 0));
            assertTrue(hours.isActive(new migration.ServiceNowMigrator(null, true)));
        } finally {
            java.util.TimeZone.setDefault(local);
        }
    }

    @Test
    void anIncompleteFormMappingReportsItsErrors(@TempDir Path dir) throws Exception {
        Project project = newProject(dir, "Migration");
        ProjectModel pd = project.getSettings();
        MessageLog complete = new MessageLog();
        assertTrue(pd.validate(complete, 0), complete.entries.stream().map(e -> e.text).collect(Collectors.joining("\n")));
        assertEquals(0, complete.size());

        DataMappingDefinition dmd = new DataMappingDefinition(project, "", "", "");
        pd.addMapping(dmd, -1);
        MessageLog log = new MessageLog();
        assertFalse(pd.validate(log, 0));
        String text = log.entries.stream().map(e -> e.text).collect(Collectors.joining("\n"));
        assertTrue(text.contains("Target Form is empty"), text);
        assertTrue(text.contains("Source Form is empty"), text);
        assertTrue(text.contains("Identifier is empty"), text);
        assertEquals(MessageLog.Severity.ERROR, log.highestSeverity());
    }

    @Test
    void renamingAVariableRenamesItWhereItIsUsed(@TempDir Path dir) throws Exception {
        Project project = newProject(dir, "Migration");
        DataMappingDefinition dmd = addMappings(project);
        ProjectModel pd = project.getSettings();

        pd.getDefinition().renameVariable(pd, "Region", "Area", DataType2.STRING);
        assertEquals("'Region' = #Area# AND 'Status' < 4", dmd.getSourceQualification());
        assertEquals(0, pd.renameIdentifier("Region", "Zone"));

        MappingDefinition set = dmd.getFieldMappings();
        dmd.getVariables().addVariable("!Watchers!", DataType2.STRING);
        IdListMapping idList = (IdListMapping) set.findMapping("watch_list");
        idList.setTempVariableSource(true);
        idList.setSourceField("!Watchers!");
        dmd.getVariables().renameVariable(dmd, "!Counter!", "!Total!", DataType2.INTEGER);
        assertEquals("!Watchers!", idList.getSourceField());
        assertEquals(new formula.Expression("#!Total!# * 2 + 1").toString(), ((AssignmentMapping) set.findMapping("impact")).getAssignmentText());
        assertEquals(null, set.findMapping("!Counter!"));
        assertEquals("[Priority]", ((AssignmentMapping) set.findMapping("!Total!")).getAssignmentText());
        assertEquals(2, pd.renameIdentifier("!Total!", "!Sum!"));
    }

    @Test
    void aProjectIsCopiedToANewFolder(@TempDir Path dir) throws Exception {
        Project project = newProject(dir, "Migration");
        addMappings(project);
        project.getSettings().saveToFile(project.getProjectXmlFile());
        Path other = Files.createDirectory(dir.resolve("other"));

        ProjectAction.createCopy(project, other.toString(), "Copied", false, true, true, true, true, true, true, true).execute();

        File copied = other.resolve("Copied").resolve("Copied.xml").toFile();
        assertTrue(copied.isFile());
        assertTrue(dir.resolve("Migration").resolve("Migration.xml").toFile().isFile());
        assertEquals(copied.getPath(), new File(project.getProjectXmlFile()).getPath());
        Project loaded = Project.load(copied, false, false);
        assertEquals("Copied", loaded.getSettings().getName());
        assertEquals(2, loaded.getSettings().getFormMappingCount());
        assertEquals(8, loaded.getSettings().findMapping("Incidents").getFieldMappings().getCount());
    }
}
