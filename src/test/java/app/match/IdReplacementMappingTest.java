package app.match;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mapping.ConnectParameters;
import mapping.FieldMapping;
import mapping.IdReplaceMapping;
import mapping.MappingDefinition;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ServiceNowConnection;
import migration.ServiceNowMigrator;
import records.Record;
import standin.snow.ServiceNowStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ID replacement between two ServiceNow instances through the scripted web services GetDisplayValue (source) and
 * GetSysIDFromDisplayValue (target), which IdReplacementMapping installs.
 */
class IdReplacementMappingTest {

    @TempDir
    Path dir;

    private static void write(File folder, String name, String... lines) throws Exception {
        Files.write(new File(folder, name).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static File instance(File folder, String refTable, String refId) throws Exception {
        folder.mkdirs();
        write(folder, "users.txt", "admin:pw");
        // sys_web_service has to exist on each instance because the scripted web services are
        // installed there.
        write(folder, "sys_db_object.txt", "sys_id\tname\tlabel\tsuper_class", "b1\tsys_web_service\tWeb Service\t",
                "b2\tincident\tIncident\t", "b3\t" + refTable + "\tPerson\t");
        // The last row makes name the display field of the referenced table, and that value is
        // compared across instances. u_ref is a plain 32-character string that holds a sys_id.
        write(folder, "sys_dictionary.txt", "name\telement\tcolumn_label\tinternal_type\tmandatory\tmax_length\treference\tdisplay",
                "sys_web_service\tname\tName\tstring\ttrue\t100\t\ttrue", "sys_web_service\tactive\tActive\tboolean\tfalse\t40\t\tfalse",
                "incident\tnumber\tNumber\tstring\tfalse\t40\t\ttrue", "incident\tu_ref\tReference\tstring\tfalse\t32\t\tfalse",
                refTable + "\tname\tName\tstring\tfalse\t100\t\ttrue");
        write(folder, refTable + ".txt", "sys_id\tname", refId + "\tAbel Tuter");
        return folder;
    }

    private static ServiceNowConnection connection(Project project, ConnectParameters.ConnectionRole role, ServiceNowStandIn s) throws Exception {
        ServiceNowConnection c = new ServiceNowConnection(project, role, false);
        c.setUrl("http://127.0.0.1:" + s.getPort());
        c.setAuthentication("admin", "pw", false);
        return c;
    }

    @Test
    void sysIdIsReplacedByTheTargetRecordWithTheSameDisplayValue() throws Exception {
        // The two ids differ on purpose. With NoMatchAction.Use_Source a failed lookup would
        // return sourceId, so only a match by display value yields targetId.
        String sourceId = "a0000000000000000000000000000001";
        String targetId = "f0000000000000000000000000000009";
        // The referenced table is sys_user in the source and u_person in the target. Each holds
        // one record named Abel Tuter, so the two can only be matched by that display value.
        ServiceNowStandIn source = ServiceNowStandIn.start(0, instance(dir.resolve("source").toFile(), "sys_user", sourceId));
        ServiceNowStandIn target = ServiceNowStandIn.start(0, instance(dir.resolve("target").toFile(), "u_person", targetId));
        try {
            ProjectModel model = new ProjectModel("IdReplace", dir.toString(), null, null);
            Project project = new Project(model);
            model.setProjectFiles(project);
            model.setSource(connection(project, ConnectParameters.ConnectionRole.SOURCE, source));
            model.setTarget(connection(project, ConnectParameters.ConnectionRole.TARGET, target));
            project.connectSource(false);
            project.connectTarget(false);

            MappingDefinition definition = new MappingDefinition(project, "incident", "incident");
            IdReplaceMapping mapping = new IdReplaceMapping(project, definition, "u_ref", FieldMapping.TargetType.FIELD, false, "u_ref",
                    false, "incident", false, "incident", false, true, "src_table", "tgt_table",
                    IdReplaceMapping.NoMatchAction.Use_Source, IdReplaceMapping.MultiMatchAction.Log_Error);
            IdReplacementMapping replacer = new IdReplacementMapping(project.getSourceServer(), project.getTargetServer(), mapping);

            Record sourceEntry = new Record(Arrays.asList("u_ref"));
            sourceEntry.putValue("u_ref", sourceId, ServiceNowMigrator.TYPE_STRING);
            sourceEntry.setEntryId("s1");
            Record targetEntry = new Record(Arrays.asList("u_ref", "src_table", "tgt_table"));
            // The mapping names src_table and tgt_table as the columns that tell the replacer
            // which table to read on each side for this row.
            targetEntry.putValue("src_table", "sys_user", ServiceNowMigrator.TYPE_STRING);
            targetEntry.putValue("tgt_table", "u_person", ServiceNowMigrator.TYPE_STRING);
            // Links the target row to the source row whose entry id is s1.
            targetEntry.setKeyRef("s1");
            replacer.loadEntries(new Record[]{sourceEntry}, new Record[]{targetEntry});

            // On failure the assertion shows the message stored in the target record's result.
            assertEquals(targetId, replacer.replaceIds(0, targetEntry, sourceEntry), () -> targetEntry.getResult().getMessage());
        } finally {
            source.stop();
            target.stop();
        }
    }
}
