package diagnostics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes and reads comma separated report files. Fields containing a comma, a double quote or a line break
 * are enclosed in double quotes (with quotes doubled), so a field may span several lines.
 * <p>
 * The file is not created by the constructor: it is opened on the first write, when the header row (if any)
 * is written. With the timestamp column option every record, the header included, starts with one extra
 * column (the time the record was written), so readers of such a file read one column more than the headers
 * and start at index 1.
 */
public class CsvReader {

    private static final String TIMESTAMP_HEADER = "TIMESTAMP";

    protected final String filePath;

    private final boolean append;

    private final boolean timestampColumn;

    private final String[] headers;

    private BufferedWriter writer = null;

    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Prepares a report file. Nothing is written until the first record.
     *
     * @param filePath        The file to write.
     * @param append          True to add records to an existing file (the header row is then only written to
     *                        an empty file); false to start the file anew.
     * @param timestampColumn True to add a leading timestamp column to every record, header included.
     * @param headers         The column headers, written as the first row; none for no header row.
     */
    public CsvReader(String filePath, boolean append, boolean timestampColumn, String... headers) {
        this.filePath = filePath;
        this.append = append;
        this.timestampColumn = timestampColumn;
        this.headers = headers;
    }

    /**
     * Writes one record (opening the file and writing the header row on the first call).
     *
     * @param values The field values; null values are written as empty fields.
     * @throws IOException If the file cannot be written.
     */
    public synchronized void writeRecord(String[] values) throws IOException {
        if (writer == null) {
            open();
        }
        writeLine(values);
        writer.flush();
    }

    /**
     * Same as {@link #writeRecord(String[])}.
     */
    public void writeRow(String[] values) throws IOException {
        writeRecord(values);
    }

    /**
     * Closes the file if it was opened. Errors while closing are reported on the error stream.
     */
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
                System.err.println(String.format("Unable to close %s: %s", filePath, ex.getMessage()));
            }
            writer = null;
        }
    }

    private void open() throws IOException {
        File file = new File(filePath);
        boolean writeHeader = !append || !file.exists() || file.length() == 0;
        writer = new BufferedWriter(new FileWriter(file, append));
        if (writeHeader && headers != null && headers.length > 0) {
            writeLine(headers, TIMESTAMP_HEADER);
        }
    }

    private void writeLine(String[] values) throws IOException {
        writeLine(values, timestampFormat.format(new Date()));
    }

    private void writeLine(String[] values, String leadingValue) throws IOException {
        StringBuilder line = new StringBuilder();
        if (timestampColumn) {
            line.append(quote(leadingValue)).append(',');
        }
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                line.append(',');
            }
            line.append(quote(values[index]));
        }
        writer.write(line.toString());
        writer.newLine();
    }

    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }

    // ============================================================================
    // Reading
    // ============================================================================

    /**
     * Reads one record, which may span several lines when a quoted field contains line breaks.
     *
     * @param reader      The file being read.
     * @param columnCount The number of columns returned: missing fields are empty, extra fields are dropped.
     * @return The field values (empty fields as ""), or null at the end of the file.
     * @throws IOException If the file cannot be read.
     */
    public static String[] readRecord(BufferedReader reader, int columnCount) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int pos = 0;
        while (true) {
            if (pos >= line.length()) {
                if (quoted) {
                    // The quoted field continues on the next line
                    String next = reader.readLine();
                    if (next == null) {
                        break;
                    }
                    field.append('\n');
                    line = next;
                    pos = 0;
                    continue;
                }
                break;
            }
            char c = line.charAt(pos++);
            if (quoted) {
                if (c == '"') {
                    if (pos < line.length() && line.charAt(pos) == '"') {
                        field.append('"');
                        pos++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());

        String[] values = new String[columnCount];
        for (int index = 0; index < columnCount; index++) {
            values[index] = index < fields.size() ? fields.get(index) : "";
        }
        return values;
    }

    /**
     * Same as {@link #readRecord(BufferedReader, int)}, but empty fields are returned as null.
     */
    public static String[] readRow(BufferedReader reader, int columnCount) throws IOException {
        String[] values = readRecord(reader, columnCount);
        if (values != null) {
            for (int index = 0; index < values.length; index++) {
                if (values[index].isEmpty()) {
                    values[index] = null;
                }
            }
        }
        return values;
    }
}
