package app.io;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes messages length-delimited, so that several can follow each other in one body.
 */
public class MessageWriter {
    /**
     * Each message is preceded by its size as a varint, so a reader can split the body with
     * parseDelimitedFrom.
     */
    public static void write(OutputStream out, MessageLite message) throws IOException {
        message.writeDelimitedTo(out);
    }
}
