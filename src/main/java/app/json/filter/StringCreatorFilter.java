/*
 * Predicate over Jackson creator candidates that rejects only single-argument String methods not
 * marked with PROPERTIES mode, and accepts every other candidate.
 */
package app.json.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.introspect.AnnotatedAndMetadata;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import java.util.function.Predicate;

public final class StringCreatorFilter implements Predicate {
    public static final StringCreatorFilter INSTANCE = new StringCreatorFilter();

    @Override
    public final boolean test(Object candidate) {
        // Each candidate must be an AnnotatedAndMetadata wrapping an AnnotatedMethod, or the casts
        // throw ClassCastException.
        AnnotatedAndMetadata meta = (AnnotatedAndMetadata) candidate;
        return ((AnnotatedMethod) meta.annotated).getParameterCount() != 1
                || ((AnnotatedMethod) meta.annotated).getRawParameterType(0) != String.class
                || meta.metadata == JsonCreator.Mode.PROPERTIES;
    }
}
