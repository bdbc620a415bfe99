package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.server.SNARL.BNodeOrLiteral;
import com.clarkparsia.stardog.snarl.server.SNARL.Binding;
import com.clarkparsia.stardog.snarl.server.SNARL.CValueType;
import com.clarkparsia.stardog.snarl.server.SNARL.CompressedBindingSet;
import com.clarkparsia.stardog.snarl.server.SNARL.CompressedStatement;
import com.clarkparsia.stardog.snarl.server.SNARL.CompressedValue;
import com.clarkparsia.stardog.snarl.server.SNARL.Dictionary;
import com.clarkparsia.stardog.snarl.server.SNARL.LangLiteral;
import com.clarkparsia.stardog.snarl.server.SNARL.LiteBindingSet;
import com.clarkparsia.stardog.snarl.server.SNARL.QName;
import com.clarkparsia.stardog.snarl.server.SNARL.Resource.ResourceType;
import com.clarkparsia.stardog.snarl.server.SNARL.TypedLiteral;
import com.clarkparsia.stardog.snarl.server.SNARL.Value.ValueType;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.IntStringMap;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.IntStringMapEntry;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.ListOfStrings;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.StringMap;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.StringMapEntry;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.UID;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.UUID;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Converters between Java model and Protobufs
 * 
 */
public final class Converters {
	private Converters() {
		super();
	}

	/**
	 * Codes for common XSD datatypes, used in both directions: ToSNARL writes the code in place of
	 * the datatype URI, and ToSesame maps it back. Both ends must share this table, so changing a
	 * code changes the wire format. A datatype string not found here is read as a full URI, so a
	 * code must never equal a real datatype string.
	 */
	private static final BiMap<URI, String> datatypeCodes = ImmutableBiMap.<URI, String> builder().put(XMLSchema.STRING, "0").put(XMLSchema.BOOLEAN, "1")
	                .put(XMLSchema.DECIMAL, "2").put(XMLSchema.DOUBLE, "3").put(XMLSchema.INT, "4").put(XMLSchema.INTEGER, "5").put(XMLSchema.FLOAT, "6")
	                .put(XMLSchema.TIME, "7").put(XMLSchema.DATETIME, "8").put(XMLSchema.LONG, "9").put(XMLSchema.SHORT, "10").build();

	public static final ToSNARL ToSNARL = new ToSNARL();
	public static final ToJava ToJava = new ToJava();
	public static final ToSesame ToSesame = new ToSesame(StardogValueFactory.instance());

	public static final class ToSesame {
		private final ValueFactory valueFactory;

		public ToSesame(final ValueFactory valueFactory) {
			this.valueFactory = valueFactory;
		}

		/**
		 * A null list yields a one-element list holding ctx, which may itself be null. Otherwise
		 * the result is a lazy Guava view, so each string is turned into a URI again on every
		 * access.
		 */
		public final List<URI> toURIs(List<String> strs, final URI ctx) {
			if (strs == null) {
				return Lists.newArrayList(ctx);
			}

			return Lists.transform(strs, new Function<String, URI>() {
				public URI apply(String uri) {
					return Values.uri(uri);
				}
			});
		}

		public Resource toResource(final SNARL.Resource v) {
			if (v == null) {
				return null;
			}

			// Only URI and BNODE are valid resource types; anything else throws.
			switch (v.getType()) {
				case URI:
					return valueFactory.createURI(v.getValue());
				case BNODE:
					return valueFactory.createBNode(v.getValue());
				default:
					throw new IllegalArgumentException();
			}
		}

		public Value toValue(final SNARL.Value v) {
			if (v == null) {
				return null;
			}

			switch (v.getType()) {
				case URI:
					return valueFactory.createURI(v.getValue());
				case BNODE:
					return valueFactory.createBNode(v.getValue());
				case LITERAL:
					// A language tag takes precedence over a datatype, matching the order
					// ToSNARL.toValue writes them in.
					if (v.hasLang()) {
						return valueFactory.createLiteral(v.getValue(), v.getLang());
					}
					else if (v.hasDatatype()) {
						String datatypeStr = v.getDatatype();

						// The short code is tried first and the full URI string second, e.g. "3"
						// becomes XMLSchema.DOUBLE.
						URI datatype = datatypeCodes.inverse().get(datatypeStr);
						if (datatype == null) {
							datatype = valueFactory.createURI(datatypeStr);
						}

						return valueFactory.createLiteral(v.getValue(), datatype);
					}
					else {
						return valueFactory.createLiteral(v.getValue());
					}
				// A NULL wire value becomes Java null, which the binding-set converters read as an
				// unbound variable.
				case NULL:
					return null;
				default:
					throw new IllegalArgumentException();
			}
		}

		public Statement toStatement(final SNARL.Statement st) {
			// The context-free factory overload is used when the wire statement carries no
			// context.
			return st.hasContext() ? valueFactory.createStatement(toResource(st.getSubject()), valueFactory.createURI(st.getPredicate()),
			                                                      toValue(st.getObject()), toResource(st.getContext()))
			                      : valueFactory.createStatement(toResource(st.getSubject()), valueFactory.createURI(st.getPredicate()),
			                                                     toValue(st.getObject()));

		}

		/**
		 * Return a function which transforms a {@link SNARL.CompressedStatement} into a {@link Statement}
		 * 
		 * @return the {@link Function}
		 */
		public Function<SNARL.CompressedStatement, Statement> toStatementFunction(final Map<Integer, String> dict) {
			// Function.apply cannot throw checked exceptions, so parse failures are rethrown
			// unchecked.
			return new Function<SNARL.CompressedStatement, Statement>() {
				public Statement apply(CompressedStatement input) {
					try {
						return toStatement(input, dict);
					}
					catch (InvalidProtocolBufferException e) {
						throw new RuntimeException(e);
					}
				}
			};
		}

		public Function<LiteBindingSet, BindingSet> toBindingSetFunction(final List<String> vars) {
			return new Function<LiteBindingSet, BindingSet>() {
				@Override
				public BindingSet apply(LiteBindingSet from) {
					return toBindingSet(vars, from);
				}
			};
		}

		/**
		 * Convert a list of WIRE binding sets to Sesame {@link BindingSet}s
		 * 
		 * @param wireBindingSets the list of wire sets
		 * @see {@link ToSesame#toBindingSet(SNARL.BindingSet)} for details
		 * @return the converted list of sets
		 */
		public List<BindingSet> toBindingSets(List<SNARL.BindingSet> wireBindingSets) {
			if (wireBindingSets == null)
				return Collections.emptyList();

			List<BindingSet> sesameBindings = Lists.newArrayListWithExpectedSize(wireBindingSets.size());
			for (SNARL.BindingSet wireSet : wireBindingSets)
				sesameBindings.add(toBindingSet(wireSet));

			return sesameBindings;
		}

		/**
		 * Return a function which transforms a {@link SNARL.CompressedBindingSet} into a {@link BindingSet}
		 * 
		 * @return the {@link Function}
		 */
		public Function<CompressedBindingSet, BindingSet> toBindingSetFunction(final List<String> bindingVars, final Map<Integer, String> dictionary) {
			return new Function<CompressedBindingSet, BindingSet>() {
				@Override
				public BindingSet apply(CompressedBindingSet from) {
					try {
						return toBindingSet(bindingVars, dictionary, from);
					}
					catch (InvalidProtocolBufferException e) {
						throw new RuntimeException(e);
					}
				}
			};
		}

		/**
		 * Return a function which transforms a {@link SNARL.Statement} into a {@link Statement}
		 * 
		 * @return the {@link Function}
		 */
		public Function<SNARL.Statement, Statement> toStatementFunction() {
			return new Function<SNARL.Statement, Statement>() {
				@Override
				public Statement apply(SNARL.Statement input) {
					return toStatement(input);
				}
			};
		}

		/**
		 * Convert a LiteBindingSet and its variables to a {@link BindingSet}
		 * 
		 * The SNARL binding set only contains an ordered list of values. To convert this to a proper binding, we need the original list of ordered variables.
		 * 
		 * @param vars the ordered variable names
		 * @param set the ordered wire values
		 * @return the converted binding set
		 */
		public BindingSet toBindingSet(final List<String> vars, final LiteBindingSet set) {
			// Bindings are positional: value x belongs to vars.get(x), so set must hold at least
			// vars.size() values.
			MapBindingSet bindings = new MapBindingSet();

			for (int x = 0; x < vars.size(); x++) {
				String var = vars.get(x);
				Value val = toValue(set.getBindings(x));
				// NULL values are skipped, leaving that variable unbound rather than bound to
				// null.
				if (val != null)
					bindings.addBinding(var, val);
			}

			return bindings;
		}

		/**
		 * Convert a wire binding set to a Sesame {@link BindingSet}
		 * 
		 * @param bindingSet the wire binding set
		 * @return the converted binding set
		 */
		public BindingSet toBindingSet(final SNARL.BindingSet bindingSet) {
			MapBindingSet bindings = new MapBindingSet();

			// Unlike the positional overloads, each wire binding carries its own variable name.
			for (Binding b : bindingSet.getBindingsList()) {
				Value val = toValue(b.getValue());
				if (val != null)
					bindings.addBinding(b.getVariable(), val);
			}

			return bindings;
		}

		public BindingSet toBindingSet(final List<String> vars, final Map<Integer, String> dict, final CompressedBindingSet set)
		                                                                                                                       throws InvalidProtocolBufferException {
			// Same positional rule as the LiteBindingSet overload, with each value decoded through
			// dict.
			MapBindingSet bindings = new MapBindingSet();

			for (int x = 0; x < vars.size(); x++) {
				String var = vars.get(x);
				Value val = toValue(set.getBindings(x), dict);
				if (val != null)
					bindings.addBinding(var, val);
			}

			return bindings;
		}

		/**
		 * Convert a compressed wire value to a Sesame {@link Value}
		 * 
		 * @param value the compressed wire value
		 * @param dict the dictionary resolving namespace and language ids
		 * @return the converted value
		 */
		public Value toValue(final CompressedValue value, final Map<Integer, String> dict) throws InvalidProtocolBufferException {
			// The payload is a nested serialized message whose kind is given by value.getType();
			// the parser used must match that type.
			final byte[] bytes = value.getValue().toByteArray();

			switch (value.getType()) {
				case QNAME:
					QName qname = QName.parseFrom(bytes);
					// The nsid must resolve in dict, i.e. dict must be the inverse of the map the
					// sender filled through ToSNARL.indexOf.
					return valueFactory.createURI(dict.get(qname.getNsid()), qname.getName());
				case BNODE:
					BNodeOrLiteral bnode = BNodeOrLiteral.parseFrom(bytes);
					return valueFactory.createBNode(bnode.getValue());
				case UNTYPED_LITERAL:
					bnode = BNodeOrLiteral.parseFrom(bytes);
					return valueFactory.createLiteral(bnode.getValue());
				case LANG_LITERAL:
					LangLiteral literal = LangLiteral.parseFrom(bytes);
					// The language tag travels as an id in the same dictionary as namespaces.
					return valueFactory.createLiteral(literal.getValue(), dict.get(literal.getLang()));
				case TYPED_LITERAL:
					TypedLiteral tlit = TypedLiteral.parseFrom(bytes);
					return valueFactory.createLiteral(tlit.getValue(), valueFactory.createURI(dict.get(tlit.getNsid()), tlit.getName()));
				case NULL:
					return null;
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * Convert a wire statement to a Sesame {@link Statement}
		 * 
		 * @param value the wire statement
		 * @return the converted statement
		 */
		public Statement toStatement(final SNARL.CompressedStatement value, final Map<Integer, String> dict) throws InvalidProtocolBufferException {
			// The subject must decode to a Resource and the predicate to a URI, or the casts
			// throw. A missing context becomes null.
			return valueFactory.createStatement((Resource) toValue(value.getSubject(), dict), (URI) toValue(value.getPredicate(), dict),
			                                    toValue(value.getObject(), dict), value.hasContext() ? (Resource) toValue(value.getContext(), dict) : null);
		}

		/**
		 * Convert a wire graph to a Sesame {@link org.openrdf.model.Graph}
		 * 
		 * @param graph the wire graph
		 * @return the converted graph
		 */
		public org.openrdf.model.Graph toGraph(final SNARL.Graph graph) {
			if (graph == null) {
				return null;
			}

			Graph g = new GraphImpl();

			for (SNARL.Statement s : graph.getStatementsList()) {
				g.add(toStatement(s));
			}

			return g;
		}

		public org.openrdf.model.Graph toGraph(final SNARL.CompressedGraph graph, final Map<Integer, String> dict) throws InvalidProtocolBufferException {
			Graph g = Graphs.contextGraph();

			for (SNARL.CompressedStatement s : graph.getStatementsList()) {
				g.add(toStatement(s, dict));
			}

			return g;
		}
	}

	public static final class ToJava {
		private ToJava() {
			super();
		}

		/**
		 * Generate a UID for sending over the wire
		 * 
		 * Convenience function for generating the UID when one is not already present
		 * 
		 * @see {@link ToJava#uid(UUID)}
		 * @return a random UID
		 */
		public UID uid() {
			return uid(UUID.randomUUID());
		}

		/**
		 * Generate a UID for sending over the wire
		 * 
		 * Converts a java.util.UUID to a wire representation UID.
		 * 
		 * @param u the UUID
		 * @return the wire representation
		 */
		public UID uid(UUID u) {
			return UID.newBuilder().setMostSigBits(u.getMostSignificantBits()).setLeastSigBits(u.getLeastSignificantBits()).build();
		}

		/**
		 * Convert a given string to a byte string
		 * 
		 * Converts a given string to the equivalent byte string using utf8 encoding.
		 * 
		 * @param str the string to translate
		 * @return the composed byte string
		 */
		public ByteString toByteString(String str) {
			return ByteString.copyFromUtf8(str);
		}

		/**
		 * Convert a given char[] to a byte string
		 * 
		 * Converts a given char[] to the equivalent byte string using utf8 encoding.
		 * 
		 * @param chars the characters to encode
		 * @return the composed byte string
		 */
		public ByteString toByteString(char[] chars) {
			// Copy exactly limit() bytes, because the encoded buffer's backing array can be larger
			// than its content.
			ByteBuffer buffer = Charsets.UTF_8.encode(CharBuffer.wrap(chars));
			byte[] array = new byte[buffer.limit()];
			buffer.get(array);

			return ByteString.copyFrom(array);
		}

		/**
		 * Convert the given properties to a StringMap
		 * 
		 * @param p the properties to convert
		 * 
		 * @return the converted StringMap
		 */
		public StringMap toStringMap(final Properties p) {
			// A null Properties is sent as an empty map.
			if (p == null)
				return StringMap.getDefaultInstance();

			StringMap.Builder builder = StringMap.newBuilder();
			for (Entry<Object, Object> x : p.entrySet()) {
				// Keys and values are sent as their toString() forms.
				builder.addValues(StringMapEntry.newBuilder().setKey(x.getKey().toString()).setValue(x.getValue().toString()).build());
			}

			return builder.build();
		}

		/**
		 * Convert the given Map&lt;String,String&gt; to a StringMap
		 * 
		 * @param m the map to convert
		 * 
		 * @return the converted StringMap
		 */
		public StringMap toStringMap(final Map<String, String> m) {
			// Unlike the Properties overload, m must be non-null.
			StringMap.Builder builder = StringMap.newBuilder();

			for (Entry<String, String> x : m.entrySet()) {
				builder.addValues(StringMapEntry.newBuilder().setKey(x.getKey()).setValue(x.getValue()).build());
			}

			return builder.build();
		}

		/**
		 * Convert the given StringMap to a Map&lt;String,String&gt;
		 * 
		 * @param map the StringMap to convert
		 * 
		 * @return the converted Map
		 */
		public Map<String, String> toStringMap(final StringMap map) {
			Map<String, String> params = Maps.newHashMap();

			// If a key repeats, the last entry wins.
			for (StringMapEntry p : map.getValuesList()) {
				params.put(p.getKey(), p.getValue());
			}

			return params;
		}

		public IntStringMap toIntStringMap(Map<Integer, String> map) {
			List<IntStringMapEntry> entries = Lists.newArrayList();
			for (Entry<Integer, String> ent : map.entrySet()) {
				entries.add(IntStringMapEntry.newBuilder().setKey(ent.getKey()).setValue(ent.getValue()).build());
			}
			return IntStringMap.newBuilder().addAllValues(entries).build();
		}

		/**
		 * Convert a UID to a UUID
		 * 
		 * @param uid the UID to convert
		 * @return the UUID
		 */
		public UUID uuid(UID uid) {
			// A null UID maps to a null UUID.
			if (uid == null) {
				return null;
			}
			return new UUID(uid.getMostSigBits(), uid.getLeastSigBits());
		}

		/**
		 * Convert the given byte string to a char[]
		 * 
		 * @param bytes the byte string to convert
		 * 
		 * @return the converted character array
		 */
		public char[] toCharArray(ByteString bytes) {
			// A null or empty input gives a new empty array, and the decoder is never called.
			if (bytes == null || bytes.size() == 0) {
				return new char[0];
			}
			// The decoded limit is the character count; the buffer may have spare capacity beyond
			// it.
			CharBuffer decode = Charsets.UTF_8.decode(bytes.asReadOnlyByteBuffer());
			char[] array = new char[decode.limit()];
			decode.get(array);

			return array;
		}

		/**
		 * Convert the given StringMap to a properties file
		 * 
		 * @param map the StringMap to convert
		 * 
		 * @return the converted properties file
		 */
		public Properties toProperties(final StringMap map) {
			final Properties params = new Properties();

			// A null map gives an empty Properties, not null.
			if (map == null) {
				return params;
			}

			for (StringMapEntry p : map.getValuesList()) {
				params.put(p.getKey(), p.getValue());
			}

			return params;
		}

		public Map<Integer, String> toIntStringMap(IntStringMap dict) {
			return toIntStringMap(dict.getValuesList());
		}

		public Map<Integer, String> toIntStringMap(Iterable<IntStringMapEntry> entries) {
			Map<Integer, String> dict = Maps.newHashMap();
			// If a key repeats, the last entry wins.
			for (IntStringMapEntry ent : entries) {
				dict.put(ent.getKey(), ent.getValue());
			}
			return dict;
		}

		public ListOfStrings toStringList(Collection<String> strings) {
			ListOfStrings.Builder b = ListOfStrings.newBuilder();
			for (String s : strings) {
				b.addStrings(s);
			}
			return b.build();
		}
	}

	public static final class ToSNARL {
		/**
		 * Sentinel sent in place of a missing value; ToSesame turns NULL back into null.
		 */
		public static final SNARL.Value VALUE_NULL = SNARL.Value.newBuilder().setType(ValueType.NULL).setValue("").build();
		/**
		 * Sent for a null value in the compressed encoding, so positional binding lists keep their
		 * length.
		 */
		public static final SNARL.CompressedValue CVALUE_NULL = CompressedValue.newBuilder().setType(CValueType.NULL).setValue(ByteString.EMPTY).build();

		private ToSNARL() {
			super();
		}

		/**
		 * Return a function which transforms a {@link Statement} into a {@link SNARL.Statement}
		 * 
		 * @return the {@link Function}
		 */
		public Function<Statement, SNARL.Statement> toStatementFunction() {
			return new Function<Statement, SNARL.Statement>() {
				@Override
				public SNARL.Statement apply(Statement input) {
					return toStatement(input);
				}
			};
		}

		/**
		 * Convert a Sesame {@link Value} to the equivalent wire {@link SNARL.Value}
		 * 
		 * @param v the Sesame value
		 * @return the wire value, or null if the value is null
		 */
		public SNARL.Value toValue(final Value v) {
			if (v == null) {
				return null;
			}

			SNARL.Value.Builder b = SNARL.Value.newBuilder();

			// Every kind sends its stringValue(); for a literal this is the label only, and the
			// tag or datatype goes in separate fields.
			b.setValue(v.stringValue());

			if (v instanceof URI) {
				b.setType(ValueType.URI);
			}
			else if (v instanceof BNode) {
				b.setType(ValueType.BNODE);
			}
			else if (v instanceof Literal) {
				b.setType(ValueType.LITERAL);

				Literal literal = (Literal) v;
				// The language tag wins over the datatype, and the two are never sent together.
				if (literal.getLanguage() != null) {
					b.setLang(literal.getLanguage());
				}
				else if (literal.getDatatype() != null) {
					// Known datatypes are sent as their short code, e.g. XMLSchema.INT as "4".
					// Other datatypes are sent as the full URI string.
					String dt = datatypeCodes.get(literal.getDatatype());
					if (dt == null) {
						b.setDatatype(literal.getDatatype().stringValue());
					}
					else {
						b.setDatatype(dt);
					}
				}
			}

			return b.build();
		}

		/**
		 * Convert a list of Sesame {@link BindingSet}s to wire binding sets
		 * 
		 * @param sesameBindings the list of Sesame binding sets
		 * @see {@link ToSNARL#toBindingSet(BindingSet)} for details
		 * @return the converted list of binding sets
		 */
		public List<SNARL.BindingSet> toBindingSets(List<BindingSet> sesameBindings) {
			if (sesameBindings == null)
				return Collections.emptyList();

			List<SNARL.BindingSet> wireBindings = Lists.newArrayListWithExpectedSize(sesameBindings.size());
			for (BindingSet sesameBinding : sesameBindings)
				wireBindings.add(toBindingSet(sesameBinding));

			return wireBindings;
		}

		/**
		 * Covert the given map from variable name to value to wire binding set
		 * 
		 * @param binding the binding to convert
		 * 
		 * @return the converted binding set instance
		 */
		public SNARL.BindingSet toBindingSet(final Map<String, ? extends Value> binding) {
			if (binding == null) {
				return SNARL.BindingSet.getDefaultInstance();
			}

			List<SNARL.Binding> bindings = Lists.newArrayListWithExpectedSize(binding.size());

			for (Entry<String, ? extends Value> p : binding.entrySet()) {
				// Every map value must be non-null, because toValue returns null for null and the
				// binding needs a value message.
				bindings.add(SNARL.Binding.newBuilder().setVariable(p.getKey()).setValue(toValue(p.getValue())).build());
			}

			return SNARL.BindingSet.newBuilder().addAllBindings(bindings).build();
		}

		/**
		 * Convert a given Sesame binding set to an equivalent wire binding set
		 * 
		 * For each variable in the given Sesame binding set, convert the variable and value as appropriate for a SNARL Binding
		 * 
		 * @param bindings the Sesame binding set
		 * 
		 * @see {@link ToSNARL#toValue(Value)} for details
		 * 
		 * @return the wire binding set instance
		 */
		public SNARL.BindingSet toBindingSet(final BindingSet bindings) {
			// A null set throws here, unlike the Map overload, which returns an empty binding set.
			Preconditions.checkNotNull(bindings);
			List<Binding> binds = Lists.newArrayListWithExpectedSize(bindings.size());

			for (String v : bindings.getBindingNames()) {
				binds.add(SNARL.Binding.newBuilder().setVariable(v).setValue(toValue(bindings.getValue(v))).build());
			}

			return SNARL.BindingSet.newBuilder().addAllBindings(binds).build();
		}

		public SNARL.Resource toResource(final org.openrdf.model.Resource value) {
			if (value == null)
				return null;

			return SNARL.Resource.newBuilder()
			                     .setValue(value.stringValue())
			                     .setType(value instanceof BNode ? ResourceType.BNODE : ResourceType.URI)
			                     .build();
		}

		/**
		 * dict is filled in as a side effect with every new namespace or language tag. The caller
		 * must send those mappings, e.g. through buildDictionary, so the receiver can resolve the
		 * ids.
		 */
		public CompressedValue toValue(Value value, Map<String, Integer> dict) {
			if (value == null) {
				return CVALUE_NULL;
			}

			if (value instanceof URI) {
				URI uri = (URI) value;
				// A URI is sent as a namespace id plus its local name, so a repeated namespace
				// costs only an int.
				Integer nsid = indexOf(uri.getNamespace(), dict);

				return CompressedValue.newBuilder()
				                      .setType(CValueType.QNAME)
				                      .setValue(ByteString.copyFrom(QName.newBuilder().setNsid(nsid).setName(uri.getLocalName()).build().toByteArray()))
				                      .build();
			}
			else if (value instanceof BNode) {
				return CompressedValue.newBuilder()
				                      .setType(CValueType.BNODE)
				                      .setValue(ByteString.copyFrom(BNodeOrLiteral.newBuilder().setValue(value.stringValue()).build().toByteArray()))
				                      .build();
			}
			else if (value instanceof Literal) {
				Literal literal = (Literal) value;
				if (literal.getLanguage() != null) {
					return CompressedValue.newBuilder()
					                      .setType(CValueType.LANG_LITERAL)
					                      .setValue(ByteString.copyFrom(LangLiteral.newBuilder()
					                                                               .setLang(indexOf(literal.getLanguage(), dict))
					                                                               .setValue(literal.getLabel())
					                                                               .build()
					                                                               .toByteArray()))
					                      .build();
				}
				else if (literal.getDatatype() != null) {
					return CompressedValue.newBuilder()
					                      .setType(CValueType.TYPED_LITERAL)
					                      .setValue(ByteString.copyFrom(TypedLiteral.newBuilder()
					                                                                .setNsid(indexOf(literal.getDatatype().getNamespace(), dict))
					                                                                .setName(literal.getDatatype().getLocalName())
					                                                                .setValue(literal.getLabel())
					                                                                .build()
					                                                                .toByteArray()))
					                      .build();
				}
				else {
					return CompressedValue.newBuilder()
					                      .setType(CValueType.UNTYPED_LITERAL)
					                      .setValue(ByteString.copyFrom(BNodeOrLiteral.newBuilder().setValue(value.stringValue()).build().toByteArray()))
					                      .build();
				}
			}
			else {
				// Only URIs, blank nodes and literals can be encoded.
				throw new IllegalArgumentException();
			}
		}

		/**
		 * A new key gets id dict.size(). With two entries already present, an unseen namespace
		 * gets 2. Ids stay dense and unique only while dict is filled by this method alone.
		 */
		private Integer indexOf(String namespace, Map<String, Integer> dict) {
			Integer nsid = dict.get(namespace);

			if (nsid == null) {
				nsid = dict.size();
				dict.put(namespace, nsid);
			}

			return nsid;
		}

		/**
		 * Convert a given Sesame statement to an equivalent compressed wire statement
		 * 
		 * For each component in the given Sesame statement, convert the component as appropriate for a SNARL Statement
		 * 
		 * @param statement the Sesame statement
		 * 
		 * @see {@link ToSNARL#toValue(Value, Map)} for details
		 * 
		 * @return the wire statement instance
		 */
		public CompressedStatement toStatement(final Statement statement, Map<String, Integer> dict) {
			// Subject, predicate, object and context are encoded in that order, which fixes the
			// order new dictionary ids are assigned in.
			CompressedStatement.Builder builder = CompressedStatement.newBuilder().setSubject(toValue(statement.getSubject(), dict))
			                                                         .setPredicate(toValue(statement.getPredicate(), dict)).setObject(toValue(statement.getObject(),
			                                                         																					dict));

			// The context is set only when present, so the receiver can use hasContext to tell the
			// two cases apart.
			if (statement.getContext() != null) {
				builder.setContext(toValue(statement.getContext(), dict));
			}

			return builder.build();
		}

		/**
		 * Convert a given Sesame iterable of statements to an equivalent wire graph
		 * 
		 * For each component in the given Sesame iterable of statements, convert the component as appropriate for a SNARL Statements
		 * 
		 * @param graph the Sesame statements iterable
		 * 
		 * @see {@link ToSNARL#toStatement(Statement)}
		 * 
		 * @return the wire graph instance
		 */
		public SNARL.Graph toGraph(final Iterable<Statement> graph) {
			SNARL.Graph.Builder builder = SNARL.Graph.newBuilder();

			for (Statement s : graph) {
				builder.addStatements(toStatement(s));
			}

			return builder.build();
		}

		/**
		 * Convert a given Sesame iterator of statements to an equivalent wire graph
		 * 
		 * For each component in the given Sesame iterator of statements, convert the component as appropriate for a SNARL Statements
		 * 
		 * @param graph the Sesame statements iterator
		 * 
		 * @see {@link ToSNARL#toStatement(Statement)}
		 * 
		 * @return the wire graph instance
		 */
		public SNARL.Graph toGraph(final Iterator<Statement> graph) {
			SNARL.Graph.Builder builder = SNARL.Graph.newBuilder();

			while (graph.hasNext()) {
				builder.addStatements(toStatement(graph.next()));
			}

			return builder.build();
		}

		/**
		 * Convert a given Sesame statement to an equivalent wire statement
		 * 
		 * For each component in the given Sesame statement, convert the component as appropriate for a SNARL Statement
		 * 
		 * @param statement the Sesame statement
		 * 
		 * @see {@link ToSNARL#toResource(org.openrdf.model.Resource)} and {@link ToSNARL#toValue(Value)} for details
		 * 
		 * @return the wire statement instance
		 */
		public SNARL.Statement toStatement(final Statement statement) {
			SNARL.Statement.Builder builder = SNARL.Statement.newBuilder().setSubject(toResource(statement.getSubject()))
			                                                 .setPredicate(statement.getPredicate().stringValue()).setObject(toValue(statement.getObject()));

			if (statement.getContext() != null) {
				builder.setContext(toResource(statement.getContext()));
			}

			return builder.build();
		}

		/**
		 * Turns the id-to-string mapping into the message the receiver uses to resolve compressed
		 * ids.
		 */
		public Dictionary buildDictionary(Map<Integer, String> dict) {
			Dictionary.Builder b = Dictionary.newBuilder();
			for (Entry<Integer, String> ent : dict.entrySet()) {
				b.addMappings(IntStringMapEntry.newBuilder().setKey(ent.getKey()).setValue(ent.getValue()).build());
			}
			return b.build();
		}

	}
}
