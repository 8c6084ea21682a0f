package migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.form.FormCache;
import formula.Expression.DataType2;
import mapping.ConnectParameters;
import mapping.OracleConnection;
import mapping.Project;
import mapping.ProjectModel;
import mapping.ProjectVariables;
import mapping.VariableProperty;

/**
 * A qualification turned into the WHERE clause of a database source, as JdbcServer.buildQualifier does it:
 * common SQL for Oracle (SqlFilterBuilder), Transact-SQL for SQL Server (QualifierBuilder).
 */
class FilterBuilderTest {

    private static final String ORACLE = "jdbc:oracle:thin:@//dbhost:1521/ORCL";
    private static final String SQL_SERVER = "jdbc:sqlserver://dbhost:1433;databaseName=itsm";

    @TempDir
    Path data;

    @BeforeEach
    void useStandIn() {
        // Database connections keep their tables under this temp folder. The property is cleared
        // after each test.
        System.setProperty("pb.db.data", data.toString());
    }

    @AfterEach
    void dropStandIn() {
        System.clearProperty("pb.db.data");
    }

    private FormCache oracleSource() throws Exception {
        // Against the filter in the Oracle test, only row 1 passes. Rows 1 to 3 match 'Printer%'.
        // Row 2 drops because 3*2 > 4, row 3 drops because it was opened before the cutoff, and
        // row 4 fails the LIKE.
        SqlServerSourceTest.sql(ORACLE, "scott", "tiger",
                "CREATE TABLE INCIDENT (ID NUMBER(10) PRIMARY KEY, TITLE VARCHAR2(50), PRIORITY NUMBER(10), OPENED DATE)",
                "INSERT INTO INCIDENT VALUES (1, 'Printer jam', 1, TO_DATE('2024-03-01 09:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "INSERT INTO INCIDENT VALUES (2, 'Printer toner', 3, TO_DATE('2024-03-02 09:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "INSERT INTO INCIDENT VALUES (3, 'Printer old', 1, TO_DATE('2023-06-01 09:00:00', 'YYYY-MM-DD HH24:MI:SS'))",
                "INSERT INTO INCIDENT VALUES (4, 'Mail', 1, TO_DATE('2024-03-01 09:00:00', 'YYYY-MM-DD HH24:MI:SS'))");
        ProjectModel model = new ProjectModel("DbProject", data.toString(), null, null);
        Project project = new Project(model);
        OracleConnection source = (OracleConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.SOURCE, "Oracle DB", false);
        source.setDataSource("dbhost");
        source.setServiceName("ORCL");
        source.setAuthentication("scott", "tiger", false);
        model.setSource(source);
        return OracleConnectorTest.connectBehindLicence(project);
    }

    @Test
    void aQualificationBecomesTheWhereClauseOfAnOracleSource() throws Exception {
        FormCache cache = oracleSource();
        Map<String, VariableProperty> variables = new HashMap<>();
        ProjectVariables.Variable word = new ProjectVariables(cache.getConnection()).addVariable("word", DataType2.STRING);
        variables.put("word", new VariableProperty(word, "Printer%"));
        // The variable becomes a quoted literal and the brackets around field names are dropped.
        // The date text becomes TO_TIMESTAMP with an explicit format.
        MigrationServer.QueryContext q = SqlFilterBuilder.buildFilter(cache, variables, "SCOTT.INCIDENT",
                "[TITLE] LIKE #word# AND NOT ([PRIORITY] * 2 > 4 OR [OPENED] < '2024-01-01 00:00:00')");
        assertEquals("(TITLE LIKE 'Printer%' AND NOT (((PRIORITY*2) > 4 OR OPENED < TO_TIMESTAMP('2024-01-01 00:00:00','yyyy-mm-dd HH24:MI:SS'))))",
                q.serverQualifier);
        assertEquals(1, cache.getConnection().countQualified("SCOTT.INCIDENT", q));
        // a field the table doesn't have
        assertThrows(Exception.class, () -> SqlFilterBuilder.buildFilter(cache, variables, "SCOTT.INCIDENT", "[STATUS] = 1"));
    }

    @Test
    void aQualificationBecomesTransactSqlForSqlServer() throws Exception {
        SqlServerSourceTest.sql(SQL_SERVER, "sa", "secret",
                "CREATE TABLE dbo.Incident (Num int NOT NULL PRIMARY KEY, Title varchar(50), Priority int, Opened datetime)",
                "INSERT INTO dbo.Incident VALUES (1, 'Printer', 3, '2024-03-01 09:00:00'), (2, 'Mail', 4, '2024-01-15 10:30:00'),"
                        + " (3, 'Phone', 5, '2023-12-31 23:00:00')");
        FormCache cache = SqlServerSourceTest.connectBehindLicence("Other", SQL_SERVER);
        // "+ 86400" becomes DATEADD in seconds and MOD becomes %. AND binds tighter than OR, as
        // the expected parentheses show.
        MigrationServer.QueryContext q = SqlFilterBuilder.buildFilter(cache, new HashMap<>(), "dbo.Incident",
                "[Opened] + 86400 > '2024-01-15 00:00:00' AND [Priority] MOD 2 = 1 OR [Title] = 'Phone'");
        assertEquals("(((DATEADD(second, (86400), Opened)) > CAST('2024-01-15T00:00:00' AS datetime2) AND (Priority%2) = 1) OR Title = 'Phone')",
                q.serverQualifier);
        // Row 1 is past the cutoff with odd priority 3. Row 2 has even priority 4. Row 3 is still
        // before the cutoff a day after opening, but matches on Title. That gives 2.
        assertEquals(2, cache.getConnection().countQualified("dbo.Incident", q));
    }
}
