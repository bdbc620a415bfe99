package com.clarkparsia.stardog.metadata;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * An option or setting that can be read and/or written from various sources: database metadata, RDF graphs,
 * text files, byte streams, etc.
 * 
 * <p>{@link TextIO}, {@link GraphIO} and {@link ByteIO} are the ways of reading and writing the value of this
 * property as text, as RDF and as bytes.</p>
 * <p>A meta-property can be a {@link ConfigProperty} or an {@link InfoProperty}. A config property can be readable,
 * writable, creatable, or a database property. An info property cannot be creatable or writable.
 * When a property is marked with the SECURE flag, it has a permission set through the builder.</p>
 * 
 */
public abstract class MetaProperty<T> {
	protected enum Flag {
        /**
         * Property can be read.
         */
        READ,

        /**
         * Property can be modified.
         */
        WRITE,

        /**
         * Property can be modified while the database is online.
         */
        WRITE_ONLINE,

        /**
         * Property can be added at database creation time.
         */
        CREATE,

        /**
         * Property is part of in-memory DB indexes.
         */
        MEMORY,

        /**
         * Property is part of disk indexes.
         */
		DISK,

        /**
         * Property is a database option.
         */
		DATABASE,
        
        /**
         * Property requires a permission.
         */
		SECURE,

        /**
         * The configuration property is transient.
         */
		TRANSIENT
    }

    /**
     * Chosen from the runtime class of the default value, not from the declared generic type.
     */
    private enum CollectionType {
        LIST(List.class),
        SET(Set.class);

        private Class<?> type;

        CollectionType(Class<?> type) {
            this.type = type;
        }

        private boolean matchesType(Object collection) {
            return type.isInstance(collection);
        }
    }

	private final String name;
	private String permission;
	private T defaultValue;
    private Class<?> valueType;
    private CollectionType collectionType;

    /**
     * Filled only through the Builder; the property has no flags until a builder method adds them.
     */
    protected EnumSet<Flag> mFlags = EnumSet.noneOf(Flag.class);

	private TextIO<T> textIO = null;
	private GraphIO<T> graphIO = null;
	private ByteIO<T> byteIO = null;

	protected MetaProperty(String name) {
		this.name = name;
	}

	public String getPermission() {
		// Without requirePermission the property's own name serves as its permission.
		return (permission == null) ? name : permission;
	}

    /**
     * Name of the property
     * 
     * @return the name
     */
	public String getName() {
		return name;
	}

    /**
     * Default value for this property
     * 
     * @return the default value
     */
	public T getDefaultValue() {
		return defaultValue;
	}

	public boolean isConfig() {
		return false;
	}

	public boolean isInfo() {
		return false;
	}

	public boolean isSecure() {
		return mFlags.contains(Flag.SECURE);
	}

	public boolean isTransient() {
		return mFlags.contains(Flag.TRANSIENT);
	}

	public boolean isDatabase() {
		return mFlags.contains(Flag.DATABASE);
	}

	public boolean isDiskIndex() {
		return mFlags.contains(Flag.DISK);
	}

	public boolean isMemoryIndex() {
		return mFlags.contains(Flag.MEMORY);
	}

	public boolean isIndex() {
		// Non-short-circuit OR; both operands are side-effect free, so the result equals ||.
		return isDiskIndex() | isMemoryIndex();
	}

	public boolean isReadable() {
		return mFlags.contains(Flag.READ);
	}
	
    /**
     * Byte IO that can read and write this property's value to a byte stream
     * 
     * @return the byte reader/writer for this property
     */
    public ByteIO<T> getByteIO() {
        return byteIO;
    }
    
	/**
     * Text IO that can read/write this property's value from/to some text representation
     *
     * @return the text reader/writer for this property
     */
    public TextIO<T> getTextIO() {
        return textIO;
    }

    /**
     * RDF IO that can read/write this property's value from/to some RDF graph representation
     *
     * @return the RDF reader/writer for this property
     */
    public GraphIO<T> getGraphIO() {
        return graphIO;
    }

    /**
     * Helper method that checks if the given value is valid for this {@link MetaProperty}.
     * Valid means that the value has the appropriate type.
     * 
     * @param theValue the value to check validity for
     * @return true if this property can be set to this value
     */
    public boolean isValid(T theValue){
        // A null value is never valid here, because isInstance(null) is false.
        if (collectionType == null) {
            return valueType.isInstance(theValue);
        }
        else {
            // For collections, valueType is the element type. Every element must be an instance,
            // and an empty List or Set is valid.
            return collectionType.matchesType(theValue) && Iterables.all((Iterable) theValue, Predicates.instanceOf(valueType));
        }
    }

	@Override
	public int hashCode() {
		// Equality and hash use the name only. Two properties with the same name but different
		// types are interchangeable as Metadata keys.
		return 17 * name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetaProperty<?> ? name.equals(((MetaProperty<?>) obj).name) : false;
	}

	@Override
	public String toString() {
		return name;
	}

    /**
     * Creates a new {@link ConfigProperty}.
     */
	public static <T> Builder<T, ConfigProperty<T>> config(String name, T defaultValue) {
		// valueType is the default's runtime class, e.g. Integer for a default of 5. A null
		// default throws here; use the Class overload instead.
		return new Builder<T, ConfigProperty<T>>(new ConfigProperty<T>(name), defaultValue, defaultValue.getClass(), false);
	}
    public static <T> Builder<T, ConfigProperty<T>> config(String name, Class<T> type) {
		return new Builder<T, ConfigProperty<T>>(new ConfigProperty<T>(name), null, type, false);
	}

    /**
     * type is the element class. collectionType and the list/set IO are chosen only when the
     * default is a List or a Set; otherwise the property is treated like a single value of that
     * type.
     */
    public static <T> Builder<Collection<T>, ConfigProperty<Collection<T>>> config(String name, Class<T> type, Collection<T> defaultValue) {
		return new Builder<Collection<T>, ConfigProperty<Collection<T>>>(new ConfigProperty(name), defaultValue, type, true);
	}

    /**
     * Creates a new {@link InfoProperty}.
     */
	public static <T> Builder<T, InfoProperty<T>> info(String name, T defaultValue) {
		return new Builder<T, InfoProperty<T>>(new InfoProperty<T>(name), defaultValue, defaultValue.getClass(), false);
	}
    public static <T> Builder<T, InfoProperty<T>> info(String name, Class<T> type) {
		return new Builder<T, InfoProperty<T>>(new InfoProperty<T>(name), null, type, false);
	}

    public static <T> Builder<Collection<T>, InfoProperty<Collection<T>>> info(String name, Class<T> type, Collection<T> defaultValue) {
		return new Builder<Collection<T>, InfoProperty<Collection<T>>>(new InfoProperty(name), defaultValue, type, true);
	}

    @SuppressWarnings("unchecked")
	public static class Builder<T, P extends MetaProperty<T>> {
		private final P property;

		@SuppressWarnings({"rawtypes"})
		private Builder(P property, T defaultValue, Class<?> valueType, boolean isCollection) {
            // A value that is both a List and a Set is treated as a LIST.
            boolean isList = isCollection && defaultValue instanceof List;
            boolean isSet = isCollection && defaultValue instanceof Set;

            // Fields are assigned directly on the new property. The default IO chosen here can be
            // replaced afterwards through byteIO, textIO and graphIO.
            this.property = property;
            ((MetaProperty<T>) this.property).defaultValue = defaultValue;
            ((MetaProperty<T>) this.property).valueType = valueType;
            ((MetaProperty<T>) this.property).collectionType = isList ? CollectionType.LIST : isSet ? CollectionType.SET : null;

			((MetaProperty<T>) property).byteIO = (ByteIO) ByteIO.getGeneric();
			((MetaProperty<T>) property).textIO = isList ? TextIO.forList((Class) valueType) : isSet ? TextIO.forSet((Class) valueType) : TextIO.forClass((Class) valueType);
			((MetaProperty<T>) property).graphIO = isList ? GraphIO.forList((Class) valueType) : isSet ? GraphIO.forSet((Class) valueType) : GraphIO.forClass((Class) valueType);
		}

		public Builder<T, P> requirePermission(String permission) {
			// Marks the property SECURE, and getPermission then returns this string instead of the
			// name.
			this.property.mFlags.add(Flag.SECURE);
			((MetaProperty<T>) this.property).permission = permission;
			return this;
		}

        public Builder<T, P> byteIO(ByteIO<T> io) {
            ((MetaProperty<T>) property).byteIO = io;
            return this;
        }

		public Builder<T, P> textIO(TextIO<T> io) {
			((MetaProperty<T>) property).textIO = io;
			return this;
		}

		public Builder<T, P> graphIO(GraphIO<T> io) {
			((MetaProperty<T>) property).graphIO = io;
			return this;
		}

		public Builder<T, P> readable() {
			property.mFlags.add(Flag.READ);
			return this;
		}

		public Builder<T, P> creatable() {
			// InfoProperty is rejected while building, which keeps info properties from ever
			// carrying CREATE or WRITE flags.
			if (property instanceof InfoProperty<?>) {
				throw new UnsupportedOperationException("InfoProperty cannot be creatable");
			}
			property.mFlags.add(Flag.CREATE);
			return this;
		}

		public Builder<T, P> writable() {
			if (property instanceof InfoProperty<?>) {
				throw new UnsupportedOperationException("InfoProperty cannot be writable");
			}
			property.mFlags.add(Flag.WRITE);
			return this;
		}

        public Builder<T, P> writableWhileOnline() {
            if (property instanceof InfoProperty<?>) {
                throw new UnsupportedOperationException("InfoProperty cannot be writable");
            }
            property.mFlags.add(Flag.WRITE_ONLINE);
            return this;
        }

        public Builder<T, P> database() {
			property.mFlags.add(Flag.DATABASE);
			return this;
		}

		public Builder<T, P> index() {
			// Sets both DISK and MEMORY flags.
			return diskIndex().memoryIndex();
		}

		public Builder<T, P> diskIndex() {
			property.mFlags.add(Flag.DISK);
			return this;
		}

		public Builder<T, P> memoryIndex() {
			property.mFlags.add(Flag.MEMORY);
			return this;
		}

		/**
		 * Returns the same instance the builder mutates, so builder calls made after build() still
		 * change it.
		 */
		public P build() {
			return property;
		}
	}
}
