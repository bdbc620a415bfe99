package com.clarkparsia.stardog.metadata;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Persistable;
import com.clarkparsia.stardog.io.impl.ByteReaderInputStream;
import com.clarkparsia.stardog.io.impl.ByteWriterOutputStream;
import com.clarkparsia.stardog.util.DateTime;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * <p>Abstract class for reading and writing typed objects using a {@link ByteReader} and {@link ByteWriter}</p>
 *
 * @param <T> the type handled by this IO
 */
public abstract class ByteIO<T> {
	/**
	 * The class to type code map for each supported type
	 */
	private static final Map<Class<?>, Integer> typeCodes = Maps.newLinkedHashMap();

	static {
		typeCodes.put(Integer.class, 1);
		typeCodes.put(Boolean.class, 2);
		typeCodes.put(Double.class, 4);
		typeCodes.put(Short.class, 8);
		typeCodes.put(Long.class, 16);
		typeCodes.put(Float.class, 32);
		typeCodes.put(Byte.class, 64);
		typeCodes.put(String.class, 128);
		typeCodes.put(Date.class, 256);
		typeCodes.put(DateTime.class, 5092);
		typeCodes.put(Persistable.class, 512);
		typeCodes.put(File.class, 1024);
		typeCodes.put(Serializable.class, 2048);
	}

	/**
	 * Write the object in the byte writer
	 *
	 * @param object the object to write
	 * @param w the writer to write it to
	 * @throws IOException
	 */
	public abstract void write(T object, ByteWriter w) throws IOException;

	/**
	 * Read and return an object from the byte reader
	 *
	 * @param r the reader
	 * @return the read object
	 * @throws IOException
	 */
	public abstract T read(ByteReader r) throws IOException;

	private static final ByteIO<Object> genericIO = new ByteIO<Object>() {
		@Override
		public void write(final Object object, final ByteWriter w) throws IOException {
			boolean found = false;
			for (Class<?> cls : typeCodes.keySet()) {
				if (cls.isInstance(object)) {
					found = true;

					w.writeInt(typeCodes.get(cls));

					switch (typeCodes.get(cls)) {
						case 1:
							w.writeInt((Integer) object);
							break;
						case 2:
							w.writeByte((byte) ((Boolean) object ? 1 : 0));
							break;
						case 4:
							w.writeDouble((Double) object);
							break;
						case 8:
							w.writeShort((Short) object);
							break;
						case 16:
							w.writeLong((Long) object);
							break;
						case 32:
							w.writeFloat((Float) object);
							break;
						case 64:
							w.writeByte((Byte) object);
							break;
						case 128:
							w.writeString((String) object);
							break;
						case 256:
							w.writeLong(((Date) object).getTime());
							break;
						case 5092:
							w.writeLong(((DateTime) object).getTime());
							break;
						case 512:
							w.writeString(object.getClass().getName());
							((Persistable) object).write(w);
							break;
						case 1024:
							w.writeString(((File) object).getAbsolutePath());
							break;
						case 2048:
							final ObjectOutputStream objectOut = new ObjectOutputStream(new ByteWriterOutputStream(w));

							objectOut.writeObject(object);
							objectOut.flush();
							objectOut.close();
							break;
					}

					break;
				}
			}

			if (!found) {
				throw new IOException("Unsupported class type for Option value persistence: " + object.getClass()); 
			}
		}

		@Override
		public Object read(final ByteReader r) throws IOException {
			int typeCode = r.readInt();
			
			switch (typeCode) {
				case 1: 
					return r.readInt();
				case 2: 
					return r.readByte() == 1;
				case 4:
					return r.readDouble();
				case 8: 
					return r.readShort();
				case 16: 
					return r.readLong();
				case 32: 
					return r.readFloat();
				case 64: 
					return r.readByte();
				case 128: 
					return r.readString();
				case 256: 
					return new Date(r.readLong());
				case 5092: 
					return new DateTime(r.readLong());
				case 512:
					try {
						Persistable obj = Class.forName(r.readString()).asSubclass(Persistable.class).newInstance();
						
						obj.read(r);
						
						return obj;
					}
					catch (IOException io) {
						throw io;
					}
					catch (Exception e) {
						throw new IOException(e.getMessage());
					}
				case 1024:
					return new File(r.readString());
				case 2048:
					try {
						return new ObjectInputStream(new ByteReaderInputStream(r)) {
							@Override
							protected Class<?> resolveClass(final ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
								// option values are the JDK's, the RDF model's, Guava's or this program's classes;
								// no other class is read
								final String aName = theDesc.getName().replaceFirst("^\\[+L", "");
								if (!aName.startsWith("[") && !aName.matches("(java|org\\.openrdf|com\\.google\\.common|com\\.clarkparsia)\\..*")) {
									throw new InvalidClassException(theDesc.getName(), "not an option value class");
								}
								return super.resolveClass(theDesc);
							}
						}.readObject();
					} 
					catch (ClassNotFoundException e) {
						throw new IOException(e.getMessage());
					}
			}

			return null;
		}	
	};

	/**
	 * Return a generic ByteIO implementation for use when serializing unknown types of data
	 * 
	 * @return the generic ByteIO implementation
	 */
	public static ByteIO<Object> getGeneric() {
		return genericIO;
	}
}
