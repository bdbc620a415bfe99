/*
 * Reads the text protobuf log, where each record is protobuf text format wrapped between a 0x02
 * start character and a 0x03 end character. read parses the first record as a Header and fails on
 * a parse error. It then returns a lazy iteration that reads each further record, merges it into a
 * KernelEvent builder and converts it with ProtobufLogReader.transform. readRecordString extracts
 * records for both steps and skips any characters between records.
 */
package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.logging.LogReader;
import com.google.common.base.Optional;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ProtobufTextLogReader implements LogReader {

    @Override
    public Iteration<KernelEvent, IOException> read(InputStream stream) throws IOException {
        final InputStreamReader reader = new InputStreamReader(stream);

        Optional<String> header = readRecordString(reader);

        // An empty stream has no header record. That is not treated as an error and yields an
        // empty iteration.
        if (header.isPresent()) {
            final ProtobufLogging.Header.Builder builder = ProtobufLogging.Header.newBuilder();

            try {
                TextFormat.merge(header.get(), builder);
            }
            catch (TextFormat.ParseException e) {
                throw new IOException("Log header is missing or malformed");
            }
        }

        return new AbstractIteration<KernelEvent, IOException>() {
            @Override
            protected KernelEvent computeNext() throws IOException {
                Optional<String> record = readRecordString(reader);

                if (! record.isPresent()) {
                    return endOfData();
                }

                final ProtobufLogging.KernelEvent.Builder eventBuilder = ProtobufLogging.KernelEvent.newBuilder();

                // A malformed event record throws TextFormat.ParseException, which is an
                // IOException, here outside the try. The try below wraps only errors from the
                // conversion.
                TextFormat.merge(record.get(), eventBuilder);

                try {
                    return ProtobufLogReader.transform(eventBuilder.build());
                }
                catch (Throwable e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private Optional<String> readRecordString(InputStreamReader reader) throws IOException {
        int c = reader.read();

        // Characters outside records, such as the newline written after each 0x03, are skipped
        // until the next start marker.
        while (c != -1 && c != 0x02) {
            c = reader.read();
        }

        if (c == -1) {
            return Optional.absent();
        }

        if (c != 0x02) {
            throw new IOException("Malformed protobuf record");
        }

        c = reader.read(); // the character following the record start marker

        StringBuilder recordString = new StringBuilder();

        recordString.append((char)c);

        c = reader.read();

        // Everything up to the 0x03 marker is the record text. A stream that ends before that
        // marker makes the record incomplete.
        while (c != -1 && c != 0x03) {
            recordString.append((char)c);

            c = reader.read();
        }

        if (c == -1) {
            throw new IOException("Incomplete protobuf record");
        }

        return Optional.of(recordString.toString());
    }
}
