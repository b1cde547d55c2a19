package de.eq3.cbcs.util;

/**
 * The logger used by the server classes. Messages take <code>{}</code> placeholders; a trailing
 * throwable argument is logged with its stack trace.
 */
public interface IEQ3Logger {

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void trace(String message, Object... arguments);

    void debug(String message, Object... arguments);

    void warn(String message, Object... arguments);

    void error(String message, Object... arguments);
}
