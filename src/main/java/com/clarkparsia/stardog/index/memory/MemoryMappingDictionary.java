/*
 * Maps RDF values to long ids and back in memory, optionally backed by a file that grows by
 * appending. add hands out sequential ids starting at 1 and appends each value to a list, so an id
 * is also the value's list index; slot 0 holds null so that a zero map result can mean absent. The
 * constructor replays an existing file through add, which reproduces the ids in file order.
 * persist and close rewrite the count at the file start and append only the values added since the
 * last write, using ValueIO's tagged encoding.
 */
package com.clarkparsia.stardog.index.memory;

import com.carrotsearch.hppc.ObjectLongMap;
import com.carrotsearch.hppc.ObjectLongOpenHashMap;
import com.clarkparsia.common.collect.BigArrayList;
import com.clarkparsia.stardog.index.DirectMappingDictionaryBuilder;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.io.mem.MemoryByteWriter;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * <p>An implementation of a dictionary which lives solely in-memory for speed.</p>
 * <p>Uses ObjectLongOpenHashMap under the hood.</p>
 * <p>Note: we do not support deletions yet for this dictionary.</p>
 *
 */
public final class MemoryMappingDictionary implements MappingDictionary {
	/**
	 * Indexed by id: slot 0 holds null and each added value sits at the slot equal to its id.
	 */
	private final BigArrayList<Value> values;
	/**
	 * Reverse lookup; a get result of 0 is read as absent, which is why ids start at 1.
	 */
	private final ObjectLongMap<Value> idsByValue;
	
	private final IOFile file;
	private long nextId = 1;
	/**
	 * Index in values of the first value not yet written to the file; it starts at 1 because slot
	 * 0 is never written.
	 */
	private long persistedSize = nextId;
	/**
	 * Byte offset where the next value is appended; the first 8 bytes hold the value count written
	 * as a long.
	 */
	private long fileEnd = 8;
	
	/**
	 * With no backing file, persist and close write nothing.
	 */
	public MemoryMappingDictionary() {
		this(null);
	}
	
	public MemoryMappingDictionary(IOFile file) {
		this.values = new BigArrayList<Value>();
		this.idsByValue = new ObjectLongOpenHashMap<Value>();
		this.values.add(null); // 0 is reserved for null
		this.file = file;
		// Must run after slot 0 is filled, since load goes through add and each id has to match
		// its slot position.
		load();
	}
	
	private void load() {
		try {
			if (file == null || file.length() == 0) {
				return;
			}
			
			file.setPosition(0);
			long size = file.readLong();
			for (long i = 0; i < size; i++) {
				add(ValueIO.read(file));
			}
			
			// values.size() counts slot 0, so after loading 3 values persistedSize becomes 4, the
			// next slot to write.
			persistedSize = values.size();
			fileEnd = Math.max(file.getPosition(), 8);
			
			assert size == size();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public boolean hasIndex(Value val) {
		// Relies on 0 never being handed out as an id.
		return idsByValue.get(val) != 0;
	}
	
	public boolean hasValue(long index) {
		// Slot 0 is null, so id 0 reports false.
		return index < values.size() && values.get(index) != null;
	}
	
	@Override
	public long add(Value value) {
		Preconditions.checkNotNull(value);
		
		long id = 0;
		// Lookup and insert share one lock so two threads adding the same value get the same id
		// and ids stay in step with slot positions.
		synchronized(this) {
			id = idsByValue.get(value);
			if (id == 0) {
				id = nextId++;
				idsByValue.put(value, id);
				values.add(value);
			}
		}
		
		return id;
	}

	@Override
	public long getID(Value value) {
		Preconditions.checkNotNull(value);
		
		synchronized(this) {
			long id = idsByValue.get(value);
			
			// Absent values give -3 rather than 0.
			return id == 0 ? -3L : id;
		}
	}
	
	@Override
	public Value getValue(long id) {
		if (id >= 0 && id < values.size()) {
			return values.get(id);
		}
		
		return null;
	}
	
	@Override
	public long size() {
		// Equals values.size() minus the null slot 0.
		return idsByValue.size();
	}

	@Override
	public Iterator<Value> iterator() {
		Iterator<Value> iter = values.iterator();
		iter.next();  //skip the 0 ID
		
		return iter;
	}
	
	@Override
	public void persist() throws IOException {
		// Nothing new to write once persistedSize is past the last id, e.g. size 3 with
		// persistedSize 4.
		if (file == null || persistedSize > size()) {
			return;
		}
		
		IOFile tmp = null;
		// writeTo advances both fields as it goes, so their values are kept here to restore if the
		// write fails.
		final long persisted = persistedSize, end = fileEnd;
		try {
			// write out index and swap in the new one
			Directory dir = file.getDirectory();
			String tmpName = "." + file.getName();
			
			// copy the current file, modify the copy and move it back
			if (dir.fileExists(file.getName())) {
				// The copy keeps the bytes already on disk, so writeTo only appends the new values
				// after fileEnd.
				dir.copyFile(file.getName(), tmpName);
			}
			
			tmp = dir.getFile(tmpName, IOFile.Mode.READ_WRITE);
			writeTo(tmp);
			
			// The file is replaced by the copy only after writeTo returned without error.
			dir.moveFile(tmpName, file.getName());
		}
		catch (IOException e) {
			// The original file did not take the new values, so the next persist writes them again.
			persistedSize = persisted;
			fileEnd = end;
			throw e;
		}
		finally {
			Closeables.closeQuietly(tmp);
		}
	}
	
	private void writeTo(IOFile file) throws IOException {
		long size = size();
		
		file.setPosition(0);
		// The count at offset 0 is rewritten with the new total each time, while values are only
		// appended.
		file.writeLong(size);
		file.setPosition(fileEnd);
		
		// Uses <= because ids run from 1 to size; e.g. persistedSize 4 and size 6 writes slots 4,
		// 5 and 6.
		while(persistedSize <= size) {
			Value x = values.get(persistedSize++);
			
			ValueIO.write(x, file);
		}
		
		fileEnd = file.getPosition();
		file.flush();
	}
	
	@Override
	public void close() throws IOException {
		// Pending values reach the file before it is closed.
		persist();
		
		if (file != null) {
			file.close();
		}
	}
	
	public final static class Builder extends DirectMappingDictionaryBuilder<MemoryMappingDictionary> {
		public Builder(IOFile file) {
			super(new MemoryMappingDictionary(file));
		}
	}
	
	public static class ValueIO {
		private static final ValueFactory valueFactory = StardogValueFactory.instance();
		
		/**
		 * Produces bytes in the same tagged format used in the file, which from(byte[]) reads
		 * back.
		 */
		public static byte[] from(Value x) throws IOException {
			MemoryByteWriter writer = new MemoryByteWriter();
			ValueIO.write(x, writer);
			
			return writer.toArray();
		}
		
		public static Value from(byte[] arr) throws IOException {
			return read(new MemoryByteReader(arr));
		}
		
		public static Value read(ByteReader reader) throws IOException {
			// The tag byte chooses the value kind and how many strings follow, matching the write
			// methods below; an unknown tag yields null.
			byte type = reader.readByte();
			
			Value x = null;
			
			if (type == 0) {
				x = valueFactory.createURI(reader.readString());
			}
			else if (type == 1) {
				x = valueFactory.createBNode(reader.readString());
			}
			else if (type == 4) {
				x = valueFactory.createLiteral(reader.readString(), valueFactory.createURI(reader.readString()));
			}
			else if (type == 8) {
				x = valueFactory.createLiteral(reader.readString(), reader.readString());
			}
			else if (type == 2) {
				x = valueFactory.createLiteral(reader.readString());
			}
			
			return x;
		}
		
		public static void write(Value x, ByteWriter writer) throws IOException {
			if (x instanceof URI) {
				writeUri((URI) x, writer);
			}
			else if (x instanceof BNode) {
				writeBNode((BNode) x, writer);
			}
			else {
				// Anything that is neither URI nor BNode is cast to Literal.
				writeLiteral((Literal) x, writer);
			}
		}
		
		private static void writeUri(URI x, ByteWriter writer) throws IOException {
			writer.writeByte((byte) 0);
			writer.writeString(x.stringValue());
		}
		
		private static void writeBNode(BNode x, ByteWriter writer) throws IOException {
			writer.writeByte((byte) 1);
			writer.writeString(x.getID());
		}
		
		private static void writeLiteral(Literal x, ByteWriter writer) throws IOException {
			// Datatype is checked first, so a literal with both a datatype and a language gets tag
			// 4 and its language is not stored.
			if (x.getDatatype() != null) {
				writer.writeByte((byte) 4);
				writer.writeString(x.getLabel());
				writer.writeString(x.getDatatype().stringValue());
			}
			else if (x.getLanguage() != null) {
				writer.writeByte((byte) 8);
				writer.writeString(x.getLabel());
				writer.writeString(x.getLanguage());
			}
			else {
				writer.writeByte((byte) 2);
				writer.writeString(x.getLabel());
			}
		}
	}
}
