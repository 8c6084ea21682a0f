package app.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import app.execution.Execution;
import app.form.FieldDef;
import app.form.FormCache;
import formula.Expression;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.ProjectModel;
import mapping.RemedyConnection;
import mapping.ServiceNowConnection;
import migration.MigrationServer;
import migration.SqlServerSourceTest;
import records.Record;
import standin.snow.ServiceNowStandIn;

/**
 * Values read from the source converted for the target, by the converter ValueTransformer.create chooses for the
 * execution's servers, as MappingProcessor converts a simple mapping.
 */
class ValueTransformerTest {

    @TempDir
    Path dir;

    private Project project;
    private ServiceNowStandIn snow;

    @AfterEach
    void stop() {
        // Either may still be null when the test failed before creating it. The properties are
        // cleared so a later test in the same JVM does not read this one's data folders.
        if (project != null) {
            project.disconnect();
        }
        if (snow != null) {
            snow.stop();
        }
        System.clearProperty("pb.ar.data");
        System.clearProperty("pb.db.data");
    }

    /**
     * Writes name.txt with one line per argument, header first, turning | into tab so each row
     * splits into columns.
     */
    private static void table(Path folder, String name, String... lines) throws Exception {
        Files.write(folder.resolve(name + ".txt"), List.of(lines).stream().map(l -> l.replace('|', '\t')).toList());
    }

    @Test
    void valuesAreConvertedForServiceNowAndBackInItsUtcText() throws Exception {
        Path srv = Files.createDirectories(dir.resolve("ar").resolve("srv1"));
        Files.writeString(srv.resolve("users.properties"), "Demo=secret\n");
        // One line per field: id=name|type|requirement, and for ENUM its index=label pairs
        // separated by semicolons. The last empty element ends the file with a newline.
        Files.writeString(srv.resolve("incident.fields"), String.join("\n",
                "formName=HPD:Help Desk",
                "7=Status|ENUM|REQUIRED|0=New;1=Assigned;4=Closed",
                "8=Summary|CHAR|REQUIRED",
                "536870913=Opened|TIME|OPTIONAL",
                "536870914=Urgent|CHAR|OPTIONAL",
                "536870915=Start|TIME_OF_DAY|OPTIONAL", ""));
        // The header line lists field ids, the entry id first. TIME holds epoch seconds and
        // TIME_OF_DAY holds clock text.
        Files.writeString(srv.resolve("incident.entries"), "1\t7\t8\t536870913\t536870914\t536870915\n"
                + "000000000000001\t1\tPrinter\t1709283600\tYes\t10:30:15\n");
        // Must be set before connectSource, which finds srv1's folder under it.
        System.setProperty("pb.ar.data", dir.resolve("ar").toString());
        Path sn = Files.createDirectories(dir.resolve("snow"));
        Files.writeString(sn.resolve("users.txt"), "admin:secret\n");
        table(sn, "sys_db_object", "sys_id|name|label|super_class", "10000000000000000000000000000002|incident|Incident|");
        table(sn, "sys_dictionary", "name|element|column_label|internal_type|mandatory|max_length|reference|display",
                "incident|number|Number|string|true|40||true",
                "incident|state|State|string|false|40||",
                "incident|opened_at|Opened|glide_date_time|false|40||",
                "incident|due_date|Due|glide_date|false|40||",
                "incident|active|Active|boolean|false|40||",
                "incident|u_start|Start|glide_time|false|40||");
        // Port 0 takes any free port; getPort reads back the one in use.
        snow = ServiceNowStandIn.start(0, sn.toFile());

        ProjectModel pd = new ProjectModel("MappingProject", dir.toString(), null, null);
        project = new Project(pd);
        pd.setProjectFiles(project);
        RemedyConnection source = (RemedyConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.SOURCE, "Remedy", false);
        source.setServerName("srv1");
        source.setAuthentication("Demo", "secret", false);
        pd.setSource(source);
        ServiceNowConnection target = (ServiceNowConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.TARGET, "Service Now", false);
        target.setUrl("http://127.0.0.1:" + snow.getPort());
        target.setAuthentication("admin", "secret", false);
        pd.setTarget(target);
        FormCache sourceCache = project.connectSource(false);
        FormCache targetCache = project.connectTarget(false);

        // Which converter is used depends only on the execution's servers; for a Remedy source and
        // a ServiceNow target it must be DisplayStringConverter. The message names the class
        // actually chosen.
        ValueTransformer s2t = ValueTransformer.create(new Execution(project), MigrationServer.MigrationMethod.DEFAULT);
        assertTrue(s2t instanceof DisplayStringConverter, s2t.getClass().getName());

        MigrationServer server = project.getSourceServer();
        Record incident = server.queryEntries(sourceCache.getForm("HPD:Help Desk"), server.buildQualifier("HPD:Help Desk", new HashMap<>(), ""), 0, 10,
                sourceCache.getFieldMap("HPD:Help Desk", new String[] {"Status", "Opened", "Urgent", "Start"})).entryList().get(0);
        FieldDef state = targetCache.getField("incident", "state");
        FieldDef opened = targetCache.getField("incident", "opened_at");
        // Status 1 is written as its label, Assigned, from the enum list in incident.fields, not
        // as the index.
        assertEquals("Assigned", s2t.transform(null, incident.getValue("Status").value,
                sourceCache.getField("HPD:Help Desk", "Status"), state.getPosition()));
        // epoch 1709283600 is 2024-03-01 09:00 UTC, the time ServiceNow's web services take, in any zone of the
        // program's (the pom runs this class in Europe/Berlin too); and so back to Remedy, and on to ServiceNow
        assertEquals("2024-03-01 09:00:00", s2t.transform(null, incident.getValue("Opened").value,
                sourceCache.getField("HPD:Help Desk", "Opened"), opened.getPosition()));
        // Going back, the UTC text becomes epoch seconds whatever the JVM's zone: 1709283600 +
        // 3600 = 1709287200 for 10:00 rather than 09:00.
        Object back = s2t.reverse().transform(null, "2024-03-01 10:00:00", opened, sourceCache.getField("HPD:Help Desk", "Opened").getPosition());
        assertEquals(1709287200L, ((Timestamp) ((Value) back).getValue()).getValue());
        // A ServiceNow date-time passed between fields of the same type comes back unchanged.
        assertEquals("2024-03-01 10:00:00", s2t.getConfiguration().transform(null, "2024-03-01 10:00:00", opened, opened.getPosition()));
        // a formula's date-time result, as the assignment's converter writes it: the same UTC text
        assertEquals("2024-03-01 09:00:00", s2t.getConfiguration().transformResult(server.toTypedValue("HPD:Help Desk", "Opened",
                incident.getValue("Opened")), Expression.DataType2.TIMESTAMP, opened.getPosition()));
        // a text of yes into a boolean field: true; a formula's time of day into a glide_time field: its text; and back,
        // a date-time into a time of day field: the seconds since midnight
        assertEquals("true", s2t.transform(null, incident.getValue("Urgent").value, sourceCache.getField("HPD:Help Desk", "Urgent"),
                targetCache.getField("incident", "active").getPosition()));
        FieldDef start = targetCache.getField("incident", "u_start");
        assertEquals("10:30:15", s2t.getConfiguration().transformResult(server.toTypedValue("HPD:Help Desk", "Start",
                incident.getValue("Start")), Expression.DataType2.TIME, start.getPosition()));
        // Only the clock part goes to the time-of-day field: 10:30:15 is 10 * 3600 + 30 * 60 + 15
        // = 37815 seconds.
        Object time = s2t.reverse().transform(null, "2024-03-01 10:30:15", opened, sourceCache.getField("HPD:Help Desk", "Start").getPosition());
        assertEquals(37815L, ((Time) ((Value) time).getValue()).getValue());

        // a SQL Server date column into a glide_date_time field: the date at midnight; a datetime2 column, read in the
        // program's zone, and a formula's result of it: the UTC text of that instant; one at local midnight, and a
        // formula's result of it, into a glide_date field: the date it shows here
        System.setProperty("pb.db.data", dir.resolve("db").toString());
        SqlServerSourceTest.sql(SqlServerSourceTest.URL, "sa", "secret", "CREATE TABLE dbo.Ticket (Id int PRIMARY KEY, Due date, Opened datetime2, Closed datetime2)",
                "INSERT INTO dbo.Ticket VALUES (1, '2024-03-02', '2024-03-01 10:00:00', '2024-03-02 00:00:00')");
        // The database source is refused without its addon licence (see MigrationRunTest), so this
        // helper makes the connection the test needs.
        FormCache db = SqlServerSourceTest.connectBehindLicence("Other", SqlServerSourceTest.URL);
        Record ticket = db.getConnection().queryEntries(db.getForm("dbo.Ticket"), null, 0, 10, db.getFieldMap("dbo.Ticket", new String[] {"Due", "Opened", "Closed"})).firstEntry();
        // This variant is built from a connection, the target server and the state, with no
        // Execution.
        ValueTransformer db2t = ValueTransformer.create(db.getConnection(), project.getTargetServer(), project.getState());
        assertEquals("2024-03-02 00:00:00", db2t.transform(null, ticket.getValue("Due").value, db.getField("dbo.Ticket", "Due"), opened.getPosition()));
        // The expected text is computed in the JVM's zone, so the test holds in UTC and in
        // Europe/Berlin alike. In Berlin, at UTC+1 in March, local 10:00 on 1 March is "2024-03-01
        // 09:00:00".
        String utc = LocalDateTime.of(2024, 3, 1, 10, 0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        assertEquals(utc, db2t.transform(null, ticket.getValue("Opened").value, db.getField("dbo.Ticket", "Opened"), opened.getPosition()));
        assertEquals(utc, db2t.getConfiguration().transformResult(db.getConnection().toTypedValue("dbo.Ticket", "Opened", ticket.getValue("Opened")),
                Expression.DataType2.TIMESTAMP, opened.getPosition()));
        // Closed is local midnight on 2 March. In Berlin that instant is 23:00 on 1 March UTC, yet
        // the glide_date field gets the date shown here, 2024-03-02.
        assertEquals("2024-03-02", db2t.transform(null, ticket.getValue("Closed").value, db.getField("dbo.Ticket", "Closed"),
                targetCache.getField("incident", "due_date").getPosition()));
        assertEquals("2024-03-02", db2t.getConfiguration().transformResult(db.getConnection().toTypedValue("dbo.Ticket", "Closed", ticket.getValue("Closed")),
                Expression.DataType2.TIMESTAMP, targetCache.getField("incident", "due_date").getPosition()));
    }
}
