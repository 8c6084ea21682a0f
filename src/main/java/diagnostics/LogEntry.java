/*
 * Builds one log entry holding its creation time, a level and a message. Each constructor replaces
 * every AppConstants.LINE_SEPARATOR in the text with a platform line break plus indentation, so
 * continuation lines print indented under the entry. toString prints the full text with a
 * millisecond timestamp, summary gives the level and first line, and the property methods feed
 * single-line text, second-precision time and level to JavaFX. Both date formats are static
 * SimpleDateFormat instances shared by every entry.
 */
package diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import app.util.AppConstants;

/**
 * An entry in the {@link Logger} log
 */
public class LogEntry {
  private final String message;
  private final Date createdAt;
  private final Logger.LogLevel level;
  private static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  private static SimpleDateFormat secondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  public LogEntry(String msg, boolean messageContainsType) {
    createdAt = new Date();
    // This constructor indents continuation lines with two tabs, while the other constructors use
    // one.
    msg = msg.replace(AppConstants.LINE_SEPARATOR, String.format("%n\t\t"));
    if (messageContainsType) {
      // A limit of 2 splits only at the first colon, so any later colons stay in the message body.
      // The prefix must equal a level constant exactly; a prefix with extra spaces matches none of
      // them.
      String[] parts = msg.split(":", 2);
      if (parts.length > 1) {
        if (parts[0].equals(AppConstants.LEVEL_ERROR)) {
          level = Logger.LogLevel.ERROR;
          msg = parts[1].trim();
        } else if (parts[0].equals(AppConstants.LEVEL_WARNING)) {
          level = Logger.LogLevel.WARNING;
          msg = parts[1].trim();
        } else if (parts[0].equals(AppConstants.LEVEL_INFO)) {
          level = Logger.LogLevel.INFO;
          msg = parts[1].trim();
        } else {
          // When the prefix matches no level, the message is kept whole, prefix included, and the
          // level falls back to INFO.
          level = Logger.LogLevel.INFO;
        }
      } else {
        level = Logger.LogLevel.INFO;
      }
    } else {
      level = Logger.LogLevel.INFO;
    }
    message = msg;
  }

  public LogEntry(String msg, Logger.LogLevel level) {
    createdAt = new Date();
    msg = msg.replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
    message = msg;
    this.level = level;
  }

  /**
   * A null throwable gives an empty message instead of failing. With a stack trace, the text is
   * the first message line (or the class name when there is no message) followed by the printed
   * trace.
   */
  public LogEntry(Throwable ex, Logger.LogLevel level, boolean includeStackTrace) {
    createdAt = new Date();
    this.level = level;
    if (ex != null) {
      if (includeStackTrace) {
        message = String.format("%s%n%s", firstLine(ex.getMessage(), ex.getClass().getName()), stackTraceText(ex))
            .replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
      } else if (ex.getMessage() == null) {
        // Class.toString gives the name prefixed with "class ".
        message = ex.getClass().toString();
      } else {
        message = ex.getMessage().replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
      }
    } else {
      message = "";
    }
  }

  public LogEntry(Throwable ex, boolean includeStackTrace) {
    createdAt = new Date();
    level = Logger.LogLevel.ERROR;
    if (ex != null) {
      if (includeStackTrace) {
        message = String.format("%s%n%s", firstLine(ex.getMessage(), ex.getClass().getName()), stackTraceText(ex))
            .replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
      } else if (ex.getMessage() == null) {
        message = ex.getClass().toString();
      } else {
        message = ex.getMessage().replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
      }
    } else {
      message = "";
    }
  }

  /**
   * msg must not be null, because replace is called on it in either branch.
   */
  public LogEntry(String msg, Throwable ex, boolean includeStackTrace) {
    createdAt = new Date();
    level = Logger.LogLevel.ERROR;
    if (ex != null && includeStackTrace) {
      message = String.format("%s%n%s%n%s", msg, firstLine(ex.getMessage(), ex.getClass().getName()), stackTraceText(ex))
          .replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
    } else {
      message = msg.replace(AppConstants.LINE_SEPARATOR, String.format("%n\t"));
    }
  }

  @Override
  public String toString() {
    return String.format("%s [%s] %s", millisFormat.format(createdAt), level.toString(), message);
  }

  public String summary() {
    return levelSummary(message, level);
  }

  /**
   * Returns the text before the first separator. A null msg yields exName, which is how a
   * message-less exception is labelled by its class name.
   */
  private static String firstLine(String msg, String exName) {
    if (msg == null) return exName;
    int index = msg.indexOf(AppConstants.LINE_SEPARATOR);
    if (index < 0) {
      return msg;
    }
    return msg.substring(0, index);
  }

  private static String levelSummary(String msg, Logger.LogLevel level) {
    int index = msg.indexOf(AppConstants.LINE_SEPARATOR);
    if (index < 0) {
      return String.format("%s: %s", level.name(), msg);
    }
    return String.format("%s: %s", level.name(), msg.substring(0, index));
  }

  public String getMessage() {
    return message;
  }

  public Logger.LogLevel getLevel() {
    return level;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  /**
   * The try-with-resources closes the PrintStream before the buffer is read. The bytes are decoded
   * with the platform default charset.
   */
  public static String stackTraceText(Throwable throwable) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (PrintStream ps = new PrintStream(baos)) {
      throwable.printStackTrace(ps);
    }
    return baos.toString();
  }

  /**
   * Each call creates a new property that is not bound to this entry.
   */
  public Property messageProperty() {
    return new SimpleStringProperty(firstLine(message, "{No Detail}"));
  }

  public Property timeProperty() {
    return new SimpleStringProperty(secondFormat.format(createdAt));
  }

  public Property levelProperty() {
    return new SimpleStringProperty(level.toString());
  }
}
