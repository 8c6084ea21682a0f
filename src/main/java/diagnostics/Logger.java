package diagnostics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import app.util.AppConstants;

/**
 * A levelled text log written to a file. Messages are written when their level is at or above the
 * importance of the logger's level (NONE &lt; ERROR &lt; WARNING &lt; INFO &lt; DETAIL), one
 * {@link LogEntry} line per message. A logger created without a file discards its messages.
 * The methods are synchronized, since the execution engine logs from worker threads.
 */
public class Logger {

    /**
     * Logging levels, from the least to the most detailed. The name is stored in the settings file.
     */
    public enum LogLevel {
        NONE, ERROR, WARNING, INFO, DETAIL
    }

    /**
     * Labels shown to the user, in the order of {@link LogLevel}.
     */
    private static final String[] LEVEL_LABELS = {"None", "Error", "Warning", "Info", "Detail"};

    private String filePath = null;
    private LogLevel level = LogLevel.NONE;
    private boolean includeDebug = false;
    private BufferedWriter writer = null;

    /**
     * Creates a logger without a file: all messages are discarded.
     */
    public Logger() {
    }

    /**
     * Creates a logger writing to the given file at the INFO level.
     *
     * @param filePath The log file, or an empty string for no file.
     * @param append   True to add to an existing file, false to start it anew.
     */
    public Logger(String filePath, boolean append) {
        this(filePath, LogLevel.INFO, append);
    }

    /**
     * Creates a logger writing to the given file at the given level.
     *
     * @param filePath The log file, or an empty string for no file.
     * @param level    The most detailed level written.
     * @param append   True to add to an existing file, false to start it anew. A file that cannot be opened is
     *                 reported on the error stream, and its messages are discarded.
     */
    public Logger(String filePath, LogLevel level, boolean append) {
        this.level = (level == null) ? LogLevel.NONE : level;
        if (filePath != null && !filePath.isEmpty()) {
            this.filePath = filePath;
            try {
                open(append);
            } catch (IOException ex) {
                System.err.println(String.format("Unable to open log file %s: %s", filePath, ex.getMessage()));
            }
        }
    }

    // ============================================================================
    // Level names
    // ============================================================================

    /**
     * Parses a level from its name (as stored in the settings file) or its label (as shown in a combo box).
     *
     * @param value Name or label of a level.
     * @return The level, or NONE if the value is empty or not recognised.
     */
    public static LogLevel parseLevel(String value) {
        if (value != null) {
            String text = value.trim();
            for (LogLevel lvl : LogLevel.values()) {
                if (lvl.name().equalsIgnoreCase(text) || LEVEL_LABELS[lvl.ordinal()].equalsIgnoreCase(text)) {
                    return lvl;
                }
            }
        }
        return LogLevel.NONE;
    }

    /**
     * @return The labels of all levels, in order, for selection lists.
     */
    public static List<String> getLevelNames() {
        List<String> names = new ArrayList<>();
        for (String label : LEVEL_LABELS) {
            names.add(label);
        }
        return names;
    }

    /**
     * @return The label shown to the user for the level (NONE's label for null).
     */
    public static String getLevelLabel(LogLevel level) {
        return LEVEL_LABELS[(level == null) ? 0 : level.ordinal()];
    }

    /**
     * Same as {@link #getLevelLabel(LogLevel)}.
     */
    public static String getLevelName(LogLevel level) {
        return getLevelLabel(level);
    }

    // ============================================================================
    // Level and state
    // ============================================================================

    public synchronized void setLevel(LogLevel level) {
        this.level = (level == null) ? LogLevel.NONE : level;
    }

    public synchronized LogLevel getLevel() {
        return level;
    }

    /**
     * @return True if messages of the given level are written.
     */
    public synchronized boolean isLevelEnabled(LogLevel msgLevel) {
        return msgLevel != null && msgLevel != LogLevel.NONE && writer != null
                && msgLevel.ordinal() <= level.ordinal();
    }

    /**
     * @return True if DETAIL messages are written.
     */
    public boolean isDetailEnabled() {
        return isLevelEnabled(LogLevel.DETAIL);
    }

    /**
     * Same as {@link #isDetailEnabled()}: used as a guard before building detailed messages.
     */
    public boolean isEnabled() {
        return isDetailEnabled();
    }

    /**
     * Includes stack traces with logged exceptions.
     */
    public synchronized void setIncludeDebug(boolean includeDebug) {
        this.includeDebug = includeDebug;
    }

    /**
     * Same as {@link #setIncludeDebug(boolean)}.
     */
    public void setDebugEnabled(boolean enabled) {
        setIncludeDebug(enabled);
    }

    // ============================================================================
    // File control
    // ============================================================================

    /**
     * @return The path of the log file, or null when the logger has no file.
     */
    public synchronized String getFile() {
        return filePath;
    }

    /**
     * Moves the log to another file (e.g. after the project was renamed); later messages are appended there.
     */
    public synchronized void setFile(String newPath) {
        closeWriter();
        filePath = (newPath == null || newPath.isEmpty()) ? null : newPath;
        if (filePath != null) {
            try {
                open(true);
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    /**
     * @return True while the log file is open for writing.
     */
    public synchronized boolean isActive() {
        return writer != null;
    }

    /**
     * Releases the log file (so the user can open it); messages are discarded until {@link #setActive(boolean)}.
     */
    public synchronized void stop() {
        closeWriter();
    }

    /**
     * Resumes (true: the file is reopened for appending) or stops (false) the log.
     */
    public synchronized void setActive(boolean active) {
        if (!active) {
            stop();
        } else if (writer == null && filePath != null) {
            try {
                open(true);
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    /**
     * Empties the log file.
     *
     * @throws IOException If the file cannot be truncated.
     */
    public synchronized void clear() throws IOException {
        if (filePath == null) {
            return;
        }
        boolean wasActive = writer != null;
        closeWriter();
        new FileWriter(filePath, false).close();
        if (wasActive) {
            open(true);
        }
    }

    /**
     * Closes the log file. Later messages are discarded.
     */
    public synchronized void close() {
        closeWriter();
    }

    // ============================================================================
    // Logging
    // ============================================================================

    /**
     * Logs a printf-style message at the given level.
     */
    public void log(LogLevel msgLevel, String format, Object... args) {
        if (isLevelEnabled(msgLevel)) {
            write(new LogEntry(format(format, args), msgLevel));
        }
    }

    /**
     * Logs a message at the given level.
     */
    public void log(String msg, LogLevel msgLevel) {
        if (isLevelEnabled(msgLevel)) {
            write(new LogEntry(msg == null ? "" : msg, msgLevel));
        }
    }

    /**
     * Logs a message and the exception that caused it at the ERROR level.
     */
    public void log(String msg, Throwable ex) {
        if (isLevelEnabled(LogLevel.ERROR)) {
            StringBuilder text = new StringBuilder(msg == null ? "" : msg);
            if (ex != null) {
                LogEntry detail = new LogEntry(ex, LogLevel.ERROR, includeDebug);
                text.append(AppConstants.LINE_SEPARATOR).append(detail.getMessage());
            }
            write(new LogEntry(text.toString(), LogLevel.ERROR));
        }
    }

    /**
     * Logs an exception at the ERROR level (with its stack trace when debug output is included).
     */
    public void log(Throwable ex) {
        if (isLevelEnabled(LogLevel.ERROR)) {
            write(new LogEntry(ex, LogLevel.ERROR, includeDebug));
        }
    }

    /** Same as {@link #log(LogLevel, String, Object...)}. */
    public void logFormat(LogLevel msgLevel, String format, Object... args) {
        log(msgLevel, format, args);
    }

    /** Same as {@link #log(LogLevel, String, Object...)}. */
    public void write(LogLevel msgLevel, String format, Object... args) {
        log(msgLevel, format, args);
    }

    /** Same as {@link #log(String, LogLevel)}. */
    public void logMessage(String msg, LogLevel msgLevel) {
        log(msg, msgLevel);
    }

    /** Same as {@link #log(String, LogLevel)}. */
    public void write(String msg, LogLevel msgLevel) {
        log(msg, msgLevel);
    }

    /** Logs an INFO message. */
    public void info(String msg) {
        log(msg, LogLevel.INFO);
    }

    /** Same as {@link #log(String, Throwable)}. */
    public void write(String msg, Throwable ex) {
        log(msg, ex);
    }

    /** Same as {@link #log(String, Throwable)}. */
    public void logException(String msg, Throwable ex) {
        log(msg, ex);
    }

    /** Same as {@link #log(String, Throwable)}. */
    public void logError(String msg, Throwable ex) {
        log(msg, ex);
    }

    /** Same as {@link #log(Throwable)}. */
    public void logException(Throwable ex) {
        log(ex);
    }

    /** Same as {@link #log(Throwable)}. */
    public void logError(Throwable ex) {
        log(ex);
    }

    /** Same as {@link #log(Throwable)}. */
    public void error(Throwable ex) {
        log(ex);
    }

    /** Same as {@link #log(Throwable)}. */
    public void record(Throwable ex) {
        log(ex);
    }

    // ============================================================================
    // Internals
    // ============================================================================

    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException ex) {
            StringBuilder text = new StringBuilder(format);
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            return text.toString();
        }
    }

    private synchronized void write(LogEntry entry) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(entry.toString());
            writer.newLine();
            writer.flush();
        } catch (IOException ex) {
            System.err.println(String.format("Unable to write to log %s: %s", filePath, ex.getMessage()));
        }
    }

    private void open(boolean append) throws IOException {
        File file = new File(filePath);
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        writer = new BufferedWriter(new FileWriter(file, append));
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
            }
            writer = null;
        }
    }
}
