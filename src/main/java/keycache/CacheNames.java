package keycache;

import app.form.FieldDef;
import app.util.FileUtils;
import mapping.KeyMapping;
import migration.MigrationServer;
import records.Record;
import records.RecordSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Record ID mapping cache: the source record id to target record id map kept, from run to run, in the project's
 * ID history folder as &lt;identifier&gt;.dat. The first line of the file describes it; each further line maps one
 * source id to its target id (and, when collected, the alternate source id), a later line replacing an earlier one.
 */
public class CacheNames extends BaseCache {

    private static final String FORMAT = "ID-CACHE 1";
    private static final String SEPARATOR = "\t";

    private final File file;
    private final boolean collectAlternateId;
    private Map<String, String> targetBySource;
    private Map<String, String> targetBySecondary;
    private Map<String, String> secondaryBySource;
    private Writer writer;
    private boolean stale = false;
    private int entryCount = 0;

    /**
     * @param baseDir            the ID history folder of the project
     * @param sourceForm         the source form of the form mapping
     * @param targetForm         the target form of the form mapping
     * @param identifier         the identifier of the form mapping, which names the file
     * @param collectAlternateId whether the alternate source id of each record is kept too
     */
    public CacheNames(String baseDir, String sourceForm, String targetForm, String identifier, boolean collectAlternateId) {
        super(sourceForm, targetForm, identifier);
        this.file = new File(baseDir, FileUtils.sanitizeFileName(identifier) + ".dat");
        this.collectAlternateId = collectAlternateId;
    }

    /**
     * @return the default cache name of a form mapping from the source form to the target form
     */
    public static String buildCacheName(String sourceForm, String targetForm) {
        return String.format("%s_%s", sourceForm, targetForm);
    }

    private String header() {
        return String.join(SEPARATOR, FORMAT, sourceForm, targetForm, Boolean.toString(collectAlternateId));
    }

    /**
     * Reads the description and the number of entries of the file, if there is one.
     */
    public void open() throws Exception {
        entryCount = 0;
        stale = false;
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = reader()) {
            String first = in.readLine();
            stale = first == null || !first.equals(header());
            while (in.readLine() != null) {
                entryCount++;
            }
        }
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * @return true when the file was written for other forms, another format or another alternate id option
     */
    public boolean isStale() {
        return stale;
    }

    public int getEntryCount() {
        return targetBySource == null ? entryCount : targetBySource.size();
    }

    @Override
    public boolean isLoaded() {
        return targetBySource != null;
    }

    /**
     * Reads the mapping of the file into memory.
     */
    public void load() throws Exception {
        targetBySource = new HashMap<>();
        targetBySecondary = new HashMap<>();
        secondaryBySource = new HashMap<>();
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = reader()) {
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                String[] ids = line.split(SEPARATOR, -1);
                if (ids.length >= 2) {
                    put(ids[0], ids[1], ids.length > 2 && !ids[2].isEmpty() ? ids[2] : null);
                }
            }
        }
    }

    private void put(String sourceId, String targetId, String secondaryId) {
        targetBySource.put(sourceId, targetId);
        if (secondaryId != null) {
            secondaryBySource.put(sourceId, secondaryId);
            targetBySecondary.put(secondaryId, targetId);
        }
    }

    /**
     * Reads the alternate source id of the entries that have none from the source server and writes the file anew.
     */
    public void refreshFrom(MigrationServer source, KeyMapping keyMapping) throws Exception {
        if (!isLoaded()) {
            load();
        }
        List<String> missing = new ArrayList<>();
        for (String sourceId : targetBySource.keySet()) {
            if (!secondaryBySource.containsKey(sourceId)) {
                missing.add(sourceId);
            }
        }
        if (!missing.isEmpty()) {
            LinkedHashMap<String, FieldDef> fields = new LinkedHashMap<>();
            FieldDef idField = source.getCache().getKeyField(sourceForm);
            fields.put(idField.getName(), idField);
            int batch = Math.max(1, source.getMaxFieldLength());
            for (int start = 0; start < missing.size(); start += batch) {
                List<String> ids = missing.subList(start, Math.min(missing.size(), start + batch));
                RecordSet rows = source.queryEntriesByIds(sourceForm, ids, 0, ids.size(), fields);
                for (Record row : rows.entryCollection()) {
                    if (row.getLinkId() != null && targetBySource.containsKey(row.getEntryId())) {
                        put(row.getEntryId(), targetBySource.get(row.getEntryId()), row.getLinkId());
                    }
                }
            }
        }
        rewrite();
    }

    /**
     * Writes the file anew in the current format from the entries it holds.
     */
    public void rebuildFrom(MigrationServer source, KeyMapping keyMapping) throws Exception {
        if (!isLoaded()) {
            load();
        }
        rewrite();
    }

    private void rewrite() throws Exception {
        closeWriter();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {
            out.write(header());
            out.write(System.lineSeparator());
            for (Map.Entry<String, String> e : targetBySource.entrySet()) {
                writeLine(out, e.getKey(), e.getValue(), secondaryBySource.get(e.getKey()));
            }
        }
        stale = false;
    }

    private void writeLine(Writer out, String sourceId, String targetId, String secondaryId) throws IOException {
        out.write(sourceId);
        out.write(SEPARATOR);
        out.write(targetId);
        if (collectAlternateId && secondaryId != null) {
            out.write(SEPARATOR);
            out.write(secondaryId);
        }
        out.write(System.lineSeparator());
    }

    private BufferedReader reader() throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * @return the target id of a source id, or null if there is none
     */
    public String getTargetIdBySource(String sourceId) throws Exception {
        if (!isLoaded()) {
            load();
        }
        return targetBySource.get(sourceId);
    }

    /**
     * @return the target id of an alternate source id, or null if there is none
     */
    public String getTargetIdBySecondary(String secondaryId) throws Exception {
        if (!isLoaded()) {
            load();
        }
        return targetBySecondary.get(secondaryId);
    }

    public String getPrimaryId(String sourceId) throws Exception {
        return getTargetIdBySource(sourceId);
    }

    public String getSecondaryId(String secondaryId) throws Exception {
        return getTargetIdBySecondary(secondaryId);
    }

    public String findTargetId(String sourceId) throws Exception {
        return getTargetIdBySource(sourceId);
    }

    /**
     * Records the target id of a written record for its source id and appends it to the file.
     */
    @Override
    public boolean loadEntry(String sourceId, Record entry) throws Exception {
        if (!isLoaded()) {
            load();
        }
        if (writer == null) {
            if (!file.exists() || stale) {
                rewrite();
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
        }
        String secondaryId = collectAlternateId ? entry.getLinkId() : null;
        if (entry.getEntryId().equals(targetBySource.get(sourceId))
                && (secondaryId == null || secondaryId.equals(secondaryBySource.get(sourceId)))) {
            return false;
        }
        put(sourceId, entry.getEntryId(), secondaryId);
        writeLine(writer, sourceId, entry.getEntryId(), secondaryId);
        writer.flush();
        return true;
    }

    @Override
    public int getLoadOrder() throws Exception {
        return 0;
    }

    @Override
    public void reset() throws Exception {
        closeWriter();
        targetBySource = null;
        targetBySecondary = null;
        secondaryBySource = null;
    }

    private void closeWriter() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    @Override
    public String toString() {
        return String.format("%s [%d entries]", file.getPath(), getEntryCount());
    }
}
