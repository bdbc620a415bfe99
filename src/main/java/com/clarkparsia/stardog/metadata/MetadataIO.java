package com.clarkparsia.stardog.metadata;

import com.clarkparsia.common.util.EnhancedProperties;
import com.clarkparsia.openrdf.vocabulary.Vocabulary;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteReaders;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.util.TextTabularOutput;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Convenience class for reading/writing stardog metadata into Java {@link EnhancedProperties Java Properties} and
 * RDF graphs.
 * 
 * For each property:
 * <ul>
 * <li>In property files, the property key is the same as the metadata property name. The value is a String which
 * can be read by {@link TextIO#read(String)} and written by {@link TextIO#write(Object)}.</li>
 * <li>In RDF graphs, the property is a URI whose local name is the property name. The value
 * is a value which can be read/written using {@link GraphIO}.</li>
 * </ul>
 * <p/> <p>This class supports reading/writing properties as a key-value output. It also supports reading/writing
 * the metadata as statements in an RDF graph, by writing the properties as statements using vocabulary terms.</p>
 *
 */
public class MetadataIO {
	private static final Logger logger = LoggerFactory.getLogger(MetadataIO.class);

	/**
	 * Statements with these predicates are skipped before any option lookup, so they are not
	 * logged as unrecognized.
	 */
	private static final Set<URI> ignoredPredicates = ImmutableSet.of(RDF.TYPE, RDFS.LABEL);

	private MetadataIO() {
	}

    /**
     * Reads properties from an input stream and returns its value in a new {@link Metadata}.
     *
     * @param theStream the property stream
     */
    public static Metadata readProperties(InputStream theStream) throws IOException {
		Metadata aMetadata = Metadata.create();
		readProperties(aMetadata, theStream);
		return aMetadata;
	}

    /**
     * Reads properties from an input stream and adds the information in them to the given destination
     * metadata.
     *
     * @param theDest the destination metadata to put the properties into
     * @param theStream the property stream
     */
    public static void readProperties(Metadata theDest, InputStream theStream) throws IOException {
		EnhancedProperties aProperties = new EnhancedProperties(theStream);
		for (Object key : aProperties.keySet()) {
			String name = key.toString();
			String value = aProperties.getProperty(name);
			// A bad or unknown entry is logged and skipped; the remaining keys are still read.
			read(theDest, name, value);
		}
	}

	@SuppressWarnings({"unchecked"})
    /**
     * Reads the given value for the given property name into the given {@link Metadata}. 
     * 
     * @param theDest the destination metadata
     * @param theName the name of the property
     * @param theValue the value of the property
     * @return true if the value is successfully transfered
     */
	public static boolean read(Metadata theDest, String theName, String theValue) {
		// An unknown name leaves theDest unchanged and returns false.
		MetaProperty<Object> property = MetaProperties.get(theName);
		if (property == null) {
			logger.warn("Option not recognized " + theName);
			return false;
		}
		TextIO<Object> textIO = property.getTextIO();
		if (textIO == null) {
			logger.warn("Reading option from configuration file not supported " + theName);
			return false;
		}
		try {
			// Any parse failure is caught and logged, and theDest is left unchanged for this name.
			Object value = textIO.read(theValue);
			theDest.set(property, value);
			return true;
		} catch (Exception e) {
			logger.warn("Invalid value for option: " + theName + "=" + theValue);
		}

		return false;
	}


	/**
	 * Stores the properties in the output stream as key/value pairs where key is the property name and value is the
	 * string value of writing the metadata using {@link TextIO#write(Object)}.
     *
     * @param theSrc the metadata containing all the property values
     * @param theStream the output stream
     */
	public static void writeProperties(Metadata theSrc, OutputStream theStream) throws IOException {
		Properties aProperties = new Properties();
		for (MetaProperty<?> property : theSrc) {
			@SuppressWarnings({"unchecked"}) TextIO<Object> textIO = (TextIO<Object>) property.getTextIO();
			if (textIO == null) {
				logger.warn("Writing option to configuration file not supported " + property);
				continue;
			}
			// get falls back to the default when the stored value is null.
			@SuppressWarnings({"unchecked"}) Object value = theSrc.get(property);
			String valueStr = textIO.write(value);
			aProperties.setProperty(property.getName(), valueStr);
		}
		aProperties.store(theStream, null);
	}

	/**
	 * Reads an instance of {@code Metadata} from the statements of the given graph whose subject is the given
	 * resource.
     *
     * @param theGraph the graph to read
     * @param theResource the resource in the graph to read properties from
     * @return the resulting metadata
     */
	public static Metadata readGraph(Graph theGraph, Resource theResource) {
		Metadata aValues = Metadata.create();
		readGraph(aValues, theGraph, theResource);
		return aValues;
	}

	/**
	 * Reads the statements of the given graph whose subject is the given resource and adds them to the
	 * destination metadata as property/value pairs.
     *
     * @param theDest the metadata to write the information in the graph
     * @param theGraph the graph to read
     * @param theResource the resource in the graph to read properties from
     */
	public static void readGraph(Metadata theDest, Graph theGraph, Resource theResource) {
		Iterator<Statement> iter = theGraph.match(theResource, null, null);
		while (iter.hasNext()) {
			Statement statement = iter.next();
			URI predicate = statement.getPredicate();
			if (ignoredPredicates.contains(predicate)) {
				continue;
			}
			// Only the local name is used, so the predicate's namespace is ignored. A predicate
			// from any vocabulary with a matching local name is read as that option.
			String name = predicate.getLocalName();
			Value value = statement.getObject();
			MetaProperty<?> property = MetaProperties.get(name);
			if (property == null) {
				logger.warn("Skipping unrecognized option " + name);
				continue;
			}
			GraphIO<?> graphIO = property.getGraphIO();
			if (graphIO == null) {
				logger.warn("Reading option from RDF not supported: " + name);
				continue;
			}
			try {
				// The whole graph is passed along with the object value, so the reader has access
				// to statements beyond this one.
				Object value2 = graphIO.read(value, theGraph);
				@SuppressWarnings({"unchecked"})
				MetaProperty<Object> property2 = (MetaProperty<Object>) property;
				theDest.set(property2, value2);
			} catch (Exception e) {
				logger.warn("Invalid value for option: " + name + "=" + value);
			}
		}
	}

    /**
     * Writes the values of the metadata entries on the given resource using the given vocabulary URI
     * for the properties.
     *
     * @param theSrc the metadata containing the property values
     * @param theGraph the graph to modify
     * @param theResource the resource to use as the subject of the triples for writing the properties
     * @param theVocab the vocabulary of the properties
     */
    public static void writeGraph(Metadata theSrc, Graph theGraph, Resource theResource, Vocabulary theVocab) {
		for (MetaProperty<?> property : theSrc) {
			@SuppressWarnings({"unchecked"}) GraphIO<Object> io = (GraphIO<Object>) property.getGraphIO();
			if (io == null) {
				logger.warn("Writing option to RDF not supported " + property);
				continue;
			}
			@SuppressWarnings({"unchecked"}) Object value = theSrc.get(property);
			try {
				Value value2 = io.write(value, theGraph);
				// The predicate is the vocabulary term for the property name. readGraph resolves
				// it back through its local name.
				theGraph.add(theResource, theVocab.term(property.getName()), value2);
			} catch (Exception e) {
				logger.warn("Cannot write value for option: " + property + "=" + value, e);
			}
		}
	}

	@SuppressWarnings({"unchecked"})
    /**
     * Writes the values of the given metadata to the given byte writer that can be then read back
     * from a byte reader.
     *
     * @see #readBytes(Metadata, com.clarkparsia.stardog.io.ByteReader)
     */
    public static void writeBytes(Metadata theMetadata, ByteWriter theWriter) throws IOException {
		for (MetaProperty<?> prop : theMetadata) {
			Object aVal = theMetadata.get(prop);
			// Entries whose value, after the default fallback, is null are skipped, and no key is
			// written for them.
			if (aVal != null) {
				ByteIO<Object> io = (ByteIO<Object>)prop.getByteIO();
				if (io == null) {
                    logger.warn("Using generic writer since no byte writer found for option " + prop);
					io = ByteIO.getGeneric();
				}
				// toString returns the name. Each record is name then value, which is the order
				// readBytes consumes.
				theWriter.writeString(prop.toString());
				io.write(aVal, theWriter);
			}
		}
	}

    /**
     * Read the metadata from the given byte reader.
     *
     * @param theReader the reader to read the metadata from
     * @return the read metadata
     * @throws IOException
     */
    public static Metadata readBytes(MemoryByteReader theReader) throws IOException {
		Metadata aMetadata = Metadata.create();
		readBytes(aMetadata, theReader);
		return aMetadata;
	}

    /**
     * Read the metadata from the given byte reader and adds it to the given metadata.
     *
     * @param theDest the metadata to store the read information
     * @param theReader the reader for reading the metadata from
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
	public static void readBytes(Metadata theDest, ByteReader theReader) throws IOException {
		// Reads name/value records until the reader reports it is consumed.
		while (! ByteReaders.isConsumed(theReader)) {
			String aKey = theReader.readString();
			@SuppressWarnings({"unchecked"}) MetaProperty<Object> prop = MetaProperties.get(aKey);
            if (prop == null) {
                // unknown option, try to read that anyway
                logger.warn("Unrecognized option in the metadata: " + aKey);
                // A throwaway config property carries the generic ByteIO assigned by the builder.
                // This lets the unknown value be consumed, keeping the reader at the next record,
                // and stores it under that name.
                prop = MetaProperty.config(aKey, Object.class).build();
            }
			ByteIO<Object> io = prop.getByteIO();
            if (io == null) {
                logger.warn("Using generic reader since no byte reader found for option " + prop);
                io = ByteIO.getGeneric();
            }
			Object value = io.read(theReader);
			theDest.set(prop, value);
		}
	}

    /**
     * Writes table of all of the properties in theMetadata to an output stream
     */
    public static void writeTable(Metadata theMetadata, OutputStream theOut) {
        // Rows are sorted by dotted name segments, as NAME_ORDERING defines.
        writeTable(theMetadata, theOut, MetaProperties.NAME_ORDERING, new String[] { "Option", "Value" }); 
    }

    public static void writeTable(Metadata theMetadata, OutputStream theOut, Ordering<MetaProperty<?>> theOrdering, String[] theHeaders) {
        TextTabularOutput aOut = new TextTabularOutput(theOut, theHeaders);

        // With a null ordering, rows follow the Metadata's own iteration order.
        for (MetaProperty<?> aProp : (theOrdering == null ? theMetadata : theOrdering.sortedCopy(theMetadata))) {
            Object aVal = theMetadata.get(aProp);

            TextIO<Object> textIO = (TextIO<Object>) aProp.getTextIO();
            String valueStr = textIO == null ? String.valueOf(aVal) : textIO.write(aVal);
            aOut.addRow(aProp.getName(), valueStr);
        }

        aOut.output();
    }
}
