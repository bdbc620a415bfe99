package com.clarkparsia.stardog.metadata;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.util.DateTime;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * A TextIO supports conversions between an object and its string representation.  Instances of this class are available
 * for a given class by calling {@link #forClass(Class)}, and for lists and sets of a given class by calling
 * {@link #forList(Class)} and {@link #forSet(Class)}.
 *
 * @param <T> the type for this TextIO
 */
public abstract class TextIO<T> {

	/**
	 * Lookup is by exact class. Enum readers are added here on first request by forClass.
	 */
	private static final Map<Class<?>, TextIO<?>> readersByClass = Maps.newHashMap();

	/**
	 * One cached collection reader per element type: ordered readers in listReaders, unordered
	 * ones in setReaders.
	 */
	private static final Map<Class<?>, TextIO<Collection<?>>> listReaders = Maps.newHashMap();
	private static final Map<Class<?>, TextIO<Collection<?>>> setReaders = Maps.newHashMap();

	private static class BooleanTextIO extends TextIO<Boolean> {
		@Override
		public Boolean _read(final String val) {
			// Only true/yes/false/no are accepted, in any case. Text such as "1" or "on" throws.
			if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")) {
				return true;
			}
			else if (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("no")) {
				return false;
			}

			throw new IllegalArgumentException("Invalid boolean value: " + val);
		}
	}

	/**
	 * The numeric readers throw NumberFormatException on malformed or out-of-range text, e.g.
	 * "128" for Byte.
	 */
	private static class ByteTextIO extends TextIO<Byte> {
		@Override
		public Byte _read(final String val) {
			return Byte.valueOf(val);
		}
	}


	private static class ShortTextIO extends TextIO<Short> {
		@Override
		public Short _read(final String val) {
			return Short.valueOf(val);
		}
	}

	private static class IntegerTextIO extends TextIO<Integer> {
		@Override
		public Integer _read(final String val) {
			return Integer.valueOf(val);
		}
	}

	private static class LongTextIO extends TextIO<Long> {
		@Override
		public Long _read(final String val) {
			return Long.valueOf(val);
		}
	}

	private static class FloatTextIO extends TextIO<Float> {
		@Override
		public Float _read(final String val) {
			return Float.valueOf(val);
		}
	}

	private static class DoubleTextIO extends TextIO<Double> {
		@Override
		public Double _read(final String val) {
			return Double.valueOf(val);
		}
	}

	private static class StringTextIO extends TextIO<String> {
		@Override
		public String _read(final String val) {
			return val;
		}
	}

	private static class DateTimeTextIO extends TextIO<DateTime> {
		@Override
		public DateTime _read(final String val) {
			return DateTime.valueOf(val);
		}
	}

	private static class FileTextIO extends TextIO<File> {
		@Override
		public File _read(final String val) {
			return new File(val);
		}

		@Override
		public String _write(final File val) {
			// Writes the absolute form, so a relative path read in comes back out resolved against
			// the working directory.
			return val.getAbsolutePath();
		}
	}

	private static class UriTextIO extends TextIO<URI> {
		@Override
		public URI _read(final String val) {
			// "default" and "*" are reserved words for the Contexts constants, and _write maps
			// them back so they round trip. Any other text is parsed as a URI.
			if (val.equals("default")) {
				return Contexts.DEFAULT;
			}
			else if (val.equals("*")) {
				return Contexts.ALL;
			}
			else {
				return Values.uri(val);
			}
		}

		@Override
		public String _write(URI pVal) {
			if (pVal.equals(Contexts.DEFAULT)) {
				return "default";
			}
			else if (pVal.equals(Contexts.ALL)) {
				return "*";
			}
			else {
				return pVal.toString();
			}
		}
	}

	private static class NamespaceTextIO extends TextIO<Namespace> {
		@Override
		public Namespace _read(final String val) {
			final String[] toks = val.split("=");

			if (toks.length == 2) {
				return Values.namespace(toks[0], toks[1]);
			}

			throw new IllegalArgumentException("Not a valid prefix definition: " + val);
		}

		@Override
		public String _write(final Namespace pVal) {
			return pVal.getPrefix() + "=" + pVal.getName();
		}
	}

	private static class EnumTextIO<T extends Enum<T>> extends TextIO<T> {
		private final Class<T> enumClass;

		private EnumTextIO(Class<T> pEnumClass) {
			enumClass = pEnumClass;
		}

		@Override
		public T _read(final String val) {
			// Case-insensitive match on constant names, so "red" and "RED" read the same constant.
			for (T e : enumClass.getEnumConstants()) {
				if (e.name().equalsIgnoreCase(val)) {
					return e;
				}
			}

			throw new IllegalArgumentException("The value '" + val + "' is not a valid enumeration for "
			                                   + enumClass.getName());
		}
	}

	private static class CollectionTextIO<T> extends TextIO<Collection<T>> {
		private final TextIO<T> elementIO;
		private final boolean ordered;

		protected CollectionTextIO(TextIO<T> pElementIO, boolean pOrdered) {
			super();
			elementIO = pElementIO;
			ordered = pOrdered;
		}

		@Override
		public Collection<T> read(final String val) {
			// An empty collection writes as "", so "" reads back as an empty collection, not null.
			return val.equals("") ? (ordered ? Lists.<T>newArrayList() : Sets.<T>newHashSet()) : _read(val);
		}

		@Override
		public Collection<T> _read(final String val) {
			// An ordered read keeps order and duplicates. An unordered read drops both.
			final Collection<T> ret = ordered ? Lists.<T>newArrayList() : Sets.<T>newHashSet();

			// Tokens are trimmed and passed through read(), so an empty middle token as in "a,,b"
			// adds a null element.
			for (String tok : val.split(",")) {
				ret.add(elementIO.read(tok.trim()));
			}

			return ret;
		}

		@Override
		public String _write(Collection<T> pVal) {
			// Read trims each token, so the spaces around the separator do not survive a round
			// trip.
			return Joiner.on(" , ").join(Iterables.transform(pVal, new Function<T, String>() {
				@Override
				public String apply(T pInput) {
					return elementIO.write(pInput);
				}
			}));
		}
	}

	/**
	 * Write the given value to a string
	 *
	 * @param val the value to write
	 * @return the string form of the value, or the empty string if the value is null
	 */
	public String write(T val) {
		// Null writes as "", and read turns "" back into null, so null round trips.
		return val == null ? "" : _write(val);
	}

	/**
	 * Write the given value to a string
	 *
	 * @param val the value to write
	 * @return the string form of the value
	 */
	protected String _write(T val) {
		return val.toString();
	}

	/**
	 * Read the string value into the type value.
	 *
	 * @param val the string value to read
	 * @return the converted representation, or null if the string is empty
	 */
	public T read(final String val) {
		// The value must not be null. Calling equals on it throws NullPointerException.
		return val.equals("") ? null : _read(val);
	}

	/**
	 * Read the string value into the type value, the string is guaranteed to not be null or empty.
	 *
	 * @param val the string value to read
	 * @return the converted representation
	 */
	protected abstract T _read(final String val);

	/**
	 * Get a reader for the specified class.  Readers for enum types are created and registered on first request.
	 *
	 * @param c the type of value to read
	 * @param <T> the expected value type read by the reader
	 * @return a reader for that type or null
	 */
	public static <T> TextIO<T> forClass(final Class<T> c) {
		// Returns null for a non-enum class that is not registered. Subclasses of a registered
		// class are not matched.
		TextIO<T> reader = (TextIO<T>) readersByClass.get(c);

		if (reader == null && c.isEnum()) {
			@SuppressWarnings({"unchecked"})
			final Class<? extends Enum> enumClass = (Class<? extends Enum>) c;

			@SuppressWarnings({"unchecked"})

			EnumTextIO<? extends Enum> eio = new EnumTextIO(enumClass);

			// Cached so later requests for the same enum reuse this reader.
			readersByClass.put(c, eio);
			reader = (TextIO<T>) eio;
		}

		return reader;
	}

	/**
	 * Get a reader for collections of the specified class.  The order of elements read in will be preserved
	 *
	 * @param elementType the type of the value to read
	 * @param <T> the expected value type for elements in the set
	 * @return a reader for the collection or null
	 */
	public static <T> TextIO<Collection<T>> forList(Class<T> elementType) {
		return collectionFor(elementType, true);
	}

	/**
	 * Get a reader for collections of the specified class.  The elements in the collection will not have an ordering.
	 *
	 * @param elementType the type of the value to read
	 * @param <T> the expected value type for elements in the set
	 * @return a reader for the collection or null
	 */
	public static <T> TextIO<Collection<T>> forSet(Class<T> elementType) {
		return collectionFor(elementType, false);
	}

	// helper method for retrieving the appropriate TextIO for the specification of { elementType, ordered }
	private static <T> TextIO<Collection<T>> collectionFor(Class<T> elementType, boolean pOrdered) {
		Map<Class<?>, TextIO<Collection<?>>> map = pOrdered ? listReaders : setReaders;

		// Cast through the raw type because the generic collection types are not directly
		// convertible.
		TextIO<Collection<T>> reader = (TextIO<Collection<T>>) (TextIO) map.get(elementType);

		if (reader == null) {
			// Element readers come from forClass, so enum readers are created on first request.
			TextIO<T> tio = forClass(elementType);
			if (tio == null) {
				return null;
			}
			reader = new CollectionTextIO<T>(tio, pOrdered);

			map.put(elementType, (TextIO<Collection<?>>) (TextIO) reader);
		}

		return reader;
	}

	static {
		// Built-in readers registered once, at class initialization.
		readersByClass.put(Boolean.class, new BooleanTextIO());
		readersByClass.put(Byte.class, new ByteTextIO());
		readersByClass.put(Short.class, new ShortTextIO());
		readersByClass.put(Integer.class, new IntegerTextIO());
		readersByClass.put(Long.class, new LongTextIO());
		readersByClass.put(Float.class, new FloatTextIO());
		readersByClass.put(Double.class, new DoubleTextIO());
		readersByClass.put(String.class, new StringTextIO());
		readersByClass.put(File.class, new FileTextIO());
		readersByClass.put(URI.class, new UriTextIO());
		readersByClass.put(DateTime.class, new DateTimeTextIO());
		readersByClass.put(Namespace.class, new NamespaceTextIO());
	}
}
