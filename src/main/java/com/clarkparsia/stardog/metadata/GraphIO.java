package com.clarkparsia.stardog.metadata;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.util.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Abstract class for reading and writing typed objects using a {@link org.openrdf.model.Graph}</p>
 *
 * @param <T> the type handled by this IO
 */
public abstract class GraphIO<T> {
	/**
	 * The map of classes to GraphIOs for handling writing and reading
	 */
	private static final Map<Class<?>, GraphIO<?>> ioByClass = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> listIOs = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> setIOs = Maps.newHashMap();

	static {
		register(Boolean.class, XMLSchema.BOOLEAN);
		register(Byte.class, XMLSchema.BYTE);
		register(Short.class, XMLSchema.SHORT);
		register(Integer.class, XMLSchema.INT);
		register(Long.class, XMLSchema.LONG);
		register(Float.class, XMLSchema.FLOAT);
		register(Double.class, XMLSchema.DOUBLE);
		register(String.class, XMLSchema.STRING);
		register(DateTime.class, XMLSchema.DATETIME);
		ioByClass.put(URI.class, new UriIO());
		ioByClass.put(Namespace.class, new NamespaceIO());
	}

	/**
	 * Write the given object and return the resulting value
	 *
	 * @param object the object to write
	 * @param g a graph that might be used to introduce new edges
	 * @return the value object resulting from the write
	 */
	public abstract Value write(T object, Graph g);

	/**
	 * Read and return an object from the given value.  The given value may represent a collection such as an RDF list or Java list in which case
	 * there might be multiple properties in the given graph that get translated into a single object.
	 *
	 * @param o the value to read
	 * @param g the graph containing the information being read.  If the value refers to a Blank Node graph details have to be looked up
	 *          using this graph
	 * @return the object created
	 */
	public abstract T read(Value o, Graph g);

	/**
	 * Register a class to use the given datatype for literals
	 *
	 * @param cls the class to register an IO for
	 * @param dataType the data type to use for literals
	 * @param <T> the type of the object
	 */
	private static <T> void register(final Class<T> cls, final URI dataType) {
		ioByClass.put(cls, new LiteralIO<T>(dataType, cls));
	}

	/**
	 * Return a GraphIO for the class
	 *
	 * @param cls the class
	 * @param <T> the type of the class
	 * @return the graph io to be used for the class
	 */
	public static <T> GraphIO<T> forClass(final Class<T> cls) {
		GraphIO<T> io = (GraphIO<T>) ioByClass.get(cls);

		if (io == null) {
			if (cls.isEnum()) {
				io = new EnumIO(cls);

				ioByClass.put(cls, io);
			}
		}

		return io;
	}

	/**
	 * Return an IO for reading/writing lists of objects in RDF
	 *
	 * @param cls the class of the object in the list
	 * @param <T> the type of the object
	 * @return an io for reading/writing the list
	 */
	public static <T> GraphIO<Collection<T>> forList(final Class<T> cls) {
		return collectionIO(cls, true);
	}

	/**
	 * Return an IO for reading/writing sets of objects in RDF
	 *
	 * @param cls the class of the object in the set
	 * @param <T> the type of the object
	 * @return an io for reading/writing the set
	 */
	public static <T> GraphIO<Collection<T>> forSet(final Class<T> cls) {
		return collectionIO(cls, false);
	}

	/**
	 * Return GraphIO that can be used for read/writing a collection type
	 *
	 * @param cls the class to read/write
	 * @param isList true if the IO should be for a list, false for a set
	 * @return the CollectionIO
	 */
	private static <T> GraphIO<Collection<T>> collectionIO(final Class<T> cls, final boolean isList) {
		Map<Class<?>, GraphIO<Collection<?>>> cache = isList ? listIOs : setIOs;

		GraphIO<Collection<T>> io = (GraphIO<Collection<T>>) (GraphIO<?>) cache.get(cls);

		if (io == null) {
			final GraphIO<T> singleIO = forClass(cls);

			io = new CollectionIO<T>(singleIO, isList);

			cache.put(cls, (GraphIO<Collection<?>>) (GraphIO<?>) io);
		}

		return io;
	}

	/**
	 * Reads/writes collections
	 *
	 * @param <T> the type of the collection's items
	 */
	private static class CollectionIO<T> extends GraphIO<Collection<T>> {
		private final GraphIO<T> itemIO;
		private final boolean list;

		private CollectionIO(GraphIO<T> itemIO, boolean list) {
			this.itemIO = itemIO;
			this.list = list;
		}

		@Override
		public Collection<T> read(final Value o, final Graph g) {
			Collection<T> coll = list ? Lists.<T>newArrayList() : Sets.<T>newHashSet();

			Iterator<Statement> statements = g.match((Resource) o, RDF.VALUE, null);

			while (statements.hasNext()) {
				Value val = statements.next().getObject();

				coll.add(itemIO.read(val, g));
			}

			return coll;
		}

		@Override
		public Value write(final Collection<T> o, final Graph g) {
			BNode node = Values.bnode();

			for (T t : o) {
				g.add(node, RDF.VALUE, itemIO.write(t, g));
			}

			return node;
		}
	}

	/**
	 * GraphIO class for enums
	 *
	 * @param <T> the type of the enum
	 */
	private static class EnumIO<T extends Enum<T>> extends GraphIO<T> {
		private final Class<T> enumCls;

		private EnumIO(Class<T> enumCls) {
			this.enumCls = enumCls;
		}

		@Override
		public T read(final Value o, final Graph g) {
			String name = o.stringValue();

			for (T t : enumCls.getEnumConstants()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}

			throw new IllegalArgumentException("The value '" + o + "' is not a valid enumeration for " + enumCls.getName());

		}

		@Override
		public Value write(final T object, final Graph g) {
			return Values.literal(object.name());
		}
	}

	/**
	 * GraphIO for reading/writing namespaces as literals
	 */
	private static class NamespaceIO extends GraphIO<Namespace> {
		@Override
		public Namespace read(final Value o, final Graph g) {
			Literal lit = (Literal) o;

			return Values.namespace(lit.getLabel(), lit.getDatatype().toString());
		}

		@Override
		public Value write(final Namespace object, final Graph g) {
			return Values.literal(object.getPrefix(), Values.uri(object.getName()));
		}
	}

	/**
	 * GraphIO for reading and writing URIs
	 */
	private static class UriIO extends GraphIO<URI> {
		@Override
		public URI read(final Value o, final Graph g) {
			return (URI) o;
		}

		@Override
		public Value write(final URI object, final Graph g) {
			return object;
		}
	}

	/**
	 * IO for reading and writing literals
	 *
	 * @param <T> the type of the object
	 */
	private static class LiteralIO<T> extends GraphIO<T> {
		private final URI datatype;
		private final TextIO<T> textIO;

		private LiteralIO(final URI datatype, final Class<T> cls) {
			this.datatype = datatype;
			this.textIO = TextIO.forClass(cls);
		}

		@Override
		public T read(final Value o, final Graph g) {
			return textIO.read(o.stringValue());
		}

		@Override
		public Value write(final T object, final Graph g) {
			return Values.literal(object.toString(), datatype);
		}
	}
}
