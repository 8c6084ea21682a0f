/*
 * Stand-in for the BMC AR System Java API (arapi, com.bmc.arsys.api), which is proprietary and served by no
 * package registry. Only the members this program calls are provided, written from its callers.
 */
package com.bmc.arsys.api;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One form of the stand-in server, kept in two files of the server folder (see {@link ARServerUser} for the
 * format): &lt;base&gt;.fields (the definition) and &lt;base&gt;.entries (the entries), attachments in the folder
 * &lt;base&gt;.blobs.
 */
class FormStore {

    private static final char DIARY_ITEM_SEPARATOR = '\u001e';

    private final Path fieldsFile;

    private final Path entriesFile;

    private final Path blobFolder;

    private final String name;

    private final int formType;

    private final Map<Integer, Field> fields = new LinkedHashMap<>();

    private TreeMap<String, Entry> entries = null;

    FormStore(Path fieldsFile) throws IOException, ARException {
        this.fieldsFile = fieldsFile;
        String base = fieldsFile.getFileName().toString().replaceFirst("\\.fields$", "");
        this.entriesFile = fieldsFile.resolveSibling(base + ".entries");
        this.blobFolder = fieldsFile.resolveSibling(base + ".blobs");
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(fieldsFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        this.name = p.getProperty("formName", base);
        this.formType = typeCode(p.getProperty("formType", "Regular"));
        TreeMap<Integer, Field> sorted = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            if (!key.matches("\\d+")) {
                continue;
            }
            int id = Integer.parseInt(key);
            // name|TYPE|option|choices
            String[] parts = p.getProperty(key).split("\\|", -1);
            if (parts.length < 2) {
                throw new ARException(String.format("Bad field definition %s=%s in %s", key, p.getProperty(key), fieldsFile));
            }
            int dataType = dataTypeCode(parts[1].trim());
            int option = (parts.length > 2) ? optionCode(parts[2].trim()) : Field.AR_FIELD_OPTION_OPTIONAL;
            FieldLimit limit = null;
            if (parts.length > 3 && !parts[3].trim().isEmpty()) {
                List<EnumItem> items = new ArrayList<>();
                int n = 0;
                for (String choice : parts[3].split(";")) {
                    int eq = choice.indexOf('=');
                    if (eq > 0) {
                        items.add(new EnumItem(choice.substring(eq + 1).trim(), Integer.parseInt(choice.substring(0, eq).trim())));
                    } else {
                        items.add(new EnumItem(choice.trim(), n));
                    }
                    n++;
                }
                limit = new SelectionFieldLimit(items);
            }
            sorted.put(id, new Field(id, parts[0].trim(), dataType, option, limit));
        }
        fields.putAll(sorted);
        if (!fields.containsKey(1)) {
            fields.put(1, new Field(1, "Request ID", 4, Field.AR_FIELD_OPTION_SYSTEM, null));
        }
    }

    String getName() {
        return name;
    }

    int getFormType() {
        return formType;
    }

    List<Field> getFields() {
        return new ArrayList<>(fields.values());
    }

    Field getField(int id) throws ARException {
        Field f = fields.get(id);
        if (f == null) {
            throw new ARException(String.format("Field %d does not exist on form %s", id, name));
        }
        return f;
    }

    /**
     * @return The field with the name, or else with the id, or null.
     */
    Field findField(String nameOrId) {
        for (Field f : fields.values()) {
            if (f.getName().equals(nameOrId)) {
                return f;
            }
        }
        return nameOrId.matches("\\d+") ? fields.get(Integer.parseInt(nameOrId)) : null;
    }

    /**
     * @return The entries by entry id, read from the file on first use.
     */
    TreeMap<String, Entry> getEntries() throws IOException, ARException {
        if (entries == null) {
            entries = new TreeMap<>();
            if (Files.exists(entriesFile)) {
                List<String> lines = Files.readAllLines(entriesFile, StandardCharsets.UTF_8);
                int[] ids = null;
                for (String line : lines) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] cells = line.split("\t", -1);
                    if (ids == null) {
                        ids = new int[cells.length];
                        for (int i = 0; i < cells.length; i++) {
                            ids[i] = Integer.parseInt(cells[i].trim());
                        }
                        continue;
                    }
                    Entry e = new Entry();
                    for (int i = 0; i < cells.length && i < ids.length; i++) {
                        String text = unescape(cells[i]);
                        if (ids[i] == 1) {
                            e.setEntryId(text);
                        } else if (fields.containsKey(ids[i])) {
                            e.put(ids[i], decode(text, getField(ids[i]).getDataType()));
                        }
                    }
                    e.put(1, new Value(e.getEntryId()));
                    entries.put(e.getEntryId(), e);
                }
            }
        }
        return entries;
    }

    /**
     * Writes all entries back to the entries file: a header of field ids, then one line per entry.
     */
    void save() throws IOException {
        StringBuilder out = new StringBuilder();
        List<Integer> ids = new ArrayList<>(fields.keySet());
        ids.remove(Integer.valueOf(1));
        ids.add(0, 1);
        for (int i = 0; i < ids.size(); i++) {
            out.append(i == 0 ? "" : "\t").append(ids.get(i));
        }
        out.append('\n');
        for (Entry e : entries.values()) {
            for (int i = 0; i < ids.size(); i++) {
                Value v = (ids.get(i) == 1) ? new Value(e.getEntryId()) : e.get(ids.get(i));
                out.append(i == 0 ? "" : "\t").append(escape(encode(v)));
            }
            out.append('\n');
        }
        try (Writer w = Files.newBufferedWriter(entriesFile, StandardCharsets.UTF_8)) {
            w.write(out.toString());
        }
    }

    /**
     * @return The next entry id: one more than the highest, 15 digits.
     */
    String nextEntryId() throws IOException, ARException {
        long max = 0;
        for (String id : getEntries().keySet()) {
            String digits = id.replaceAll("\\D", "");
            if (!digits.isEmpty()) {
                max = Math.max(max, Long.parseLong(digits));
            }
        }
        return String.format("%015d", max + 1);
    }

    Path blobFile(String entryId, int fieldId) {
        return blobFolder.resolve(entryId + "-" + fieldId);
    }

    void writeBlob(String entryId, int fieldId, byte[] content) throws IOException {
        Files.createDirectories(blobFolder);
        Files.write(blobFile(entryId, fieldId), content);
    }

    // ==============- Value text -==============-

    /**
     * Reads a value as written in the entries file, for a field of the data type.
     */
    Value decode(String text, int dataType) throws ARException {
        if (text == null) {
            return new Value();
        }
        try {
            switch (dataType) {
                case 2:
                    return new Value(Integer.parseInt(text.trim()));
                case 6:
                    return new Value(Integer.parseInt(text.trim()), DataType.toDataType(6));
                case 3:
                    return new Value(Double.parseDouble(text.trim()));
                case 10:
                    return new Value(new BigDecimal(text.trim()));
                case 7:
                    return new Value(new Timestamp(Long.parseLong(text.trim())));
                case 13:
                    return new Value(new DateInfo((int) (LocalDate.parse(text.trim()).toEpochDay() + 2440588)));
                case 14:
                    return new Value(new Time(LocalTime.parse(text.trim()).toSecondOfDay()));
                case 12:
                    return new Value(new CurrencyValue(text));
                case 5: {
                    DiaryListValue diary = new DiaryListValue();
                    for (String item : text.split(String.valueOf(DIARY_ITEM_SEPARATOR))) {
                        String[] parts = item.split(",", 3);
                        if (parts.length == 3) {
                            diary.add(new DiaryItem(parts[2], parts[1], new Timestamp(Long.parseLong(parts[0].trim()))));
                        }
                    }
                    return new Value(diary);
                }
                case 11: {
                    int comma = text.lastIndexOf(',');
                    AttachmentValue a = new AttachmentValue(comma < 0 ? text : text.substring(0, comma),
                            comma < 0 ? 0 : Long.parseLong(text.substring(comma + 1).trim()));
                    return new Value(a, DataType.toDataType(11));
                }
                default:
                    return new Value(text);
            }
        } catch (RuntimeException ex) {
            throw new ARException(String.format("Bad value \"%s\" for data type %s in %s", text, DataType.toDataType(dataType), entriesFile));
        }
    }

    /**
     * @return The value as written in the entries file, or null for no value.
     */
    static String encode(Value v) {
        if (v == null || v.getValue() == null) {
            return null;
        }
        Object o = v.getValue();
        if (o instanceof Timestamp) {
            return Long.toString(((Timestamp) o).getValue());
        } else if (o instanceof Time) {
            return LocalTime.ofSecondOfDay(((Time) o).getValue() % 86400).toString();
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        } else if (o instanceof DiaryListValue) {
            StringBuilder b = new StringBuilder();
            for (DiaryItem item : (DiaryListValue) o) {
                if (b.length() > 0) {
                    b.append(DIARY_ITEM_SEPARATOR);
                }
                b.append(item.getTimestamp() == null ? 0 : item.getTimestamp().getValue()).append(',')
                        .append(item.getUser() == null ? "" : item.getUser()).append(',')
                        .append(item.getText() == null ? "" : item.getText());
            }
            return b.toString();
        } else if (o instanceof AttachmentValue) {
            AttachmentValue a = (AttachmentValue) o;
            return a.getName() + "," + a.getOriginalSize();
        }
        return o.toString();
    }

    /**
     * Escapes a cell: \\ \t \n \r, the diary item separator as \d, no value as \N.
     */
    static String escape(String text) {
        if (text == null) {
            return "\\N";
        }
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")
                .replace(String.valueOf(DIARY_ITEM_SEPARATOR), "\\d");
    }

    static String unescape(String cell) {
        if (cell.equals("\\N")) {
            return null;
        }
        StringBuilder b = new StringBuilder(cell.length());
        for (int i = 0; i < cell.length(); i++) {
            char c = cell.charAt(i);
            if (c == '\\' && i + 1 < cell.length()) {
                char n = cell.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n == 'd' ? DIARY_ITEM_SEPARATOR : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ==============- Codes -==============-

    static int dataTypeCode(String name) throws ARException {
        for (int code = 0; code <= 14; code++) {
            if (DataType.toDataType(code).toString().equalsIgnoreCase(name)) {
                return code;
            }
        }
        throw new ARException("Unknown data type " + name);
    }

    private static int optionCode(String name) {
        switch (name.toUpperCase()) {
            case "REQUIRED":
                return Field.AR_FIELD_OPTION_REQUIRED;
            case "SYSTEM":
                return Field.AR_FIELD_OPTION_SYSTEM;
            case "DISPLAY":
                return Field.AR_FIELD_OPTION_DISPLAY;
            default:
                return Field.AR_FIELD_OPTION_OPTIONAL;
        }
    }

    private static int typeCode(String name) {
        switch (name.toUpperCase()) {
            case "JOIN":
                return Form.AR_SCHEMA_JOIN;
            case "VIEW":
                return Form.AR_SCHEMA_VIEW;
            case "DISPLAY":
            case "DISPLAY-ONLY":
                return Form.AR_SCHEMA_DIALOG;
            case "VENDOR":
                return Form.AR_SCHEMA_VENDOR;
            default:
                return Form.AR_SCHEMA_REGULAR;
        }
    }
}
