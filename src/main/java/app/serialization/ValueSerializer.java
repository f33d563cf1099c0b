/*
 * Writes booleans, ints, longs and objects through a ValueWriter passed in with each call; each
 * returns a serializer, so calls can be chained, and any may throw IOException.
 */
package app.serialization;

import java.io.IOException;

public interface ValueSerializer {

    ValueSerializer writeBoolean(ValueWriter writer, boolean value) throws IOException;

    ValueSerializer writeInt(ValueWriter writer, int value) throws IOException;

    ValueSerializer writeLong(ValueWriter writer, long value) throws IOException;

    ValueSerializer writeObject(ValueWriter writer, Object value) throws IOException;
}
