package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.form.Form;
import app.form.FormCache;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ServiceNowConnection;
import records.Record;
import records.Result;
import standin.snow.ServiceNowStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web services the program installs on a ServiceNow target and runs there: WebServiceInstaller, the scripted
 * lookups GetDisplayValue / GetSysIDFromDisplayValue and migration through an import set web service, against the
 * ServiceNow stand-in.
 */
class ServiceNowWebServiceTest {

    @TempDir
    Path dir;

    private ServiceNowStandIn standIn;
    private File data;
    private Project project;
    private ServiceNowMigrator target;

    private static final String USER_ABEL = "a0000000000000000000000000000001";

    @BeforeEach
    void startInstance() throws Exception {
        data = Files.createDirectories(dir.resolve("snow")).toFile();
        // These credentials must match the ones set on the target connection below.
        write("users.txt", "admin:pw");
        // Two users share the name Beth Anglin, which makes the name lookup a multimatch.
        write("sys_user.txt", "sys_id\tuser_name\tname", USER_ABEL + "\tabel.tuter\tAbel Tuter",
                "a0000000000000000000000000000002\tbeth.anglin\tBeth Anglin", "a0000000000000000000000000000003\tbeth.anglin2\tBeth Anglin",
                "a0000000000000000000000000000004\tadmin\tSystem Administrator");
        write("sys_db_object.txt", "sys_id\tname\tlabel\tsuper_class", "b1\tsys_web_service\tWeb Service\t",
                "b2\tsys_web_service_input\tInput\t", "b3\tsys_web_service_output\tOutput\t", "b4\tsys_user\tUser\t",
                "b5\tincident\tIncident\t", "b6\tsys_import_set_row\tImport Set Row\t");
        write("sys_dictionary.txt", "name\telement\tcolumn_label\tinternal_type\tmandatory\tmax_length\treference\tdisplay",
                "sys_web_service\tname\tName\tstring\ttrue\t100\t\ttrue", "sys_web_service\tactive\tActive\tboolean\tfalse\t40\t\tfalse",
                "sys_web_service\tfunction_name\tFunction\tstring\tfalse\t100\t\tfalse",
                "sys_web_service\tshort_description\tDescription\tstring\tfalse\t200\t\tfalse",
                "sys_web_service\tscript\tScript\tscript\tfalse\t8000\t\tfalse",
                "sys_user\tuser_name\tUser ID\tstring\ttrue\t40\t\tfalse", "sys_user\tname\tName\tstring\tfalse\t100\t\ttrue",
                "incident\tnumber\tNumber\tstring\tfalse\t40\t\ttrue", "incident\tshort_description\tShort description\tstring\tfalse\t160\t\tfalse",
                "incident\tcaller_id\tCaller\treference\tfalse\t32\tsys_user\tfalse", "incident\tsys_created_on\tCreated\tglide_date_time\tfalse\t40\t\tfalse");
        // Port 0 lets a free port be picked, and getPort reads it back for the URL.
        standIn = ServiceNowStandIn.start(0, data);

        ProjectModel model = new ProjectModel("WebServices", dir.toString(), null, null);
        project = new Project(model);
        model.setProjectFiles(project);
        ServiceNowConnection tc = new ServiceNowConnection(project, ConnectParameters.ConnectionRole.TARGET, false);
        tc.setUrl("http://127.0.0.1:" + standIn.getPort());
        tc.setAuthentication("admin", "pw", false);
        model.setTarget(tc);
        // Connected here, so every test starts with a connected target.
        project.connectTarget(false);
        target = (ServiceNowMigrator) project.getTargetServer();
    }

    @AfterEach
    void stopInstance() {
        if (target != null) {
            target.disconnect();
        }
        standIn.stop();
    }

    private void write(String name, String... lines) throws Exception {
        Files.write(new File(data, name).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The records of a stand-in table file, header first. */
    private List<String> rows(String table) throws Exception {
        File f = new File(data, table + ".txt");
        // A table file that does not exist yet reads as no rows, so size checks fail instead of
        // throwing.
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    private static List<String> texts(SOAPMessage response, String element) throws Exception {
        NodeList nodes = response.getSOAPBody().getElementsByTagName(element);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            l.add(((Element) nodes.item(i)).getTextContent());
        }
        return l;
    }

    @Test
    void installerInstallsAWebServiceOnceAndFindsItTheSecondTime() throws Exception {
        String ws = WebServiceInstaller.ensureGetDisplayValueWebService(target, target.getUserName2(), true);
        // The second call must find the installed service rather than add another one.
        String again = WebServiceInstaller.ensureGetDisplayValueWebService(target, target.getUserName2(), true);

        assertEquals("ITSMB:GetDisplayValue_3.9.15", ws);
        assertEquals(ws, again);
        List<String> services = rows("sys_web_service");
        // The header plus exactly one service.
        assertEquals(2, services.size(), String.join("\n", services));
        List<String> header = Arrays.asList(services.get(0).split("\t"));
        String[] record = services.get(1).split("\t", -1);
        assertEquals(ws, record[header.indexOf("name")]);
        assertEquals("1", record[header.indexOf("active")]);
        assertTrue(record[header.indexOf("script")].contains("display_value"), "the script is uploaded");
        String sysId = record[header.indexOf("sys_id")];
        // The input and output rows are tied to the service by its sys_id.
        assertEquals(3, rows("sys_web_service_input").stream().filter(l -> l.contains(sysId)).count());
        assertEquals(4, rows("sys_web_service_output").stream().filter(l -> l.contains(sysId)).count());
    }

    @Test
    void installerReplacesAnInactiveWebService() throws Exception {
        // An inactive service already carries the name ensureGetSysIdWebService installs.
        write("sys_web_service.txt", "sys_id\tname\tactive", "c0000000000000000000000000000001\tITSMB:GetSysIDFromDisplayValue_4.0.11\t0");

        WebServiceInstaller.ensureGetSysIdWebService(target, target.getUserName2(), true);

        List<String> services = rows("sys_web_service");
        assertEquals(2, services.size(), String.join("\n", services));
        // The single remaining row has a new sys_id and an active column of 1.
        assertTrue(!services.get(1).contains("c0000000000000000000000000000001") && services.get(1).contains("\t1\t"), services.get(1));
    }

    @Test
    void getDisplayValueAndGetSysIdAnswerThroughTheInstalledServices() throws Exception {
        String display = WebServiceInstaller.ensureGetDisplayValueWebService(target, target.getUserName2(), true);
        String sysId = WebServiceInstaller.ensureGetSysIdWebService(target, target.getUserName2(), true);

        SOAPMessage names = target.executeWebServiceWithParams(display, WebServiceInstaller.GET_DISPLAY_VALUE_INPUTS,
                "sys_user,sys_user", USER_ABEL + ",a00000000000000000000000000000ff", "r1,r2");
        assertEquals(Arrays.asList("Abel Tuter", ""), texts(names, "display_value"));
        assertEquals(Arrays.asList("ok", "unmatched"), texts(names, "status"));

        SOAPMessage ids = target.executeWebServiceWithParams(sysId, WebServiceInstaller.GET_SYS_ID_INPUTS,
                "sys_user,sys_user,sys_user", "name,name,name", "Abel Tuter,Beth Anglin,Tuter\\, Abel", "r1,r2,r3");
        assertEquals(Arrays.asList(USER_ABEL, "a0000000000000000000000000000002", ""), texts(ids, "sys_id"));
        assertEquals(Arrays.asList("ok", "multimatch", "unmatched"), texts(ids, "status"));
        assertEquals(Arrays.asList("r1", "r2", "r3"), texts(ids, "record_id"));
    }

    @Test
    void recordIsMigratedThroughAnImportSetWithFieldMappings() throws Exception {
        Form incident = project.getTargetSession().getForm("incident");
        AppSettings settings = project.getState();
        List<String> fields = Arrays.asList("short_description", "caller_id");

        MigrationTarget2 session = target.buildMigrationInfo(settings, MigrationServer.MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS,
                AppSettings.CreateOption.CREATE.name(), AppSettings.UpdateOption.UPDATE.name(), 0, incident, fields);
        assertEquals("u_itsmb_incident_n", session.targetName);
        assertEquals("u_itsmb_u_request", ImportSetScripts.buildWebServiceName("u_request", true, false, "global"), "not the target table's name");

        Record entry = new Record(fields);
        entry.putValue("short_description", "Printer jammed", ServiceNowMigrator.TYPE_STRING);
        // The caller is given by display name and stored as Abel's sys_id.
        entry.putValue("caller_id", "Abel Tuter", ServiceNowMigrator.TYPE_REFERENCE);
        assertEquals(Result.Action.CREATED, target.migrateEntry(MigrationServer.MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS,
                AppSettings.CreateOption.CREATE.name(), entry, AppSettings.UpdateOption.UPDATE.name()));

        List<String> incidents = rows("incident");
        assertEquals(2, incidents.size(), String.join("\n", incidents));
        List<String> header = Arrays.asList(incidents.get(0).split("\t"));
        String[] record = incidents.get(1).split("\t", -1);
        // The created record's sys_id is written back into the entry.
        assertEquals(entry.getEntryId(), record[header.indexOf("sys_id")]);
        assertEquals("Printer jammed", record[header.indexOf("short_description")]);
        assertEquals(USER_ABEL, record[header.indexOf("caller_id")]);

        entry.putValue("short_description", "Printer fixed", ServiceNowMigrator.TYPE_STRING);
        // Because the entry now carries that sys_id, the same call updates the record instead of
        // creating another.
        assertEquals(Result.Action.UPDATED, target.migrateEntry(MigrationServer.MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS,
                AppSettings.CreateOption.CREATE.name(), entry, AppSettings.UpdateOption.UPDATE.name()));
        incidents = rows("incident");
        assertEquals(2, incidents.size(), "the row coalesces on the record's sys_id");
        assertTrue(incidents.get(1).contains("Printer fixed"), incidents.get(1));
    }

    @Test
    void aScriptedImportSetGetsItsTransformScript() throws Exception {
        Form incident = project.getTargetSession().getForm("incident");
        List<String> fields = Arrays.asList("short_description", "caller_id");
        MigrationTarget2 session = target.buildMigrationInfo(project.getState(), MigrationServer.MigrationMethod.IMPORT_SET_SCRIPTED,
                AppSettings.CreateOption.CREATE.name(), AppSettings.UpdateOption.UPDATE.name(), 0, incident, fields);

        // orElse("") lets the assertion below fail with the map shown, instead of throwing.
        String map = rows("sys_transform_map").stream().filter(r -> r.contains(session.targetName)).findFirst().orElse("");
        assertTrue(map.contains("setReferenceValue") || map.contains("setStringValue"), map);
        Record entry = new Record(fields);
        entry.putValue("short_description", "Scripted", ServiceNowMigrator.TYPE_STRING);
        entry.putValue("caller_id", "Abel Tuter", ServiceNowMigrator.TYPE_REFERENCE);
        assertEquals(Result.Action.CREATED, target.migrateEntry(MigrationServer.MigrationMethod.IMPORT_SET_SCRIPTED,
                AppSettings.CreateOption.CREATE.name(), entry, AppSettings.UpdateOption.UPDATE.name()));
        assertTrue(rows("incident").stream().anyMatch(r -> r.contains("Scripted") && r.contains(USER_ABEL)), String.join("\n", rows("incident")));
    }
}
