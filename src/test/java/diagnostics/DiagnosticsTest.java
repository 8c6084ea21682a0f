package diagnostics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log of a project or an execution, and the CSV files that execution reports are written to and read from.
 */
class DiagnosticsTest {

    @Test
    void theLogWritesAtItsLevelAndNotBelow(@TempDir Path dir) throws Exception {
        File file = dir.resolve("project.log").toFile();
        // At level Warning, errors and warnings are written, while information and details are
        // dropped.
        Logger log = new Logger(file.getPath(), Logger.parseLevel("Warning"), false);
        log.log(Logger.LogLevel.ERROR, "an error %d", 1);
        log.log("a warning", Logger.LogLevel.WARNING);
        log.info("some information");
        log.log(Logger.LogLevel.DETAIL, "a detail");
        // Raising the level affects only later calls, so the earlier detail stays out of the file.
        log.setLevel(Logger.LogLevel.DETAIL);
        log.log(Logger.LogLevel.DETAIL, "a later detail");
        log.stop();
        // After stop, logging is ignored without throwing.
        log.log(Logger.LogLevel.ERROR, "after stop");

        String text = Files.readString(file.toPath());
        assertTrue(text.contains("an error 1"), text);
        assertTrue(text.contains("a warning"), text);
        assertFalse(text.contains("some information"), text);
        assertFalse(text.contains("a detail"), text);
        assertTrue(text.contains("a later detail"), text);
        assertFalse(text.contains("after stop"), text);
        // The first level name parses to NONE.
        assertEquals(Logger.LogLevel.NONE, Logger.parseLevel(Logger.getLevelNames().get(0)));

        log.clear();
        assertEquals(0, file.length());
    }

    @Test
    void aReportWithItsLeadingColumnIsReadBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("summary.csv").toFile();
        // Three columns are given and a TIMESTAMP column is put in front, so each record reads
        // back with four fields. The file is not created until the first write.
        CsvReader report = new CsvReader(file.getPath(), false, true, "NAME", "NOTES", "COUNT");
        assertFalse(file.exists());
        // A comma, a line break and quotes inside a value must survive quoting and read back
        // unchanged.
        report.writeRecord(new String[]{"Incident, to Case", "line one\nsaid \"two\"", "12"});
        // A null value reads back as an empty string.
        report.writeRecord(new String[]{"Change", null, "3"});
        report.close();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String[] header = CsvReader.readRecord(reader, 4);
            assertArrayEquals(new String[]{"TIMESTAMP", "NAME", "NOTES", "COUNT"}, header);
            String[] first = CsvReader.readRecord(reader, 4);
            assertTrue(first[0].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"), first[0]);
            assertEquals("Incident, to Case", first[1]);
            assertEquals("line one\nsaid \"two\"", first[2]);
            assertEquals("12", first[3]);
            assertArrayEquals(new String[]{"Change", "", "3"}, java.util.Arrays.copyOfRange(CsvReader.readRecord(reader, 4), 1, 4));
            // null marks the end of the file.
            assertNull(CsvReader.readRecord(reader, 4));
        }
    }
}
