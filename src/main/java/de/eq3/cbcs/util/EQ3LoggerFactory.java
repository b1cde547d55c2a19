/*
 * Adapts SLF4J to IEQ3Logger: getLogger looks up the SLF4J logger of the class once and returns an
 * anonymous IEQ3Logger whose six methods pass their arguments straight to it.
 */
package de.eq3.cbcs.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the <code>IEQ3Logger</code> of a class. Each call is handed to the SLF4J logger of that
 * class.
 */
public class EQ3LoggerFactory {

    public static IEQ3Logger getLogger(final Class<?> type) {
        final Logger logger = LoggerFactory.getLogger(type);
        return new IEQ3Logger() {

            @Override
            public boolean isTraceEnabled() {
                return logger.isTraceEnabled();
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }

            @Override
            public void trace(final String message, final Object... arguments) {
                logger.trace(message, arguments);
            }

            @Override
            public void debug(final String message, final Object... arguments) {
                logger.debug(message, arguments);
            }

            @Override
            public void warn(final String message, final Object... arguments) {
                // SLF4J treats a Throwable left over after the placeholders as the exception to
                // log, which is what gives IEQ3Logger its trailing-throwable rule.
                logger.warn(message, arguments);
            }

            @Override
            public void error(final String message, final Object... arguments) {
                logger.error(message, arguments);
            }
        };
    }
}
