/*
 * Holds and serializes the metadata stored beside an index: a metadata format version, an index
 * format version and a set of options. The static read methods take a file or stream and dispatch
 * on a leading int to a decoder for format 1, 2 or 3. The two older formats are rebuilt into
 * options field by field, while format 3 stores the options as one serialized block. The write
 * method always emits format 3, so reading an older file and writing it back upgrades it. Reading
 * from a file also sets the home option to that file's directory.
 */
package com.clarkparsia.stardog.index.io;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.disk.store.DiskOptions;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskFile;
import com.clarkparsia.stardog.io.disk.MMapFile;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.io.mem.MemoryByteWriter;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexMetadata {

	private static final Logger logger = LoggerFactory.getLogger(IndexMetadata.class);

	/**
	 * Format produced by write and decoded by readV3; an instance whose metadataVersion is below
	 * this came from readV1 or readV2.
	 */
	public static final int METADATA_VERSION = 3;

	/**
	 * Bit mask tested against the format 2 flags long; for example flags 3 has this bit set, so
	 * the index is marked searchable.
	 */
	@Deprecated
	public static final long SEARCHABLE = 2;

	/**
	 * Starts empty, so the no-argument constructor yields an instance with no name or type; the
	 * other constructors replace it.
	 */
	private Metadata options = Metadata.create();

	private final long metadataVersion;
	private final long indexFormatVersion;

	/**
	 * Unlike the other constructors, this one skips the name check.
	 */
	public IndexMetadata() {
		this.metadataVersion = METADATA_VERSION;
		indexFormatVersion = 0;
	}

	public IndexMetadata(long indexFormatVersion, Metadata options) {
		this(METADATA_VERSION, indexFormatVersion, options);
	}

	/**
	 * Throws NullPointerException when the options carry no name; the metadata version is passed
	 * in so each decoder can record which format it read.
	 */
	private IndexMetadata(long metadataVersion, long indexFormatVersion, Metadata options) {
		Preconditions.checkNotNull(IndexOptions.name(options), "The name of an index cannot be null");
		this.metadataVersion = metadataVersion;
		this.indexFormatVersion = indexFormatVersion;

		this.options = options;
	}

	public Metadata getOptions() {
		return options;
	}

	public boolean isMemory() {
		return IndexOptions.isMemory(options);
	}

	public boolean isDisk() {
		return IndexOptions.isDisk(options);
	}

	public boolean isSearchable() {
		return options.is(DatabaseOptions.SEARCHABLE);
	}

	public String getName() {
		return IndexOptions.name(options);
	}

	public long getMetadataVersion() {
		return metadataVersion;
	}

	public long getIndexFormatVersion() {
		return indexFormatVersion;
	}

	public static IndexMetadata read(final File metadataFile) throws IOException {
		if (!metadataFile.exists()) {
			// no metadata file found, return default metadata.  consumers of this method are responsible
			// for handling metadata without a name or without any index type option.
			return new IndexMetadata();
		}
		IndexMetadata res = IndexMetadata.read(new FileInputStream(metadataFile));

		// Home comes from where the file sits, not from its contents, so a copied or moved index
		// points at its new directory once read.
		res.options.set(IndexOptions.HOME, metadataFile.getParentFile());

		return res;
	}

	public static IndexMetadata read(final InputStream inputStream) throws IOException {
		// The whole stream is buffered and then closed here, so the caller must not reuse it.
		byte[] bytes = ByteStreams.toByteArray(inputStream);

		inputStream.close();

		ByteBuffer buffer = ByteBuffer.wrap(bytes);

		// ByteBuffer reads big-endian by default, so bytes 00 00 00 03 give version 3 and select
		// readV3.
		int version = buffer.getInt();

		switch (version) {
			case 1:	return readV1(buffer);
			case 2: return readV2(buffer);
			case 3: return readV3(buffer);
			default: throw new IOException("Unknown or unsupported metadata file format: " + version);
		}
	}

	/**
	 * Layout: type byte, format version long, then optional trailing bytes. Type 0x00 maps to
	 * memory defaults and 0x02 to disk defaults; any other type fails.
	 */
	private static IndexMetadata readV1(final ByteBuffer buffer) throws IOException {
		byte type = buffer.get();
		long formatVersion = buffer.getLong();

		byte[] remaining = new byte[buffer.remaining()];

		buffer.get(remaining);

		// An empty tail counts as sync on, as does a zero first byte; any nonzero first byte turns
		// sync off.
		boolean sync = remaining.length == 0 || remaining[0] == 0x00;

		if (!(type == 0x00 || type == 0x02)) {
			throw new IOException("Unknown index marker: " + type);
		}

		Metadata options = MetaProperties.defaults(type == 0x00 ? MetaProperties.memoryProperties() : MetaProperties.diskProperties());

		options.set(IndexOptions.PERSIST, true);

		if (type == 0x00) {
			options.set(IndexOptions.SYNC, sync);
		}
		else {
			// Format 1 stored no disk geometry, so fixed page and file sizes are filled in.
			final int pageSize = 8192;
			final long fileSize = 33554432; // 32MB
			options.set(DiskOptions.PAGESIZE, pageSize);
			options.set(DiskOptions.FILESIZE, fileSize);
		}

		// Records metadata version 1 so IndexIO.readIndex sees it as older than METADATA_VERSION
		// and rewrites the file.
		return new IndexMetadata(1, formatVersion, options);
	}

	/**
	 * Layout: type byte, format version long, name length int, UTF-8 name, flags long, then a tail
	 * holding the sync flag for memory indexes or disk settings for disk indexes.
	 */
	private static IndexMetadata readV2(final ByteBuffer buffer) throws IOException {
		byte indexType = buffer.get();

		long indexFormatVersion = buffer.getLong();

		if (!(indexType == 0x00 || indexType == 0x02)) {
			throw new IOException("Unknown index marker: " + indexType);
		}

		// A negative length throws NegativeArraySizeException, and one longer than the bytes left
		// throws BufferUnderflowException.
		int nameLength = buffer.getInt();

		byte[] nameBytes = new byte[nameLength];

		buffer.get(nameBytes);

		String name = new String(nameBytes, Charsets.UTF_8);

		long flags = buffer.getLong();

		Metadata options = indexType == 0x00
			? Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory)
			: Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);

		options.set(DatabaseOptions.NAME, name);

		// the old persist flag is ignored because its value is always expected to be true, so, well, there you go.
		options.set(IndexOptions.PERSIST, true);

		if ((flags & SEARCHABLE) == SEARCHABLE) {
			options.set(DatabaseOptions.SEARCHABLE, true);
		}

		byte[] remaining = new byte[buffer.remaining()];

		buffer.get(remaining);

		boolean sync = remaining.length == 0 || remaining[0] == 0x00;

		if (indexType == 0x00) {
			options.set(IndexOptions.SYNC, sync);
		}
		else {
			// Disk tail order: page size int, file size int, dictionary byte, one skipped byte,
			// file factory byte, stats byte.
			MemoryByteReader reader = new MemoryByteReader(remaining);

			int pageSize = reader.readInt();
			// File size is stored as an int in this format, so it cannot exceed Integer.MAX_VALUE
			// before being widened to long.
			long fileSize = reader.readInt();
			byte dict = reader.readByte();
			/* reserved byte */ reader.readByte();
			byte type = reader.readByte();
			byte stats = reader.readByte();

			options.set(DiskOptions.PAGESIZE, pageSize);
			options.set(DiskOptions.FILESIZE, fileSize);
			options.set(DiskOptions.STATS_TYPE, stats);
			options.set(DiskOptions.FILE_FACTORY, type);
			options.set(DiskOptions.DICTIONARY_TYPE, dict);
		}

		return new IndexMetadata(2, indexFormatVersion, options);
	}

	/**
	 * Maps 0x01 to memory-mapped files and every other byte, including 0x00, to channel files, so
	 * an unknown code falls back instead of failing.
	 */
	public static DiskFile.Factory toFileFactory(byte type) {
		DiskFile.Factory factory = null;

		switch (type) {
			case 0x00: factory = new ChannelFile.Factory(); break;
			case 0x01: factory = new MMapFile.Factory(); break;
			default: factory = new ChannelFile.Factory(); break;
		}

		return factory;
	}

	private static IndexMetadata readV3(ByteBuffer buffer) throws IOException {
		long indexFormatVersion = buffer.getLong();

		// Copies from the current position to the limit of the backing array, which lines up
		// because read wraps a whole array starting at offset zero.
		final byte[] remaining = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());

		final MemoryByteReader reader = new MemoryByteReader(remaining);

		Metadata options = MetadataIO.readBytes(reader);

		return new IndexMetadata(METADATA_VERSION, indexFormatVersion, options);
	}

	/**
	 * Always writes format 3 whatever metadataVersion holds; the stream is flushed and closed even
	 * when the write fails, so the caller hands it over.
	 */
	public void write(final OutputStream outputStream) throws IOException {
		MemoryByteWriter out = new MemoryByteWriter();

		// first write the version number of the metadata format
		out.writeInt(METADATA_VERSION);

		// next write the index format version
		out.writeLong(indexFormatVersion);

		MetadataIO.writeBytes(options, out);

		try {
			outputStream.write(out.toArray());
		}
		finally {
			outputStream.flush();
			outputStream.close();
		}
	}

	@Override
	public String toString() {
		// Renders a two-column table without headers: name, metadata version and format version
		// first, then one row per option.
		StringWriter out = new StringWriter();

		DataExporter exporter = new TextTableExporter(out);
		Column prop = new StringColumn("Property");
		prop.setWidth(20);
		Column value = new StringColumn("Value");
		value.setWidth(25);
		exporter.addColumns(new Column[] { prop, value });
		exporter.getOptions().setPrintHeaders(false);
		exporter.startExporting();

		exporter.addRow(new Object[] { "Name", getName() });
		exporter.addRow(new Object[] { "Version", getMetadataVersion() });
		exporter.addRow(new Object[] { "Format Version", getIndexFormatVersion() });

		for (MetaProperty option : getOptions()) {
			exporter.addRow(new Object[] { option.toString(), getOptions().get(option) });
		}
		exporter.finishExporting();

		return out.toString();
	}

	public static void main(String args[]) throws Exception {
		// Prints the metadata of a file at a fixed relative path to standard error.
		File meta = new File("test/data/currentDiskDb/index.metadata");

		System.err.println(IndexMetadata.read(meta).toString());
	}
}
