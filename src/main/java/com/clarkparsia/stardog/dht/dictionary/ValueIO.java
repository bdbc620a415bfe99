/*
 * Encodes each RDF value as a one-byte type tag followed by fields specific to that tag, and
 * decodes by switching on the tag, so writeValue and readValue must agree on the field order of
 * every tag. URIs may be split into a namespace id from the MappingDictionary plus a local name. A
 * literal's datatype is stored as a built-in byte, as a dictionary id or as the full URI string.
 * Deflated labels carry both lengths in front of the compressed bytes.
 */
package com.clarkparsia.stardog.dht.dictionary;

import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.util.io.ByteOutput;
import com.clarkparsia.stardog.util.io.StringIO;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * Serializes RDF values to bytes and back. Literal labels at or above the
 * threshold are stored deflated.
 */
class ValueIO {

	public static final ValueFactory FACTORY = StardogValueFactory.instance();
	
	private static final StringIO stringIO = StringIO.INSTANCE;
	
	private boolean compressUris;

	private boolean compressLiteralTypes;

	/**
	 * The threshold is compared with the label length in chars, and a label of exactly this length
	 * is compressed.
	 */
	private int compressLiteralThreshold;
	
	enum ValueType {
		URI(1), BNODE(2), LITERAL(3), LANG_LITERAL(4),
		TYPED_LITERAL(5), BUILTIN_TYPED_LITERAL(6), 
		NAMESPACE_COMPRESSED_URI(7), LITERAL_COMPRESSED(8), 
		LANG_LITERAL_COMPRESSED(9), TYPED_LITERAL_COMPRESSED(10), 
		LITERAL_DATATYPE_COMPRESSED(11), ;

		private final int id;

		private ValueType(int id) {
			this.id = id;
		}
	}

	/**
	 * The array is indexed by tag byte and slot 0 is null, so no valid value begins with a zero
	 * byte, which readers can treat as padding.
	 */
	private static final ValueType[] valueTypes = {
		null,
		ValueType.URI,
		ValueType.BNODE,
		ValueType.LITERAL,
		ValueType.LANG_LITERAL,
		ValueType.TYPED_LITERAL,
		ValueType.BUILTIN_TYPED_LITERAL,
		ValueType.NAMESPACE_COMPRESSED_URI,
		ValueType.LITERAL_COMPRESSED,
		ValueType.LANG_LITERAL_COMPRESSED,
		ValueType.TYPED_LITERAL_COMPRESSED,
		ValueType.LITERAL_DATATYPE_COMPRESSED
	};

	static {
		// Class initialization fails if any enum's id differs from its slot in the array, which
		// guards the lookup in readValue.
		for (int i = 1; i < valueTypes.length; i++) {
			if (valueTypes[i].id != i) {
				throw new RuntimeException("Invalid ID for " + valueTypes[i] + " Expected: " + valueTypes[i].id + " Actual: " + i);
			}
		}
	}

	/**
	 * default to true and for a threshold of 2K
	 */
	public ValueIO() {
		this(true, true, 2 * 1024);
	}
	
	public ValueIO(boolean compressUris, boolean compressLiteralTypes,
			int compressLiteralThreshold) {
		this.compressUris = compressUris;
		this.compressLiteralTypes = compressLiteralTypes;
		this.compressLiteralThreshold = compressLiteralThreshold;
	}

	public boolean isCompressURIs() {
		return compressUris;
	}
	
	public boolean isCompressLiteralTypes() {
		return compressLiteralTypes;
	}

	public int getCompressLiteralThreshold() {
		return compressLiteralThreshold;
	}
	
	static ValueType typeOf(int id) {
		// There is no bounds check: ids outside 0..11 throw ArrayIndexOutOfBoundsException, and 0
		// returns null.
		return valueTypes[id];
	}

	Value readValue(ByteBuffer data, MappingDictionary dict) throws IOException {
		byte id = data.get();
		// The tag is a signed byte, so a stored byte above 127 gives a negative index and throws;
		// tag 0 yields null and the switch throws NullPointerException.
		ValueType type = valueTypes[id];

		switch (type) {
		case URI: 
			return FACTORY.createURI(stringIO.read(data));
		case BNODE: 
			return FACTORY.createBNode(stringIO.read(data));
		case NAMESPACE_COMPRESSED_URI: {
			long alloc = data.getLong();
			String localName = stringIO.read(data);
			// The namespace string from the dictionary is joined with the local name, which
			// reverses the split made in writeValue.
			return FACTORY.createURI(dict.getValue(alloc) + localName);
		}
		case LITERAL: 
			return FACTORY.createLiteral(stringIO.readLongString(data));
		case LITERAL_COMPRESSED: 
			return FACTORY.createLiteral(readCompressed(data));
		case LANG_LITERAL: 
			return FACTORY.createLiteral(stringIO.readLongString(data), stringIO.read(data));
		case LANG_LITERAL_COMPRESSED: 
			return FACTORY.createLiteral(readCompressed(data), stringIO.read(data));
		case TYPED_LITERAL:
			return FACTORY.createLiteral(stringIO.readLongString(data), FACTORY.createURI(stringIO.read(data)));
		case TYPED_LITERAL_COMPRESSED:
			return FACTORY.createLiteral(readCompressed(data), FACTORY.createURI(stringIO.read(data)));
		case BUILTIN_TYPED_LITERAL: 
			// A built-in datatype follows the label as a single byte.
			return FACTORY.createLiteral(stringIO.readLongString(data), BuiltinDatatypes.datatype(data.get()));
		case LITERAL_DATATYPE_COMPRESSED: 
			return FACTORY.createLiteral(stringIO.readLongString(data), (URI) dict.getValue(data.getLong()));
		}

		// No valid tag reaches this line, because every case returns.
		return null;
	}

	/**
	 * Serialize a value. When compressing a URI, the namespace id comes from the dictionary:
	 * it is added there if add is true, otherwise only looked up. Returns null when no
	 * id is available for the namespace.
	 */
	ByteOutput writeValue(Value value, MappingDictionary dict, boolean add) throws IOException {
		String stringValue = value.stringValue();
		// Capacity starts at two bytes per char with a floor of 128: a 100-char value starts with
		// 200 bytes.
		ByteOutput bytes = new ByteOutput(Math.max(128, 2 * stringValue.length()));

		if (value instanceof URI) {
			URI u = (URI) value;
			String localName = u.getLocalName();
			// A URI with an empty local name is stored whole, because there is nothing to split
			// off.
			if (compressUris && localName.length() > 0) {
				u = FACTORY.createURI(u.getNamespace());

				// The namespace itself is the dictionary key, so every URI sharing it reuses one
				// id.
				long alloc = (add ?dict.add(u) : dict.getID(u));

				// no id for the namespace
				if (alloc == -3L) {
					return null;
				}

				bytes.writeByte(ValueType.NAMESPACE_COMPRESSED_URI.id);
				bytes.writeLong(alloc);
				stringIO.write(localName, bytes);
			}
			else {
				bytes.writeByte(ValueType.URI.id);
				stringIO.write(stringValue, bytes);
			}
		}
		else if (value instanceof BNode) { 
			bytes.writeByte(ValueType.BNODE.id);
			stringIO.write(stringValue, bytes);
		}
		else {

			Literal literal = (Literal) value;
			String label = literal.getLabel();

			URI dtype = literal.getDatatype();
			if (dtype != null) {
				// Only labels below the threshold keep a compact datatype form; longer ones fall
				// through to the compressed branch.
				if (label.length() < compressLiteralThreshold) {
					Byte builtinId = BuiltinDatatypes.idOf(dtype);

					if (builtinId == null) {
						// not a built-in datatype: store its dictionary id or its full URI
						if (compressLiteralTypes) {
							bytes.writeByte(ValueType.LITERAL_DATATYPE_COMPRESSED.id);
							stringIO.writeLongString(label, bytes);
							// The datatype is added to the dictionary whatever the value of
							// add.
							bytes.writeLong(dict.add(dtype));
						}
						else {
							bytes.writeByte(ValueType.TYPED_LITERAL.id);
							stringIO.writeLongString(label, bytes);
							stringIO.write(dtype.toString(), bytes);
						}
					}
					else {
						bytes.writeByte(ValueType.BUILTIN_TYPED_LITERAL.id);
						stringIO.writeLongString(label, bytes);
						// The built-in id is written after the label, matching the order in which
						// readValue reads them.
						bytes.writeByte(builtinId.byteValue());
					}
				}
				else {
					// big labels are compressed
					bytes.writeByte(ValueType.TYPED_LITERAL_COMPRESSED.id);
					writeCompressed(label, bytes);
					stringIO.write(dtype.stringValue(), bytes);
				}
			}
			else if (literal.getLanguage() != null) {
				if (label.length() < compressLiteralThreshold) {
					bytes.writeByte(ValueType.LANG_LITERAL.id);
					stringIO.writeLongString(label, bytes);
				}
				else {
					bytes.writeByte(ValueType.LANG_LITERAL_COMPRESSED.id);
					writeCompressed(label, bytes);
				}
				// The language comes after the label in both the plain and the compressed form.
				stringIO.write(literal.getLanguage(), bytes);
			}
			else { // only a label
				if (label.length() < compressLiteralThreshold) {
					bytes.writeByte(ValueType.LITERAL.id);
					stringIO.writeLongString(label, bytes);
				}
				else {
					bytes.writeByte(ValueType.LITERAL_COMPRESSED.id);
					writeCompressed(label, bytes);
				}
			}
		}

		return bytes;
	}

	private void writeCompressed(String str, DataOutput out) throws IOException {
		// The label is first encoded with writeLongString, so the deflated bytes are that encoding
		// and not raw chars.
		ByteOutput buffer = new ByteOutput(compressLiteralThreshold);
		stringIO.writeLongString(str, buffer);

		Deflater deflater = new Deflater();
		deflater.setInput(buffer.data, 0, buffer.length);
		deflater.finish();

		ByteOutput compressed = new ByteOutput(compressLiteralThreshold);
		byte[] bytes = new byte[1024];

		// After finish(), deflate is called repeatedly in 1024-byte chunks until all output has
		// been drained.
		while (!deflater.finished()) {
			int numCompressed = deflater.deflate(bytes);
			compressed.write(bytes, 0, numCompressed);
		}
		// end() frees the native zlib resources at once instead of leaving them to finalization.
		deflater.end();

		// The layout is encoded length, compressed length, then the compressed bytes;
		// readCompressed relies on this order to size both arrays.
		out.writeInt(buffer.length);
		out.writeInt(compressed.length);
		out.write(compressed.data, 0, compressed.length);
	}

	private static String readCompressed(ByteBuffer data) throws IOException {
		try {
		int uncompressedLength = data.getInt(); // size of uncompressed byte[] so we can alloc mem
		int compressedLength = data.getInt(); // size of compressed data so we can read it from the data
		
		byte[] bytes = new byte[compressedLength];
		data.get(bytes, 0, bytes.length);

		Inflater inflate = new Inflater();
		try {
		inflate.setInput(bytes);
		byte[] uncompressed = new byte[uncompressedLength];

		// A single inflate call fills the exact-size array; the asserts are checked only when
		// assertions are enabled.
		int inflated = inflate.inflate(uncompressed);
		assert inflated == uncompressed.length;
		assert inflate.finished();

		ByteBuffer uncompressedBytes = ByteBuffer.wrap(uncompressed);

		// The inflated bytes are the writeLongString encoding, so they are decoded with
		// readLongString.
		return stringIO.readLongString(uncompressedBytes);
		} finally {
			inflate.end();
		}
		} catch (DataFormatException e){
			// Corrupt deflate data is reported as an IOException, like any other read failure.
			throw new IOException(e);
		}
		
	}
}
