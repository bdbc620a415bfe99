/*
 * Creates a text protobuf log writer for each file handed to create and is registered under the
 * key "text".
 */
package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.stardog.logging.AbstractFileBasedLogWriterFactory;
import com.clarkparsia.stardog.logging.LogWriter;

import java.io.File;
import java.io.IOException;

final class ProtobufTextLogWriterFactory extends AbstractFileBasedLogWriterFactory {
    
    @Override
    protected LogWriter create(File file) throws IOException {
        // The writer appends to a non-empty file; otherwise it starts a new file with a header
        // record.
        return new ProtobufTextLogWriter(file);
    }

    @Override
    public String getKey() {
        return "text";
    }
}
