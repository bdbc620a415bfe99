package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.logging.FileLogWriter;
import com.clarkparsia.stardog.logging.impl.AbstractLogWriter;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class ProtobufTextLogWriter extends AbstractLogWriter implements FileLogWriter {

    // If you change the version of the protobuffer log format, make sure any new log reader can always read older logs correctly,
    // preferably by having the log reader just dispatch to a version-specific log reader class based on the format version
    public static final int VERSION = 1;

    private final File mFile;

    private Writer mWriter;

    public ProtobufTextLogWriter(File file) throws IOException {
        mFile = file;

        // we need to check how much of the file is written, because ProtobufWriter.write()
        // is NOT atomic and may actually write partial records. That said if the log has
        // valid header we can safely write into it, otherwise we might end up with invalid
        // log files
        if (mFile.exists() && mFile.length() > 0) {
            // A non-empty file is assumed to start with a header, so this appends without writing
            // another one.
            mWriter = new FileWriter(mFile, true);
        }
        else {
            rehup();
        }
    }

    public File getFile() {
        return mFile;
    }

    /**
     * This truncates the file, since FileWriter opens without append, and writes a new header. It
     * holds mLock so concurrent writes wait for the new writer.
     */
    public void rehup() throws IOException {
        mLock.lock();

        try {
            if (mWriter != null) {
                mWriter.flush();

                mWriter.close();
            }

            mWriter = new FileWriter(mFile);

            writeHeader();
        }
        finally {
            mLock.unlock();
        }
    }

    private void writeHeader() throws IOException {
        // Newlines become spaces so each record stays on one line of the file.
        writeRecord(TextFormat.printToString(ProtobufLogging.Header.newBuilder()
                                                      .setVersion(VERSION)
                                                      .setTimestampInMS(System.currentTimeMillis())
                                                      .setTimestampInNS(System.nanoTime())
                                                      .build()).replace('\n', ' '));
    }

    @Override
    protected void _write(KernelEvent event) throws IOException {
        writeRecord(TextFormat.printToString(ProtobufLogWriter.transform(event)).replace('\n', ' '));

        // timestamp will be automatically updated when a new event occurs; that way no background
        // threads are required
    }

    /**
     * Each record is framed as 0x02, a space, the text, 0x03 and a newline, the layout
     * ProtobufTextLogReader.readRecordString parses. The text must not contain 0x03.
     */
    private void writeRecord(String record) throws IOException {
        mWriter.write(0x02);
        mWriter.append(" ");
        mWriter.append(record);
        mWriter.write(0x03);
        mWriter.append("\n");

        mWriter.flush();

        // The modification time is touched on every record, because TimeRotationStrategy compares
        // it with the current time.
        mFile.setLastModified(System.currentTimeMillis());
    }

    @Override
    protected void _close() throws IOException {
        mWriter.close();
    }
}
