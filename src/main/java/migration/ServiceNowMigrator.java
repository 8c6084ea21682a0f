package migration;

import app.form.FieldDef;
import app.form.Form;
import app.form.FormCache;
import diagnostics.Logger;
import formula.Expression;
import formula.Expression.DataType2;
import formula.Fragment;
import formula.Keyword;
import formula.Keyword.KeywordName;
import formula.Operand;
import formula.Qualifier;
import formula.Relational;
import formula.Value2;
import formula.Variable;
import mapping.AppSettings;
import mapping.ConnectParameters;
import mapping.DataMappingDefinition;
import mapping.ProjectVariables;
import mapping.ServiceNowConnection;
import mapping.VariableProperty;
import records.FieldValue;
import records.Record;
import records.RecordSet;
import records.Result;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import javafx.util.Callback;

/**
 * The ServiceNow server: a SOAP 1.1 client of an instance's direct web services (<table>.do?SOAP) and scripted web
 * services, with HTTP Basic authentication. Tables and fields are read from sys_db_object, sys_dictionary and
 * sys_choice; queries are encoded queries; several queries of a lookup go in one request and are answered in order.
 */
public class ServiceNowMigrator extends AbstractMigrationServer implements MigrationTarget {

  /** FieldDef type codes (FieldDef.getPosition()) of ServiceNow fields. */
  public static final int TYPE_STRING = 1;
  /**
   * These codes are kept in FieldDef.getPosition() and index TYPE_NAMES, so a new code needs a
   * name at the same index.
   */
  public static final int TYPE_INTEGER = 2;
  public static final int TYPE_BOOLEAN = 3;
  public static final int TYPE_DATE_TIME = 4;
  public static final int TYPE_DECIMAL = 5;
  public static final int TYPE_FLOAT = 6;
  public static final int TYPE_DATE = 7;
  public static final int TYPE_TIME = 8;
  public static final int TYPE_REFERENCE = 9;
  public static final int TYPE_CHOICE = 10;
  public static final int TYPE_JOURNAL = 11;
  public static final int TYPE_CURRENCY = 12;
  public static final int TYPE_DURATION = 13;
  public static final int TYPE_SCRIPT = 14;
  public static final int TYPE_ATTACHMENT = 15;

  /**
   * Indexed by type code. Index 0 is empty and only fills the gap. TYPE_ATTACHMENT (15) is shown
   * as "Image".
   */
  private static final String[] TYPE_NAMES = {"", "String", "Integer", "Boolean", "Date/Time", "Decimal", "Float", "Date", "Time",
          "Reference", "Choice", "Journal", "Currency", "Duration", "Script", "Image"};

  /** ServiceNow's web services read and write date-times as UTC text (getTimeZone), whatever the program's own zone. */
  public static final SimpleDateFormat DATE_FORMAT = utcFormat("yyyy-MM-dd");
  /**
   * SimpleDateFormat instances are not thread-safe; the uses in this class lock on the instance
   * they use.
   */
  public static final SimpleDateFormat DATE_TIME_FORMAT = utcFormat("yyyy-MM-dd HH:mm:ss");
  public static final SimpleDateFormat TIME_FORMAT = utcFormat("HH:mm:ss");

  public static final String SYS_ID = "sys_id";
  public static final String GLOBAL_SCOPE = "global";
  private static final String CURRENT_APP_PREFERENCE = "apps.current_app";
  /**
   * Both values are in milliseconds: a 5 minute read timeout and a 30 second connect timeout.
   */
  private static final int READ_TIMEOUT = 300000;
  private static final int CONNECT_TIMEOUT = 30000;

  /** The scopes of the target last read, offered for import sets. */
  private static final Set<String> importSetApplications = new TreeSet<>(Arrays.asList(GLOBAL_SCOPE));

  private String url;
  private String userName;
  private String password;
  private SOAPConnection connection;
  private String currentScope;
  private String originalScope;
  private MigrationTarget2 session;
  private Callback<Form, String> formLabelCallback;

  /**
   * A journal entry (work notes, comments): one line of sys_journal_field.
   */
  public static class JournalEntry {

    public final String value;
    public final String submitter;
    public final String timestamp;

    public JournalEntry (String value, String submitter, String timestamp) {
      this.value = value;
      this.submitter = submitter;
      this.timestamp = timestamp;
    }
  }

  /**
   * A condition of an encoded query whose value is a current entry value or a temporary variable, appended per entry
   * by DateFormatter.appendQualifier. Flagged when the field is a reference whose value comes from the other server,
   * so that it is matched by display value.
   */
  public static class FieldCondition {

    public final String fieldName;
    public final String table;
    public final DataType2 targetDataType;
    public final Variable variable;
    private boolean flagged;

    public FieldCondition (String table, String fieldName, DataType2 targetDataType, Variable variable, boolean flagged) {
      this.table = table;
      this.fieldName = fieldName;
      this.targetDataType = targetDataType;
      this.variable = variable;
      this.flagged = flagged;
    }

    public boolean getFlagged () {
      return flagged;
    }

    public void setFlagged (boolean flagged) {
      this.flagged = flagged;
    }
  }

  public ServiceNowMigrator (Logger log, boolean isTarget) {
    super(log, isTarget);
  }

  /**
   * Only the URL, credentials and current scope are copied. The SOAP connection, session and
   * original scope are not, so the copy reports not connected until connect is called on it.
   */
  protected ServiceNowMigrator (ServiceNowMigrator original, Logger newLog) {
    super(original, newLog);
    this.url = original.url;
    this.userName = original.userName;
    this.password = original.password;
    this.currentScope = original.currentScope;
  }

  // ==============- Connection -==============-

  @Override
  public void connect (ConnectParameters connectParameters) throws Exception {
    ServiceNowConnection c = (ServiceNowConnection) connectParameters;
    connect(c.getUrl(), c.getUserName(), c.getPassword());
  }

  /**
   * Opens the SOAP connection and checks the credentials with a request on sys_db_object.
   */
  public void connect (String url, String user, String pwd) throws Exception {
    if (url == null || url.trim().isEmpty()) {
      throw new Exception("ServiceNow: no instance URL given");
    }
    String u = url.trim();
    while (u.endsWith("/")) {
      u = u.substring(0, u.length() - 1);
    }
    if (!u.matches("(?i)https?://.*")) {
      u = "https://" + u;
    }
    this.url = u;
    this.userName = user;
    this.password = pwd;
    connection = SOAPConnectionFactory.newInstance().createConnection();
    try {
      // The count request is the credential check. On any failure the connection is closed again,
      // so isConnected stays false and the original exception is rethrown.
      countMatchingRecords("sys_db_object", "name=sys_db_object");
    } catch (Exception ex) {
      disconnect();
      throw ex;
    }
  }

  /**
   * Checks that the user can read the tables the metadata comes from.
   */
  public void verifyTableAccess () throws Exception {
    // Each table is probed with one row. A ServerConnectException is passed through unchanged so
    // that connection and login failures keep their kind; any other failure becomes a read-access
    // message naming the table.
    for (String table : new String[]{"sys_db_object", "sys_dictionary", "sys_choice"}) {
      try {
        queryRecords(table, new String[]{"ORDERBYsys_id"}, "", 1);
      } catch (ServerConnectException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new Exception(String.format("No read access to table %s on %s\n%s", table, url, ex.getMessage()), ex);
      }
    }
  }

  @Override
  public void disconnect () {
    // Errors on close are ignored, and the connection is dropped in every case.
    if (connection != null) {
      try {
        connection.close();
      } catch (SOAPException ex) {
        // the connection is dropped either way
      }
    }
    connection = null;
  }

  @Override
  public boolean isConnected () {
    return connection != null;
  }

  @Override
  public String getConnectionString () {
    return (url == null) ? "ServiceNow" : url;
  }

  @Override
  public int getServerKind () {
    return SNOW_SERVER;
  }

  @Override
  public String getDescription () {
    return String.format("ServiceNow %s", getConnectionString());
  }

  @Override
  public String getUserName () {
    return userName;
  }

  @Override
  public TimeZone getTimeZone () {
    return TimeZone.getTimeZone("UTC");
  }

  private static SimpleDateFormat utcFormat (String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  @Override
  public SimpleDateFormat getDateTimeFormat () {
    return DATE_TIME_FORMAT;
  }

  @Override
  public SimpleDateFormat getDateFormat () {
    return DATE_FORMAT;
  }

  @Override
  public SimpleDateFormat getTimeFormat () {
    return TIME_FORMAT;
  }

  @Override
  public boolean isTransactional () {
    return false;
  }

  @Override
  public boolean isReadOnly () {
    return false;
  }

  @Override
  public boolean isAvailable () {
    return isConnected();
  }

  @Override
  public boolean hasMultipleTables () {
    return true;
  }

  @Override
  public boolean isCaseSensitive () {
    return false;
  }

  @Override
  public boolean isPagingSupported () {
    return true;
  }

  @Override
  public String getDatabaseName () {
    return url;
  }

  // ==============- SOAP -==============-

  /**
   * Sends one request holding an operation per parameter map, to <url>/<table>.do?SOAP, and returns the response.
   * Faults and transport errors are classified through SoapError.
   */
  private SOAPMessage call (String table, String operation, List<Map<String, String>> requests) throws Exception {
    // The connection exists only between connect and disconnect.
    if (connection == null) {
      throw new ServerConnectException(this, "ServiceNow: Server not Connected", true);
    }
    SOAPMessage msg = MessageFactory.newInstance().createMessage();
    SOAPBody body = msg.getSOAPBody();
    for (Map<String, String> params : requests) {
      // Each parameter map becomes one operation element in the table's namespace. The maps are
      // LinkedHashMaps, so parameters are sent in the order they were put. A null value is sent as
      // empty text.
      SOAPElement op = body.addChildElement(operation, "tns", "http://www.service-now.com/" + table);
      for (Map.Entry<String, String> p : params.entrySet()) {
        op.addChildElement(p.getKey()).addTextNode(p.getValue() == null ? "" : p.getValue());
      }
    }
    // Basic authentication is sent with every request, encoded as UTF-8 "user:password"; a null
    // password is sent as empty.
    String auth = Base64.getEncoder().encodeToString((userName + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    msg.getMimeHeaders().addHeader("Authorization", "Basic " + auth);
    msg.getMimeHeaders().addHeader("SOAPAction", "http://www.service-now.com/" + table + "/" + operation);
    msg.saveChanges();

    if (log != null && log.isDetailEnabled()) {
      log.log(Logger.LogLevel.DETAIL, "SOAP %s %s (%d)", table, operation, requests.size());
    }
    SOAPMessage response;
    try {
      response = connection.call(msg, endpoint(table));
    } catch (SOAPException ex) {
      // A transport error may carry its text in the exception or in its cause, so both are
      // searched. Timeouts are checked first, then authentication (marker or "401"), then a
      // non-SOAP content type. Only what matches none of them becomes a generic connect error.
      String text = String.valueOf(ex.getMessage()) + (ex.getCause() == null ? "" : " " + ex.getCause().getMessage());
      SoapError error = SoapError.fromException(new Exception(text));
      // The read-timeout suffix is matched without its first two characters.
      if (text.contains(SoapError.READ_TIMEOUT_SUFFIX.substring(2)) || text.contains(SoapError.TIMEOUT_MESSAGE)) {
        throw new ServerTimeoutException(this, ex);
      }
      if (text.contains(SoapError.UNAUTHORIZED_MARKER) || text.contains("401")) {
        throw new ServerConnectException(this, String.format("Authentication failed for user %s on %s", userName, url), true);
      }
      if (text.contains(SoapError.INVALID_CONTENT_TYPE)) {
        throw new ServerConnectException(this, String.format("%s does not answer as a ServiceNow instance\n%s", url, text), true);
      }
      throw new ServerConnectException(this, new Exception(error.message, ex));
    }
    // A response that arrived may still be a fault. Only NO_ERROR returns; timeouts reported in a
    // fault are raised as ServerTimeoutException, like transport timeouts.
    SoapError error = SoapError.fromMessage(response);
    switch (error.errorType) {
      case NO_ERROR:
        return response;
      case PARSE_ERROR:
        throw new SoapParseException(this, error.message);
      case MISSING_UPDATE_ENTRY:
        throw new EntryException(error.message, error.recordId);
      default:
        if (error.message.contains(SoapError.TIMEOUT_MESSAGE) || error.message.contains(SoapError.REQUEST_TIMEOUT_MESSAGE)) {
          throw new ServerTimeoutException(this, new Exception(error.message));
        }
        throw new Exception(String.format("%s %s failed on %s: %s", table, operation, url, error.message));
    }
  }

  /**
   * The endpoint URL, opened with connect and read timeouts.
   */
  private URL endpoint (String table) throws IOException {
    // A custom handler makes every connection opened for this endpoint get the connect and read
    // timeouts. The inner URL is built without the handler, so opening it uses the default handler
    // and does not call back here.
    return new URL(null, String.format("%s/%s.do?SOAP", url, table), new URLStreamHandler() {
      @Override
      protected URLConnection openConnection (URL u) throws IOException {
        URLConnection c = new URL(u.toString()).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        return c;
      }
    });
  }

  /**
   * A null localName takes every child element. Text and other non-element nodes are always
   * skipped.
   */
  private static List<SOAPElement> children (SOAPElement parent, String localName) {
    List<SOAPElement> l = new ArrayList<>();
    for (Iterator<?> i = parent.getChildElements(); i.hasNext(); ) {
      Object n = i.next();
      if (n instanceof SOAPElement && (localName == null || localName.equals(((SOAPElement) n).getLocalName()))) {
        l.add((SOAPElement) n);
      }
    }
    return l;
  }

  private static String childText (SOAPElement parent, String localName) {
    List<SOAPElement> l = children(parent, localName);
    // Only the first matching child is read; null when there is none.
    return l.isEmpty() ? null : l.get(0).getTextContent();
  }

  /**
   * Runs one getRecords per encoded query, in one request; the response holds one getRecordsResponse per query, in
   * order, each with up to limit getRecordsResult elements.
   *
   * @param columns the columns left out of the results (__exclude_columns), as made by listColumnsExcept
   */
  public SOAPMessage queryRecords (String table, String[] encodedQueries, String columns, int limit) throws Exception {
    // All queries go in one request, and the answer keeps their order, so result i belongs to
    // encodedQueries[i].
    List<Map<String, String>> requests = new ArrayList<>(encodedQueries.length);
    for (String q : encodedQueries) {
      Map<String, String> p = new LinkedHashMap<>();
      p.put("__encoded_query", q == null ? "" : q);
      p.put("__limit", Integer.toString(limit));
      // __exclude_columns is sent only when there is something to exclude.
      if (columns != null && !columns.isEmpty()) {
        p.put("__exclude_columns", columns);
      }
      requests.add(p);
    }
    return call(table, "getRecords", requests);
  }

  /**
   * Runs one getKeys per encoded query, in one request; each getKeysResponse holds the comma separated sys_ids.
   */
  public SOAPMessage queryKeys (String table, String[] encodedQueries, int limit) throws Exception {
    List<Map<String, String>> requests = new ArrayList<>(encodedQueries.length);
    for (String q : encodedQueries) {
      Map<String, String> p = new LinkedHashMap<>();
      p.put("__encoded_query", q == null ? "" : q);
      p.put("__limit", Integer.toString(limit));
      requests.add(p);
    }
    return call(table, "getKeys", requests);
  }

  /**
   * Runs a scripted web service (operation execute); each input gets the value of the same position.
   */
  public SOAPMessage executeWebServiceWithParams (String webService, String[] inputNames, String... values) throws Exception {
    Map<String, String> p = new LinkedHashMap<>();
    for (int i = 0; i < inputNames.length; i++) {
      // Inputs beyond the values given are sent as empty; extra values are ignored.
      p.put(inputNames[i], (values != null && i < values.length) ? values[i] : "");
    }
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(p);
    return call(webService, "execute", requests);
  }

  /**
   * The columns of a table other than those kept, comma separated, for __exclude_columns.
   */
  public String listColumnsExcept (String table, List<String> keep) throws Exception {
    StringBuilder str = new StringBuilder();
    for (FieldDef f : getCache().getForm(table).getFields()) {
      if (!keep.contains(f.getName())) {
        if (str.length() > 0) {
          str.append(',');
        }
        str.append(f.getName());
      }
    }
    return str.toString();
  }

  /**
   * @return the display field of a table
   */
  public FieldDef getFieldByName (String table) throws Exception {
    return getCache().getDisplayField(table);
  }

  // ==============- Records -==============-

  /**
   * Reads records of a table matching an encoded query, from row start, at most max rows.
   */
  public RecordSet retrieveFields (String table, String encodedQuery, int start, int max, LinkedHashMap<String, FieldDef> fields) throws Exception {
    List<String> fieldNames = new ArrayList<>(fields.keySet());
    // The initial capacity is only a size hint: max 100 gives 60.
    RecordSet entries = new RecordSet(fieldNames, 10 + max / 2);
    Map<String, String> p = new LinkedHashMap<>();
    p.put("__encoded_query", (encodedQuery == null) ? "" : encodedQuery);
    p.put("__first_row", Integer.toString(start));
    // Rows are addressed from start to start + max; start 200 and max 100 ask for rows 200 to 300,
    // and __limit caps the count at 100.
    p.put("__last_row", Integer.toString(start + max));
    p.put("__limit", Integer.toString(max));
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(p);
    SOAPMessage response = call(table, "getRecords", requests);
    for (SOAPElement resp : children(response.getSOAPBody(), "getRecordsResponse")) {
      for (SOAPElement result : children(resp, "getRecordsResult")) {
        Record entry = new Record(fieldNames);
        Map<String, String> values = new HashMap<>();
        // Every child element is keyed by its local name, so a later element with the same name
        // replaces an earlier one.
        for (SOAPElement f : children(result, null)) {
          values.put(f.getLocalName(), f.getTextContent());
        }
        String id = values.get(SYS_ID);
        int index = 0;
        for (FieldDef f : fields.values()) {
          String text = values.get(f.getName());
          // A journal field's value is a List<JournalEntry> read from sys_journal_field, which
          // costs one more request per journal field and record. Without a sys_id it stays text. A
          // field missing from the response is read as "".
          Object value = (f.getPosition() == TYPE_JOURNAL && id != null) ? readJournal(table, id, f.getName()) : (text == null ? "" : text);
          entry.setValue(index++, value, f.getPosition());
        }
        entry.setEntryId(id);
        entries.putEntry(entry);
      }
    }
    return entries;
  }

  /**
   * The entries of a journal field of a record, oldest first, from sys_journal_field.
   */
  private List<JournalEntry> readJournal (String table, String id, String field) throws Exception {
    LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
    for (String n : new String[]{"value", "sys_created_by", "sys_created_on"}) {
      fields.put(n, new FieldDef(n, n, "string", false));
      fields.get(n).setPosition(TYPE_STRING);
    }
    // At most 10000 entries of one journal field are read, oldest first.
    RecordSet rs = retrieveFields("sys_journal_field", String.format("element_id=%s^element=%s^ORDERBYsys_created_on", id, field), 0, 10000, fields);
    List<JournalEntry> l = new ArrayList<>();
    for (Record r : rs.entryList()) {
      l.add(new JournalEntry(r.getText("value"), r.getText("sys_created_by"), r.getText("sys_created_on")));
    }
    return l;
  }

  private Map<String, String> toParams (Record entry, List<FieldDef> fields) {
    Map<String, String> p = new LinkedHashMap<>();
    for (FieldDef f : fields) {
      FieldValue v = entry.getValue(f.getName());
      // sys_id is never sent as an ordinary field. A null or empty value is sent as empty text,
      // and a field with no value in the entry is left out.
      if (v != null && !SYS_ID.equals(f.getName())) {
        p.put(f.getName(), (v.value == null || isNullValue(v.value)) ? "" : v.value.toString());
      }
    }
    // migrate sys ids: a record inserted gets the sys_id of its source record
    if (entry.getEntryId() == null && entry.getKeyRef() != null && session != null && session.includeSourceIdentifiers) {
      p.put(SYS_ID, entry.getKeyRef());
    }
    return p;
  }

  /**
   * Inserts a record.
   *
   * @return the sys_id of the new record
   */
  public String createEntry (String table, Record entry, List<FieldDef> fields) throws Exception {
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(toParams(entry, fields));
    SOAPMessage response = call(table, "insert", requests);
    List<SOAPElement> l = children(response.getSOAPBody(), "insertResponse");
    String id = l.isEmpty() ? null : childText(l.get(0), SYS_ID);
    // An insert is treated as failed when the response gives no sys_id.
    if (id == null || id.isEmpty()) {
      throw new Exception(String.format("Insert into %s returned no sys_id", table));
    }
    return id;
  }

  /**
   * Updates the record whose sys_id is the entry id.
   *
   * @return the sys_id, or null if the update was not done
   */
  public String saveEntry (String table, Record entry, List<FieldDef> fields) throws Exception {
    Map<String, String> p = new LinkedHashMap<>();
    p.put(SYS_ID, entry.getEntryId());
    p.putAll(toParams(entry, fields));
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(p);
    SOAPMessage response = call(table, "update", requests);
    List<SOAPElement> l = children(response.getSOAPBody(), "updateResponse");
    // Returns null when the response has no updateResponse.
    return l.isEmpty() ? null : childText(l.get(0), SYS_ID);
  }

  /**
   * Deletes a record.
   *
   * @return true if a record was deleted
   */
  public boolean deleteRecord (String table, String id) throws Exception {
    Map<String, String> p = new LinkedHashMap<>();
    p.put(SYS_ID, id);
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(p);
    SOAPMessage response = call(table, "deleteRecord", requests);
    List<SOAPElement> l = children(response.getSOAPBody(), "deleteRecordResponse");
    String count = l.isEmpty() ? null : childText(l.get(0), "count");
    // Missing, or a count of "0", means nothing was deleted.
    return count != null && !count.trim().equals("0");
  }

  /**
   * Counts the records matching an encoded query (aggregate COUNT).
   */
  public int countMatchingRecords (String table, String encodedQuery) throws Exception {
    Map<String, String> p = new LinkedHashMap<>();
    // COUNT on sys_id. The first aggregateResult holding a COUNT is returned, and a COUNT that is
    // not a number throws NumberFormatException.
    p.put("COUNT", SYS_ID);
    p.put("__encoded_query", (encodedQuery == null) ? "" : encodedQuery);
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(p);
    SOAPMessage response = call(table, "aggregate", requests);
    for (SOAPElement resp : children(response.getSOAPBody(), "aggregateResponse")) {
      for (SOAPElement result : children(resp, "aggregateResult")) {
        String count = childText(result, "COUNT");
        if (count != null) {
          return Integer.parseInt(count.trim());
        }
      }
    }
    throw new Exception(String.format("Count of %s returned no result", table));
  }

  public ServiceNowMigrator getMetadata () {
    return this;
  }

  public List<FieldDef> getFieldsFor (String table, String[] fieldNames) throws Exception {
    return getCache().getFieldList(table, fieldNames);
  }

  private static String encodedQueryOf (QueryContext qual) {
    if (qual == null) {
      return "";
    }
    // The query set by applyInclusion (cachedValue) takes precedence over the qualifier's own
    // query. A null context or null query gives "", an empty encoded query.
    Object q = (qual.cachedValue != null) ? qual.cachedValue : qual.serverQualifier;
    return (q == null) ? "" : q.toString();
  }

  @Override
  public int countQualified (String form, QueryContext qual) throws Exception {
    return countMatchingRecords(form, encodedQueryOf(qual));
  }

  @Override
  public RecordSet fetchRecords (Form form, QueryContext qual, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception {
    String q = encodedQueryOf(qual);
    // Rows are addressed by number from page to page, so an order by sys_id is added when the
    // query has no ORDERBY of its own.
    if (!q.contains("ORDERBY")) {
      q = q.isEmpty() ? "ORDERBYsys_id" : q + "^ORDERBYsys_id";
    }
    return retrieveFields(form.getName(), q, start, size, fields);
  }

  @Override
  public RecordSet fetchRecordsById (String form, List<String> idList, int start, int size, LinkedHashMap<String, FieldDef> fields) throws Exception {
    return retrieveFields(form, String.format("sys_idIN%s^ORDERBYsys_id", String.join(",", idList)), start, size, fields);
  }

  /**
   * The encoded query of an inclusion filter: the next batch of the value set as field IN (values), joined to the
   * query, with field ISEMPTY as an alternative when nulls are included.
   */
  @Override
  public void applyInclusion (QueryContext qual, ValueSetCursor inclusion, FieldDef valueSetField, boolean includeNulls) throws Exception {
    StringBuilder values = new StringBuilder();
    // One batch holds at most getMaxRecords() (100) values. Null and empty values are skipped but
    // still count toward the 100.
    for (int i = 0; i < getMaxRecords() && inclusion.hasMore(); i++) {
      FieldValue v = inclusion.nextValue();
      if (v != null && v.value != null && !isNullValue(v.value)) {
        if (values.length() > 0) {
          values.append(',');
        }
        values.append(v.value.toString());
      }
    }
    // Each batch starts again from the qualifier's own query, so it replaces the previous batch's
    // query. For example, base "active=true", field state, values 1 and 2, nulls included, gives
    // "active=true^stateIN1,2^ORstateISEMPTY".
    String base = (qual.serverQualifier == null) ? "" : qual.serverQualifier.toString();
    StringBuilder q = new StringBuilder(base);
    if (q.length() > 0) {
      q.append('^');
    }
    q.append(valueSetField.getName()).append("IN").append(values);
    if (includeNulls) {
      q.append("^OR").append(valueSetField.getName()).append("ISEMPTY");
    }
    qual.cachedValue = q.toString();
  }

  @Override
  public int getMaxRecords () {
    return 100;
  }

  /**
   * Deletes a record of the target.
   */
  @Override
  public boolean matchesValue (String form, String id) throws Exception {
    // In this class this method deletes the record. A record not deleted throws EntryException
    // carrying its id.
    if (!deleteRecord(form, id)) {
      throw new EntryException(String.format("The record %s of %s was not deleted", id, form), id);
    }
    return true;
  }

  /**
   * A resolved reference is written as its sys_id.
   */
  @Override
  public Object lookup (String id) {
    // A null id is written as the empty value.
    return (id == null) ? getNullValue() : id;
  }

  // ==============- Migration -==============-

  @Override
  public MigrationTarget2 buildMigrationInfo (AppSettings settings, MigrationMethod method, String createOption, String updateOption,
          int optionFlags, Form form, List<String> fieldNames) throws Exception {
    List<FieldDef> fields = getCache().getFieldList(form.getName(), fieldNames);
    // Import set methods write through a web service resolved per form. Their sessions never
    // migrate sys ids, whatever the option flags.
    if (getIdField(method)) {
      // import sets: rows go to the import set web service, option 0 (flag 1) runs the business rules
      boolean allow = settings.isAllowImportSetWsCreation();
      String app = settings.getImportSetApplication();
      String ws = getKeyField(method) ? ImportSetScripts.resolveScriptedWebService(this, form, allow, app)
              : ((optionFlags & 1) != 0) ? ImportSetScripts.resolveWebService(this, form, allow, app)
              : ImportSetScripts.resolveWebServiceWithoutRules(this, form, allow, app);
      session = new MigrationTarget2(ws, getKeyField(method) ? MigrationTarget2.TargetType.IMPORT_SET_SCRIPTED : MigrationTarget2.TargetType.IMPORT_SET_FIELD_MAPPINGS,
              fields, false, createOption, updateOption, optionFlags);
      return session;
    }
    // option 1 (flag 2) migrates the sys ids
    session = new MigrationTarget2(form.getName(), MigrationTarget2.TargetType.FORM, fields, (optionFlags & 2) != 0, createOption, updateOption, optionFlags);
    return session;
  }

  /**
   * Inserts the entry if it has no target id, otherwise updates it, as the create and update options allow.
   */
  @Override
  public Result.Action migrateEntry (MigrationMethod method, String createOption, Record entry, String updateOption) throws Exception {
    // The session is set only by buildMigrationInfo.
    if (session == null) {
      throw new Exception("ServiceNow: migration not initialised");
    }
    return writeEntry(session.targetName, entry, session.fields, createOption, updateOption);
  }

  @Override
  public Result.Action migrateEntry (MigrationMethod method, String form, Record entry, List<FieldDef> fields) throws ServerConnectException {
    // Connection errors stop the migration. Any other error is recorded on the entry, which is
    // returned INCOMPLETE.
    try {
      return writeEntry(form, entry, fields, AppSettings.CreateOption.CREATE.name(), AppSettings.UpdateOption.UPDATE.name());
    } catch (ServerConnectException ex) {
      throw ex;
    } catch (Exception ex) {
      entry.setError(ex.getMessage());
      return Result.Action.INCOMPLETE;
    }
  }

  private Result.Action writeEntry (String table, Record entry, List<FieldDef> fields, String createOption, String updateOption) throws Exception {
    // No target id means no matching target record. The options are compared by enum name; any
    // value other than SKIP or ERROR lets the write go ahead.
    if (entry.getEntryId() == null) {
      if (AppSettings.CreateOption.SKIP.name().equals(createOption)) {
        entry.setSkip("No matching target record; creation is skipped");
        return Result.Action.INCOMPLETE;
      }
      if (AppSettings.CreateOption.ERROR.name().equals(createOption)) {
        throw new Exception("No matching target record; creation is not allowed");
      }
      // For an import set the id returned is the target record's sys_id taken from the response.
      entry.setEntryId(isImportSet(table) ? insertImportRow(table, entry, fields) : createEntry(table, entry, fields));
      entry.setAction(Result.Action.CREATED);
      return Result.Action.CREATED;
    }
    if (AppSettings.UpdateOption.SKIP.name().equals(updateOption)) {
      entry.setSkip("Target record exists; update is skipped");
      return Result.Action.INCOMPLETE;
    }
    if (AppSettings.UpdateOption.ERROR.name().equals(updateOption)) {
      throw new Exception(String.format("Target record %s exists; updates are not allowed", entry.getEntryId()));
    }
    if (isImportSet(table)) {
      // An update through an import set is also an insert. The row carries target_sys_id, the
      // coalesce column, so the transform updates that record.
      insertImportRow(table, entry, fields);
    } else {
      saveEntry(table, entry, fields);
    }
    entry.setAction(Result.Action.UPDATED);
    return Result.Action.UPDATED;
  }

  private boolean isImportSet (String table) {
    // Only the session's own web service counts as an import set; any other table is written
    // directly.
    return session != null && session.targetType != MigrationTarget2.TargetType.FORM && session.targetName.equals(table);
  }

  /**
   * Inserts a row into an import set web service, which transforms it into the target table: each field goes to
   * its import set column (CreateImportWebServiceScript.js names them), the entry id to target_sys_id, the coalesce
   * column that makes the row update that record.
   *
   * @return the sys_id of the target record
   */
  private String insertImportRow (String ws, Record entry, List<FieldDef> fields) throws Exception {
    Map<String, String> p = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : toParams(entry, fields).entrySet()) {
      String f = e.getKey();
      // sys_class_name, sys_scope and sys_domain* go to target_class_name, target_scope and
      // target_domain*. A name over 30 characters keeps its first 14 and last 14 characters joined
      // by "_", giving 29 characters. These names must match the columns of the import set.
      String column = f.equals("sys_class_name") || f.equals("sys_scope") || f.startsWith("sys_domain") ? "target" + f.substring(3)
              : (f.length() > 30) ? f.substring(0, 14) + "_" + f.substring(f.length() - 14) : f;
      p.put(column, e.getValue());
    }
    if (entry.getEntryId() != null) {
      p.put("target_sys_id", entry.getEntryId());
    }
    List<Map<String, String>> requests = new ArrayList<>();
    requests.add(p);
    SOAPMessage response = call(ws, "insert", requests);
    List<SOAPElement> l = children(response.getSOAPBody(), "insertResponse");
    String status = l.isEmpty() ? null : childText(l.get(0), "status");
    // A missing insertResponse or a status of "error" fails the row with the service's
    // status_message.
    if (l.isEmpty() || "error".equalsIgnoreCase(status)) {
      throw new Exception(String.format("Import set %s: %s", ws, l.isEmpty() ? "no insertResponse" : childText(l.get(0), "status_message")));
    }
    String id = childText(l.get(0), SYS_ID);
    // Falls back to the entry's own target id when the response gives no sys_id.
    return (id == null || id.isEmpty()) ? entry.getEntryId() : id;
  }

  @Override
  public boolean supportsMethod (MigrationMethod method) {
    // Every method except MERGE is accepted.
    return method != MigrationMethod.MERGE;
  }

  /**
   * @return true if the method writes through an import set
   */
  public boolean getIdField (MigrationMethod method) {
    return method == MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS || method == MigrationMethod.IMPORT_SET_SCRIPTED;
  }

  /**
   * @return true if the method writes through a scripted import set
   */
  public boolean getKeyField (MigrationMethod method) {
    return method == MigrationMethod.IMPORT_SET_SCRIPTED;
  }

  public Collection<String> getMigrationMethodNames (boolean allowDefault) {
    return getMigrationMethodLabels(allowDefault, false);
  }

  /**
   * Import sets with field mappings have option 0 (run business rules), direct writes option 1 (migrate sys ids),
   * DEFAULT (a form mapping following the execution's method) both, scripted import sets neither: NONE where the
   * method lacks the option, else DEFAULT where allowed or following the execution, else YES for business rules and
   * NO for sys ids.
   */
  @Override
  public OptionValue getOptionValue (int option, MigrationMethod method, boolean allowDefault, boolean isScripted) {
    // Worked through: option 0 with IMPORT_SET_WITH_FIELD_MAPPINGS and allowDefault false gives
    // YES. Option 1 with NONE gives NO. Option 1 with IMPORT_SET_SCRIPTED gives NONE. Any scripted
    // mapping gives NONE.
    if (isScripted || (method != MigrationMethod.DEFAULT && method != (option == 0 ? MigrationMethod.IMPORT_SET_WITH_FIELD_MAPPINGS : MigrationMethod.NONE))) {
      return OptionValue.NONE;
    }
    return (allowDefault || method == MigrationMethod.DEFAULT) ? OptionValue.DEFAULT : (option == 0) ? OptionValue.YES : OptionValue.NO;
  }

  // ==============- Application scopes -==============-

  /**
   * @return the current application scope of the user
   */
  public String getUserName2 () throws Exception {
    // Read from the user preference once, then cached. isApplicationActive keeps the cache up to
    // date.
    if (currentScope == null) {
      currentScope = readScopePreference();
    }
    return currentScope;
  }

  /**
   * @return true if the other connection's current application scope is not the one current here
   */
  public boolean needsLookup (ServiceNowMigrator other) throws Exception {
    return !other.getUserName2().equals(getUserName2());
  }

  /**
   * Makes the other connection's current application scope current here.
   */
  public void lookup (ServiceNowMigrator other) throws Exception {
    isApplicationActive(other.getUserName2());
  }

  /**
   * Makes the scope current.
   *
   * @return true if the scope changed
   */
  public boolean isApplicationActive (String scope) throws Exception {
    // A null or empty scope means global. Nothing is written when the scope is already current.
    String s = (scope == null || scope.isEmpty()) ? GLOBAL_SCOPE : scope;
    if (s.equals(getUserName2())) {
      return false;
    }
    // The preference is written before the cache changes, so a failed write leaves currentScope as
    // it was.
    writeScopePreference(s);
    currentScope = s;
    return true;
  }

  /**
   * Makes the scope current.
   *
   * @return the scope that was current before
   */
  public String getScopeName (String scope) throws Exception {
    String previous = getUserName2();
    isApplicationActive(scope);
    return previous;
  }

  /**
   * @return the prefix of the scope (its sys_scope.scope), empty for the global scope
   */
  public String getScopePrefix (String appName) throws Exception {
    if (appName == null || appName.isEmpty() || appName.equals(GLOBAL_SCOPE)) {
      return "";
    }
    // Matched by scope or by name. When no record is found, the given text is used as the prefix.
    Record r = findRecord("sys_scope", String.format("scope=%s^ORname=%s", appName, appName), "scope");
    return (r == null) ? appName : r.getText("scope");
  }

  /**
   * The prefix of the program's import set tables in a scope, u_itsmb in the global scope: never a target table's own,
   * which buildWebServiceName would leave as the import set's name.
   */
  public static String getPrefixForApp (String scope) {
    // global, null or empty gives "u_itsmb"; a scope s gives "s_itsmb".
    return ((scope == null || scope.isEmpty() || scope.equals(GLOBAL_SCOPE)) ? "u" : scope) + "_itsmb";
  }

  /**
   * @return true for the virtual forms (vf_*), migrated by their own scripts
   */
  public static boolean isKnownForm (String formName) {
    return formName != null && formName.startsWith("vf_");
  }

  public static Collection<String> getImportSetApplications () {
    synchronized (importSetApplications) {
      // A copy is taken under the lock, so callers can iterate it while scopes are being added.
      return new ArrayList<>(importSetApplications);
    }
  }

  public static void validateImportSetApplication (String scope) throws Exception {
    // Only "global" or a lower-case identifier starting with a letter passes: "x_app1" passes,
    // "X_App" does not.
    if (scope == null || !scope.matches("global|[a-z][a-z0-9_]*")) {
      throw new Exception(String.format("'%s' is not a valid application scope", scope));
    }
  }

  @Override
  public void resetApplication () throws Exception {
    // Restores the scope from before the first applyApplicationScope, then forgets it.
    if (originalScope != null) {
      isApplicationActive(originalScope);
      originalScope = null;
    }
  }

  @Override
  public boolean applyApplicationScope (String scope) throws Exception {
    String previous = getUserName2();
    boolean changed = isApplicationActive(scope);
    // Only the first change records the original scope, so after several changes resetApplication
    // still goes back to the first one.
    if (changed && originalScope == null) {
      originalScope = previous;
    }
    return changed;
  }

  @Override
  public List<String> getApplicationScopes () throws Exception {
    LinkedHashMap<String, FieldDef> fields = stringFields("scope");
    List<String> l = new ArrayList<>();
    l.add(GLOBAL_SCOPE);
    // One page of at most 1000 scopes. global is always first and listed once.
    for (Record r : retrieveFields("sys_scope", "ORDERBYscope", 0, 1000, fields).entryList()) {
      String s = r.getText("scope");
      if (s != null && !s.isEmpty() && !l.contains(s)) {
        l.add(s);
      }
    }
    synchronized (importSetApplications) {
      importSetApplications.addAll(l);
    }
    return l;
  }

  private String userSysId () throws Exception {
    // A user not found gives null: the scope is then read as global, and writing the preference
    // does nothing.
    Record u = findRecord("sys_user", "user_name=" + userName, SYS_ID);
    return (u == null) ? null : u.getEntryId();
  }

  private String readScopePreference () throws Exception {
    String user = userSysId();
    if (user == null) {
      return GLOBAL_SCOPE;
    }
    Record pref = findRecord("sys_user_preference", String.format("user=%s^name=%s", user, CURRENT_APP_PREFERENCE), "value");
    if (pref == null || pref.getText("value") == null || pref.getText("value").isEmpty()) {
      return GLOBAL_SCOPE;
    }
    // The preference value holds the sys_id of the sys_scope record.
    Record scope = findRecord("sys_scope", "sys_id=" + pref.getText("value"), "scope");
    return (scope == null) ? GLOBAL_SCOPE : scope.getText("scope");
  }

  private void writeScopePreference (String scope) throws Exception {
    String user = userSysId();
    if (user == null) {
      return;
    }
    // The global scope is written as the literal "global" rather than a sys_id.
    String scopeId = "global";
    if (!GLOBAL_SCOPE.equals(scope)) {
      Record s = findRecord("sys_scope", "scope=" + scope, "scope");
      if (s == null) {
        throw new Exception(String.format("Application scope %s not found on %s", scope, url));
      }
      // The entry id of a record read here is its sys_id.
      scopeId = s.getEntryId();
    }
    List<FieldDef> fields = new ArrayList<>(stringFields("user", "name", "value").values());
    Record pref = findRecord("sys_user_preference", String.format("user=%s^name=%s", user, CURRENT_APP_PREFERENCE), "value");
    Record entry = new Record(Arrays.asList("user", "name", "value"));
    entry.putValue("user", user, TYPE_REFERENCE);
    entry.putValue("name", CURRENT_APP_PREFERENCE, TYPE_STRING);
    entry.putValue("value", scopeId, TYPE_STRING);
    // The preference is created on first use and updated after that.
    if (pref == null) {
      createEntry("sys_user_preference", entry, fields);
    } else {
      entry.setEntryId(pref.getEntryId());
      saveEntry("sys_user_preference", entry, fields);
    }
  }

  private static LinkedHashMap<String, FieldDef> stringFields (String... names) {
    LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
    for (String n : names) {
      FieldDef f = new FieldDef(n, n, "string", false);
      f.setPosition(TYPE_STRING);
      fields.put(n, f);
    }
    return fields;
  }

  private Record findRecord (String table, String encodedQuery, String... fieldNames) throws Exception {
    // Only the first matching row is read; null when none matches.
    RecordSet rs = retrieveFields(table, encodedQuery, 0, 1, stringFields(fieldNames));
    return (rs.size() == 0) ? null : rs.firstEntry();
  }

  /**
   * Creates or updates the import set web service of a form through the sync_import_set web service.
   *
   * @return the name of the import set web service
   */
  public String synchroniseWebService (boolean isVirtual, Collection<String> methodNames, Form form, boolean includeBusinessRules,
          boolean isScripted, String scope, String script) throws Exception {
    String wsName = ImportSetScripts.buildWebServiceName(form.getName(), includeBusinessRules, isScripted, scope);
    String syncWs = WebServiceInstaller.ensureSyncImportSetWebService(this, getUserName2(), true);
    SOAPMessage response = executeWebServiceWithParams(syncWs, WebServiceInstaller.SYNC_IMPORT_SET_WS_INPUTS, form.getName(), wsName,
            (scope == null) ? GLOBAL_SCOPE : scope, includeBusinessRules ? "true" : "false");
    // Any element of the response with status "error" fails the sync, with its status_msg.
    for (SOAPElement r : children(response.getSOAPBody(), null)) {
      String status = childText(r, "status");
      if ("error".equalsIgnoreCase(status)) {
        throw new Exception(String.format("Import set web service %s could not be synchronised: %s", wsName, childText(r, "status_msg")));
      }
    }
    // The transform map is found by the web service's name. Its script is replaced and run_script
    // switched on.
    if (script != null) {
      // a scripted or virtual form import set: the sync service leaves the transform map's script to the program
      List<SOAPElement> keys = children(queryKeys("sys_transform_map", new String[]{"name=" + wsName}, 1).getSOAPBody(), "getKeysResponse");
      String mapId = keys.isEmpty() ? null : childText(keys.get(0), SYS_ID);
      if (mapId == null || mapId.isEmpty()) {
        throw new Exception(String.format("The transform map of import set web service %s was not found", wsName));
      }
      Map<String, String> p = new LinkedHashMap<>();
      p.put(SYS_ID, mapId);
      p.put("script", script);
      p.put("run_script", "true");
      List<Map<String, String>> requests = new ArrayList<>();
      requests.add(p);
      call("sys_transform_map", "update", requests);
    }
    return wsName;
  }

  // ==============- Sys id checks -==============-

  public boolean isSysId2 (String value) {
    // A sys_id is exactly 32 hexadecimal characters, in either case.
    return value != null && value.matches("[0-9a-fA-F]{32}");
  }

  public boolean isSysIdList (String value) {
    // One or more sys_ids joined by commas, with no blanks and no empty items.
    return value != null && value.matches("[0-9a-fA-F]{32}(,[0-9a-fA-F]{32})*");
  }

  /**
   * @return true if the value is an encoded query condition (field=value)
   */
  public boolean isEncodedEq (String value) {
    // A field name (letters, digits, '_' and '.'), then '=', then any value: "state=2" matches.
    return value != null && value.matches("[A-Za-z_][A-Za-z0-9_.]*=.*");
  }

  // ==============- Metadata -==============-

  @Override
  public Map<String, Form> buildFormMap () throws Exception {
    if (log != null && log.isDetailEnabled()) {
      log.write(Logger.LogLevel.DETAIL, "Build Form Map started...");
    }
    LinkedHashMap<String, FieldDef> fields = stringFields("name", "label", "super_class");
    Map<String, Form> fMap = new TreeMap<>();
    Map<String, String> nameById = new HashMap<>();
    List<Record> records = new ArrayList<>();
    int start = 0;
    RecordSet rs;
    do {
      // Pages of 1000 are read until a page comes back short. A total that is an exact multiple of
      // 1000 costs one more, empty request.
      rs = retrieveFields("sys_db_object", "ORDERBYname", start, 1000, fields);
      records.addAll(rs.entryList());
      start += 1000;
    } while (rs.size() == 1000);
    // Every sys_id is mapped first, so super_class resolves whatever order the parent and child
    // were read in.
    for (Record r : records) {
      nameById.put(r.getEntryId(), r.getText("name"));
    }
    for (Record r : records) {
      String name = r.getText("name");
      if (name == null || name.isEmpty()) {
        continue;
      }
      // super_class holds the parent table's sys_id; an unknown sys_id gives a table with no
      // parent.
      String parent = nameById.get(r.getText("super_class"));
      Form frm = new Form(this, name, "Table", (parent == null) ? null : "Extends: " + parent, true, true);
      frm.setAttribute(Form.LABEL_KEY, r.getText("label"));
      frm.setAttribute(Form.ID_KEY, r.getEntryId());
      if (parent != null) {
        frm.setAttribute(Form.SUBCLASS_KEY, parent);
      }
      frm.setStringifier(getLabelCallback());
      fMap.put(name, frm);
    }
    return fMap;
  }

  /**
   * The fields of a table and of the tables it extends, from sys_dictionary, with their choices from sys_choice.
   */
  @Override
  public Map<String, FieldDef> buildFieldMap (String table) throws Exception {
    List<String> tables = new ArrayList<>();
    // Walks the extends chain through SUBCLASS_KEY from the cached forms; the contains check stops
    // a cycle. Without a cache only the table itself is read.
    for (String t = table; t != null && !tables.contains(t); ) {
      tables.add(t);
      Form frm = (cache == null) ? null : cache.findForm(t);
      t = (frm == null) ? null : frm.getAttribute(Form.SUBCLASS_KEY);
    }
    LinkedHashMap<String, FieldDef> dictFields = stringFields("name", "element", "column_label", "internal_type", "mandatory",
            "max_length", "reference", "display", "read_only");
    Map<String, FieldDef> fMap = new LinkedHashMap<>();
    // the table's own definitions override those it inherits
    for (int ti = tables.size() - 1; ti >= 0; ti--) {
      String t = tables.get(ti);
      for (Record r : retrieveFields("sys_dictionary", String.format("name=%s^elementISNOTEMPTY^ORDERBYelement", t), 0, 10000, dictFields).entryList()) {
        String name = r.getText("element");
        String type = r.getText("internal_type");
        FieldDef f = new FieldDef(name, name, type, "true".equalsIgnoreCase(r.getText("mandatory")));
        f.setLabels(r.getText("column_label"), t);
        f.setPosition(typeCode(type));
        String len = r.getText("max_length");
        if (len != null && !len.isEmpty()) {
          f.setAttribute(FieldDef.MAX_LENGTH_KEY, len);
        }
        String ref = r.getText("reference");
        if (ref != null && !ref.isEmpty()) {
          f.setAttribute(FieldDef.REFERENCE_KEY, ref);
        }
        if ("true".equalsIgnoreCase(r.getText("display"))) {
          f.setAttribute(FieldDef.DISPLAY_KEY, "true");
        }
        fMap.put(name, f);
      }
    }
    LinkedHashMap<String, FieldDef> choiceFields = stringFields("name", "element", "value", "label", "sequence", "inactive");
    for (String t : tables) {
      // Tables are read from the table itself up to its ancestors, and a value already present is
      // not added again, so the nearest table's choice wins.
      for (Record r : retrieveFields("sys_choice", String.format("name=%s^inactive!=true^ORDERBYsequence", t), 0, 10000, choiceFields).entryList()) {
        FieldDef f = fMap.get(r.getText("element"));
        if (f != null && f.findObject(r.getText("value")) == null) {
          int order = 0;
          try {
            // A missing or non-numeric sequence gives order 0.
            order = Integer.parseInt(r.getText("sequence").trim());
          } catch (Exception ex) {
            // no sequence: in the order read
          }
          f.addChoice(r.getText("value"), r.getText("label"), order);
        }
      }
    }
    return fMap;
  }

  /**
   * The FieldDef type code of a sys_dictionary internal_type.
   */
  public static int typeCode (String internalType) {
    if (internalType == null) {
      return TYPE_STRING;
    }
    // Matched case-insensitively. Any type not listed, including glide_list, is a string.
    switch (internalType.toLowerCase()) {
      case "integer":
      case "longint":
      case "order_index":
        return TYPE_INTEGER;
      case "boolean":
        return TYPE_BOOLEAN;
      case "glide_date_time":
      case "due_date":
      case "calendar_date_time":
      case "glide_utc_time":
        return TYPE_DATE_TIME;
      case "decimal":
      case "numeric":
        return TYPE_DECIMAL;
      case "float":
        return TYPE_FLOAT;
      case "glide_date":
        return TYPE_DATE;
      case "glide_time":
        return TYPE_TIME;
      case "reference":
      case "document_id":
        return TYPE_REFERENCE;
      case "choice":
        return TYPE_CHOICE;
      case "journal":
      case "journal_input":
      case "journal_list":
        return TYPE_JOURNAL;
      case "currency":
      case "price":
        return TYPE_CURRENCY;
      case "glide_duration":
      case "timer":
        return TYPE_DURATION;
      case "script":
      case "script_plain":
      case "script_server":
      case "xml":
        return TYPE_SCRIPT;
      case "user_image":
      case "image":
        return TYPE_ATTACHMENT;
      default:
        return TYPE_STRING;
    }
  }

  /**
   * @return the name of a type code, for messages
   */
  public String typeNameForBase (int typeCode) {
    // A code with no name is shown as its number.
    return (typeCode > 0 && typeCode < TYPE_NAMES.length) ? TYPE_NAMES[typeCode] : Integer.toString(typeCode);
  }

  @Override
  public List<String> getFormNames () {
    return new ArrayList<>(Arrays.asList("Table"));
  }

  @Override
  public List<String> getSqlTypeNames () {
    List<String> l = new ArrayList<>();
    l.add("");
    for (int i = 1; i < TYPE_NAMES.length; i++) {
      l.add(TYPE_NAMES[i]);
    }
    return l;
  }

  @Override
  public Set<String> getRequiredFields (String form) throws Exception {
    Set<String> s = new HashSet<>();
    for (FieldDef f : getCache().getForm(form).getFields()) {
      // Unique fields and sys_id count as required.
      if (f.getAttribute(FieldDef.UNIQUE_KEY, true) != null || SYS_ID.equals(f.getName())) {
        s.add(f.getName());
      }
    }
    return s;
  }

  /**
   * @return the sys_id field
   */
  @Override
  public FieldDef getSequenceField (Form form) throws Exception {
    FieldDef f = form.getField(SYS_ID);
    if (f == null) {
      // A table without a sys_id field still gets one, as a string field.
      f = new FieldDef(SYS_ID, SYS_ID, "GUID", false);
      f.setPosition(TYPE_STRING);
    }
    return f;
  }

  /**
   * @return the display field: the one marked display in sys_dictionary, else name, number or sys_id
   */
  @Override
  public FieldDef getOwnerField (Form form) throws Exception {
    for (FieldDef f : form.getFields()) {
      if (f.getAttribute(FieldDef.DISPLAY_KEY, true) != null) {
        return f;
      }
    }
    // The first field marked display wins; otherwise the first of name, number and sys_id the
    // table has.
    for (String n : new String[]{"name", "number", SYS_ID}) {
      if (form.hasField(n)) {
        return form.getField(n);
      }
    }
    return null;
  }

  /**
   * @return true if the field holds an image, which is stored as an attachment of the record
   */
  public boolean isFieldReference (String table, String field) throws Exception {
    FieldDef fld = getCache().getField(table, field);
    return fld != null && fld.getPosition() == TYPE_ATTACHMENT;
  }

  /**
   * ID List mappings read and write sys_id lists between instances.
   */
  @Override
  public int getCapabilities () {
    return 3;
  }

  /**
   * ID Replace mappings replace sys_ids through the instances' scripted web services.
   */
  @Override
  public int getFeatures () {
    return 3;
  }

  @Override
  public boolean hasAttachments (Form form) {
    return form != null;
  }

  @Override
  public boolean acceptsAttachments (Form form) {
    return form != null;
  }

  @Override
  public DataType2 mapFieldType (String form, FieldDef field) {
    // glide_list has the string type code, so it is recognised by its catalog name before the type
    // code is looked at.
    if ("glide_list".equalsIgnoreCase(field.getCatalogName())) {
      return DataType2.SYSID_LIST;
    }
    switch (field.getPosition()) {
      case TYPE_INTEGER:
        return DataType2.INTEGER;
      case TYPE_BOOLEAN:
        return DataType2.BOOLEAN;
      case TYPE_DATE_TIME:
        return DataType2.TIMESTAMP;
      case TYPE_DECIMAL:
      case TYPE_FLOAT:
        return DataType2.DECIMAL;
      case TYPE_DATE:
        return DataType2.DATE;
      case TYPE_TIME:
        return DataType2.TIME;
      case TYPE_REFERENCE:
        return DataType2.SYSID;
      case TYPE_CHOICE:
        return DataType2.ENUM;
      case TYPE_JOURNAL:
      case TYPE_SCRIPT:
        return DataType2.CLOB;
      case TYPE_CURRENCY:
        return DataType2.CURRENCY;
      case TYPE_ATTACHMENT:
        return DataType2.BINARY;
      default:
        return DataType2.STRING;
    }
  }

  @Override
  public int getNativeType (DataType2 type) {
    switch (type) {
      case INTEGER:
        return TYPE_INTEGER;
      case BOOLEAN:
        return TYPE_BOOLEAN;
      case TIMESTAMP:
        return TYPE_DATE_TIME;
      case DECIMAL:
        return TYPE_DECIMAL;
      case DATE:
        return TYPE_DATE;
      case TIME:
        return TYPE_TIME;
      case SYSID:
      // SYSID and SYSID_LIST both map to the reference code, so this mapping does not always give
      // back the type passed to mapFieldType.
      case SYSID_LIST:
        return TYPE_REFERENCE;
      case ENUM:
        return TYPE_CHOICE;
      case CLOB:
        return TYPE_SCRIPT;
      case CURRENCY:
        return TYPE_CURRENCY;
      case BINARY:
        return TYPE_ATTACHMENT;
      default:
        return TYPE_STRING;
    }
  }

  @Override
  public int convertToNative (DataType2 type, int targetDataType) {
    return (type == null) ? targetDataType : getNativeType(type);
  }

  @Override
  public boolean canCompareFields (FieldDef field1, FieldDef field2) {
    // Fields are compared by name only.
    return field1.getName().equals(field2.getName());
  }

  @Override
  public boolean canBeTargetForm (Form form) {
    return true;
  }

  @Override
  public boolean canBeSourceForm (Form form) {
    return true;
  }

  @Override
  public boolean canSearchForm (Form form) {
    return true;
  }

  @Override
  public boolean isFieldVirtual (FieldDef field) {
    return false;
  }

  @Override
  public boolean isSearchable (FieldDef field) {
    return field.getPosition() != TYPE_JOURNAL && field.getPosition() != TYPE_ATTACHMENT;
  }

  @Override
  public boolean isWritable (FieldDef field) {
    // sys_id and every other sys_* field are never written.
    return !SYS_ID.equals(field.getName()) && !field.getName().startsWith("sys_");
  }

  @Override
  public boolean isFieldUpdatable (FieldDef field) {
    return isWritable(field);
  }

  @Override
  public boolean hasForm (String form) {
    try {
      return getCache().hasForm(form);
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public int getMaxFieldLength () {
    return 80;
  }

  @Override
  public int getMaxFormLength () {
    return 80;
  }

  @Override
  public int getMaxNameLength () {
    return 40;
  }

  @Override
  public String getFormLabel () {
    return "Table";
  }

  @Override
  public String getFieldLabel () {
    return "Field";
  }

  @Override
  public Callback<Form, String> getLabelCallback () {
    // Created once per instance and reused for every form.
    if (formLabelCallback == null) {
      formLabelCallback = (Form form) -> {
        String label = form.getVisibleAttribute(Form.LABEL_KEY, true);
        return (label == null || label.isEmpty()) ? form.getName() : String.format("%s [%s]", label, form.getName());
      };
    }
    return formLabelCallback;
  }

  @Override
  public boolean supportsFunction (FunctionSupport function) {
    return function == FunctionSupport.SUPPORT_QUALIFIER_LIKE || function == FunctionSupport.SUPPORT_QUAL_VARIABLES
            || function == FunctionSupport.SUPPORT_QUALIFIER_NOT;
  }

  @Override
  public boolean isNullOrTimestamp (KeywordName keyword) {
    return keyword == KeywordName.NULL || keyword == KeywordName.TIMESTAMP;
  }

  // ==============- Queries -==============-

  /**
   * A source filter: project variables replaced by their values.
   */
  @Override
  public QueryContext buildQualifier (String form, Map<String, VariableProperty> variableValues, String qual) throws Exception {
    Qualifier q = new Qualifier(Fragment.Purpose.SOURCE_FILTER, qual);
    if (variableValues != null) {
      q.bindValues(variableValues);
    }
    return encode(form, q, false);
  }

  /**
   * A lookup of a form mapping: its conditions on current entry values become FieldConditions.
   */
  @Override
  public QueryContext buildQualifier (String form, DataMappingDefinition dmd, String qual, boolean isTarget) throws Exception {
    Qualifier q = new Qualifier(isTarget ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, qual);
    return encode(form, q, isTarget);
  }

  @Override
  public QueryContext buildCachedQualifier (FormCache currentValueCache, String form, String qual, boolean isTarget) throws Exception {
    Qualifier q = new Qualifier(isTarget ? Fragment.Purpose.TARGET_LOOKUP : Fragment.Purpose.SOURCE_LOOKUP, qual);
    return encode(form, q, isTarget);
  }

  @Override
  public ProjectVariables buildFilter (Map<String, FieldDef> currentFields, Qualifier qual) throws Exception {
    ProjectVariables vList = new ProjectVariables(this);
    for (Map.Entry<String, Variable> e : qual.getVariableMap().entrySet()) {
      // Variables for which getName2 is true are skipped. Every other one must name a current
      // entry field, or the filter fails.
      if (e.getValue().getName2()) {
        continue;
      }
      FieldDef field = (currentFields == null) ? null : currentFields.get(e.getKey());
      if (field == null) {
        throw new Exception(String.format("Current Entry Field #%s# was not found ", e.getKey()));
      }
      vList.addVariable(e.getKey(), mapFieldType(null, field));
    }
    return vList;
  }

  /**
   * Writes a qualifier as an encoded query. The conditions on current entry values are not written: each is kept in
   * the variable map, to be appended per entry (only at the top level of an AND, and with '=').
   */
  private QueryContext encode (String form, Qualifier qual, boolean isTarget) throws Exception {
    Map<EvaluatedValue, String> variables = new LinkedHashMap<>();
    StringBuilder query = new StringBuilder();
    // An incomplete qualifier, or one with no condition, gives an empty query.
    if (qual != null && qual.isComplete() && qual.getCondition() != null) {
      appendCondition(query, form, qual.getCondition(), variables, true, false, isTarget);
    }
    if (log != null && log.isDetailEnabled()) {
      log.log(Logger.LogLevel.DETAIL, "ServiceNow encoded query [%s]: %s", form, query);
    }
    return new QueryContext(this, qual, query.toString(), variables);
  }

  private void appendCondition (StringBuilder query, String form, Qualifier.Condition condition, Map<EvaluatedValue, String> variables,
          boolean topLevel, boolean negate, boolean isTarget) throws Exception {
    switch (condition.getKind()) {
      case AND:
        // A NOT is only pushed down onto single comparisons; NOT over AND or OR cannot be written
        // and throws.
        if (negate) {
          throw new Exception("NOT of an AND cannot be written as a ServiceNow encoded query");
        }
        appendCondition(query, form, condition.getLeft(), variables, topLevel, false, isTarget);
        appendCondition(query, form, condition.getRight(), variables, topLevel, false, isTarget);
        break;
      case OR:
        if (negate) {
          throw new Exception("NOT of an OR cannot be written as a ServiceNow encoded query");
        }
        StringBuilder left = new StringBuilder();
        StringBuilder right = new StringBuilder();
        appendCondition(left, form, condition.getLeft(), variables, false, false, isTarget);
        appendCondition(right, form, condition.getRight(), variables, false, false, isTarget);
        // ^OR binds to the one condition before it: each side must be a condition or an OR of conditions
        if (left.toString().replace("^^", "").replace("^OR", "").contains("^") || right.toString().replace("^^", "").replace("^OR", "").contains("^")) {
          throw new Exception("An OR of ANDs cannot be written as a ServiceNow encoded query");
        }
        // An empty left side adds nothing, while the right side is always appended after ^OR.
        appendTerm(query, left.toString());
        query.append("^OR").append(right);
        break;
      case NOT:
        // Each NOT flips the negation, so NOT NOT cancels.
        appendCondition(query, form, condition.getLeft(), variables, false, !negate, isTarget);
        break;
      default:
        // A negated comparison counts as not top level, so it cannot hold a current entry value.
        appendRelational(query, form, (Relational) condition.getPayload(), variables, topLevel && !negate, negate, isTarget);
    }
  }

  private static void appendTerm (StringBuilder query, String term) {
    if (term.isEmpty()) {
      return;
    }
    if (query.length() > 0) {
      query.append('^');
    }
    query.append(term);
  }

  private static Variable entryVariable (Expression operand) throws Exception {
    if (operand.buildRegistry() != Expression.AssignmentType.TEMP_VARIABLE) {
      return null;
    }
    Map<String, Variable> vars = new HashMap<>();
    operand.bindVariables(vars);
    // The first bound variable of the operand is taken.
    return vars.values().iterator().next();
  }

  private void appendRelational (StringBuilder query, String form, Relational rel, Map<EvaluatedValue, String> variables,
          boolean topLevel, boolean negate, boolean isTarget) throws Exception {
    Expression fieldSide = rel.getLeft();
    Expression valueSide = rel.getRight();
    Relational.Operator op = rel.getOperator();
    // When the field is on the right, the sides are swapped and the operator reversed: "5 < f"
    // becomes "f > 5".
    if (fieldSide.buildRegistry() != Expression.AssignmentType.FIELD) {
      fieldSide = rel.getRight();
      valueSide = rel.getLeft();
      op = op.reverse();
    }
    if (fieldSide.buildRegistry() != Expression.AssignmentType.FIELD) {
      throw new Exception(String.format("A condition of a ServiceNow query compares a field [%s]", rel));
    }
    String fieldName = fieldSide.getReturnType().getName2();
    FieldDef field = (cache == null) ? null : cache.findField(form, fieldName);
    DataType2 dataType = (field == null) ? DataType2.STRING : mapFieldType(form, field);

    Variable var = entryVariable(valueSide);
    // A current entry value is not written into the query. It goes into the variable map and is
    // appended per entry, which works only for '=' at the top level of an AND.
    if (var != null && (var.getName2() || var.getReturnType() || var.getParamTypes())) {
      if (!topLevel || op != Relational.Operator.EQUAL) {
        throw new Exception(String.format("A current entry value can only be compared with '=' in an AND [%s]", rel));
      }
      boolean otherServer = isTarget ? var.getReturnType() : var.getParamTypes();
      // Flagged only for a reference field whose value comes from the other server, so it is
      // matched by display value.
      FieldCondition fc = new FieldCondition(form, fieldName, dataType, var, dataType == DataType2.SYSID && otherServer);
      variables.put(new EvaluatedValue(fc, dataType, var.getName2()), var.buildRegistry());
      return;
    }

    String value;
    switch (valueSide.buildRegistry()) {
      case VALUE:
        Value2 v = valueSide.getName2();
        value = (v.getDataType() == DataType2.NULL) ? null : v.getStringValue();
        break;
      case TEMP_VARIABLE:
        Value2 bound = (var == null) ? null : var.getParamCount();
        if (bound == null) {
          throw new Exception(String.format("Variable has no value [%s]", rel));
        }
        value = (bound.getDataType() == DataType2.NULL) ? null : bound.getStringValue();
        break;
      case KEYWORD:
        Keyword kw = valueSide.getParamTypes();
        if (kw.getName2() == KeywordName.NULL) {
          value = null;
        } else if (kw.getName2() == KeywordName.TIMESTAMP) {
          // getTimeZone is UTC, so localToUtc leaves the instant unchanged and the current time is
          // written in UTC.
          synchronized (DATE_TIME_FORMAT) {
            value = DATE_TIME_FORMAT.format(localToUtc(new Date()));
          }
        } else {
          throw new Exception(String.format("Keyword not supported in ServiceNow queries [%s]", rel));
        }
        break;
      default:
        throw new Exception(String.format("Only values, variables and keywords can be compared in ServiceNow queries [%s]", rel));
    }
    if (negate) {
      op = negateOp(op);
    }
    StringBuilder term = new StringBuilder(fieldName);
    if (value == null) {
      if (op != Relational.Operator.EQUAL && op != Relational.Operator.NOT_EQUAL) {
        throw new Exception(String.format("Only '=' and '!=' can compare with NULL [%s]", rel));
      }
      term.append(op == Relational.Operator.EQUAL ? "ISEMPTY" : "ISNOTEMPTY");
    } else if (op == Relational.Operator.LIKE || op == null) {
      boolean starts = value.endsWith("%");
      boolean ends = value.startsWith("%");
      String text = value.replaceAll("^%|%$", "");
      if (negate) {
        term.append("NOT LIKE").append(text);
      } else if (starts && ends) {
        term.append("LIKE").append(text);
      } else if (starts) {
        term.append("STARTSWITH").append(text);
      } else if (ends) {
        term.append("ENDSWITH").append(text);
      } else {
        term.append("=").append(text);
      }
    } else {
      // '^' separates conditions, so a '^' in the value is doubled: "a^b" is written "a^^b".
      term.append(op.getSymbol()).append(value.replace("^", "^^"));
    }
    appendTerm(query, term.toString());
  }

  /**
   * The operator of NOT (a op b); null for NOT LIKE.
   */
  private static Relational.Operator negateOp (Relational.Operator op) {
    // NOT (a < b) is a >= b, and so on. LIKE and any other operator give null.
    switch (op) {
      case EQUAL:
        return Relational.Operator.NOT_EQUAL;
      case NOT_EQUAL:
        return Relational.Operator.EQUAL;
      case LESS:
        return Relational.Operator.GREATER_EQUAL;
      case LESS_EQUAL:
        return Relational.Operator.GREATER;
      case GREATER:
        return Relational.Operator.LESS_EQUAL;
      case GREATER_EQUAL:
        return Relational.Operator.LESS;
      default:
        return null;
    }
  }

  // ==============- Values -==============-

  /**
   * Formats a value for an encoded query by its type: booleans as true/false, dates as written.
   */
  public String formatByType (String value, DataType2 dataType) throws Exception {
    if (value == null || dataType == null) {
      return value;
    }
    switch (dataType) {
      case BOOLEAN:
        return toBooleanString(value);
      default:
        return value;
    }
  }

  /**
   * @throws ParseException if the text is not a boolean
   */
  public String toBooleanString (String value) throws ParseException {
    // Blank text counts as false. Text other than 1/0, true/false and yes/no, in any case, throws.
    switch (value.trim().toLowerCase()) {
      case "1":
      case "true":
      case "yes":
        return "true";
      case "0":
      case "false":
      case "no":
      case "":
        return "false";
      default:
        throw new ParseException(String.format("'%s' is not a boolean", value), 0);
    }
  }

  /**
   * ServiceNow's web services read and write date-times in UTC; "local" is the server's zone (getTimeZone), in which
   * its formats write.
   */
  public Date utcToLocal (Date utcDate) {
    // With getTimeZone fixed to UTC the offset is 0, so both conversions return the same instant.
    // A zone with an offset of 3600000 would shift by one hour.
    return new Date(utcDate.getTime() + getTimeZone().getOffset(utcDate.getTime()));
  }

  public Date localToUtc (Date localDate) {
    return new Date(localDate.getTime() - getTimeZone().getOffset(localDate.getTime()));
  }

  @Override
  public boolean isNullValue (Object value) {
    return value == null || (value instanceof String && ((String) value).isEmpty());
  }

  @Override
  public Object getNullValue () {
    return "";
  }

  @Override
  public Object parseValue (String value, int dataType) throws Exception {
    return toTargetValue(value, dataType);
  }

  /**
   * Checks a default or value-mapping text against the field type and returns it as written to ServiceNow.
   */
  @Override
  public Object toTargetValue (String value, int dataType) throws Exception {
    // Empty text and "{Null}", in any case, become the empty value.
    if (value == null || value.isEmpty() || value.equalsIgnoreCase("{Null}")) {
      return getNullValue();
    }
    switch (dataType) {
      case TYPE_INTEGER:
        // Numbers are written in a standard form: " 007" becomes "7" and "1.50E+2" becomes "150".
        return Long.toString(Long.parseLong(value.trim()));
      case TYPE_DECIMAL:
      case TYPE_FLOAT:
        return new BigDecimal(value.trim()).toPlainString();
      case TYPE_BOOLEAN:
        return toBooleanString(value);
      case TYPE_DATE_TIME:
        synchronized (DATE_TIME_FORMAT) {
          return DATE_TIME_FORMAT.format(DATE_TIME_FORMAT.parse(value));
        }
      case TYPE_DATE:
        synchronized (DATE_FORMAT) {
          return DATE_FORMAT.format(DATE_FORMAT.parse(value));
        }
      case TYPE_TIME:
        synchronized (TIME_FORMAT) {
          return TIME_FORMAT.format(TIME_FORMAT.parse(value));
        }
      case TYPE_DURATION:
        return DateFormatter.formatDateString(value);
      default:
        return value;
    }
  }

  @Override
  public Object normalizeValue (String value, int dataType) throws Exception {
    return toTargetValue(value, dataType);
  }

  @Override
  public String fieldValueToString (FieldDef field, Object value) {
    return (value == null) ? "" : value.toString();
  }

  @Override
  public Operand toTypedValue (String form, String field, FieldValue value) throws Exception {
    if (value == null || value.value == null || isNullValue(value.value)) {
      return new Operand();
    }
    String text = value.value.toString();
    switch (value.type) {
      case TYPE_INTEGER:
        return new Operand(Integer.parseInt(text.trim()));
      case TYPE_DECIMAL:
      case TYPE_FLOAT:
        return new Operand(new BigDecimal(text.trim()));
      case TYPE_BOOLEAN:
        return new Operand(Boolean.valueOf(toBooleanString(text)));
      case TYPE_DATE_TIME:
        synchronized (DATE_TIME_FORMAT) {
          return new Operand(utcToLocal(DATE_TIME_FORMAT.parse(text)), DataType2.TIMESTAMP);
        }
      case TYPE_DATE:
        synchronized (MigrationServer.DATE_FORMAT) {
          return new Operand(MigrationServer.DATE_FORMAT.parse(text), DataType2.DATE);
        }
      case TYPE_TIME:
        synchronized (TIME_FORMAT) {
          return new Operand(TIME_FORMAT.parse(text), DataType2.TIME);
        }
      case TYPE_JOURNAL:
        // A journal read by retrieveFields is a List<JournalEntry>. Each entry becomes "timestamp
        // - submitter", a line break, the text, then a blank line.
        if (value.value instanceof List) {
          StringBuilder str = new StringBuilder();
          for (Object o : (List<?>) value.value) {
            JournalEntry e = (JournalEntry) o;
            str.append(String.format("%s - %s%n%s%n%n", e.timestamp, e.submitter, e.value));
          }
          return new Operand(str.toString());
        }
        return new Operand(text);
      default:
        return new Operand(text);
    }
  }
}
