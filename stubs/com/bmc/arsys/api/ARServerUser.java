/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A session with an AR System server: stands in for the arapi client, which speaks BMC's proprietary RPC protocol.
 * This stand-in serves the forms and entries of a server in process, from files, and writes created, changed and
 * deleted entries back to them.
 * <p>
 * The data folder is named by the system property {@value #DATA_PROPERTY} (e.g. -Dpb.ar.data=/path/to/ar-data);
 * without it no AR System server can be reached and login fails. It holds one sub-folder per server name, and each
 * server folder holds:
 * <ul>
 * <li>users.properties: one line per user, user=password;</li>
 * <li>per form, &lt;base&gt;.fields, a properties file: formName=HPD:Help Desk, formType=Regular (or Join, View,
 * Display, Vendor) and one line per field, &lt;id&gt;=&lt;name&gt;|&lt;TYPE&gt;|&lt;option&gt;|&lt;choices&gt;. TYPE is
 * a data type name (CHAR, INTEGER, REAL, DECIMAL, ENUM, TIME, DATE, TIME_OF_DAY, DIARY, CURRENCY, ATTACHMENT);
 * option is REQUIRED, OPTIONAL, SYSTEM or DISPLAY; choices (ENUM only) are 0=New;1=Assigned;... Field 1 is the
 * entry id (Request ID); it is added if not listed;</li>
 * <li>per form, &lt;base&gt;.entries, tab-separated: a header line of field ids (1 first), then one line per entry.
 * Values: text as is, numbers, ENUM as its number, TIME as seconds since 1970-01-01 UTC, DATE as yyyy-MM-dd,
 * TIME_OF_DAY as HH:mm:ss, CURRENCY as "12.50 USD", ATTACHMENT as name,size (the content in the file
 * &lt;base&gt;.blobs/&lt;entry id&gt;-&lt;field id&gt;), DIARY as items time,user,text separated by \d. Escapes:
 * \t \n \r \\, and \N for no value. Lines starting with # are skipped. Missing entries files are empty forms.</li>
 * </ul>
 * Entry ids are 15 digits ("000000000000001"), one more than the highest id of the form.
 */
public class ARServerUser {

    public static final String DATA_PROPERTY = "pb.ar.data";

    private final String user;

    private final String password;

    private final String server;

    private int port = 0;

    private Map<String, FormStore> forms = null;

    public ARServerUser(String user, String password, String locale, String server) {
        this.user = user;
        this.password = password;
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getServer() {
        return server;
    }

    public String getUser() {
        return user;
    }

    /**
     * Checks the user and password against the server's users file and loads the form definitions.
     */
    public void login() throws ARException {
        String dataFolder = System.getProperty(DATA_PROPERTY);
        if (dataFolder == null || dataFolder.isEmpty()) {
            throw new ARException(String.format("Cannot establish a network connection to the AR System server %s: no AR System "
                    + "server is reachable here (the stand-in of the AR System API needs the data folder, -D%s=<folder>)", server, DATA_PROPERTY));
        }
        Path folder = Paths.get(dataFolder).resolve(server == null ? "" : server);
        if (server == null || server.isEmpty() || !Files.isDirectory(folder)) {
            throw new ARException(String.format("Cannot establish a network connection to the AR System server %s (no folder %s)", server, folder));
        }
        Properties users = new Properties();
        Path usersFile = folder.resolve("users.properties");
        try {
            if (Files.exists(usersFile)) {
                try (Reader r = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
                    users.load(r);
                }
            }
            String expected = (user == null) ? null : users.getProperty(user);
            if (expected == null || !expected.equals(password == null ? "" : password)) {
                throw new ARException(String.format("Authentication failed: the user name or password is not valid on server %s", server));
            }
            Map<String, FormStore> loaded = new LinkedHashMap<>();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.fields")) {
                for (Path f : files) {
                    FormStore form = new FormStore(f);
                    loaded.put(form.getName(), form);
                }
            }
            forms = loaded;
        } catch (IOException ex) {
            throw new ARException(String.format("Cannot read the data of AR System server %s: %s", server, ex.getMessage()));
        }
    }

    public void logout() {
        forms = null;
    }

    private FormStore form(String name) throws ARException {
        if (forms == null) {
            throw new ARException("Not logged in to the AR System server " + server);
        }
        FormStore f = forms.get(name);
        if (f == null) {
            throw new ARException(String.format("Form does not exist on server %s: %s", server, name));
        }
        return f;
    }

    /**
     * @return The names of all forms (both arguments are ignored by the stand-in).
     */
    public List<String> getListForm(long changedSince, int formType) throws ARException {
        if (forms == null) {
            throw new ARException("Not logged in to the AR System server " + server);
        }
        return new ArrayList<>(forms.keySet());
    }

    public Form getForm(String formName) throws ARException {
        FormStore f = form(formName);
        return new Form(f.getName(), f.getFormType());
    }

    public List<Field> getListFieldObjects(String formName) throws ARException {
        return form(formName).getFields();
    }

    public QualifierInfo parseQualification(String formName, String qualification) throws ARException {
        QualifierInfo q = new QualificationParser(form(formName), (qualification == null) ? "" : qualification).parse();
        q.setText(qualification);
        return q;
    }

    /**
     * Queries a form, in entry id order.
     *
     * @param firstRetrieve The index of the first match returned
     * @param maxRetrieve   The number of matches returned at most; 0 for all
     * @param fieldIds      The fields returned, or null for all
     * @param nMatches      Set to the number of matches, or null
     */
    public List<Entry> getListEntryObjects(String formName, QualifierInfo qualification, int firstRetrieve, int maxRetrieve,
            List<SortInfo> sortList, int[] fieldIds, boolean useLocale, OutputInteger nMatches) throws ARException {
        FormStore f = form(formName);
        List<Entry> result = new ArrayList<>();
        int matches = 0;
        try {
            for (Entry e : f.getEntries().values()) {
                if (qualification == null || qualification.matches(f, e, user)) {
                    if (matches >= firstRetrieve && (maxRetrieve <= 0 || result.size() < maxRetrieve)) {
                        result.add(copy(e, fieldIds));
                    }
                    matches++;
                }
            }
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
        if (nMatches != null) {
            nMatches.setValue(matches);
        }
        return result;
    }

    /**
     * @return The entry, or null if there is none with the id.
     */
    public Entry getEntry(String formName, String entryId, int[] fieldIds) throws ARException {
        FormStore f = form(formName);
        try {
            Entry e = f.getEntries().get(entryId);
            return (e == null) ? null : copy(e, fieldIds);
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
    }

    /**
     * @return The id of the new entry.
     */
    public String createEntry(String formName, Entry entry) throws ARException {
        FormStore f = form(formName);
        try {
            String id = f.nextEntryId();
            store(f, id, new Entry(), entry);
            return id;
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
    }

    public void setEntry(String formName, String entryId, Entry entry, Timestamp getTime, int nOption) throws ARException {
        FormStore f = form(formName);
        try {
            Entry existing = f.getEntries().get(entryId);
            if (existing == null) {
                throw new ARException(String.format("Entry %s does not exist on form %s", entryId, formName));
            }
            store(f, entryId, existing, entry);
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
    }

    /**
     * Creates an entry with the given values, including system fields and the entry id (field 1) if given.
     *
     * @param mergeType 1: an existing id is an error, 2: an existing id gives a new id, 3: the existing entry is
     *                  replaced, 4: the given values are written into the existing entry
     * @return The id of the entry
     */
    public String mergeEntry(String formName, Entry entry, int mergeType) throws ARException {
        FormStore f = form(formName);
        try {
            Value idValue = entry.get(1);
            String id = (idValue == null || idValue.getValue() == null) ? entry.getEntryId() : idValue.toString();
            Entry existing = (id == null) ? null : f.getEntries().get(id);
            if (id == null || (existing != null && mergeType == 2)) {
                id = f.nextEntryId();
            } else if (existing != null && mergeType == 1) {
                throw new ARException(String.format("Entry %s already exists on form %s", id, formName));
            }
            store(f, id, (existing == null || mergeType == 3) ? new Entry() : existing, entry);
            return id;
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
    }

    public void deleteEntry(String formName, String entryId, int deleteOption) throws ARException {
        FormStore f = form(formName);
        try {
            if (f.getEntries().remove(entryId) == null) {
                throw new ARException(String.format("Entry %s does not exist on form %s", entryId, formName));
            }
            f.save();
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
    }

    /**
     * @return The content of the attachment held in a field of an entry (empty if none is stored).
     */
    public byte[] getEntryBlob(String formName, String entryId, int fieldId) throws ARException {
        FormStore f = form(formName);
        Path blob = f.blobFile(entryId, fieldId);
        try {
            return Files.exists(blob) ? Files.readAllBytes(blob) : new byte[0];
        } catch (IOException ex) {
            throw new ARException(ex.getMessage());
        }
    }

    /**
     * Writes the values into the entry (kept under the id) and the entries file; attachment contents go to the
     * blob files.
     */
    private void store(FormStore f, String id, Entry target, Entry values) throws IOException, ARException {
        // the server sets the core fields: Submitter (2) and Create Date (3) of a new entry, Last Modified By (5),
        // Modified Date (6)
        Timestamp now = new Timestamp();
        if (target.getEntryId() == null) {
            setCoreField(f, target, 2, new Value(user));
            setCoreField(f, target, 3, new Value(now));
        }
        setCoreField(f, target, 5, new Value(user));
        setCoreField(f, target, 6, new Value(now));
        for (Map.Entry<Integer, Value> v : values.entrySet()) {
            if (v.getKey() == 1) {
                continue;
            }
            Field field = f.getField(v.getKey());
            Value value = (v.getValue() == null) ? new Value() : v.getValue();
            Object o = value.getValue();
            if (o instanceof String && field.getDataType() == 5) {
                // text written to a diary is added to it as a new item
                DiaryListValue diary = new DiaryListValue();
                Value old = target.get(v.getKey());
                if (old != null && old.getValue() instanceof DiaryListValue) {
                    diary.addAll((DiaryListValue) old.getValue());
                }
                diary.add(new DiaryItem((String) o, user, new Timestamp()));
                value = new Value(diary);
            } else if (o instanceof String && field.getFieldLimit() instanceof SelectionFieldLimit) {
                // a choice given by its name
                for (EnumItem item : ((SelectionFieldLimit) field.getFieldLimit()).getValues()) {
                    if (item.getEnumItemName().equals(o)) {
                        value = new Value(item.getEnumItemNumber(), DataType.toDataType(6));
                    }
                }
            }
            o = value.getValue();
            if (o != null && field.getDataType() != value.getDataType().toInt() && !(o instanceof AttachmentValue)) {
                // values of another type are stored as the field's type, as the server converts them
                value = f.decode(FormStore.encode(value), field.getDataType());
            }
            if (o instanceof AttachmentValue && ((AttachmentValue) o).getContent() != null) {
                f.writeBlob(id, v.getKey(), ((AttachmentValue) o).getContent());
            }
            target.put(v.getKey(), value);
        }
        target.setEntryId(id);
        target.put(1, new Value(id));
        f.getEntries().put(id, target);
        f.save();
    }

    private static void setCoreField(FormStore f, Entry target, int fieldId, Value value) {
        Value old = target.get(fieldId);
        if (f.findField(Integer.toString(fieldId)) != null && (fieldId == 5 || fieldId == 6 || old == null || old.getValue() == null)) {
            target.put(fieldId, value);
        }
    }

    private static Entry copy(Entry e, int[] fieldIds) {
        Entry c = new Entry();
        c.setEntryId(e.getEntryId());
        if (fieldIds == null) {
            c.putAll(e);
        } else {
            for (int id : fieldIds) {
                Value v = e.get(id);
                c.put(id, (v == null) ? new Value() : v);
            }
        }
        return c;
    }
}
