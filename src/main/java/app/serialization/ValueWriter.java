package app.serialization;

/**
 * Describes the field a {@link ValueSerializer} writes a value under.
 */
public interface ValueWriter {
}
