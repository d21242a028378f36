/*
 * Static logging switchboard: every call does nothing until setEnabled(true). Once enabled, each
 * message goes both to Android's Log and to one replaceable LogListener. Tags may be given as a
 * String, an object or a Class, and adjust turns them into short tag strings. Messages are
 * String.format patterns; when formatting fails, the raw pattern is used instead.
 */
package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Generador de logs
 */
public class Logger {

    public static class LogListener {
        public void onLogReceived(final int androidLevel, final String tag, final String message) {
        }
    }

    /**
     * Used in place of null so the log methods can call listener without checking it;
     * setListener(null) restores it.
     */
    private static final LogListener EMPTY_LISTENER = new LogListener();
    private static final String BASE_PACKAGE = "com.eldatec.libs.";

    private static LogListener listener = EMPTY_LISTENER;
    private static boolean enabled = false;

    /**
     * For a class under the base package, the tag is the first subpackage plus the simple name, so
     * com.eldatec.libs.core.Broadcaster gives core:Broadcaster. With no further dot the whole rest of
     * the name is used, so com.eldatec.libs.Foo gives Foo:Foo. Any other class gives only its simple
     * name, and null gives ?.
     */
    private static String adjust(final Object objTag) {
        String strTag;

        if (objTag == null) {
            strTag = "?";
        } else if (objTag instanceof String) {
            strTag = (String) objTag;
        } else {
            final Class<?> cls = objTag instanceof Class ? (Class<?>) objTag : objTag.getClass();
            final String clsName = cls.getName();

            // optimizing least space possible with base package...
            if (clsName.startsWith(BASE_PACKAGE)) {
                int n = clsName.indexOf('.', BASE_PACKAGE.length());

                if (n < 0) {
                    n = clsName.length();
                }

                strTag = clsName.substring(BASE_PACKAGE.length(), n) + ':' + cls.getSimpleName();
            } else {
                strTag = cls.getSimpleName();
            }
        }

        return strTag;
    }

    private static String format(final String msg, final Object... args) {
        try {
            return String.format(Locale.US, msg, args);
        } catch (final IllegalFormatException e) {
            return msg;
        }
    }

    /**
     * Devuelve true si la salida del {@link Logger} está permitida (por defecto "no")
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(final Object tag, final String msg, final Object... args) {
        if (enabled) {
            final String strTag = adjust(tag), strMsg = format(msg, args);

            // Printed at verbose level but reported to the listener as DEBUG.
            Log.v(strTag, strMsg);
            listener.onLogReceived(Log.DEBUG, strTag, strMsg);
        }
    }

    /**
     * Activa o desactiva la salida del logger (por defecto, apagada)
     */
    public static void setEnabled(final boolean enableLogger) {
        enabled = enableLogger;
    }

    /**
     * Monitoriza cada vez que se crea un nuevo log.
     */
    public static void setListener(final LogListener listener) {
        Logger.listener = listener == null ? EMPTY_LISTENER : listener;
    }

    /**
     * Imprime un error con el origen.
     */
    public static void warn(final Object tag, final Throwable e) {
        if (enabled) {
            final String strTag = adjust(tag);

            Log.w(strTag, e);
            // The listener gets only the exception message, which can be null, while Log.w also
            // prints the stack trace.
            listener.onLogReceived(Log.WARN, strTag, e.getMessage());
        }
    }

    public static void warn(final Object tag, final String msg, final Throwable e) {
        if (enabled) {
            final String strTag = adjust(tag);

            Log.w(strTag, msg, e);
            listener.onLogReceived(Log.WARN, strTag, msg + " - " + e.getMessage());
        }
    }

    public static void warn(final Object tag, final String msg, final Object... args) {
        if (enabled) {
            final String strTag = adjust(tag), strMsg = format(msg, args);

            Log.w(strTag, strMsg);
            listener.onLogReceived(Log.WARN, strTag, strMsg);
        }
    }

}
