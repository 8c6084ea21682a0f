/*
 * Stand-in for a ServiceNow instance's SOAP web services (<table>.do?SOAP), which cannot be had here: a small HTTP
 * server on the loopback (the JDK's com.sun.net.httpserver) that answers the SOAP 1.1 requests
 * migration.ServiceNowMigrator sends, from tables kept in files. Only what the migrator sends is answered:
 *   getRecords   (__encoded_query, __first_row, __last_row, __limit, __exclude_columns) -> getRecordsResponse
 *                with one getRecordsResult per row, one child element per column;
 *   getKeys      (__encoded_query, __limit) -> getKeysResponse with sys_id (comma separated) and count;
 *   get          (sys_id) -> getResponse with one child element per column;
 *   insert       (column elements) -> insertResponse with sys_id and table (the sys_id given, else a new 32-hex one);
 *   update       (sys_id, column elements) -> updateResponse with sys_id; a missing record gives the fault
 *                "Web service update called for a missing record: <sys_id>";
 *   deleteRecord (sys_id) -> deleteRecordResponse with count (1 or 0);
 *   aggregate    (COUNT, __encoded_query) -> aggregateResponse/aggregateResult/COUNT.
 *   execute      on <web service name>.do?SOAP, a scripted web service: an active sys_web_service record of that name
 *                (written by migration.WebServiceInstaller like any record) must exist. A real instance runs the
 *                record's script; the stand-in has no ServiceNow script engine, so it answers the program's own
 *                services, by name, with Java that does what their scripts (src/main/resources/resources/scripts)
 *                do: ITSMB:GetDisplayValue_*, ITSMB:GetSysIDFromDisplayValue_* (result elements, status ok,
 *                unmatched, multimatch or error), ITSMB:GetAttachment_* (attachment elements with base64 data
 *                from sys_attachment and sys_attachment_doc) and ITSMB:sync_import_set_ws_* (creates the import
 *                set table, its sys_web_service record, sys_transform_map and sys_transform_entry rows). Any other
 *                service is a fault;
 *   insert       on an import set table (the source_table of an active sys_transform_map): the row is kept there
 *                and transformed into the target table as the field maps (sys_transform_entry) say, coalesce maps
 *                choosing the record to update; a map whose script is the program's TransformMapTemplateScript
 *                (run_script=true) is applied through its set*Value lines; other scripts and business rules are
 *                not run. insertResponse holds sys_id and table of the target record, status (inserted, updated
 *                or error) and status_message.
 * Several operations in one request body are answered in one response, in request order. Response body elements
 * are in no namespace. Errors are SOAP faults (HTTP 500); a bad or missing HTTP Basic authorization is HTTP 401.
 *
 * Encoded queries: conditions joined by ^ (and), ^OR (or, binding the condition to the one before it) and ^NQ
 * (a new query, or'ed with the ones before); ^^ is a literal ^. Operators: =, !=, <, <=, >, >=, LIKE, NOT LIKE,
 * STARTSWITH, ENDSWITH, ISEMPTY, ISNOTEMPTY, IN, NOT IN (comma separated values); ORDERBY<field> and
 * ORDERBYDESC<field>. Comparisons are numeric when both sides are numbers, otherwise case-insensitive text (dates
 * as yyyy-MM-dd HH:mm:ss compare as text). For a reference field (sys_dictionary internal_type reference, with
 * the referenced table in "reference") compared with = or != to a value that is not a sys_id, the display value
 * of the referenced record is compared (its sys_dictionary display=true field, else name, else number).
 *
 * Data folder (given on the command line):
 *   users.txt       one user a line, "user_name:password"; lines starting with # are comments.
 *   <table>.txt     one file per table, e.g. incident.txt, sys_db_object.txt, sys_dictionary.txt, sys_choice.txt.
 *                   First line: the column names, separated by tabs. Each further line: one record, its values in
 *                   the same order, separated by tabs; in values \t, \n, \r and \\ stand for tab, new line,
 *                   carriage return and backslash. A sys_id column is added if missing, and records without a
 *                   sys_id get one (the file is then rewritten). Inserts, updates and deletes rewrite the file;
 *                   a column an insert or update names that the file lacks is added. A table without a file reads
 *                   as empty; the first insert creates its file.
 * Metadata is data like any other: sys_db_object (sys_id, name, label, super_class = sys_id of the parent table),
 * sys_dictionary (name = table, element = column, column_label, internal_type, mandatory, max_length, reference,
 * display), sys_choice (name, element, value, label, sequence, inactive), sys_journal_field (element_id, element,
 * value, sys_created_by, sys_created_on), sys_scope (scope, name), sys_user (user_name),
 * sys_user_preference (user, name, value).
 *
 * Start: java -cp target/PrecisionBridge.jar standin.snow.ServiceNowStandIn <port> <dataFolder>
 * and use http://127.0.0.1:<port> as the instance URL. From a test: ServiceNowStandIn.start(port, folder), stop().
 */
package standin.snow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceNowStandIn {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] OPERATORS = {"ISNOTEMPTY", "ISEMPTY", "STARTSWITH", "ENDSWITH", "NOT LIKE", "LIKE", "NOT IN", "IN",
            "!=", ">=", "<=", "=", "<", ">"};

    private final File folder;
    private final HttpServer server;
    private final Map<String, Table> tables = new HashMap<>();

    /** A table: its columns and its records (column name to value), as in its file. */
    private static class Table {
        final String name;
        final List<String> columns = new ArrayList<>();
        final List<Map<String, String>> rows = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }
    }

    /** The thrown text becomes a SOAP fault. */
    private static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private ServiceNowStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a stand-in on the loopback.
     */
    public static ServiceNowStandIn start(int port, File folder) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("No data folder " + folder);
        }
        ServiceNowStandIn s = new ServiceNowStandIn(port, folder);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: standin.snow.ServiceNowStandIn <port> <dataFolder>");
            System.exit(2);
        }
        ServiceNowStandIn s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.printf("ServiceNow stand-in at http://127.0.0.1:%d (data %s)%n", s.getPort(), args[1]);
    }

    // ==============- HTTP -==============-

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Service-now\"");
                send(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String table = path.substring(path.lastIndexOf('/') + 1);
            if (!table.endsWith(".do") || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            table = table.substring(0, table.length() - 3);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            StringBuilder out = new StringBuilder();
            try {
                synchronized (this) {
                    for (Element op : elements(parseBody(body))) {
                        answer(table, op.getLocalName(), params(op), out);
                    }
                }
            } catch (Fault f) {
                send(ex, 500, "text/xml; charset=utf-8", envelope(String.format(
                        "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>%s</faultstring><detail>%s</detail></SOAP-ENV:Fault>",
                        esc(f.getMessage()), esc(f.getMessage()))));
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8", envelope(out.toString()));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private boolean authorised(String header) throws IOException {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        File users = new File(folder, "users.txt");
        if (!users.isFile()) {
            return false;
        }
        for (String line : Files.readAllLines(users.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty() && line.equals(pair)) {
                return true;
            }
        }
        return false;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV + "\"><SOAP-ENV:Body>"
                + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static Element parseBody(byte[] xml) throws Fault {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            for (Element e : elements(doc.getDocumentElement())) {
                if ("Body".equals(e.getLocalName())) {
                    return e;
                }
            }
        } catch (Exception e) {
            throw new Fault("Unable to parse SOAP document: " + e.getMessage());
        }
        throw new Fault("Unable to parse SOAP document: no Body");
    }

    private static List<Element> elements(Element parent) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                l.add((Element) n);
            }
        }
        return l;
    }

    private static Map<String, String> params(Element op) {
        Map<String, String> p = new LinkedHashMap<>();
        for (Element e : elements(op)) {
            p.put(e.getLocalName(), e.getTextContent());
        }
        return p;
    }

    private static String esc(String s) {
        return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ==============- Operations -==============-

    private void answer(String tableName, String op, Map<String, String> p, StringBuilder out) throws Exception {
        if (op.equals("execute")) {
            execute(tableName, p, out);
            return;
        }
        Table t = table(tableName);
        if (op.equals("insert") && !transformMaps(tableName).isEmpty()) {
            importRow(t, p, out);
            return;
        }
        switch (op) {
            case "getRecords": {
                List<Map<String, String>> rows = select(t, p.get("__encoded_query"));
                int first = intParam(p, "__first_row", 0);
                int last = intParam(p, "__last_row", Integer.MAX_VALUE);
                int limit = intParam(p, "__limit", Integer.MAX_VALUE);
                List<String> excluded = new ArrayList<>();
                for (String c : p.getOrDefault("__exclude_columns", "").split(",")) {
                    excluded.add(c.trim());
                }
                out.append("<getRecordsResponse>");
                for (int i = first, n = 0; i < rows.size() && i < last && n < limit; i++, n++) {
                    out.append("<getRecordsResult>");
                    for (String c : t.columns) {
                        if (!excluded.contains(c) || c.equals("sys_id")) {
                            out.append('<').append(c).append('>').append(esc(rows.get(i).getOrDefault(c, ""))).append("</").append(c).append('>');
                        }
                    }
                    out.append("</getRecordsResult>");
                }
                out.append("</getRecordsResponse>");
                break;
            }
            case "getKeys": {
                List<Map<String, String>> rows = select(t, p.get("__encoded_query"));
                int limit = intParam(p, "__limit", Integer.MAX_VALUE);
                StringBuilder ids = new StringBuilder();
                int n = 0;
                for (Map<String, String> r : rows) {
                    if (n++ >= limit) {
                        break;
                    }
                    ids.append(ids.length() > 0 ? "," : "").append(r.get("sys_id"));
                }
                out.append("<getKeysResponse><sys_id>").append(ids).append("</sys_id><count>").append(Math.min(n, rows.size()))
                        .append("</count></getKeysResponse>");
                break;
            }
            case "get": {
                Map<String, String> r = find(t, p.get("sys_id"));
                out.append("<getResponse>");
                if (r != null) {
                    for (String c : t.columns) {
                        out.append('<').append(c).append('>').append(esc(r.getOrDefault(c, ""))).append("</").append(c).append('>');
                    }
                }
                out.append("</getResponse>");
                break;
            }
            case "insert": {
                Map<String, String> r = new HashMap<>();
                String id = p.getOrDefault("sys_id", "").isEmpty() ? UUID.randomUUID().toString().replace("-", "") : p.get("sys_id");
                r.put("sys_id", id);
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().equals("sys_id")) {
                        addColumn(t, e.getKey());
                        r.put(e.getKey(), e.getValue());
                    }
                }
                t.rows.add(r);
                save(t);
                out.append("<insertResponse><sys_id>").append(id).append("</sys_id><table>").append(esc(t.name)).append("</table></insertResponse>");
                break;
            }
            case "update": {
                String id = p.get("sys_id");
                Map<String, String> r = find(t, id);
                if (r == null) {
                    throw new Fault("Web service update called for a missing record: " + id);
                }
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().equals("sys_id")) {
                        addColumn(t, e.getKey());
                        r.put(e.getKey(), e.getValue());
                    }
                }
                save(t);
                out.append("<updateResponse><sys_id>").append(esc(id)).append("</sys_id></updateResponse>");
                break;
            }
            case "deleteRecord": {
                Map<String, String> r = find(t, p.get("sys_id"));
                if (r != null) {
                    t.rows.remove(r);
                    save(t);
                }
                out.append("<deleteRecordResponse><count>").append(r == null ? 0 : 1).append("</count></deleteRecordResponse>");
                break;
            }
            case "aggregate": {
                if (!p.containsKey("COUNT")) {
                    throw new Fault("Only COUNT aggregates are supported");
                }
                out.append("<aggregateResponse><aggregateResult><COUNT>").append(select(t, p.get("__encoded_query")).size())
                        .append("</COUNT></aggregateResult></aggregateResponse>");
                break;
            }
            default:
                throw new Fault(String.format("Operation %s is not available on %s", op, tableName));
        }
    }

    private static int intParam(Map<String, String> p, String name, int dflt) throws Fault {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) {
            return dflt;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fault(String.format("Invalid %s: %s", name, v));
        }
    }

    private static Map<String, String> find(Table t, String id) {
        for (Map<String, String> r : t.rows) {
            if (r.get("sys_id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    // ==============- Scripted web services -==============-

    /**
     * execute on a scripted web service: the active sys_web_service record of that name must exist; its script is not
     * run (there is no script engine here), the program's own services are answered by the Java below, which does
     * what their scripts under /resources/scripts/ do.
     */
    private void execute(String wsName, Map<String, String> p, StringBuilder out) throws Exception {
        Map<String, String> ws = null;
        for (Map<String, String> r : table("sys_web_service").rows) {
            if (wsName.equals(r.get("name"))) {
                ws = r;
            }
        }
        if (ws == null || !isTrue(ws.get("active"))) {
            throw new Fault(String.format("No active web service %s", wsName));
        }
        out.append("<executeResponse>");
        if (wsName.contains("ITSMB:GetDisplayValue_")) {
            getDisplayValue(p, out);
        } else if (wsName.contains("ITSMB:GetSysIDFromDisplayValue_")) {
            getSysIdFromDisplayValue(p, out);
        } else if (wsName.contains("ITSMB:GetAttachment_")) {
            getAttachment(p, out);
        } else if (wsName.contains("ITSMB:sync_import_set_ws_")) {
            syncImportSet(p, out);
        } else {
            throw new Fault(String.format("The stand-in cannot run the script of web service %s", wsName));
        }
        out.append("</executeResponse>");
    }

    private static boolean isTrue(String v) {
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private static void element(StringBuilder out, String name, String text) {
        out.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
    }

    private static List<String> list(String csv) {
        List<String> l = new ArrayList<>();
        if (csv != null && !csv.isEmpty()) {
            for (String v : csv.split(",", -1)) {
                l.add(v);
            }
        }
        return l;
    }

    /** A list whose items may hold commas written \, (GetSysIDFromDisplayValue's display_value_set). */
    private static List<String> escapedList(String csv) {
        List<String> l = new ArrayList<>();
        if (csv == null || csv.isEmpty()) {
            return l;
        }
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < csv.length(); i++) {
            char ch = csv.charAt(i);
            if (ch == '\\' && i + 1 < csv.length() && csv.charAt(i + 1) == ',') {
                item.append(',');
                i++;
            } else if (ch == ',') {
                l.add(item.toString());
                item.setLength(0);
            } else {
                item.append(ch);
            }
        }
        l.add(item.toString());
        return l;
    }

    private boolean tableExists(String name) throws Exception {
        if (!name.matches("[A-Za-z0-9_]+")) {
            return false;
        }
        if (new File(folder, name + ".txt").isFile() || tables.containsKey(name)) {
            return true;
        }
        for (Map<String, String> o : table("sys_db_object").rows) {
            if (name.equals(o.get("name"))) {
                return true;
            }
        }
        return false;
    }

    /** GetDisplayValue.js: per reference (table_set, sys_id_set, record_id_set) a result with the display value. */
    private void getDisplayValue(Map<String, String> p, StringBuilder out) throws Exception {
        List<String> tableSet = list(p.get("table_set"));
        List<String> ids = list(p.get("sys_id_set"));
        List<String> records = list(p.get("record_id_set"));
        if (tableSet.size() != ids.size() || tableSet.size() != records.size()) {
            element(out, "error", String.format("table_set, sys_id_set and record_id_set differ in length: %d, %d, %d",
                    tableSet.size(), ids.size(), records.size()));
            return;
        }
        for (int i = 0; i < tableSet.size(); i++) {
            out.append("<result>");
            element(out, "record_id", records.get(i));
            if (!tableExists(tableSet.get(i))) {
                element(out, "display_value", "");
                element(out, "status", "error");
                element(out, "status_msg", "Invalid table " + tableSet.get(i));
            } else {
                Table t = table(tableSet.get(i));
                Map<String, String> r = find(t, ids.get(i));
                String display = displayFieldOf(t);
                if (r != null) {
                    element(out, "display_value", display == null ? "" : r.getOrDefault(display, ""));
                    element(out, "status", "ok");
                    element(out, "status_msg", "");
                } else {
                    element(out, "display_value", "");
                    element(out, "status", "unmatched");
                    element(out, "status_msg", String.format("No record %s in %s", ids.get(i), t.name));
                }
            }
            out.append("</result>");
        }
    }

    /**
     * GetSysIDFromDisplayValue.js: per reference (table_set, display_field_set, display_value_set, record_id_set) a
     * result with the first matching sys_id, status multimatch when several records match.
     */
    private void getSysIdFromDisplayValue(Map<String, String> p, StringBuilder out) throws Exception {
        List<String> tableSet = list(p.get("table_set"));
        List<String> fields = list(p.get("display_field_set"));
        List<String> values = escapedList(p.get("display_value_set"));
        List<String> records = list(p.get("record_id_set"));
        if (tableSet.size() != fields.size() || tableSet.size() != values.size() || tableSet.size() != records.size()) {
            element(out, "error", String.format("table_set, display_field_set, display_value_set and record_id_set differ in length: %d, %d, %d, %d",
                    tableSet.size(), fields.size(), values.size(), records.size()));
            return;
        }
        for (int i = 0; i < tableSet.size(); i++) {
            out.append("<result>");
            element(out, "record_id", records.get(i));
            String field = fields.get(i);
            Table t = tableExists(tableSet.get(i)) ? table(tableSet.get(i)) : null;
            if (t == null || !(t.columns.contains(field) || referenceOfField(t.name, field))) {
                element(out, "sys_id", "");
                element(out, "status", "error");
                element(out, "status_msg", String.format("Invalid table or field %s.%s", tableSet.get(i), field));
            } else if (values.get(i).isEmpty()) {
                element(out, "sys_id", "");
                element(out, "status", "unmatched");
                element(out, "status_msg", "No display value");
            } else {
                List<Map<String, String>> matches = new ArrayList<>();
                for (Map<String, String> r : t.rows) {
                    if (equalsValue(t, field, r.getOrDefault(field, ""), values.get(i))) {
                        matches.add(r);
                    }
                }
                element(out, "sys_id", matches.isEmpty() ? "" : matches.get(0).get("sys_id"));
                element(out, "status", matches.isEmpty() ? "unmatched" : matches.size() > 1 ? "multimatch" : "ok");
                element(out, "status_msg", matches.isEmpty() ? String.format("No record of %s has %s = %s", t.name, field, values.get(i))
                        : matches.size() > 1 ? String.format("More than one record of %s has %s = %s", t.name, field, values.get(i)) : "");
            }
            out.append("</result>");
        }
    }

    private boolean referenceOfField(String table, String field) throws Exception {
        for (String t = table; t != null; t = parentOf(t)) {
            if (dictionary(t, field) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * GetAttachmentData.js: the sys_attachment records matching query, ordered by sys_id, from start_index, at most
     * max_count, each with its content (its sys_attachment_doc chunks joined, unzipped when compressed) in base64.
     */
    private void getAttachment(Map<String, String> p, StringBuilder out) throws Exception {
        int start = Math.max(0, intParam(p, "start_index", 0));
        int max = intParam(p, "max_count", 50);
        List<Map<String, String>> rows = select(table("sys_attachment"), p.get("query"));
        rows.sort(Comparator.comparing(r -> r.get("sys_id")));
        Table docs = table("sys_attachment_doc");
        for (int i = start; i < rows.size() && i < start + (max <= 0 ? 50 : max); i++) {
            Map<String, String> a = rows.get(i);
            List<Map<String, String>> chunks = new ArrayList<>();
            for (Map<String, String> d : docs.rows) {
                if (a.get("sys_id").equals(d.get("sys_attachment"))) {
                    chunks.add(d);
                }
            }
            chunks.sort(Comparator.comparingInt(d -> Integer.parseInt(d.getOrDefault("position", "0").trim())));
            java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
            for (Map<String, String> d : chunks) {
                content.write(Base64.getMimeDecoder().decode(d.getOrDefault("data", "")));
            }
            byte[] data = content.toByteArray();
            if (isTrue(a.get("compressed"))) {
                try (InputStream in = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = in.readAllBytes();
                }
            }
            out.append("<attachment>");
            for (String f : new String[]{"sys_id", "table_name", "table_sys_id", "file_name", "content_type", "size_bytes"}) {
                element(out, f, a.getOrDefault(f, ""));
            }
            element(out, "compressed", "false");
            element(out, "data", Base64.getEncoder().encodeToString(data));
            out.append("</attachment>");
        }
    }

    // ==============- Import sets -==============-

    private static final List<String> SYSTEM_FIELDS = java.util.Arrays.asList("sys_id", "sys_created_on", "sys_created_by",
            "sys_updated_on", "sys_updated_by", "sys_mod_count", "sys_import_set", "sys_import_row", "sys_import_state");
    private static final Map<String, String> RENAMED = Map.of("sys_class_name", "target_class_name", "sys_scope", "target_scope",
            "sys_domain", "target_domain", "sys_domain_path", "target_domain_path", "sys_domain_code", "target_domain_code");

    private static String columnName(String field) {
        if (RENAMED.containsKey(field)) {
            return RENAMED.get(field);
        }
        return (field.length() > 30) ? field.substring(0, 14) + "_" + field.substring(field.length() - 14) : field;
    }

    /** The record of a table whose field has a value, inserted with the values given if there is none. */
    private Map<String, String> upsert(String tableName, String field, String value, Map<String, String> values) throws Exception {
        Table t = table(tableName);
        Map<String, String> r = null;
        for (Map<String, String> row : t.rows) {
            if (value.equals(row.get(field))) {
                r = row;
            }
        }
        if (r == null) {
            r = new HashMap<>();
            r.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
            r.put(field, value);
            addColumn(t, field);
            t.rows.add(r);
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            addColumn(t, e.getKey());
            r.put(e.getKey(), e.getValue());
        }
        save(t);
        return r;
    }

    /**
     * CreateImportWebServiceScript.js: the import set table import_ws_name with a column per field of table_name,
     * its sys_web_service record, and its transform map (sys_transform_map, sys_transform_entry: column -> field,
     * target_sys_id -> sys_id as coalesce).
     */
    private void syncImportSet(Map<String, String> p, StringBuilder out) throws Exception {
        String target = p.getOrDefault("table_name", "");
        String importTable = p.getOrDefault("import_ws_name", "");
        if (!tableExists(target) || !importTable.matches("[A-Za-z0-9_]+")) {
            element(out, "status", "error");
            element(out, "status_msg", String.format("The table %s does not exist, or %s is no table name", target, importTable));
            element(out, "log_messages", "");
            element(out, "import_ws_id", "");
            return;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (String t = target; t != null; t = parentOf(t)) {
            for (Map<String, String> d : table("sys_dictionary").rows) {
                String field = d.getOrDefault("element", "");
                if (t.equals(d.get("name")) && !field.isEmpty() && !SYSTEM_FIELDS.contains(field)) {
                    columns.putIfAbsent(field, columnName(field));
                }
            }
        }
        String rowTableId = "";
        for (Map<String, String> o : table("sys_db_object").rows) {
            if ("sys_import_set_row".equals(o.get("name"))) {
                rowTableId = o.get("sys_id");
            }
        }
        upsert("sys_db_object", "name", importTable, Map.of("label", importTable, "super_class", rowTableId));
        Table rows = table(importTable);
        List<String> names = new ArrayList<>();
        names.add("target_sys_id");
        names.addAll(columns.values());
        for (String c : names) {
            addColumn(rows, c);
            Map<String, String> d = dictionary(importTable, c);
            if (d == null) {
                Table dict = table("sys_dictionary");
                Map<String, String> r = new HashMap<>(Map.of("sys_id", UUID.randomUUID().toString().replace("-", ""), "name", importTable,
                        "element", c, "column_label", c, "internal_type", "string", "max_length", "4000"));
                for (String k : r.keySet()) {
                    addColumn(dict, k);
                }
                dict.rows.add(r);
                save(dict);
            }
        }
        save(rows);
        Map<String, String> ws = upsert("sys_web_service", "name", importTable, Map.of("active", "true",
                "short_description", String.format("Precision Bridge import set web service for %s (%s)", target, p.getOrDefault("scope", "global"))));
        Map<String, String> map = upsert("sys_transform_map", "name", importTable, Map.of("source_table", importTable,
                "target_table", target, "active", "true", "run_business_rules", String.valueOf(isTrue(p.get("run_business_rules")))));
        Table entries = table("sys_transform_entry");
        entries.rows.removeIf(e -> map.get("sys_id").equals(e.get("map")));
        Map<String, String> maps = new LinkedHashMap<>();
        maps.put("target_sys_id", "sys_id");
        for (Map.Entry<String, String> c : columns.entrySet()) {
            maps.put(c.getValue(), c.getKey());
        }
        for (Map.Entry<String, String> m : maps.entrySet()) {
            Map<String, String> e = new HashMap<>(Map.of("sys_id", UUID.randomUUID().toString().replace("-", ""), "map", map.get("sys_id"),
                    "source_table", importTable, "target_table", target, "source_field", m.getKey(), "target_field", m.getValue(),
                    "coalesce", String.valueOf(m.getValue().equals("sys_id"))));
            for (String k : e.keySet()) {
                addColumn(entries, k);
            }
            entries.rows.add(e);
        }
        save(entries);
        element(out, "status", "success");
        element(out, "status_msg", "");
        element(out, "log_messages", String.format("Transform map %s -> %s has %d field maps", importTable, target, maps.size()));
        element(out, "import_ws_id", ws.get("sys_id"));
    }

    private List<Map<String, String>> transformMaps(String importTable) throws Exception {
        List<Map<String, String>> l = new ArrayList<>();
        if (tables.containsKey("sys_transform_map") || new File(folder, "sys_transform_map.txt").isFile()) {
            for (Map<String, String> m : table("sys_transform_map").rows) {
                if (importTable.equals(m.get("source_table")) && !"false".equalsIgnoreCase(m.get("active"))) {
                    l.add(m);
                }
            }
        }
        return l;
    }

    private static final java.util.regex.Pattern SCRIPTED_MAPPING = java.util.regex.Pattern.compile(
            "set(|Choice|DateTime|Reference)Value\\(target\\.getElement\\('([^']*)'\\),source\\.getElement\\('([^']*)'\\),'[^']*'\\)");

    /**
     * insert on an import set table (the source table of a transform map): the row is kept in the import set table
     * and transformed into the target table as the map says: coalesce field maps find the record to update (none
     * with a value: a new record), the other field maps copy their non-empty column values; a reference field given
     * a value that is not a sys_id gets the sys_id of the record with that display value, a choice field given a
     * choice label gets its value. A map with run_script=true whose script is the program's TransformMapTemplateScript
     * is applied through its set*Value lines (the functions of that template); any other script is not run.
     */
    private void importRow(Table rows, Map<String, String> p, StringBuilder out) throws Exception {
        Map<String, String> row = new HashMap<>();
        row.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("sys_id")) {
                addColumn(rows, e.getKey());
                row.put(e.getKey(), e.getValue());
            }
        }
        rows.rows.add(row);
        String status = "error";
        String message = "";
        Map<String, String> target = null;
        Table t = null;
        for (Map<String, String> map : transformMaps(rows.name)) {
            t = table(map.get("target_table"));
            Map<String, String> copy = new LinkedHashMap<>();   // target field -> column
            Map<String, String> coalesce = new LinkedHashMap<>();
            for (Map<String, String> e : table("sys_transform_entry").rows) {
                if (map.get("sys_id").equals(e.get("map"))) {
                    (isTrue(e.get("coalesce")) ? coalesce : copy).put(e.get("target_field"), e.get("source_field"));
                }
            }
            Map<String, String> kinds = new HashMap<>();      // target field -> set*Value kind of the script
            if (isTrue(map.get("run_script")) && map.get("script") != null) {
                java.util.regex.Matcher m = SCRIPTED_MAPPING.matcher(map.get("script"));
                while (m.find()) {
                    copy.put(m.group(2), m.group(3));
                    kinds.put(m.group(2), m.group(1));
                }
            }
            target = null;
            boolean keyed = false;
            for (Map.Entry<String, String> c : coalesce.entrySet()) {
                String v = row.getOrDefault(c.getValue(), "");
                if (!v.isEmpty()) {
                    keyed = true;
                    for (Map<String, String> r : t.rows) {
                        if (v.equals(r.get(c.getKey()))) {
                            target = r;
                        }
                    }
                }
            }
            if (target == null && keyed && kinds.size() > 0) {
                message = String.format("Record %s of %s does not exist", row.get("target_sys_id"), t.name);
                break;
            }
            boolean insert = target == null;
            if (insert) {
                target = new HashMap<>();
                target.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
                for (Map.Entry<String, String> c : coalesce.entrySet()) {
                    String v = row.getOrDefault(c.getValue(), "");
                    if (!v.isEmpty()) {
                        target.put(c.getKey(), v);
                    }
                }
            }
            try {
                for (Map.Entry<String, String> c : copy.entrySet()) {
                    String v = row.getOrDefault(c.getValue(), "");
                    if (!v.isEmpty() || isTrue(map.get("copy_empty_fields"))) {
                        addColumn(t, c.getKey());
                        target.put(c.getKey(), transformValue(t, c.getKey(), v, kinds.get(c.getKey())));
                    }
                }
            } catch (Fault f) {
                message = f.getMessage();
                break;
            }
            if (insert) {
                t.rows.add(target);
            }
            save(t);
            status = insert ? "inserted" : "updated";
        }
        row.put("sys_import_state", status.equals("error") ? "error" : status);
        row.put("sys_target_table", t == null ? "" : t.name);
        row.put("sys_target_sys_id", status.equals("error") || target == null ? "" : target.get("sys_id"));
        row.put("sys_row_error", message);
        for (String c : new String[]{"sys_import_state", "sys_target_table", "sys_target_sys_id", "sys_row_error"}) {
            addColumn(rows, c);
        }
        save(rows);
        out.append("<insertResponse>");
        element(out, "sys_id", row.get("sys_target_sys_id"));
        element(out, "table", row.get("sys_target_table"));
        String display = (t == null || target == null) ? null : displayFieldOf(t);
        element(out, "display_name", display == null ? "" : display);
        element(out, "display_value", display == null || status.equals("error") ? "" : target.getOrDefault(display, ""));
        element(out, "status", status);
        element(out, "status_message", message);
        out.append("</insertResponse>");
    }

    /**
     * A column value as the target field takes it: references by display value, choices by label.
     */
    private String transformValue(Table t, String field, String v, String kind) throws Exception {
        if (v.isEmpty()) {
            return v;
        }
        String ref = referenceOf(t.name, field);
        if (ref != null && !v.matches("[0-9a-fA-F]{32}") && (kind == null || kind.equals("Reference"))) {
            Table refTable = table(ref);
            String display = displayFieldOf(refTable);
            for (Map<String, String> r : refTable.rows) {
                if (display != null && v.equalsIgnoreCase(r.getOrDefault(display, ""))) {
                    return r.get("sys_id");
                }
            }
            throw new Fault(String.format("No %s record is displayed as %s (%s.%s)", ref, v, t.name, field));
        }
        for (Map<String, String> c : table("sys_choice").rows) {
            if (t.name.equals(c.get("name")) && field.equals(c.get("element")) && v.equals(c.get("label")) && !v.equals(c.get("value"))) {
                return c.get("value");
            }
        }
        return v;
    }

    // ==============- Encoded queries -==============-

    /**
     * The records matching an encoded query, in its order.
     */
    private List<Map<String, String>> select(Table t, String query) throws Exception {
        List<List<List<String[]>>> groups = new ArrayList<>(); // NQ groups -> AND terms -> OR alternatives
        List<String[]> order = new ArrayList<>();
        if (query != null && !query.trim().isEmpty()) {
            List<List<String[]>> and = new ArrayList<>();
            groups.add(and);
            for (String term : splitTerms(query)) {
                if (term.startsWith("NQ")) {
                    and = new ArrayList<>();
                    groups.add(and);
                    term = term.substring(2);
                }
                if (term.startsWith("ORDERBYDESC")) {
                    order.add(new String[]{term.substring(11), "desc"});
                } else if (term.startsWith("ORDERBY")) {
                    order.add(new String[]{term.substring(7), "asc"});
                } else if (term.startsWith("OR") && !and.isEmpty() && !term.startsWith("ORDER")) {
                    and.get(and.size() - 1).add(parseTerm(term.substring(2)));
                } else if (!term.isEmpty()) {
                    List<String[]> alternatives = new ArrayList<>();
                    alternatives.add(parseTerm(term));
                    and.add(alternatives);
                }
            }
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> r : t.rows) {
            boolean match = groups.isEmpty() || groups.stream().allMatch(List::isEmpty);
            for (List<List<String[]>> and : groups) {
                if (and.isEmpty()) {
                    continue;
                }
                boolean all = true;
                for (List<String[]> or : and) {
                    boolean any = false;
                    for (String[] c : or) {
                        any |= matches(t, r, c);
                    }
                    all &= any;
                }
                match |= all;
            }
            if (match) {
                result.add(r);
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            String field = order.get(i)[0];
            Comparator<Map<String, String>> c = (a, b) -> compare(a.getOrDefault(field, ""), b.getOrDefault(field, ""));
            result.sort(order.get(i)[1].equals("desc") ? c.reversed() : c);
        }
        return result;
    }

    /** The terms of an encoded query: split at ^ but not at ^^, which stands for ^. */
    private static List<String> splitTerms(String query) {
        List<String> terms = new ArrayList<>();
        StringBuilder term = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);
            if (ch == '^' && i + 1 < query.length() && query.charAt(i + 1) == '^') {
                term.append('^');
                i++;
            } else if (ch == '^') {
                terms.add(term.toString());
                term.setLength(0);
            } else {
                term.append(ch);
            }
        }
        terms.add(term.toString());
        return terms;
    }

    private static String[] parseTerm(String term) throws Fault {
        int i = 0;
        while (i < term.length() && (Character.isLetterOrDigit(term.charAt(i)) || term.charAt(i) == '_' || term.charAt(i) == '.')) {
            // a field name may end in an operator word (ISEMPTY, LIKE, IN ...): try each operator from here
            for (String op : OPERATORS) {
                if (i > 0 && term.startsWith(op, i)) {
                    return new String[]{term.substring(0, i), op, term.substring(i + op.length())};
                }
            }
            i++;
        }
        for (String op : OPERATORS) {
            if (i > 0 && term.startsWith(op, i)) {
                return new String[]{term.substring(0, i), op, term.substring(i + op.length())};
            }
        }
        throw new Fault("Invalid encoded query condition: " + term);
    }

    private boolean matches(Table t, Map<String, String> r, String[] c) throws Exception {
        String field = c[0];
        String value = r.getOrDefault(field, "");
        String arg = c[2];
        switch (c[1]) {
            case "ISEMPTY":
                return value.isEmpty();
            case "ISNOTEMPTY":
                return !value.isEmpty();
            case "=":
                return equalsValue(t, field, value, arg);
            case "!=":
                return !equalsValue(t, field, value, arg);
            case "LIKE":
                return value.toLowerCase().contains(arg.toLowerCase());
            case "NOT LIKE":
                return !value.toLowerCase().contains(arg.toLowerCase());
            case "STARTSWITH":
                return value.toLowerCase().startsWith(arg.toLowerCase());
            case "ENDSWITH":
                return value.toLowerCase().endsWith(arg.toLowerCase());
            case "IN":
            case "NOT IN":
                boolean in = false;
                for (String v : arg.split(",")) {
                    in |= equalsValue(t, field, value, v.trim());
                }
                return c[1].equals("IN") == in;
            case "<":
                return !value.isEmpty() && compare(value, arg) < 0;
            case "<=":
                return !value.isEmpty() && compare(value, arg) <= 0;
            case ">":
                return !value.isEmpty() && compare(value, arg) > 0;
            case ">=":
                return !value.isEmpty() && compare(value, arg) >= 0;
            default:
                return false;
        }
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    /**
     * Equality; a reference field compared with a display value compares the referenced record's display value.
     */
    private boolean equalsValue(Table t, String field, String value, String arg) throws Exception {
        if (compare(value, arg) == 0) {
            return true;
        }
        if (value.isEmpty() || arg.matches("[0-9a-fA-F]{32}")) {
            return false;
        }
        String refTable = referenceOf(t.name, field);
        if (refTable == null) {
            return false;
        }
        Table ref = table(refTable);
        Map<String, String> target = find(ref, value);
        String display = displayFieldOf(ref);
        return target != null && display != null && target.getOrDefault(display, "").equalsIgnoreCase(arg);
    }

    private Map<String, String> dictionary(String table, String element) throws Exception {
        for (Map<String, String> d : table("sys_dictionary").rows) {
            if (table.equals(d.get("name")) && element.equals(d.get("element"))) {
                return d;
            }
        }
        return null;
    }

    /** The referenced table of a reference field, looking through the tables it extends. */
    private String referenceOf(String table, String field) throws Exception {
        for (String t = table; t != null; t = parentOf(t)) {
            Map<String, String> d = dictionary(t, field);
            if (d != null) {
                String ref = d.get("reference");
                return (ref == null || ref.isEmpty()) ? null : ref;
            }
        }
        return null;
    }

    private String parentOf(String table) throws Exception {
        Table objects = table("sys_db_object");
        for (Map<String, String> o : objects.rows) {
            if (table.equals(o.get("name"))) {
                Map<String, String> parent = find(objects, o.getOrDefault("super_class", ""));
                return (parent == null) ? null : parent.get("name");
            }
        }
        return null;
    }

    private String displayFieldOf(Table t) throws Exception {
        for (String name = t.name; name != null; name = parentOf(name)) {
            for (Map<String, String> d : table("sys_dictionary").rows) {
                if (name.equals(d.get("name")) && "true".equalsIgnoreCase(d.get("display"))) {
                    return d.get("element");
                }
            }
        }
        return t.columns.contains("name") ? "name" : t.columns.contains("number") ? "number" : null;
    }

    // ==============- Files -==============-

    private Table table(String name) throws Exception {
        if (!name.matches("[A-Za-z0-9_]+")) {
            throw new Fault("Invalid table name " + name);
        }
        Table t = tables.get(name);
        if (t == null) {
            t = new Table(name);
            File f = new File(folder, name + ".txt");
            boolean changed = false;
            if (f.isFile()) {
                List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                if (!lines.isEmpty()) {
                    for (String c : lines.get(0).split("\t", -1)) {
                        t.columns.add(c.trim());
                    }
                }
                for (int i = 1; i < lines.size(); i++) {
                    if (lines.get(i).isEmpty()) {
                        continue;
                    }
                    String[] values = lines.get(i).split("\t", -1);
                    Map<String, String> r = new HashMap<>();
                    for (int j = 0; j < t.columns.size() && j < values.length; j++) {
                        r.put(t.columns.get(j), unescape(values[j]));
                    }
                    t.rows.add(r);
                }
            }
            if (!t.columns.contains("sys_id")) {
                t.columns.add(0, "sys_id");
                changed = f.isFile();
            }
            for (Map<String, String> r : t.rows) {
                if (r.getOrDefault("sys_id", "").isEmpty()) {
                    r.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
                    changed = true;
                }
            }
            tables.put(name, t);
            if (changed) {
                save(t);
            }
        }
        return t;
    }

    private static void addColumn(Table t, String column) throws Fault {
        if (!column.matches("[A-Za-z0-9_]+")) {
            throw new Fault("Invalid column name " + column);
        }
        if (!t.columns.contains(column)) {
            t.columns.add(column);
        }
    }

    private void save(Table t) throws IOException {
        StringBuilder str = new StringBuilder(String.join("\t", t.columns)).append('\n');
        for (Map<String, String> r : t.rows) {
            for (int j = 0; j < t.columns.size(); j++) {
                str.append(j > 0 ? "\t" : "").append(escape(r.getOrDefault(t.columns.get(j), "")));
            }
            str.append('\n');
        }
        File f = new File(folder, t.name + ".txt");
        File tmp = new File(folder, t.name + ".txt.tmp");
        Files.write(tmp.toPath(), str.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder str = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                str.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                str.append(ch);
            }
        }
        return str.toString();
    }
}
