package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.io.mem.MemoryByteWriter;
import com.clarkparsia.stardog.logging.FileLogWriter;
import com.clarkparsia.stardog.logging.impl.AbstractLogWriter;
import com.clarkparsia.stardog.metadata.ByteIO;
import com.clarkparsia.stardog.snarl.shared.io.impl.OutputStreamProtobufWriter;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ProtobufLogWriter extends AbstractLogWriter implements FileLogWriter {

    // If you change the version of the protobuffer log format, make sure any new log reader can always read older logs correctly,
    // preferably by having the log reader just dispatch to a version-specific log reader class based on the format version
    public static final int VERSION = 1;

    private final File mFile;

    private OutputStream mStream;
    private OutputStreamProtobufWriter mWriter;

    public ProtobufLogWriter(File file) throws IOException {
        mFile = file;

        // we need to check how much of the file is written, because ProtobufWriter.write()
        // is NOT atomic and may actually write partial records. That said if the log has
        // valid header we can safely write into it, otherwise we might end up with invalid
        // log files
        if (mFile.exists() && mFile.length() > 0) {
            // A non-empty file is assumed to begin with a header already, so the stream appends
            // without writing another one.
            mStream = new FileOutputStream(mFile, true);
            mWriter = new OutputStreamProtobufWriter(mStream);
        }
        else {
            // mStream is still null here, so rehup only truncates the file and writes a fresh
            // header.
            rehup();
        }
    }

    public File getFile() {
        return mFile;
    }

    @Override
    protected void _write(KernelEvent event) throws IOException {
        mWriter.write(transform(event));
        mStream.flush();

        // timestamp will be automatically updated when a new event occurs; that way no background
        // threads are required
    }

    @Override
    protected void _close() throws IOException {
        mStream.close();
    }

    /**
     * This truncates the file, since FileOutputStream opens without append, and restarts it with a
     * new header. It holds mLock so concurrent writes wait instead of reaching the old or
     * half-built writer.
     */
    public void rehup() throws IOException {
        mLock.lock();

        try {
            if (mStream != null) {
                mStream.flush();

                mStream.close();
            }

            mStream = new FileOutputStream(mFile);
            mWriter = new OutputStreamProtobufWriter(mStream);

            writeHeader();
        }
        finally {
            mLock.unlock();
        }
    }

    private void writeHeader() throws IOException {
        mWriter.write(ProtobufLogging.Header.newBuilder()
                                                          .setVersion(ProtobufLogWriter.VERSION)
                                                          .setTimestampInMS(System.currentTimeMillis())
                                                          .setTimestampInNS(System.nanoTime())
                                                          .build());
    }

    /**
     * The type is stored as its enum ordinal and flags as a bitmask keyed by ordinal. For example,
     * flags with ordinals 0 and 2 give 5. Adding enum constants only at the end keeps old logs
     * readable. User and IP must be non-null, because protobuf builder setters reject null.
     */
    static ProtobufLogging.KernelEvent transform(KernelEvent<?> event) throws IOException {
        final ProtobufLogging.KernelEvent.Builder builder = ProtobufLogging.KernelEvent.newBuilder()
                                                                                  .setType(event.getType().ordinal())
                                                                                  .setUser(event.getUser())
                                                                                  .setIp(event.getIP())
                                                                                  .setTimestamp(event.getTimestamp());

        if (event.getValue() != null) {
            ByteIO io = ByteIO.getGeneric();

            MemoryByteWriter writer = new MemoryByteWriter();

            io.write(event.getValue(), writer);

            builder.setValue(ByteString.copyFrom(writer.toArray()));
        }

        // An int holds 32 bits, so only Flags ordinals 0 to 31 get distinct bits.
        int flags = 0;

        for (KernelEvent.Flags flag : event.getFlags()) {
            flags |= 1 << flag.ordinal();
        }

        builder.setFlags(flags);

        return builder.build();
    }
}
