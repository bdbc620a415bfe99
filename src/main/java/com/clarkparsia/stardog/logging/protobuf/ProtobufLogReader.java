/*
 * Reads a binary protobuf log made of size-delimited messages: first a Header, then KernelEvent
 * records until the stream ends. read checks that a header is present and returns a lazy iteration
 * that decodes one record per step through transform. transform rebuilds a KernelEvent by decoding
 * the value bytes, unpacking the flag bit mask and mapping the type ordinal. Beyond being present,
 * the header's contents are not examined.
 */
package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.KernelEventType;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.logging.LogReader;
import com.clarkparsia.stardog.metadata.ByteIO;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufReader;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamSizeDelimitedProtobufReader;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

public final class ProtobufLogReader implements LogReader {

    @Override
    public Iteration<KernelEvent, IOException> read(InputStream stream) throws IOException {
        // The header is consumed from the stream here, before the event reader in ReaderIteration
        // is built on the same stream.
        ProtobufReader<ProtobufLogging.Header> reader =
                new InputStreamSizeDelimitedProtobufReader<ProtobufLogging.Header>(stream, ProtobufLogging.Header.getDefaultInstance());

        try {
            if (reader.read() == null) {
                throw new IOException("Log header is missing or malformed");
            }
        }
        catch (IOException e) {
            throw new IOException("Log header is missing or malformed");
        }

        return new ReaderIteration(stream);
    }

    static KernelEvent transform(final ProtobufLogging.KernelEvent event) throws IOException {
        final Object value;

        // An unset, empty or zero-length value field means the event carried no value. Any other
        // value is decoded with the generic ByteIO codec.
        if (event.getValue() == null || event.getValue() == ByteString.EMPTY || event.getValue().size() == 0) {
            value = null;
        }
        else {
            ByteIO io = ByteIO.getGeneric();

            value = io.read(new MemoryByteReader(event.getValue().toByteArray()));
        }

        final EnumSet<KernelEvent.Flags> flags = EnumSet.noneOf(KernelEvent.Flags.class);

        // Bit i of the mask maps to the Flags constant with ordinal i, matching the writer's 1 <<
        // ordinal encoding. For example, mask 5 (binary 101) yields the constants at ordinals 0
        // and 2.
        if (event.getFlags() != 0) {
            for (int i = 0; i < KernelEvent.Flags.values().length; i++) {
                if ((event.getFlags() & (1 << i)) != 0) {
                    flags.add(KernelEvent.Flags.values()[i]);
                }
            }
        }

        // The type is stored as an enum ordinal, so reordering KernelEventType constants changes
        // how existing logs decode. An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        return KernelEvent.builder()
                                     .ip(event.getIp())
                                     .user(event.getUser())
                                     .type(KernelEventType.values()[event.getType()])
                                     .timestamp(event.getTimestamp())
                                     .value(value)
                                     .flags(flags)
                                     .create();
    }

    private static final class ReaderIteration extends AbstractIteration<KernelEvent, IOException> {

        private final InputStream mStream;

        private final InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent> mReader;

        private ReaderIteration(InputStream in) {
            mStream = in;
            mReader =
                    new InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent>(mStream, ProtobufLogging.KernelEvent.getDefaultInstance());
        }

        @Override
        protected KernelEvent computeNext() throws IOException {
            final ProtobufLogging.KernelEvent event = mReader.read();

            // A null read means the stream has no more records, so the iteration ends here.
            if (event == null) {
                return endOfData();
            }

            return ProtobufLogReader.transform(event);
        }

        @Override
        public void close() throws IOException {
            // Closing the iteration closes the stream that was passed to read.
            mStream.close();
        }
    }
}
