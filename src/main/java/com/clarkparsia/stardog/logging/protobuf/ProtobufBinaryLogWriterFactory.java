/*
 * Creates a binary protobuf log writer for each file handed to create and is registered under the
 * key "binary".
 */
package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.stardog.logging.AbstractFileBasedLogWriterFactory;
import com.clarkparsia.stardog.logging.LogWriter;

import java.io.File;
import java.io.IOException;

final class ProtobufBinaryLogWriterFactory extends AbstractFileBasedLogWriterFactory {

    @Override
    protected LogWriter create(File file) throws IOException {
        // The writer appends to a non-empty file; otherwise it starts the file with a header.
        return new ProtobufLogWriter(file);
    }

    @Override
    public String getKey() {
        return "binary";
    }
}
