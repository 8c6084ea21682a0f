package formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.form.FieldDef;
import app.form.FormCache;
import mapping.ConnectParameters;
import mapping.Project;
import mapping.ProjectModel;
import mapping.RemedyConnection;
import migration.MigrationServer;
import records.Record;

/**
 * The formulas a user writes: assignments evaluated on a record as MappingProcessor evaluates them,
 * and qualifications parsed into their condition tree.
 */
class FormulaTest {

    @TempDir
    Path dir;

    private Project project;

    @AfterEach
    void disconnect() {
        if (project != null) {
            project.disconnect();
        }
        System.clearProperty("pb.ar.data");
    }

    /** One incident read from a Remedy source (the AR System stand-in), with the source's form cache. */
    private Record readIncident(FormCache[] cacheOut) throws Exception {
        Path srv = Files.createDirectories(dir.resolve("ar").resolve("srv1"));
        Files.writeString(srv.resolve("users.properties"), "Demo=secret\n");
        Files.writeString(srv.resolve("incident.fields"), String.join("\n",
                "formName=HPD:Help Desk",
                "7=Status|ENUM|REQUIRED|0=New;1=Assigned;4=Closed",
                "8=Summary|CHAR|REQUIRED",
                "536870920=Priority|INTEGER|OPTIONAL", ""));
        // The header lists field ids. The one row has Status 1 (Assigned) and Priority 3, and the
        // expected values below depend on them.
        Files.writeString(srv.resolve("incident.entries"), "1\t7\t8\t536870920\n000000000000001\t1\tslow PC in room b\t3\n");
        System.setProperty("pb.ar.data", dir.resolve("ar").toString());

        ProjectModel pd = new ProjectModel("MappingProject", dir.toString(), null, null);
        project = new Project(pd);
        pd.setProjectFiles(project);
        RemedyConnection c = (RemedyConnection) ConnectParameters.create(project, ConnectParameters.ConnectionRole.SOURCE, "Remedy", false);
        c.setServerName("srv1");
        c.setAuthentication("Demo", "secret", false);
        pd.setSource(c);

        FormCache cache = project.connectSource(false);
        cacheOut[0] = cache;
        MigrationServer server = project.getSourceServer();
        LinkedHashMap<String, FieldDef> fields = cache.getFieldMap("HPD:Help Desk", new String[] {"Status", "Summary", "Priority"});
        // An empty qualifier with no variables matches every entry. The first of at most 10 is the
        // only one.
        return server.queryEntries(cache.getForm("HPD:Help Desk"), server.buildQualifier("HPD:Help Desk", new HashMap<>(), ""), 0, 10, fields)
                .entryList().get(0);
    }

    @Test
    void anAssignmentWithArithmeticAndTheNewFunctionsIsEvaluatedOnARecord() throws Exception {
        FormCache[] cache = new FormCache[1];
        Record incident = readIncident(cache);
        Map<String, String> cases = new LinkedHashMap<>();
        // Priority is 3, so 3 * 2 + 1 = 7.
        cases.put("[Priority] * 2 + 1", "7");
        // Subtraction groups from the left: (10 - 3) - 2 = 5, where 10 - (3 - 2) would give 9.
        cases.put("10 - [Priority] - 2", "5");
        cases.put("UPPER([Summary])", "SLOW PC IN ROOM B");
        cases.put("LOWER('Slow PC')", "slow pc");
        cases.put("PROPER([Summary])", "Slow Pc In Room B");
        cases.put("TRUNC([Summary], 7)", "slow PC");
        // Each pair is 'value,replacement', and 3 matches the second pair.
        cases.put("VALUE_MATCH_REPLACE([Priority], '1,Critical', '3,Moderate')", "Moderate");
        // With no matching pair the value passes through unchanged.
        cases.put("VALUE_MATCH_REPLACE([Priority], '1,Critical')", "3");
        cases.put("UPPER(TRUNC([Summary], 4))", "SLOW");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            Expression e = new Expression(c.getKey());
            // The one form cache serves as both the source and the target cache.
            Operand result = e.evaluate(cache[0], cache[0], "HPD:Help Desk", incident, null, Expression.DataType2.STRING);
            assertEquals(c.getValue(), result.asString(), c.getKey());
        }
    }

    @Test
    void aMalformedFormulaIsRejected() {
        // A trailing operator, an unclosed or extra parenthesis and an unclosed string each fail
        // in the constructor, before any evaluation.
        for (String text : new String[] {"[Priority] * ", "UPPER([Summary]", "([Priority] + 1))", "'open"}) {
            assertThrows(EvalException.class, () -> new Expression(text), text);
        }
        for (String text : new String[] {"[Status] = 1 AND", "[Status] 1", "([Status] = 1"}) {
            assertThrows(EvalException.class, () -> new Qualifier(Fragment.Purpose.SOURCE_FILTER, text), text);
        }
    }

    @Test
    void aQualificationIsParsedIntoItsConditionTreeAndRenamed() throws Exception {
        // NOT binds tighter than AND, and AND tighter than OR, so this parses as (A AND (NOT B))
        // OR (C AND D).
        Qualifier q = new Qualifier(Fragment.Purpose.SOURCE_FILTER,
                "[Status] = #state# AND NOT [Summary] LIKE '%printer%' OR ([Priority] >= 2 AND [Owner] != #state#)");
        Qualifier.Condition root = q.getCondition();
        assertEquals(Qualifier.Condition.Kind.OR, root.getKind());
        Qualifier.Condition and = root.getLeft();
        assertEquals(Qualifier.Condition.Kind.AND, and.getKind());
        assertEquals(Relational.Operator.EQUAL, ((Relational) and.getLeft().getPayload()).getOperator());
        Qualifier.Condition not = and.getRight();
        assertEquals(Qualifier.Condition.Kind.NOT, not.getKind());
        // A NOT node holds its operand on the left and leaves the right empty.
        assertNull(not.getRight());
        assertEquals(Relational.Operator.LIKE, ((Relational) not.getLeft().getPayload()).getOperator());
        assertEquals(Qualifier.Condition.Kind.AND, root.getRight().getKind());
        assertEquals(Relational.Operator.GREATER_EQUAL, ((Relational) root.getRight().getLeft().getPayload()).getOperator());
        assertEquals(Relational.Operator.NOT_EQUAL, ((Relational) root.getRight().getRight().getPayload()).getOperator());

        // #state# occurs twice, so two references are renamed.
        assertEquals(2, q.renameIdentifier("state", "status"));
        assertEquals(false, q.usesVariable("state"));
        String renamed = q.toString();
        // Parsing the printed text again gives the same text and the same tree, so toString keeps
        // the precedence.
        Qualifier again = new Qualifier(Fragment.Purpose.SOURCE_FILTER, renamed);
        assertEquals(renamed, again.toString());
        assertEquals(true, again.usesVariable("status"));
        assertEquals(Qualifier.Condition.Kind.OR, again.getCondition().getKind());
        assertEquals(Qualifier.Condition.Kind.NOT, again.getCondition().getLeft().getRight().getKind());
    }
}
