/*
 * Static helpers that start a StringBuilder from text, join values into one String, append to a
 * builder the caller already holds, log a labelled number at debug level, and iterate over the
 * provisioned nodes of a mesh network. None of them keep state, so they can be called in any order
 * from any code.
 */
package app.util;

import android.util.Log;

import java.util.Iterator;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/**
 * Small string-building helpers shared by the log and label code: each starts a StringBuilder
 * from the given text or joins its arguments into one String.
 */
public final class StrBuilder {

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private StrBuilder() {
    }

    /** Starts a builder holding the given text. */
    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }

    /** Same as {@link #of(String)}. */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /** Same as {@link #of(String)}. */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /** Same as {@link #of(String)}. */
    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }

    /** Same as {@link #of(String)}. */
    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    /** Starts a builder holding first followed by second. */
    public static StringBuilder joinedBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /** Starts a builder holding prefix, the number and suffix, e.g. "pos:3 isChecked= ". */
    public static StringBuilder beginWithInt(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /** Joins the string forms of all parts, e.g. concat("(", 2, "/", 5, ")") gives "(2/5)". */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // append(Object) goes through String.valueOf, so a null part adds the text "null"
            // rather than failing, and a number adds its decimal form.
            sb.append(part);
        }
        return sb.toString();
    }

    /** Appends first and second to the builder and returns its whole text. */
    public static String appendAndBuild(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }

    /** Appends String.format(format, args) and then suffix to the builder and returns its text. */
    public static String appendFormatted(String format, Object[] args, StringBuilder sb, String suffix) {
        // String.format uses the default locale, so a pattern such as %.1f can print a comma as
        // the decimal point on some devices; the whole builder text is returned, not just the
        // appended part.
        return sb.append(String.format(format, args)).append(suffix).toString();
    }

    /** Logs label followed by the value at debug level under the given tag. */
    public static void logValue(String label, int value, String tag) {
        Log.d(tag, label + value);
    }

    /** Iterates over the provisioned nodes of the API's current mesh network. */
    public static Iterator<ProvisionedMeshNode> nodeIterator(MeshManagerApi api) {
        return api.getMeshNetwork().getNodes().iterator();
    }
}
