/*
 * Each write returns a serializer, so calls can be chained; any write may throw IOException.
 */
package app.serialization;

import java.io.IOException;

public interface TextSerializer {

    TextSerializer writeBoolean(boolean value) throws IOException;

    TextSerializer writeString(String text) throws IOException;
}
