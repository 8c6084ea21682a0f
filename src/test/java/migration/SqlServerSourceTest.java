package migration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import mapping.ConnectParameters.ConnectionRole;
import mapping.Project;
import mapping.ProjectModel;
import mapping.SqlServerConnection;
import records.Record;
import records.RecordSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL Server as a project's source, on the stand-in. Every test first sees connectDirect refuse without a licence,
 * then starts behind the check: the server Project created is given what connectDirect would have set.
 */
public class SqlServerSourceTest {

    public static final String URL = "jdbc:sqlserver://dbhost:1433;databaseName=itsm";

    @TempDir
    Path data;

    @BeforeEach
    void useStandIn() {
        System.setProperty("pb.db.data", data.toString());
    }

    @AfterEach
    void dropStandIn() {
        System.clearProperty("pb.db.data");
    }

    public static void sql(String url, String user, String pwd, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, pwd); Statement s = c.createStatement()) {
            for (String statement : statements)
                s.execute(statement);
        }
    }

    /** The project's source session, connected behind the licence check. */
    public static FormCache connectBehindLicence(String type, String url) throws Exception {
        ProjectModel model = new ProjectModel("DbProject", System.getProperty("pb.db.data"), null, null);
        Project project = new Project(model);
        SqlServerConnection source = new SqlServerConnection(project, ConnectionRole.SOURCE, false);
        source.setDataSource("dbhost");
        source.setDatabaseName("itsm");
        source.setSchema("dbo");
        source.setDatabaseType(type);
        source.setAuthentication("sa", "secret", false);
        model.setSource(source);

        Exception refused = assertThrows(Exception.class, () -> project.connectSource(false));
        assertEquals("Licence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.", refused.getMessage());

        SqlServerSource server = (SqlServerSource) project.getSourceServer();
        server.connection = DriverManager.getConnection(url, "sa", "secret");
        server.serverType = source.getDatabaseType();
        set(server, "databaseName", "itsm");
        set(server, "serverHost", "dbhost");
        set(server, "userName", "sa");
        set(server, "password", "secret");
        set(server, "schemaName", "dbo");
        set(server, "allSchemas", false);
        return project.connectSource(false);
    }

    private static void set(SqlServerSource server, String name, Object value) throws Exception {
        Field field = SqlServerSource.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(server, value);
    }

    private void incidents() throws Exception {
        sql(URL, "sa", "secret",
                "CREATE TABLE dbo.Incident (Site varchar(10) NOT NULL, Num int NOT NULL, Title varchar(50), Opened datetime,"
                        + " PRIMARY KEY (Site, Num))",
                "INSERT INTO dbo.Incident VALUES ('B', 1, 'Printer', '2024-03-01 09:00:00'), ('A', 2, 'Mail', '2024-01-15 10:30:00'),"
                        + " ('A', 1, 'Network', '2023-12-31 23:00:00'), ('B', 2, 'Phone', '2024-02-10 08:00:00')",
                "CREATE TABLE dbo.Notes (Line varchar(50))");
    }

    private static List<String> ids(RecordSet records) {
        List<String> ids = new ArrayList<>();
        for (Record r : records.entryList())
            ids.add(r.getEntryId());
        return ids;
    }

    @Test
    void tablesWithAPrimaryKeyAreListedAsForms() throws Exception {
        incidents();
        FormCache source = connectBehindLicence("Other", URL);

        assertEquals(List.of("dbo.Incident"), source.getFormNames());
        Form incident = source.getForm("dbo.Incident");
        assertEquals("Incident", source.getConnection().getLabelCallback().call(incident));
        assertEquals("[Site], [Num]", incident.getVisibleAttribute("H_SQL_KEY_FIELD", true));
        assertEquals(List.of("Num", "Opened", "Site", "Title"), source.getFieldNames("dbo.Incident", null, null, false, null, null)
                .stream().sorted().toList());
    }

    @Test
    void recordsAreFetchedInPagesInKeyOrder() throws Exception {
        incidents();
        FormCache source = connectBehindLicence("Other", URL);
        Form incident = source.getForm("dbo.Incident");
        LinkedHashMap<String, FieldDef> fields = source.getFieldMap("dbo.Incident", new String[] {"Title", "Num"});
        MigrationServer server = source.getConnection();

        RecordSet first = server.queryEntries(incident, null, 0, 3, fields);
        RecordSet rest = server.queryEntries(incident, null, 3, 3, fields);

        assertEquals(List.of("A|1", "A|2", "B|1"), ids(first));
        assertEquals(List.of("B|2"), ids(rest));
        assertEquals("Mail", first.getEntry("A|2").getText("Title"));
        assertEquals(4, server.countQualified("dbo.Incident", null));
    }

    @Test
    void aQualificationFiltersTheFetchAndTheCount() throws Exception {
        incidents();
        FormCache source = connectBehindLicence("Other", URL);
        MigrationServer server = source.getConnection();
        LinkedHashMap<String, FieldDef> fields = source.getFieldMap("dbo.Incident", new String[] {"Title"});

        MigrationServer.QueryContext qual = server.buildQualifier("dbo.Incident", new HashMap<>(),
                "[Opened] >= '2024-01-01 00:00:00' AND 'B' = [Site]");
        RecordSet found = server.queryEntries(source.getForm("dbo.Incident"), qual, 0, 10, fields);

        assertEquals(List.of("B|1", "B|2"), ids(found));
        assertEquals(2, server.countQualified("dbo.Incident", qual));
    }

    @Test
    void fetchedValuesBecomeTypedOperands() throws Exception {
        sql(URL, "sa", "secret",
                "CREATE TABLE dbo.Ticket (Id numeric(10,0) PRIMARY KEY, Cost decimal(8,2), Opened datetime, Ref bigint)",
                "INSERT INTO dbo.Ticket VALUES (42, 3.25, '2024-03-01 09:00:00', 3000000000)");
        FormCache source = connectBehindLicence("Other", URL);
        LinkedHashMap<String, FieldDef> fields = source.getFieldMap("dbo.Ticket", new String[] {"Id", "Cost", "Opened", "Ref"});
        Record ticket = source.getConnection().queryEntries(source.getForm("dbo.Ticket"), null, 0, 10, fields).firstEntry();

        assertEquals(42, source.fillField("dbo.Ticket", "Id", ticket.getValue("Id")).asInt());
        assertEquals(new java.math.BigDecimal("3.25"), source.fillField("dbo.Ticket", "Cost", ticket.getValue("Cost")).asDecimal());
        assertEquals(AbstractMigrationServer.DATE_TIME_FORMAT.parse("2024-03-01 09:00:00"),
                source.fillField("dbo.Ticket", "Opened", ticket.getValue("Opened")).asDate());
        // a bigint past the int range keeps its whole value
        assertEquals(new java.math.BigDecimal("3000000000"), source.fillField("dbo.Ticket", "Ref", ticket.getValue("Ref")).asDecimal());
    }

    @Test
    void aSharePointDocumentIsReadFromItsStream() throws Exception {
        sql(URL, "sa", "secret",
                "CREATE TABLE dbo.AllDocs (Id varchar(36) NOT NULL, Level int NOT NULL, InternalVersion int, LeafName varchar(50))",
                "CREATE TABLE dbo.AllDocStreams (Id varchar(36) NOT NULL, InternalVersion int NOT NULL, Content varbinary(100),"
                        + " PRIMARY KEY (Id, InternalVersion))",
                "INSERT INTO dbo.AllDocs VALUES ('d1', 1, 2, 'plan.txt'), ('d1', 2, 3, 'plan.txt')",
                "INSERT INTO dbo.AllDocStreams VALUES ('d1', 2, X'6f6c64'), ('d1', 3, X'6e6577')");
        FormCache source = connectBehindLicence("Sharepoint 2010", URL);
        DocumentStoreStreams server = (DocumentStoreStreams) source.getConnection();
        Form docs = source.getForm("dbo.AllDocs");
        assertTrue(server.canBeSourceForm(docs));

        RecordSet found = server.queryEntries(docs, null, 0, 10, source.getFieldMap("dbo.AllDocs", new String[] {"LeafName"}));

        assertEquals(List.of("d1#!#1", "d1#!#2"), ids(found));
        assertArrayEquals("new".getBytes(), server.loadContent("d1#!#2"));
    }
}
