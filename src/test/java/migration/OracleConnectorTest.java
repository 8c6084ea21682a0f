package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.form.FormCache;
import mapping.ConnectParameters.ConnectionRole;
import mapping.OracleConnection;
import mapping.Project;
import mapping.ProjectModel;
import records.Record;
import records.RecordSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Oracle as a project's source, on the stand-in: the server is the one Project creates for an Oracle connection. Every
 * test starts behind the licence check, as SqlServerSourceTest's do.
 */
public class OracleConnectorTest {

    static final String URL = "jdbc:oracle:thin:@//dbhost:1521/ORCL";

    @TempDir
    Path data;

    @BeforeEach
    void useStandIn() throws Exception {
        System.setProperty("pb.db.data", data.toString());
        SqlServerSourceTest.sql(URL, "scott", "tiger",
                "CREATE TABLE INCIDENT (ID NUMBER(10) PRIMARY KEY, TITLE VARCHAR2(50), OPENED DATE)",
                "INSERT INTO INCIDENT VALUES (3, 'Printer', TO_DATE('2024-03-01 09:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "INSERT INTO INCIDENT VALUES (1, 'Network', TO_DATE('2023-12-31 23:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "INSERT INTO INCIDENT VALUES (2, 'Mail', TO_DATE('2024-01-15 10:30:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "INSERT INTO INCIDENT VALUES (4, 'Phone', TO_DATE('2024-02-10 08:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "CREATE TABLE NOTES (LINE VARCHAR2(50))",
                "CREATE SCHEMA OTHER",
                "CREATE TABLE OTHER.ASSET (ID NUMBER(10) PRIMARY KEY)");
    }

    @AfterEach
    void dropStandIn() {
        System.clearProperty("pb.db.data");
    }

    private FormCache connectSource() throws Exception {
        ProjectModel model = new ProjectModel("DbProject", data.toString(), null, null);
        Project project = new Project(model);
        OracleConnection source = new OracleConnection(project, ConnectionRole.SOURCE, false);
        source.setDataSource("dbhost");
        source.setServiceName("ORCL");
        source.setAuthentication("scott", "tiger", false);
        model.setSource(source);
        return connectBehindLicence(project);
    }

    /** Runs SQL statements on the stand-in's ORCL database as scott. */
    public static void sql(String... statements) throws Exception {
        SqlServerSourceTest.sql(URL, "scott", "tiger", statements);
    }

    /**
     * The project's Oracle source (dbhost, ORCL, scott) connected behind the licence check: connect refuses without a
     * licence, then the server is given what connect would have set.
     */
    public static FormCache connectBehindLicence(Project project) throws Exception {
        assertThrows(Exception.class, () -> project.connectSource(false));
        OracleConnector server = (OracleConnector) project.getSourceServer();
        server.connection = DriverManager.getConnection(URL, "scott", "tiger");
        for (String[] field : new String[][] {{"dataSource", "dbhost"}, {"serviceName", "ORCL"}, {"schemaName", "SCOTT"},
                {"userName", "scott"}, {"password", "tiger"}}) {
            Field f = OracleConnector.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(server, field[1]);
        }
        return project.connectSource(false);
    }

    @Test
    void theSourceListsTheTablesOfTheUsersSchema() throws Exception {
        FormCache source = connectSource();

        assertTrue(source.getConnection() instanceof OracleConnector);
        assertEquals(List.of("SCOTT.INCIDENT", "SCOTT.NOTES"), source.getFormNames());
        assertEquals("\"ID\"", source.getForm("SCOTT.INCIDENT").getVisibleAttribute("H_SQL_KEY_FIELD", true));
        assertEquals("ROWID", source.getForm("SCOTT.NOTES").getVisibleAttribute("H_SQL_KEY_FIELD", true));
        assertEquals(List.of("ID", "OPENED", "TITLE"), source.getFieldNames("SCOTT.INCIDENT", null, null, false, null, null)
                .stream().sorted().toList());
    }

    @Test
    void aDateQualificationFiltersThePagedFetch() throws Exception {
        FormCache source = connectSource();
        MigrationServer server = source.getConnection();
        MigrationServer.QueryContext qual = server.buildQualifier("SCOTT.INCIDENT", new HashMap<>(), "[OPENED] >= '2024-01-01 00:00:00'");

        List<String> ids = new ArrayList<>();
        for (int start = 0; start < 3; start += 2) {
            RecordSet page = server.queryEntries(source.getForm("SCOTT.INCIDENT"), qual, start, 2,
                    source.getFieldMap("SCOTT.INCIDENT", new String[] {"TITLE", "OPENED"}));
            for (Record r : page.entryList())
                ids.add(r.getEntryId() + " " + r.getText("TITLE"));
        }

        assertEquals(List.of("2 Mail", "3 Printer", "4 Phone"), ids);
        assertEquals(3, server.countQualified("SCOTT.INCIDENT", qual));
    }

    @Test
    void aBigintPastTheIntRangeKeepsItsWholeValue() throws Exception {
        sql("CREATE TABLE TICKET (ID NUMBER(10) PRIMARY KEY, REF BIGINT)", "INSERT INTO TICKET VALUES (1, 3000000000)");
        FormCache source = connectSource();
        Record ticket = source.getConnection().queryEntries(source.getForm("SCOTT.TICKET"), null, 0, 10,
                source.getFieldMap("SCOTT.TICKET", new String[] {"REF"})).firstEntry();

        assertEquals(new java.math.BigDecimal("3000000000"), source.fillField("SCOTT.TICKET", "REF", ticket.getValue("REF")).asDecimal());
    }
}
