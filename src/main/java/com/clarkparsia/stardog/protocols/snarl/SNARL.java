/*
 * Declares five protocol buffer extensions of the BARC ConnectionContext: a required string map of
 * connection properties, an optional transaction UID, an optional index string, and two optional
 * booleans. The static initializer builds the file descriptor for these extensions once, when the
 * class loads. It parses the embedded serialized descriptor against the descriptors of two
 * dependency files. The assigner callback then binds each extension object to its descriptor by
 * position. A parser recognises these fields only after registerAllExtensions has added them to
 * the registry it is given.
 */
package com.clarkparsia.stardog.protocols.snarl;

public final class SNARL {

	/** Prevent instantiation. */
	private SNARL() { }

	
	/**
	 * Each extension takes its wire tag from the serialized descriptor, not from these constants,
	 * so each constant has to be kept equal to the number in the descriptor by hand.
	 */
	public static final int PROPS_FIELD_NUMBER = 2;
	/**
	 * Required extension of the context carrying the connection properties.
	 *
	 * <code>extend .com.clarkparsia.barc.ConnectionContext { ... }</code>
	 */
	public static final
		com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.clarkparsia.barc.Protocol.ConnectionContext,
			com.selrobex.common.protobuf.core.Core.StringMap> props =
				com.google.protobuf.GeneratedMessage.newFileScopedGeneratedExtension(
					com.selrobex.common.protobuf.core.Core.StringMap.class,
					com.selrobex.common.protobuf.core.Core.StringMap.getDefaultInstance());
	public static final int TX_FIELD_NUMBER = 3;
	/** optional extension of the context for a transaction id */
	public static final
		com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.clarkparsia.barc.Protocol.ConnectionContext,
			com.selrobex.common.protobuf.core.Core.UID> tx =
				com.google.protobuf.GeneratedMessage.newFileScopedGeneratedExtension(
					com.selrobex.common.protobuf.core.Core.UID.class,
					com.selrobex.common.protobuf.core.Core.UID.getDefaultInstance());
	public static final int INDEX_FIELD_NUMBER = 4;
	/**
	 * optional extension of the context for an index identifier / database
	 * name to connect to
	 */
	public static final
		com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.clarkparsia.barc.Protocol.ConnectionContext,
			java.lang.String> index =
				com.google.protobuf.GeneratedMessage.newFileScopedGeneratedExtension(
					java.lang.String.class,
					null);
	public static final int SEARCHABLE_FIELD_NUMBER = 5;
	/** is the db connection searchable */
	public static final
		com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.clarkparsia.barc.Protocol.ConnectionContext,
			java.lang.Boolean> searchable =
				com.google.protobuf.GeneratedMessage.newFileScopedGeneratedExtension(
					java.lang.Boolean.class,
					null);
	public static final int REASONING_FIELD_NUMBER = 6;
	/** is reasoning enabled for the db connection */
	public static final
		com.google.protobuf.GeneratedMessage.GeneratedExtension<
			com.clarkparsia.barc.Protocol.ConnectionContext,
			java.lang.Boolean> reasoning =
				com.google.protobuf.GeneratedMessage.newFileScopedGeneratedExtension(
					java.lang.Boolean.class,
					null);

	/**
	 * Register all of the extensions in this class into the specified
	 * {@link com.google.protobuf.ExtensionRegistry}.  Note that it is still necessary to register these extensions
	 * with all messages being parsed.
	 */
	public static void registerAllExtensions(
			com.google.protobuf.ExtensionRegistry registry) {
		// A parser given this registry decodes only the extensions added here; any extension left
		// out is kept as an unknown field rather than being readable through getExtension. The
		// order of the add calls does not matter.
		registry.add(props);
		registry.add(tx);
		registry.add(index);
		registry.add(searchable);
		registry.add(reasoning);
	}

	/**
	 * Set only inside the assigner callback during static initialization, so it is non-null once
	 * the class has finished loading.
	 */
	private static com.google.protobuf.Descriptors.FileDescriptor
			descriptor;
	static {
		// The serialized file descriptor, split into string literals and handed as is to the
		// protobuf runtime; any change here must stay consistent with the field numbers and the
		// extension order used below.
		java.lang.String[] descriptorData = {
			"\n\013snarl.proto\022\'com.clarkparsia.stardog.pr" +
			"otocols.snarl\032\ncore.proto\032\017bigpacket.pr" +
			"oto:g\n\005props\022\'.com.clarkparsia.barc.Conn" +
			"ectionContext\030\002 \002(\0132/.com.selrobex.co" +
			"mmon.protobuf.core.StringMap:^\n\002tx\022\'.com" +
			".clarkparsia.barc.ConnectionContext\030\003 \001(" +
			"\0132).com.selrobex.common.protobuf.core" +
			".UID:6\n\005index\022\'.com.clarkparsia.barc.Con" +
			"nectionContext\030\004 \001(\t:B\n\nsearchable\022\'.com" +
			".clarkparsia.barc.ConnectionContext\030\005 \001(" +
			"\010:\005false:A\n\treasoning\022\'.com.clarkparsia." +
			"barc.ConnectionContext\030\006 \001(\010:\005falseB\tB\005S" +
			"NARLH\001"
		};
		com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
				public com.google.protobuf.ExtensionRegistry assignDescriptors(
						com.google.protobuf.Descriptors.FileDescriptor root) {
					descriptor = root;
					// The indices 0 to 4 follow the order in which the extensions appear in the
					// serialized descriptor. Reordering either side would bind an extension object
					// to another field's descriptor.
					props.internalInit(descriptor.getExtensions().get(0));
					tx.internalInit(descriptor.getExtensions().get(1));
					index.internalInit(descriptor.getExtensions().get(2));
					searchable.internalInit(descriptor.getExtensions().get(3));
					reasoning.internalInit(descriptor.getExtensions().get(4));
					// Returning null tells the runtime that no extension registry is needed to
					// reparse the descriptor's own options.
					return null;
				}
			};
    // The dependency descriptors let the type references in the serialized data resolve. Calling
    // their getDescriptor methods forces those classes to initialize before this one finishes.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
	new com.google.protobuf.Descriptors.FileDescriptor[] {
	  com.selrobex.common.protobuf.core.Core.getDescriptor(),
	  com.clarkparsia.barc.Protocol.getDescriptor(),
	}, assigner);
	}

	public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
  }
}
