/*
 * Defines eight protocol-buffer message types for administrative requests. Each type is an
 * immutable message class with a mutable Builder, and a static block wires all of them to their
 * schema descriptors. Input enters through the static parseFrom and parseDelimitedFrom methods,
 * which fill a fresh Builder through mergeFrom(CodedInputStream, ...) and then call buildParsed to
 * reject messages that lack a required field. Output leaves through writeTo, which first calls
 * getSerializedSize so that sizes and byte forms are cached. Each class records which fields were
 * set in a private bitField; buildPartial turns the builder's bits into the message's bits, and
 * the has-methods test them. The static block at the very end must finish before any descriptor or
 * reflective accessor is used, because every getDescriptor and internalGetFieldAccessorTable
 * method returns a field that the block assigns.
 */
package com.clarkparsia.stardog.snarl.admin.shared;

import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnmodifiableLazyStringList;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the message types and the schema state they share; the static descriptor fields near the
 * end are written once by the closing static block and read by every nested getDescriptor.
 */
public final class AdminProtocol {
    /**
     * No instance is ever needed, because every member is static or a nested type.
     */
    private AdminProtocol() {}

    /**
     * The body is empty, so the registry passed in is left unchanged; nothing in this schema is
     * added as an extension.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }

    /**
     * Read-only view shared by Name and Name.Builder, so code that only reads the name can take
     * either a finished message or one still being assembled.
     */
    public interface NameOrBuilder extends
            MessageOrBuilder {

        // required string name = 1;
        /**
         * <code>required string name = 1;</code>
         */
        boolean hasName();

        /**
         * <code>required string name = 1;</code>
         */
        String getName();
    }

    /**
     * Protobuf type {@code Name}
     */
    public static final class Name extends GeneratedMessage implements NameOrBuilder
    {    // Use Name.newBuilder() to construct.
        /**
         * Called only from Builder.buildPartial; the parent constructor takes the builder's
         * unknown fields, and buildPartial then assigns the field value and presence bits
         * directly.
         */
        private Name(Builder builder)
        {
            super(builder);
        }

        /**
         * Builds the shared default instance without a builder; its fields stay null until
         * initFields runs in the static block at the end of this class.
         */
        private Name(boolean noInit) { }
        /**
         * Returns wire fields whose tags this type does not handle; writeTo and getSerializedSize
         * include them, so they survive a parse-and-write round trip.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * One shared empty message, with no presence bit set and fields at their initFields
         * values; Builder.mergeFrom(Name) compares against it by identity to skip an empty merge.
         */
        private static final Name defaultInstance;

        /**
         * Because hasName is false on the shared instance, it fails isInitialized, and building
         * from it without setting a name throws.
         */
        public static Name getDefaultInstance()
        {
            return defaultInstance;
        }

        /**
         * Instance-side form of getDefaultInstance, which the library's generic message interfaces
         * call.
         */
        public Name getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Returns the descriptor assigned by the outer static block; touching that outer field
         * makes the JVM initialize AdminProtocol first, so the value is set by the time it is
         * read.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.nameDescriptor;
        }

        /**
         * Supplies the table that the library's reflective getField and setField calls use; the
         * table finds this class's hasName and getName methods from the field name listed in the
         * outer static block.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.nameFieldAccessorTable;
        }

        /**
         * Presence bits of the finished message: 0x1 means name was set, either by the builder or
         * by a tag-10 field on the wire. Only buildPartial writes it, so it never changes
         * afterwards.
         */
        private
        int bitField;
        // required string name = 1;
        public static final int NAME_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString. Parsing stores raw bytes, and getName or
         * nameBytes replaces the stored form with the one last asked for, so text access and wire
         * access share this one field.
         */
        private Object name;

        /**
         * Tests presence, not content: a name explicitly set to its default value still reports
         * true.
         */
        public boolean hasName()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Returns text, decoding UTF-8 when the field still holds bytes from the wire.
         */
        public String getName()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                // The decoded String replaces the bytes only when they are valid UTF-8; otherwise
                // the original bytes stay in place, so writeTo emits them exactly as they were
                // read and each later call decodes again.
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    name = s;
                }
                return s;
            }
        }

        /**
         * Public wire form of name; delegates to the caching helper below.
         */
        public ByteString getNameBytes() { return nameBytes(); }
        /**
         * Encodes a String as UTF-8 once and stores the result back into name, so later size and
         * write calls reuse the same ByteString. Example: name "ab" becomes a two-byte ByteString
         * held in the field from then on.
         */
        private ByteString nameBytes()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        /**
         * Gives the default instance its field values; only the static block calls it. No presence
         * bit is set, so hasName stays false on the default.
         */
        private void initFields()
        {
            name = "";
        }

        /**
         * Cache for isInitialized: -1 not computed yet, 0 a required field is missing, 1 all
         * present. The cache holds because a finished message's bits never change after
         * buildPartial.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * True only when name is present, as it is the one required field of this type; build and
         * buildParsed rely on this to reject incomplete messages.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            // A missing name is recorded as 0, so later calls return false without testing the bit
            // again.
            if (!hasName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes present fields in field-number order, then the unknown fields. A field whose bit
         * is clear writes no bytes at all.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Computes and caches the total size before any byte is written; the call also
            // converts name to its ByteString form, which the write below then reuses.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameBytes());
            }
            // Unknown fields go last, after the known field, whatever their tag numbers.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 marks the size as not yet computed; 0 is a real size, the size of a message with no
         * fields.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Sums tag, length prefix and payload for each present field plus the unknown fields, then
         * caches the total. Example: name "abc" costs 1 tag byte + 1 length byte + 3 data bytes =
         * 5.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameBytes());
            }
            // Unknown fields count toward the total, so a message that carried extra fields on the
            // wire keeps their size when written again.
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization of this object goes through the parent's replacement object rather
         * than through these fields directly.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Each parseFrom overload takes the same path: a new builder merges the input, then
         * buildParsed checks required fields and reports a missing name as
         * InvalidProtocolBufferException.
         */
        public static Name parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        /**
         * The registry only reaches parseUnknownField; no field here is an extension, so tags the
         * parser does not know still land in the unknown-field set.
         */
        public static Name parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Same path as the ByteString form; the whole array must be one message, and a truncated
         * array fails inside mergeFrom.
         */
        public static Name parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static Name parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Reads until the stream ends, so the stream must contain this one message and nothing
         * after it; parseDelimitedFrom is the form for several messages on one stream.
         */
        public static Name parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static Name parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so messages can follow
         * each other on one stream.
         */
        public static Name parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null, rather than an exception, signals that the stream had already ended before
                // any prefix byte.
                return null;
            }
        }

        public static Name parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Reads up to the end of the coded stream or an end-group tag; the stream's position is
         * left just after the last field consumed.
         */
        public static Name parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static Name parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Every builder starts with no presence bits set, so build fails until setName is called.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Starts a builder holding prototype's present fields and unknown fields via mergeFrom;
         * fields absent from prototype stay unset.
         */
        public static Builder newBuilder(Name prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Round-trips a message for editing: the returned builder is independent, so edits never
         * reach this immutable message.
         */
        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        /**
         * Builder variant tied to a parent builder, used when the library edits this type as a
         * nested field; onChanged calls then reach the parent.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code Name}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements NameOrBuilder
        {
            /**
             * Static copy of the message class's descriptor, reachable from the Builder type as
             * well.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.nameDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.nameFieldAccessorTable;
            }

            /**
             * Private so that builders are created only through Name.newBuilder and its relatives.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            /**
             * Keeps the parent so changes in this builder can be reported upward.
             */
            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            /**
             * Single factory for plain builders; newBuilder and clone both go through it.
             */
            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Resets to an empty builder: super.clear drops unknown fields, and the name and its
             * presence bit go back to their starting state, so hasName is false afterwards.
             */
            public Builder clear()
            {
                super.clear();
                name = "";
                bitField = (bitField & ~0x00000001);
                return this;
            }

            /**
             * Copies by taking a buildPartial snapshot and merging it into a new builder;
             * buildPartial skips the required-field check, so an incomplete builder can still be
             * cloned.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            /**
             * Instance-side descriptor lookup, which the library's reflective merge and field
             * access call.
             */
            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.Name.getDescriptor();
            }

            public Name getDefaultInstanceForType()
            {
                return Name.getDefaultInstance();
            }

            /**
             * Throws the unchecked UninitializedMessageException when name is missing;
             * buildPartial is the way to get the message regardless.
             */
            public Name build()
            {
                Name result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Same check as build, but turns the failure into the checked
             * InvalidProtocolBufferException that the parse methods declare.
             */
            private Name buildParsed()
                    throws InvalidProtocolBufferException
            {
                Name result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Creates a message from the current state without checking required fields. The
             * builder keeps its own fields, so later edits and builds do not reach a message
             * already returned.
             */
            public Name buildPartial()
            {
                Name result =
                        new Name(this);
                // Builder bits are translated one by one into a fresh word, so only bits with a
                // message counterpart reach the result.
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                // The value is copied even when its bit is clear; hasName on the result still
                // reports false in that case.
                result.name = name;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Takes the typed path when other is a Name; any other message goes through the
             * parent's reflective merge, which throws IllegalArgumentException when the
             * descriptors differ.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof Name)
                {
                    return
                            mergeFrom((Name) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Copies only fields present in other, overwriting what this builder holds: merging a
             * message with name "b" into one holding "a" leaves "b", while merging one without a
             * name keeps "a".
             */
            public Builder mergeFrom(Name other)
            {
                // Identity test only: a different but empty Name still runs the steps below, which
                // then change nothing.
                if (other == Name.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasName())
                {
                    setName(other.getName());
                }
                // Unknown fields are added to those already here, not swapped in, so both sets
                // survive the merge.
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Same rule as the message's check, but computed on each call, because a builder's
             * fields keep changing.
             */
            public final boolean isInitialized()
            {
                if (!hasName())
                {

                    return false;
                }
                return true;
            }

            /**
             * Reads tags until the input ends or an end-group tag appears. Each tag is (field
             * number << 3) | wire type, so 10 is field 1 sent length-delimited. A second tag 10
             * overwrites the first: the last name on the wire wins.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                // Starts from the unknown fields already held, so merging into a non-empty builder
                // keeps them and adds the new ones.
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // readTag returns 0 at the end of input; the collected unknown fields are
                        // stored before returning.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Unrecognized tags are kept in unknownFields instead of being
                            // dropped; parseUnknownField returns false only for an end-group tag,
                            // which also ends this message.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            // Stores the raw bytes without UTF-8 decoding; getName decodes them
                            // when first asked.
                            bitField |= 0x00000001;
                            name = input.readBytes();
                            break;
                        }
                    }
                }
            }

            /**
             * Same layout as the message's word: 0x1 means name has been set on this builder.
             */
            private
            int bitField;

            // required string name = 1;
            private Object name = "";

            public boolean hasName()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes bytes and always keeps the resulting String, unlike the message's getName;
             * after this call the builder holds text, with any malformed UTF-8 already replaced
             * during decoding.
             */
            public String getName()
            {
                Object ref = name;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    name = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Encodes getName afresh on every call instead of caching bytes, so the builder's
             * field stays a String.
             */
            public ByteString getNameBytes() { return ByteString.copyFromUtf8(getName()); }
            /**
             * Decodes the bytes and stores the text through setName; a null argument throws
             * NullPointerException at the decode call.
             */
            public Builder setNameBytes(ByteString value) { return setName(value.toStringUtf8()); }
            /**
             * Rejects null with NullPointerException before changing anything, then sets the
             * presence bit; onChanged lets a parent builder, if there is one, know this builder
             * changed.
             */
            public Builder setName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                onChanged();
                return this;
            }

            /**
             * Clears the presence bit and restores the default instance's value, so build fails
             * the required-field check until setName is called again.
             */
            public Builder clearName()
            {
                bitField = (bitField & ~0x00000001);
                name = getDefaultInstance().getName();
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance once, when the class loads; it is what
         * getDefaultInstance returns and what mergeFrom compares against.
         */
        static
        {
            defaultInstance = new Name(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view shared by NameAndFlag and its Builder; unlike the name, the flag has a presence
     * test that separates an explicit false from an unset flag.
     */
    public interface NameAndFlagOrBuilder extends
            MessageOrBuilder {

        // required string name = 1;
        /**
         * <code>required string name = 1;</code>
         */
        boolean hasName();

        /**
         * <code>required string name = 1;</code>
         */
        String getName();

        // optional bool flag = 2;
        /**
         * <code>optional bool flag = 2;</code>
         */
        boolean hasFlag();

        /**
         * <code>optional bool flag = 2;</code>
         */
        boolean getFlag();
    }

    /**
     * Protobuf type {@code NameAndFlag}
     */
    public static final class NameAndFlag extends GeneratedMessage implements NameAndFlagOrBuilder
    {
        // Use NameAndFlag.newBuilder() to construct.
        private NameAndFlag(Builder builder)
        {
            super(builder);
        }

        /**
         * Builds only the shared default instance; initFields runs from the static block at the
         * end of this class.
         */
        private NameAndFlag(boolean noInit) {}
        /**
         * Fields with unrecognized tags collected while parsing; written back after the known
         * fields.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message: both bits clear, so hasName and hasFlag report false and getFlag
         * returns false.
         */
        private static final NameAndFlag defaultInstance;

        public static NameAndFlag getDefaultInstance()
        {
            return defaultInstance;
        }

        public NameAndFlag getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set by the outer static block; must be in place before any reflective access
         * to this type.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.nameAndFlagDescriptor;
        }

        /**
         * Reflective accessor table for name and flag; the library finds hasFlag, getFlag and
         * setFlag from the field name listed in the outer static block.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.nameAndFlagFieldAccessorTable;
        }

        /**
         * Presence bits: 0x1 for name, 0x2 for flag. Each bit matches the same-valued bit in the
         * builder, so buildPartial copies them unchanged.
         */
        private
        int bitField;
        // required string name = 1;
        public static final int NAME_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily by getName and nameBytes just as in Name.
         */
        private Object name;

        public boolean hasName()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes to text; caches the String only for valid UTF-8, so invalid bytes are
         * written back exactly as read.
         */
        public String getName()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    name = s;
                }
                return s;
            }
        }

        public ByteString getNameBytes() { return nameBytes(); }
        /**
         * Encodes the text once and keeps the bytes, so getSerializedSize and writeTo share one
         * encoding.
         */
        private ByteString nameBytes()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // optional bool flag = 2;
        public static final int FLAG_FIELD_NUMBER = 2;
        /**
         * Meaningful only together with hasFlag: an unset flag and one set to false both read as
         * false here.
         */
        private boolean flag;

        /**
         * The one way to tell an explicit false from a flag that never arrived on the wire.
         */
        public boolean hasFlag()
        {
            return ((bitField & 0x00000002) == 0x00000002);
        }

        /**
         * Returns false when the flag was never set, because initFields and Builder.clear both
         * start it at false.
         */
        public boolean getFlag()
        {
            return flag;
        }

        /**
         * Default values for the shared instance; no presence bits are set.
         */
        private void initFields()
        {
            name = "";
            flag = false;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Only name is required; a message without a flag still passes. The result is cached in
         * memoizedIsInitialized after the first call.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes name, then flag, then unknown fields, each only when present.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Fills the size cache and converts name to bytes once before writing.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                // A present false is still written, as a one-byte varint 0, so a reader sees the
                // flag as set.
                output.writeBool(2, flag);
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: name "ab" (1 + 1 + 2 = 4 bytes) plus flag true (1 tag byte + 1 value byte = 2)
         * gives 6; the total is cached for later calls.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                // A bool always costs two bytes here: one tag byte for field 2 and one varint
                // byte.
                size += CodedOutputStream
                        .computeBoolSize(2, flag);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Merges the whole ByteString, then rejects the result through buildParsed when name is
         * missing.
         */
        public static NameAndFlag parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static NameAndFlag parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * The array must hold exactly one message; trailing bytes are read as more fields.
         */
        public static NameAndFlag parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static NameAndFlag parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Consumes the stream to its end; a missing name turns into
         * InvalidProtocolBufferException.
         */
        public static NameAndFlag parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NameAndFlag parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Length-prefixed read that stops after this one message, leaving the stream on the next
         * one.
         */
        public static NameAndFlag parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null signals end of stream reached before a length prefix.
                return null;
            }
        }

        public static NameAndFlag parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Reads from an already-positioned coded stream until the end or an end-group tag.
         */
        public static NameAndFlag parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NameAndFlag parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * A fresh builder has both bits clear.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies prototype's present fields; its absent flag leaves this builder's flag unset.
         */
        public static Builder newBuilder(
                NameAndFlag prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        /**
         * Builder attached to a parent for nested editing; changes propagate through onChanged.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code NameAndFlag}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements NameAndFlagOrBuilder
        {
            /**
             * Static descriptor reachable from the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.nameAndFlagDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.nameAndFlagFieldAccessorTable;
            }

            /**
             * Builders come only from NameAndFlag.newBuilder and its relatives.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Returns both fields to their starting values and clears both presence bits, along
             * with any unknown fields held by the parent class.
             */
            public Builder clear()
            {
                super.clear();
                name = "";
                bitField = (bitField & ~0x00000001);
                flag = false;
                bitField = (bitField & ~0x00000002);
                return this;
            }

            /**
             * Snapshot through buildPartial, which skips the required check, then merged into a
             * new builder.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.NameAndFlag.getDescriptor();
            }

            public NameAndFlag getDefaultInstanceForType()
            {
                return NameAndFlag.getDefaultInstance();
            }

            /**
             * Throws the unchecked UninitializedMessageException when name is missing; the flag
             * plays no part in the check.
             */
            public NameAndFlag build()
            {
                NameAndFlag result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build; the required-name failure surfaces as
             * InvalidProtocolBufferException.
             */
            private NameAndFlag buildParsed()
                    throws InvalidProtocolBufferException
            {
                NameAndFlag result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies both values and both presence bits to a new message without checking required
             * fields; the bits keep the same positions.
             */
            public NameAndFlag buildPartial()
            {
                NameAndFlag result =
                        new NameAndFlag(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.name = name;
                if (((from_bitField & 0x00000002)
                        == 0x00000002))
                {
                    to_bitField |= 0x00000002;
                }
                result.flag = flag;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for NameAndFlag; other types fall to the parent's reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof NameAndFlag)
                {
                    return
                            mergeFrom((NameAndFlag) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites only fields present in other: merging a message whose flag is unset keeps
             * this builder's flag, while an explicit false overwrites a true.
             */
            public Builder mergeFrom(
                    NameAndFlag other)
            {
                if (other == NameAndFlag.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasName())
                {
                    setName(other.getName());
                }
                if (other.hasFlag())
                {
                    setFlag(other.getFlag());
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call, since a builder's name can be set or cleared at any time.
             */
            public final boolean isInitialized()
            {
                if (!hasName())
                {

                    return false;
                }
                return true;
            }

            /**
             * Tag 10 is field 1 as length-delimited bytes; tag 16 is field 2 as a varint. Other
             * tags are kept as unknown fields, and a repeated tag overwrites the earlier value.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store collected unknown fields and stop.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Unknown tags are kept; a false return means an end-group tag closed
                            // this message.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            name = input.readBytes();
                            break;
                        }
                        // readBool treats any nonzero varint as true.
                        case 16:
                        {
                            bitField |= 0x00000002;
                            flag = input.readBool();
                            break;
                        }
                    }
                }
            }

            /**
             * Same bit layout as the message: 0x1 name, 0x2 flag.
             */
            private
            int bitField;

            // required string name = 1;
            private Object name = "";

            public boolean hasName()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes bytes once and keeps the String, with malformed UTF-8 already replaced.
             */
            public String getName()
            {
                Object ref = name;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    name = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes the current text on each call; nothing is cached on the builder.
             */
            public ByteString getNameBytes() { return ByteString.copyFromUtf8(getName()); }
            public Builder setNameBytes(ByteString value) { return setName(value.toStringUtf8()); }
            /**
             * Null is rejected before the bit or value changes.
             */
            public Builder setName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                onChanged();
                return this;
            }

            /**
             * Unsets name, so build fails again until a new name is set.
             */
            public Builder clearName()
            {
                bitField = (bitField & ~0x00000001);
                name = getDefaultInstance().getName();
                onChanged();
                return this;
            }

            // optional bool flag = 2;
            private boolean flag;

            /**
             * True once setFlag has been called with any value, including false.
             */
            public boolean hasFlag()
            {
                return ((bitField & 0x00000002) == 0x00000002);
            }

            public boolean getFlag()
            {
                return flag;
            }

            /**
             * Sets the value and its presence bit together, so even false counts as present and
             * gets written.
             */
            public Builder setFlag(boolean value)
            {
                bitField |= 0x00000002;
                flag = value;
                onChanged();
                return this;
            }

            /**
             * Clears presence and resets the value to false, so the flag is left out of the wire
             * form.
             */
            public Builder clearFlag()
            {
                bitField = (bitField & ~0x00000002);
                flag = false;
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new NameAndFlag(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view for NameAndStrings; the string list has no presence bit, only a count, so an empty
     * list and an absent one look the same.
     */
    public interface NameAndStringsOrBuilder extends
            MessageOrBuilder {

        // required string name = 1;
        /**
         * <code>required string name = 1;</code>
         */
        boolean hasName();

        /**
         * <code>required string name = 1;</code>
         */
        String getName();

        // repeated string strings = 2;
        /**
         * <code>repeated string strings = 2;</code>
         */
        List<String>
        getStringsList();

        /**
         * <code>repeated string strings = 2;</code>
         */
        int getStringsCount();

        /**
         * <code>repeated string strings = 2;</code>
         */
        String getStrings(int index);
    }

    /**
     * Protobuf type {@code NameAndStrings}
     */
    public static final class NameAndStrings extends GeneratedMessage implements NameAndStringsOrBuilder
    {
        // Use NameAndStrings.newBuilder() to construct.
        private NameAndStrings(Builder builder)
        {
            super(builder);
        }

        /**
         * Constructor for the shared default instance; the list is set to the shared empty list by
         * initFields.
         */
        private NameAndStrings(boolean noInit) { }
        /**
         * Unknown wire fields collected while parsing, re-emitted after the known fields.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message: no name bit and an empty list.
         */
        private static final NameAndStrings defaultInstance;

        public static NameAndStrings getDefaultInstance()
        {
            return defaultInstance;
        }

        public NameAndStrings getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set in the outer static block.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.nameAndStringsDescriptor;
        }

        /**
         * Accessor table for name and strings; the repeated field is reached through
         * getStringsList and getStringsCount.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.nameAndStringsFieldAccessorTable;
        }

        /**
         * Holds only the name bit 0x1; the repeated strings field has no presence bit in the
         * message.
         */
        private
        int bitField;
        // required string name = 1;
        public static final int NAME_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily as in the other types.
         */
        private Object name;

        public boolean hasName()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes; keeps the decoded String only when the bytes are valid UTF-8.
         */
        public String getName()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    name = s;
                }
                return s;
            }
        }

        public ByteString getNameBytes() { return nameBytes(); }
        /**
         * Encodes once and keeps the bytes for size and write.
         */
        private ByteString nameBytes()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // repeated string strings = 2;
        public static final int STRINGS_FIELD_NUMBER = 2;
        /**
         * Each element may be held as a String or as raw bytes; the list converts an element when
         * it is read in the other form.
         */
        private LazyStringList strings;

        /**
         * <code>repeated string strings = 2;</code>
         */
        public List<String>
        getStringsList()
        {
            // Returns the stored list itself, without a wrapper.
            return strings;
        }

        /**
         * <code>repeated string strings = 2;</code>
         */
        public int getStringsCount()
        {
            // Zero for a message with no strings, including the default instance.
            return strings.size();
        }

        /**
         * <code>repeated string strings = 2;</code>
         */
        public String getStrings(int index)
        {
            // Throws IndexOutOfBoundsException for an index outside 0 to getStringsCount() - 1.
            return strings.get(index);
        }

        private void initFields()
        {
            // Default values: the name unset, and strings pointing at the shared empty list.
            name = "";
            strings = LazyStringArrayList.EMPTY;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Only name is checked; the strings list may be empty.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the name, then one field-2 entry per list element in list order, then unknown
         * fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Size is computed and cached before writing, and the name is converted to bytes once.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameBytes());
            }
            for (int i = 0; i < strings.size(); i++)
            {
                // getByteString returns the element's encoded form, converting a String element
                // when needed.
                output.writeBytes(2, strings.getByteString(i));
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds the name size, every element's length prefix and payload, one tag byte per element,
         * and unknown fields.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameBytes());
            }
            {
                // Example: strings ["ab", "c"] gives dataSize (1 + 2) + (1 + 1) = 5; adding one
                // tag byte each brings the list's share to 7.
                int dataSize = 0;
                for (int i = 0; i < strings.size(); i++)
                {
                    dataSize += CodedOutputStream
                            .computeBytesSizeNoTag(strings.getByteString(i));
                }
                size += dataSize;
                // Tag 18, field 2 as length-delimited, fits in one byte, which is why each element
                // adds exactly 1.
                size += 1 * getStringsList().size();
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Merges, then rejects through buildParsed when name is missing; the list may hold any
         * number of entries.
         */
        public static NameAndStrings parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static NameAndStrings parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Parses the whole array as one message.
         */
        public static NameAndStrings parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static NameAndStrings parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Reads the stream to its end as one message.
         */
        public static NameAndStrings parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NameAndStrings parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Reads one length-prefixed message, leaving the stream at the next one.
         */
        public static NameAndStrings parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null when the stream ends before any prefix.
                return null;
            }
        }

        public static NameAndStrings parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Parses from a coded stream until its end or an end-group tag.
         */
        public static NameAndStrings parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NameAndStrings parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Fresh builder with no name and an empty list.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies prototype's name if present, and its strings in order.
         */
        public static Builder newBuilder(
                NameAndStrings prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            // Parent-linked builder for nested editing.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code NameAndStrings}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements NameAndStringsOrBuilder
        {
            /**
             * Static descriptor on the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.nameAndStringsDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.nameAndStringsFieldAccessorTable;
            }

            /**
             * Builders come only from the static factories.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Clears the name and points the list back at the shared empty list, clearing bit 0x2
             * so the next add makes a private copy instead of touching the shared list.
             */
            public Builder clear()
            {
                super.clear();
                name = "";
                bitField = (bitField & ~0x00000001);
                strings = LazyStringArrayList.EMPTY;
                bitField = (bitField & ~0x00000002);
                return this;
            }

            /**
             * buildPartial hands the current list to the snapshot and clears the copy bit, so the
             * clone and this builder each copy before their next edit.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.NameAndStrings.getDescriptor();
            }

            public NameAndStrings getDefaultInstanceForType()
            {
                return NameAndStrings.getDefaultInstance();
            }

            /**
             * Throws when name is missing; an empty list is fine.
             */
            public NameAndStrings build()
            {
                NameAndStrings result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build with a checked failure on a missing name.
             */
            private NameAndStrings buildParsed()
                    throws InvalidProtocolBufferException
            {
                NameAndStrings result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies the name bit and value to a new message without checking required fields; the
             * list is shared with the new message, not copied.
             */
            public NameAndStrings buildPartial()
            {
                NameAndStrings result =
                        new NameAndStrings(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.name = name;
                // Bit 0x2 here means the builder owns a private, mutable list. It is wrapped
                // read-only and the bit cleared, so the next builder edit copies first and never
                // changes the message just built.
                if (((bitField & 0x00000002)
                        == 0x00000002))
                {
                    strings = new UnmodifiableLazyStringList(
                            strings);
                    bitField = (bitField & ~0x00000002);
                }
                result.strings = strings;
                // Only the name bit is carried over; the message word has no bit for the list.
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for NameAndStrings; other types fall to the reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof NameAndStrings)
                {
                    return
                            mergeFrom((NameAndStrings) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * The name from other replaces this one when present; strings from other are appended
             * after the builder's own, so merging ["c"] into ["a", "b"] yields ["a", "b", "c"].
             */
            public Builder mergeFrom(
                    NameAndStrings other)
            {
                if (other == NameAndStrings.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasName())
                {
                    setName(other.getName());
                }
                if (!other.strings.isEmpty())
                {
                    // With nothing here yet, other's list is adopted without copying and the copy
                    // bit cleared, so any later edit copies first and leaves other's list
                    // untouched.
                    if (strings.isEmpty())
                    {
                        strings = other.strings;
                        bitField = (bitField & ~0x00000002);
                    } else
                    {
                        // The list already has entries, so it is made private before appending.
                        ensureStringsIsMutable();
                        strings.addAll(other.strings);
                    }
                    onChanged();
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call; only the name is required.
             */
            public final boolean isInitialized()
            {
                if (!hasName())
                {

                    return false;
                }
                return true;
            }

            /**
             * Tag 10 sets the name; each tag 18 appends one more string, so repeated entries
             * accumulate in wire order instead of overwriting. Other tags become unknown fields.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store unknown fields and return.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Keeps unrecognized tags; false marks an end-group tag.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            name = input.readBytes();
                            break;
                        }
                        case 18:
                        {
                            // Makes the list private before the first append, since it may still
                            // be the shared empty list or a list adopted from a message.
                            ensureStringsIsMutable();
                            // The raw bytes are stored; decoding waits until the element is read
                            // as a String.
                            strings.add(input.readBytes());
                            break;
                        }
                    }
                }
            }

            /**
             * 0x1 marks the name as set; 0x2 marks the strings list as a private copy this builder
             * may change, not presence.
             */
            private
            int bitField;

            // required string name = 1;
            private Object name = "";

            public boolean hasName()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes and keeps the String on first access after parsing.
             */
            public String getName()
            {
                Object ref = name;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    name = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Encodes the current text on every call.
             */
            public ByteString getNameBytes() { return ByteString.copyFromUtf8(getName()); }
            public Builder setNameBytes(ByteString value) { return setName(value.toStringUtf8()); }
            /**
             * Null rejected before the bit or value changes.
             */
            public Builder setName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                onChanged();
                return this;
            }

            /**
             * Unsets name, making the builder fail build until it is set again.
             */
            public Builder clearName()
            {
                bitField = (bitField & ~0x00000001);
                name = getDefaultInstance().getName();
                onChanged();
                return this;
            }

            // repeated string strings = 2;
            private LazyStringList strings = LazyStringArrayList.EMPTY;

            /**
             * Copy-on-write guard: the first edit after creation, adoption or buildPartial copies
             * the list and sets 0x2; later edits skip the copy. Example: after adopting a
             * message's ["a"], addStrings("b") copies first, so the message still holds only
             * ["a"].
             */
            private void ensureStringsIsMutable()
            {
                if (!((bitField & 0x00000002) == 0x00000002))
                {
                    strings = new LazyStringArrayList(strings);
                    bitField |= 0x00000002;
                }
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public List<String>
            getStringsList()
            {
                // Read-only view over the live list, so it reflects later edits made through this
                // builder.
                return Collections.unmodifiableList(strings);
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public int getStringsCount()
            {
                // Count of entries held so far.
                return strings.size();
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public String getStrings(int index)
            {
                // Throws IndexOutOfBoundsException for an index outside the list.
                return strings.get(index);
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public Builder setStrings(
                    int index, String value)
            {
                // Null is rejected before the list is copied or changed.
                if (value == null)
                {
                    throw new NullPointerException();
                }
                ensureStringsIsMutable();
                // Replaces one entry in place; the index must already exist.
                strings.set(index, value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public Builder addStrings(
                    String value)
            {
                // Null is rejected before the list is touched.
                if (value == null)
                {
                    throw new NullPointerException();
                }
                ensureStringsIsMutable();
                strings.add(value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public Builder addAllStrings(
                    Iterable<String> values)
            {
                // The list is made private before the library helper appends each value in
                // iteration order.
                ensureStringsIsMutable();
                super.addAll(values, strings);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string strings = 2;</code>
             */
            public Builder clearStrings()
            {
                // Points back to the shared empty list and clears the copy bit, so nothing is
                // written into the shared list later.
                strings = LazyStringArrayList.EMPTY;
                bitField = (bitField & ~0x00000002);
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new NameAndStrings(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view for NamePair; both names are required, so a usable message always has both bits
     * set.
     */
    public interface NamePairOrBuilder extends
            MessageOrBuilder {

        // required string nameFirst = 1;
        /**
         * <code>required string nameFirst = 1;</code>
         */
        boolean hasNameFirst();

        /**
         * <code>required string nameFirst = 1;</code>
         */
        String getNameFirst();

        // required string nameSecond = 2;
        /**
         * <code>required string nameSecond = 2;</code>
         */
        boolean hasNameSecond();

        /**
         * <code>required string nameSecond = 2;</code>
         */
        String getNameSecond();
    }

    /**
     * Protobuf type {@code NamePair}
     */
    public static final class NamePair extends GeneratedMessage implements NamePairOrBuilder
    {
        // Use NamePair.newBuilder() to construct.
        private NamePair(Builder builder)
        {
            super(builder);
        }

        /**
         * Constructor for the shared default instance only.
         */
        private NamePair(boolean noInit) { }
        /**
         * Unknown wire fields collected while parsing.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message with both required names unset, so it fails isInitialized.
         */
        private static final NamePair defaultInstance;

        public static NamePair getDefaultInstance()
        {
            return defaultInstance;
        }

        public NamePair getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set in the outer static block.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.namePairDescriptor;
        }

        /**
         * Accessor table for nameFirst and nameSecond.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.namePairFieldAccessorTable;
        }

        /**
         * Presence bits: 0x1 nameFirst, 0x2 nameSecond; identical in the builder.
         */
        private
        int bitField;
        // required string nameFirst = 1;
        public static final int NAMEFIRST_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily by the getters below.
         */
        private Object nameFirst;

        public boolean hasNameFirst()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes; keeps the String only for valid UTF-8.
         */
        public String getNameFirst()
        {
            Object ref = nameFirst;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    nameFirst = s;
                }
                return s;
            }
        }

        public ByteString getNameFirstBytes() { return nameFirstBytes(); }
        /**
         * Encodes once and keeps the bytes for sizing and writing.
         */
        private ByteString nameFirstBytes()
        {
            Object ref = nameFirst;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                nameFirst = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // required string nameSecond = 2;
        public static final int NAMESECOND_FIELD_NUMBER = 2;
        /**
         * Independent of nameFirst; each caches its own form.
         */
        private Object nameSecond;

        public boolean hasNameSecond()
        {
            return ((bitField & 0x00000002) == 0x00000002);
        }

        /**
         * Same lazy decode and caching rule as getNameFirst.
         */
        public String getNameSecond()
        {
            Object ref = nameSecond;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    nameSecond = s;
                }
                return s;
            }
        }

        public ByteString getNameSecondBytes() { return nameSecondBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString nameSecondBytes()
        {
            Object ref = nameSecond;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                nameSecond = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        /**
         * Default values; both presence bits stay clear.
         */
        private void initFields()
        {
            nameFirst = "";
            nameSecond = "";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Both names are required; the first missing one decides the cached false result.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasNameFirst())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasNameSecond())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes nameFirst as field 1, then nameSecond as field 2, then unknown fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Fills the size cache and byte forms before writing.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameFirstBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                output.writeBytes(2, nameSecondBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: nameFirst "a" and nameSecond "bc" give (1 + 1 + 1) + (1 + 1 + 2) = 7 bytes
         * before unknown fields.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameFirstBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                size += CodedOutputStream
                        .computeBytesSize(2, nameSecondBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Rejects input lacking either name through buildParsed.
         */
        public static NamePair parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static NamePair parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Parses the whole array as one message.
         */
        public static NamePair parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static NamePair parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Consumes the stream to its end.
         */
        public static NamePair parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NamePair parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Length-prefixed read of one message.
         */
        public static NamePair parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null when the stream ends before a prefix.
                return null;
            }
        }

        public static NamePair parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Parses until the coded stream ends or an end-group tag appears.
         */
        public static NamePair parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NamePair parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Fresh builder with both names unset.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies whichever names prototype has.
         */
        public static Builder newBuilder(
                NamePair prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            // Parent-linked builder for nested editing.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code NamePair}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements NamePairOrBuilder
        {
            /**
             * Static descriptor on the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.namePairDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.namePairFieldAccessorTable;
            }

            /**
             * Builders come only from the static factories.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Resets both names and clears both bits along with unknown fields.
             */
            public Builder clear()
            {
                super.clear();
                nameFirst = "";
                bitField = (bitField & ~0x00000001);
                nameSecond = "";
                bitField = (bitField & ~0x00000002);
                return this;
            }

            /**
             * buildPartial snapshot merged into a new builder; works even when a name is missing.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.NamePair.getDescriptor();
            }

            public NamePair getDefaultInstanceForType()
            {
                return NamePair.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException unless both names are set.
             */
            public NamePair build()
            {
                NamePair result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build; a missing name becomes InvalidProtocolBufferException.
             */
            private NamePair buildParsed()
                    throws InvalidProtocolBufferException
            {
                NamePair result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies both values and both bits without the required check; bit positions are the
             * same in both words.
             */
            public NamePair buildPartial()
            {
                NamePair result =
                        new NamePair(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.nameFirst = nameFirst;
                if (((from_bitField & 0x00000002)
                        == 0x00000002))
                {
                    to_bitField |= 0x00000002;
                }
                result.nameSecond = nameSecond;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for NamePair; other types go to the reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof NamePair)
                {
                    return
                            mergeFrom((NamePair) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each name present in other overwrites this builder's value; absent names are left
             * alone, so two partial pairs can combine into a full one.
             */
            public Builder mergeFrom(
                    NamePair other)
            {
                if (other == NamePair.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasNameFirst())
                {
                    setNameFirst(other.getNameFirst());
                }
                if (other.hasNameSecond())
                {
                    setNameSecond(other.getNameSecond());
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call; needs both names.
             */
            public final boolean isInitialized()
            {
                if (!hasNameFirst())
                {

                    return false;
                }
                if (!hasNameSecond())
                {

                    return false;
                }
                return true;
            }

            /**
             * Tag 10 is nameFirst and tag 18 (field 2, length-delimited) is nameSecond; a repeated
             * tag overwrites. Other tags become unknown fields.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store unknown fields and return.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Keeps unrecognized tags; false marks an end-group tag.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            nameFirst = input.readBytes();
                            break;
                        }
                        case 18:
                        {
                            bitField |= 0x00000002;
                            nameSecond = input.readBytes();
                            break;
                        }
                    }
                }
            }

            /**
             * Same layout as the message: 0x1 nameFirst, 0x2 nameSecond.
             */
            private
            int bitField;

            // required string nameFirst = 1;
            private Object nameFirst = "";

            public boolean hasNameFirst()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes and keeps the String on first access after parsing.
             */
            public String getNameFirst()
            {
                Object ref = nameFirst;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    nameFirst = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getNameFirstBytes() { return ByteString.copyFromUtf8(getNameFirst()); }
            public Builder setNameFirstBytes(ByteString value) { return setNameFirst(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setNameFirst(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                nameFirst = value;
                onChanged();
                return this;
            }

            /**
             * Unsets nameFirst; build fails until it is set again.
             */
            public Builder clearNameFirst()
            {
                bitField = (bitField & ~0x00000001);
                nameFirst = getDefaultInstance().getNameFirst();
                onChanged();
                return this;
            }

            // required string nameSecond = 2;
            private Object nameSecond = "";

            public boolean hasNameSecond()
            {
                return ((bitField & 0x00000002) == 0x00000002);
            }

            /**
             * Decodes and keeps the String on first access.
             */
            public String getNameSecond()
            {
                Object ref = nameSecond;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    nameSecond = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getNameSecondBytes() { return ByteString.copyFromUtf8(getNameSecond()); }
            public Builder setNameSecondBytes(ByteString value) { return setNameSecond(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setNameSecond(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                nameSecond = value;
                onChanged();
                return this;
            }

            /**
             * Unsets nameSecond; build fails until it is set again.
             */
            public Builder clearNameSecond()
            {
                bitField = (bitField & ~0x00000002);
                nameSecond = getDefaultInstance().getNameSecond();
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new NamePair(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view for Permission; all four fields are required, two strings and two int32 values.
     */
    public interface PermissionOrBuilder extends
            MessageOrBuilder {

        // required string name = 1;
        /**
         * <code>required string name = 1;</code>
         */
        boolean hasName();

        /**
         * <code>required string name = 1;</code>
         */
        String getName();

        // required int32 action = 2;
        /**
         * <code>required int32 action = 2;</code>
         */
        boolean hasAction();

        /**
         * <code>required int32 action = 2;</code>
         */
        int getAction();

        // required int32 resource = 3;
        /**
         * <code>required int32 resource = 3;</code>
         */
        boolean hasResource();

        /**
         * <code>required int32 resource = 3;</code>
         */
        int getResource();

        // required string resourceName = 4;
        /**
         * <code>required string resourceName = 4;</code>
         */
        boolean hasResourceName();

        /**
         * <code>required string resourceName = 4;</code>
         */
        String getResourceName();
    }

    /**
     * Protobuf type {@code Permission}
     */
    public static final class Permission extends GeneratedMessage implements PermissionOrBuilder
    {
        // Use Permission.newBuilder() to construct.
        private Permission(Builder builder)
        {
            super(builder);
        }

        /**
         * Constructor for the shared default instance only.
         */
        private Permission(boolean noInit) { }
        /**
         * Unknown wire fields collected while parsing.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message, failing isInitialized because no field is set.
         */
        private static final Permission defaultInstance;

        public static Permission getDefaultInstance()
        {
            return defaultInstance;
        }

        public Permission getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set in the outer static block.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.permissionDescriptor;
        }

        /**
         * Accessor table for name, action, resource and resourceName.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.permissionFieldAccessorTable;
        }

        /**
         * Presence bits: 0x1 name, 0x2 action, 0x4 resource, 0x8 resourceName; the builder uses
         * the same positions.
         */
        private
        int bitField;
        // required string name = 1;
        public static final int NAME_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily.
         */
        private Object name;

        public boolean hasName()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes; keeps the String only for valid UTF-8.
         */
        public String getName()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    name = s;
                }
                return s;
            }
        }

        public ByteString getNameBytes() { return nameBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString nameBytes()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // required int32 action = 2;
        public static final int ACTION_FIELD_NUMBER = 2;
        /**
         * Any int32 value is accepted; this class neither checks nor limits it.
         */
        private int action;

        /**
         * Needed because 0 is both the starting value and a possible real value.
         */
        public boolean hasAction()
        {
            return ((bitField & 0x00000002) == 0x00000002);
        }

        public int getAction()
        {
            return action;
        }

        // required int32 resource = 3;
        public static final int RESOURCE_FIELD_NUMBER = 3;
        /**
         * Any int32 value; presence is tracked separately by bit 0x4.
         */
        private int resource;

        public boolean hasResource()
        {
            return ((bitField & 0x00000004) == 0x00000004);
        }

        public int getResource()
        {
            return resource;
        }

        // required string resourceName = 4;
        public static final int RESOURCENAME_FIELD_NUMBER = 4;
        /**
         * String or ByteString, swapped lazily like name.
         */
        private Object resourceName;

        public boolean hasResourceName()
        {
            return ((bitField & 0x00000008) == 0x00000008);
        }

        /**
         * Same lazy decode and caching rule as getName.
         */
        public String getResourceName()
        {
            Object ref = resourceName;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    resourceName = s;
                }
                return s;
            }
        }

        public ByteString getResourceNameBytes() { return resourceNameBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString resourceNameBytes()
        {
            Object ref = resourceName;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                resourceName = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        /**
         * Default values; no presence bit is set.
         */
        private void initFields()
        {
            name = "";
            action = 0;
            resource = 0;
            resourceName = "";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Checks the four required fields in field order and caches the first failure; a missing
         * resourceName is found only after the other three pass.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasAction())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasResource())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasResourceName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the four fields in field-number order, each only when present, then unknown
         * fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Fills the size cache and string byte forms before writing.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                // Written as a varint; negative values are sign-extended, so they take ten bytes.
                output.writeInt32(2, action);
            }
            if (((bitField & 0x00000004) == 0x00000004))
            {
                output.writeInt32(3, resource);
            }
            if (((bitField & 0x00000008) == 0x00000008))
            {
                output.writeBytes(4, resourceNameBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds up tag and payload sizes for each present field, then unknown fields.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                // Example: action 3 costs 1 tag byte + 1 varint byte = 2, while action -1 costs 1
                // + 10 = 11.
                size += CodedOutputStream
                        .computeInt32Size(2, action);
            }
            if (((bitField & 0x00000004) == 0x00000004))
            {
                size += CodedOutputStream
                        .computeInt32Size(3, resource);
            }
            if (((bitField & 0x00000008) == 0x00000008))
            {
                size += CodedOutputStream
                        .computeBytesSize(4, resourceNameBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Rejects input missing any of the four fields through buildParsed.
         */
        public static Permission parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static Permission parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Parses the whole array as one message.
         */
        public static Permission parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static Permission parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Consumes the stream to its end.
         */
        public static Permission parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static Permission parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Length-prefixed read of one message.
         */
        public static Permission parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null when the stream ends before a prefix.
                return null;
            }
        }

        public static Permission parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Parses until the coded stream ends or an end-group tag appears.
         */
        public static Permission parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static Permission parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Fresh builder with all four bits clear.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies whichever of the four fields prototype has.
         */
        public static Builder newBuilder(
                Permission prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            // Parent-linked builder for nested editing.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code Permission}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements PermissionOrBuilder
        {
            /**
             * Static descriptor on the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.permissionDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.permissionFieldAccessorTable;
            }

            /**
             * Builders come only from the static factories.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Resets all four fields and clears all four bits, plus unknown fields.
             */
            public Builder clear()
            {
                super.clear();
                name = "";
                bitField = (bitField & ~0x00000001);
                action = 0;
                bitField = (bitField & ~0x00000002);
                resource = 0;
                bitField = (bitField & ~0x00000004);
                resourceName = "";
                bitField = (bitField & ~0x00000008);
                return this;
            }

            /**
             * buildPartial snapshot merged into a new builder; works even when fields are missing.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.Permission.getDescriptor();
            }

            public Permission getDefaultInstanceForType()
            {
                return Permission.getDefaultInstance();
            }

            /**
             * Throws unless all four fields are set.
             */
            public Permission build()
            {
                Permission result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build with a checked failure.
             */
            private Permission buildParsed()
                    throws InvalidProtocolBufferException
            {
                Permission result =
                        buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies all four values and translates each bit to the same position, without the
             * required check.
             */
            public Permission buildPartial()
            {
                Permission result =
                        new Permission(
                                this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.name = name;
                if (((from_bitField & 0x00000002)
                        == 0x00000002))
                {
                    to_bitField |= 0x00000002;
                }
                result.action = action;
                if (((from_bitField & 0x00000004)
                        == 0x00000004))
                {
                    to_bitField |= 0x00000004;
                }
                result.resource = resource;
                if (((from_bitField & 0x00000008)
                        == 0x00000008))
                {
                    to_bitField |= 0x00000008;
                }
                result.resourceName = resourceName;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for Permission; other types use the reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof Permission)
                {
                    return
                            mergeFrom((Permission) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each present field in other overwrites this builder's value; absent ones keep
             * theirs.
             */
            public Builder mergeFrom(
                    Permission other)
            {
                if (other == Permission.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasName())
                {
                    setName(other.getName());
                }
                if (other.hasAction())
                {
                    setAction(other.getAction());
                }
                if (other.hasResource())
                {
                    setResource(other.getResource());
                }
                if (other.hasResourceName())
                {
                    setResourceName(other.getResourceName());
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call; all four fields must be set.
             */
            public final boolean isInitialized()
            {
                if (!hasName())
                {

                    return false;
                }
                if (!hasAction())
                {

                    return false;
                }
                if (!hasResource())
                {

                    return false;
                }
                if (!hasResourceName())
                {

                    return false;
                }
                return true;
            }

            /**
             * Tags: 10 name, 16 action (varint), 24 resource (field 3, varint), 34 resourceName
             * (field 4, length-delimited). A repeated tag overwrites the earlier value, and other
             * tags become unknown fields.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store unknown fields and return.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Keeps unrecognized tags; false marks an end-group tag.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            name = input.readBytes();
                            break;
                        }
                        case 16:
                        {
                            bitField |= 0x00000002;
                            // A varint wider than 32 bits is cut down to its low 32 bits.
                            action = input.readInt32();
                            break;
                        }
                        case 24:
                        {
                            bitField |= 0x00000004;
                            resource = input.readInt32();
                            break;
                        }
                        case 34:
                        {
                            bitField |= 0x00000008;
                            resourceName = input.readBytes();
                            break;
                        }
                    }
                }
            }

            /**
             * Same layout as the message: 0x1, 0x2, 0x4, 0x8 for the four fields in order.
             */
            private
            int bitField;

            // required string name = 1;
            private Object name = "";

            public boolean hasName()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes and keeps the String on first access after parsing.
             */
            public String getName()
            {
                Object ref = name;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    name = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getNameBytes() { return ByteString.copyFromUtf8(getName()); }
            public Builder setNameBytes(ByteString value) { return setName(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                onChanged();
                return this;
            }

            /**
             * Unsets name; build fails until it is set again.
             */
            public Builder clearName()
            {
                bitField = (bitField & ~0x00000001);
                name = getDefaultInstance().getName();
                onChanged();
                return this;
            }

            // required int32 action = 2;
            private int action;

            /**
             * Separates an explicit 0 from an unset action.
             */
            public boolean hasAction()
            {
                return ((bitField & 0x00000002) == 0x00000002);
            }

            public int getAction()
            {
                return action;
            }

            /**
             * Sets the value and its presence bit together, so setAction(0) still satisfies the
             * required check.
             */
            public Builder setAction(int value)
            {
                bitField |= 0x00000002;
                action = value;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and resets to 0; build then fails the required check.
             */
            public Builder clearAction()
            {
                bitField = (bitField & ~0x00000002);
                action = 0;
                onChanged();
                return this;
            }

            // required int32 resource = 3;
            private int resource;

            /**
             * Separates an explicit 0 from an unset resource.
             */
            public boolean hasResource()
            {
                return ((bitField & 0x00000004) == 0x00000004);
            }

            public int getResource()
            {
                return resource;
            }

            /**
             * Sets value and presence together; 0 counts as set.
             */
            public Builder setResource(int value)
            {
                bitField |= 0x00000004;
                resource = value;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and resets to 0; build then fails.
             */
            public Builder clearResource()
            {
                bitField = (bitField & ~0x00000004);
                resource = 0;
                onChanged();
                return this;
            }

            // required string resourceName = 4;
            private Object resourceName = "";

            public boolean hasResourceName()
            {
                return ((bitField & 0x00000008) == 0x00000008);
            }

            /**
             * Decodes and keeps the String on first access.
             */
            public String getResourceName()
            {
                Object ref = resourceName;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    resourceName = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getResourceNameBytes() { return ByteString.copyFromUtf8(getResourceName()); }
            public Builder setResourceNameBytes(ByteString value) { return setResourceName(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setResourceName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000008;
                resourceName = value;
                onChanged();
                return this;
            }

            /**
             * Unsets resourceName and restores the default value; build fails until it is set.
             */
            public Builder clearResourceName()
            {
                bitField = (bitField & ~0x00000008);
                resourceName =
                        getDefaultInstance().getResourceName();
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new Permission(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view for CreateInfo: a required name, a list of nested FileToContext messages and a
     * required opaque options blob.
     */
    public interface CreateInfoOrBuilder extends
            MessageOrBuilder {

        // required string name = 1;
        /**
         * <code>required string name = 1;</code>
         */
        boolean hasName();

        /**
         * <code>required string name = 1;</code>
         */
        String getName();

        // repeated .FileToContext files = 2;
        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        List<FileToContext>
        getFilesList();

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        FileToContext getFiles(int index);

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        int getFilesCount();

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        List<? extends FileToContextOrBuilder>
        getFilesOrBuilderList();

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        FileToContextOrBuilder getFilesOrBuilder(
                int index);

        // required bytes options = 3;
        /**
         * <code>required bytes options = 3;</code>
         */
        boolean hasOptions();

        /**
         * <code>required bytes options = 3;</code>
         */
        ByteString getOptions();
    }

    /**
     * Protobuf type {@code CreateInfo}
     */
    public static final class CreateInfo extends GeneratedMessage implements CreateInfoOrBuilder
    {
        // Use CreateInfo.newBuilder() to construct.
        private CreateInfo(Builder builder)
        {
            super(builder);
        }

        /**
         * Constructor for the shared default instance only.
         */
        private CreateInfo(boolean noInit) { }
        /**
         * Unknown wire fields collected while parsing.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message with no name, no files and no options; fails isInitialized.
         */
        private static final CreateInfo defaultInstance;

        public static CreateInfo getDefaultInstance()
        {
            return defaultInstance;
        }

        public CreateInfo getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set in the outer static block.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.createInfoDescriptor;
        }

        /**
         * Accessor table for name, files and options.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.createInfoFieldAccessorTable;
        }

        /**
         * Presence bits: 0x1 name, 0x2 options. The builder keeps options at 0x4 because its 0x2
         * tracks the files list, and buildPartial moves the bit across.
         */
        private
        int bitField;
        // required string name = 1;
        public static final int NAME_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily.
         */
        private Object name;

        public boolean hasName()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes; keeps the String only for valid UTF-8.
         */
        public String getName()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    name = s;
                }
                return s;
            }
        }

        public ByteString getNameBytes() { return nameBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString nameBytes()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // repeated .FileToContext files = 2;
        public static final int FILES_FIELD_NUMBER = 2;
        /**
         * Nested messages in wire order; the list is shared with the builder that produced it.
         */
        private List<FileToContext> files;

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        public List<FileToContext> getFilesList()
        {
            // Returns the stored list itself.
            return files;
        }

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        public List<? extends FileToContextOrBuilder>
        getFilesOrBuilderList()
        {
            // Same list, typed for callers that only need read access.
            return files;
        }

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        public int getFilesCount()
        {
            // Zero when no file entries were set or parsed.
            return files.size();
        }

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        public FileToContext getFiles(int index)
        {
            // Throws IndexOutOfBoundsException for an index outside the list.
            return files.get(index);
        }

        /**
         * <code>repeated .FileToContext files = 2;</code>
         */
        public FileToContextOrBuilder getFilesOrBuilder(
                int index)
        {
            // On a finished message each entry is itself a built FileToContext.
            return files.get(index);
        }

        // required bytes options = 3;
        public static final int OPTIONS_FIELD_NUMBER = 3;
        /**
         * Opaque bytes, never decoded as text; presence is bit 0x2.
         */
        private ByteString options;

        /**
         * Required, so a parsed message without field 3 is rejected.
         */
        public boolean hasOptions()
        {
            return ((bitField & 0x00000002) == 0x00000002);
        }

        public ByteString getOptions()
        {
            return options;
        }

        /**
         * Default values: name, an empty immutable list and empty options.
         */
        private void initFields()
        {
            name = "";
            files = Collections.emptyList();
            options = ByteString.EMPTY;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Requires name and options, then checks every nested file entry; one entry missing its
         * file makes the whole message fail. The result is cached after the first call.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasOptions())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            // Nested entries may be incomplete because the parser builds them with buildPartial;
            // this loop is where such input is rejected.
            for (int i = 0; i < getFilesCount(); i++)
            {
                if (!getFiles(i).isInitialized())
                {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes name, each file entry as a length-delimited field 2, options, then unknown
         * fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Fills the size cache here; each nested message also caches its own size, which
            // writeMessage needs for its length prefix.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameBytes());
            }
            for (int i = 0; i < files.size(); i++)
            {
                output.writeMessage(2, files.get(i));
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                output.writeBytes(3, options);
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds name, one tag, length and body per file entry, options, and unknown fields.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameBytes());
            }
            for (int i = 0; i < files.size(); i++)
            {
                // Example: an entry whose own size is 3 costs 1 tag byte + 1 length byte + 3 = 5.
                size += CodedOutputStream
                        .computeMessageSize(2, files.get(i));
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                // Example: three bytes of options cost 1 + 1 + 3 = 5.
                size += CodedOutputStream
                        .computeBytesSize(3, options);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Rejects input missing name or options, or holding an incomplete file entry.
         */
        public static CreateInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static CreateInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Parses the whole array as one message.
         */
        public static CreateInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static CreateInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Consumes the stream to its end.
         */
        public static CreateInfo parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static CreateInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Length-prefixed read of one message.
         */
        public static CreateInfo parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null when the stream ends before a prefix.
                return null;
            }
        }

        public static CreateInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Parses until the coded stream ends or an end-group tag appears.
         */
        public static CreateInfo parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static CreateInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Fresh builder in plain-list mode with all bits clear.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies prototype's name and options, and appends its file entries.
         */
        public static Builder newBuilder(
                CreateInfo prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            // Parent-linked builder for nested editing.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code CreateInfo}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements CreateInfoOrBuilder
        {
            /**
             * Static descriptor on the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.createInfoDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.createInfoFieldAccessorTable;
            }

            /**
             * Builders come only from the static factories.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When the library's alwaysUseFieldBuilders switch is on, the files list is moved into
             * field-builder mode right away.
             */
            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                    getFilesFieldBuilder();
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Resets name and options and empties the files, in whichever mode the builder is in;
             * a builder in field-builder mode stays in that mode.
             */
            public Builder clear()
            {
                super.clear();
                name = "";
                bitField = (bitField & ~0x00000001);
                if (filesBuilder == null)
                {
                    files = Collections.emptyList();
                    bitField = (bitField & ~0x00000002);
                } else
                {
                    filesBuilder.clear();
                }
                options = ByteString.EMPTY;
                bitField = (bitField & ~0x00000004);
                return this;
            }

            /**
             * buildPartial snapshot merged into a new builder; incomplete entries are copied as
             * they are.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.CreateInfo.getDescriptor();
            }

            public CreateInfo getDefaultInstanceForType()
            {
                return CreateInfo.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when name or options is missing or any file
             * entry lacks its file.
             */
            public CreateInfo build()
            {
                CreateInfo result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build that reports the same failures as InvalidProtocolBufferException.
             */
            private CreateInfo buildParsed()
                    throws InvalidProtocolBufferException
            {
                CreateInfo result =
                        buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Builds the message without the required check. Example: builder bits 0x5 (name and
             * options) become message bits 0x3, because options moves from 0x4 to 0x2.
             */
            public CreateInfo buildPartial()
            {
                CreateInfo result =
                        new CreateInfo(
                                this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.name = name;
                if (filesBuilder == null)
                {
                    // In plain-list mode, a private list is wrapped read-only and handed over, and
                    // bit 0x2 cleared so the next edit copies first.
                    if (((bitField & 0x00000002)
                            == 0x00000002))
                    {
                        files = Collections.unmodifiableList(files);
                        bitField = (bitField & ~0x00000002);
                    }
                    result.files = files;
                } else
                {
                    // In field-builder mode, each nested builder is built and an immutable list
                    // returned.
                    result.files = filesBuilder.build();
                }
                if (((from_bitField & 0x00000004)
                        == 0x00000004))
                {
                    // Moves the options bit from the builder's 0x4 to the message's 0x2.
                    to_bitField |= 0x00000002;
                }
                result.options = options;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for CreateInfo; other types use the reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof CreateInfo)
                {
                    return
                            mergeFrom((CreateInfo) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Name and options from other overwrite when present; file entries from other are
             * appended after the builder's own.
             */
            public Builder mergeFrom(
                    CreateInfo other)
            {
                if (other == CreateInfo.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasName())
                {
                    setName(other.getName());
                }
                if (filesBuilder == null)
                {
                    if (!other.files.isEmpty())
                    {
                        // An empty builder adopts other's list without copying and clears the copy
                        // bit, so a later edit copies first.
                        if (files.isEmpty())
                        {
                            files = other.files;
                            bitField = (bitField & ~0x00000002);
                        } else
                        {
                            ensureFilesIsMutable();
                            files.addAll(other.files);
                        }
                        onChanged();
                    }
                } else
                {
                    if (!other.files.isEmpty())
                    {
                        // An empty field builder is discarded so other's list can be adopted
                        // cheaply; it is recreated at once only when alwaysUseFieldBuilders is on.
                        if (filesBuilder.isEmpty())
                        {
                            filesBuilder.dispose();
                            filesBuilder = null;
                            files = other.files;
                            bitField = (bitField & ~0x00000002);
                            filesBuilder =
                                    com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders
                                            ? getFilesFieldBuilder() : null;
                        } else
                        {
                            // With entries already present, other's messages are appended through
                            // the field builder.
                            filesBuilder.addAllMessages(other.files);
                        }
                    }
                }
                if (other.hasOptions())
                {
                    setOptions(other.getOptions());
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call: name, options and every file entry must be complete.
             */
            public final boolean isInitialized()
            {
                if (!hasName())
                {

                    return false;
                }
                if (!hasOptions())
                {

                    return false;
                }
                for (int i = 0; i < getFilesCount(); i++)
                {
                    if (!getFiles(i).isInitialized())
                    {

                        return false;
                    }
                }
                return true;
            }

            /**
             * Tags: 10 name, 18 one FileToContext entry, 26 options (field 3, length-delimited).
             * Each tag 18 appends an entry, while repeated 10 or 26 overwrite; other tags become
             * unknown fields.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store unknown fields and return.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Keeps unrecognized tags; false marks an end-group tag.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            name = input.readBytes();
                            break;
                        }
                        case 18:
                        {
                            // The nested message is read into its own builder, bounded by its
                            // length prefix.
                            FileToContext.Builder subBuilder = FileToContext.newBuilder();
                            input.readMessage(subBuilder,
                                    extensionRegistry);
                            // buildPartial lets an entry without a file through here; buildParsed
                            // on the outer message rejects it later through isInitialized.
                            addFiles(subBuilder.buildPartial());
                            break;
                        }
                        case 26:
                        {
                            bitField |= 0x00000004;
                            // Options bytes are stored as read, with no UTF-8 check.
                            options = input.readBytes();
                            break;
                        }
                    }
                }
            }

            /**
             * 0x1 name set; 0x2 the files list is a private mutable copy; 0x4 options set.
             */
            private
            int bitField;

            // required string name = 1;
            private Object name = "";

            public boolean hasName()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes and keeps the String on first access after parsing.
             */
            public String getName()
            {
                Object ref = name;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    name = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getNameBytes() { return ByteString.copyFromUtf8(getName()); }
            public Builder setNameBytes(ByteString value) { return setName(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                onChanged();
                return this;
            }

            /**
             * Unsets name; build fails until it is set again.
             */
            public Builder clearName()
            {
                bitField = (bitField & ~0x00000001);
                name = getDefaultInstance().getName();
                onChanged();
                return this;
            }

            // repeated .FileToContext files = 2;
            private List<FileToContext> files = Collections.emptyList();

            /**
             * Copy-on-write guard for plain-list mode: the first edit after creation, adoption or
             * buildPartial copies into an ArrayList and sets 0x2.
             */
            private void ensureFilesIsMutable()
            {
                if (!((bitField & 0x00000002) == 0x00000002))
                {
                    files = new ArrayList<FileToContext>(files);
                    bitField |= 0x00000002;
                }
            }

            /**
             * Null while in plain-list mode. Once created by getFilesFieldBuilder it owns the
             * entries, files becomes null, and every accessor routes through it from then on.
             */
            private RepeatedFieldBuilder<FileToContext, FileToContext.Builder, FileToContextOrBuilder> filesBuilder;

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public List<FileToContext> getFilesList()
            {
                // Each files accessor branches on the mode: the plain list when filesBuilder is
                // null, the field builder otherwise.
                if (filesBuilder == null)
                {
                    // Read-only view over the live list, reflecting later edits.
                    return Collections.unmodifiableList(files);
                } else
                {
                    return filesBuilder.getMessageList();
                }
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public int getFilesCount()
            {
                // Count from whichever store currently holds the entries.
                if (filesBuilder == null)
                {
                    return files.size();
                } else
                {
                    return filesBuilder.getCount();
                }
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public FileToContext getFiles(int index)
            {
                // Throws IndexOutOfBoundsException for an index outside the entries.
                if (filesBuilder == null)
                {
                    return files.get(index);
                } else
                {
                    return filesBuilder.getMessage(index);
                }
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder setFiles(
                    int index, FileToContext value)
            {
                // Replaces an existing entry; in plain-list mode null is rejected and the list is
                // made private first.
                if (filesBuilder == null)
                {
                    if (value == null)
                    {
                        throw new NullPointerException();
                    }
                    ensureFilesIsMutable();
                    files.set(index, value);
                    onChanged();
                } else
                {
                    filesBuilder.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder setFiles(
                    int index, FileToContext.Builder builderForValue)
            {
                // Calls build on the nested builder, so an entry missing its file throws here
                // rather than later.
                if (filesBuilder == null)
                {
                    ensureFilesIsMutable();
                    files.set(index, builderForValue.build());
                    onChanged();
                } else
                {
                    filesBuilder.setMessage(index,
                            builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder addFiles(
                    FileToContext value)
            {
                // Appends one entry; the parser also adds entries through this method.
                if (filesBuilder == null)
                {
                    if (value == null)
                    {
                        throw new NullPointerException();
                    }
                    ensureFilesIsMutable();
                    files.add(value);
                    onChanged();
                } else
                {
                    filesBuilder.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder addFiles(
                    int index, FileToContext value)
            {
                // Inserts at index, shifting later entries right; index may equal the current
                // count.
                if (filesBuilder == null)
                {
                    if (value == null)
                    {
                        throw new NullPointerException();
                    }
                    ensureFilesIsMutable();
                    files.add(index, value);
                    onChanged();
                } else
                {
                    filesBuilder.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder addFiles(
                    FileToContext.Builder builderForValue)
            {
                // Builds the nested builder first, so an incomplete entry throws
                // UninitializedMessageException.
                if (filesBuilder == null)
                {
                    ensureFilesIsMutable();
                    files.add(builderForValue.build());
                    onChanged();
                } else
                {
                    filesBuilder.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder addFiles(
                    int index, FileToContext.Builder builderForValue)
            {
                // Builds first, then inserts at index.
                if (filesBuilder == null)
                {
                    ensureFilesIsMutable();
                    files.add(index, builderForValue.build());
                    onChanged();
                } else
                {
                    filesBuilder.addMessage(index,
                            builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder addAllFiles(
                    Iterable<? extends FileToContext> values)
            {
                // Appends all values in iteration order; in plain-list mode the list is made
                // private first.
                if (filesBuilder == null)
                {
                    ensureFilesIsMutable();
                    super.addAll(values, files);
                    onChanged();
                } else
                {
                    filesBuilder.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder clearFiles()
            {
                // Empties the entries; in plain-list mode the list returns to an immutable empty
                // one and the copy bit is cleared.
                if (filesBuilder == null)
                {
                    files = Collections.emptyList();
                    bitField = (bitField & ~0x00000002);
                    onChanged();
                } else
                {
                    filesBuilder.clear();
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public Builder removeFiles(int index)
            {
                // Removes one entry, shifting later ones left; the list is made private first in
                // plain-list mode.
                if (filesBuilder == null)
                {
                    ensureFilesIsMutable();
                    files.remove(index);
                    onChanged();
                } else
                {
                    filesBuilder.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public FileToContext.Builder getFilesBuilder(
                    int index)
            {
                // Switches the builder to field-builder mode for good, then returns the live
                // nested builder for index, whose edits show up in the next build.
                return getFilesFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public FileToContextOrBuilder getFilesOrBuilder(
                    int index)
            {
                // Returns the stored message or the live nested builder, depending on mode.
                if (filesBuilder == null)
                {
                    return files.get(index);
                } else
                {
                    return filesBuilder.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public List<? extends FileToContextOrBuilder>
            getFilesOrBuilderList()
            {
                // Returns a read-only list of whichever objects hold the entries.
                if (filesBuilder != null)
                {
                    return filesBuilder.getMessageOrBuilderList();
                } else
                {
                    return Collections.unmodifiableList(files);
                }
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public FileToContext.Builder addFilesBuilder()
            {
                // Switches to field-builder mode and appends a new nested builder that starts out
                // empty.
                return getFilesFieldBuilder().addBuilder(
                        FileToContext.getDefaultInstance());
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public FileToContext.Builder addFilesBuilder(
                    int index)
            {
                // Switches to field-builder mode and inserts an empty nested builder at index.
                return getFilesFieldBuilder().addBuilder(
                        index, FileToContext.getDefaultInstance());
            }

            /**
             * <code>repeated .FileToContext files = 2;</code>
             */
            public List<FileToContext.Builder>
            getFilesBuilderList()
            {
                // Switches to field-builder mode and returns the nested builders as a list.
                return getFilesFieldBuilder().getBuilderList();
            }

            /**
             * Created on first use from the current list; the copy bit tells it whether that list
             * may be changed in place, and files is set to null so the two stores never both hold
             * entries.
             */
            private RepeatedFieldBuilder<FileToContext, FileToContext.Builder, FileToContextOrBuilder>
            getFilesFieldBuilder()
            {
                if (filesBuilder == null)
                {
                    filesBuilder = new RepeatedFieldBuilder<FileToContext, FileToContext.Builder, FileToContextOrBuilder>(
                            files,
                            ((bitField & 0x00000002) == 0x00000002),
                            getParentForChildren(),
                            isClean());
                    files = null;
                }
                return filesBuilder;
            }

            // required bytes options = 3;
            private ByteString options = ByteString.EMPTY;

            /**
             * Options bit sits at 0x4 in this builder.
             */
            public boolean hasOptions()
            {
                return ((bitField & 0x00000004) == 0x00000004);
            }

            /**
             * Returns the stored bytes, which start empty.
             */
            public ByteString getOptions()
            {
                return options;
            }

            /**
             * Null rejected before the bit or value changes.
             */
            public Builder setOptions(
                    ByteString value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000004;
                options = value;
                onChanged();
                return this;
            }

            /**
             * Unsets options and restores the default empty bytes; build fails until options are
             * set again.
             */
            public Builder clearOptions()
            {
                bitField = (bitField & ~0x00000004);
                options = getDefaultInstance().getOptions();
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new CreateInfo(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view for FileToContext: a required file string and an optional context string.
     */
    public interface FileToContextOrBuilder extends
            MessageOrBuilder {

        // required string file = 1;
        /**
         * <code>required string file = 1;</code>
         */
        boolean hasFile();

        /**
         * <code>required string file = 1;</code>
         */
        String getFile();

        // optional string context = 2;
        /**
         * <code>optional string context = 2;</code>
         */
        boolean hasContext();

        /**
         * <code>optional string context = 2;</code>
         */
        String getContext();
    }

    /**
     * Protobuf type {@code FileToContext}
     */
    public static final class FileToContext extends GeneratedMessage implements FileToContextOrBuilder
    {
        // Use FileToContext.newBuilder() to construct.
        private FileToContext(Builder builder)
        {
            super(builder);
        }

        /**
         * Constructor for the shared default instance only.
         */
        private FileToContext(boolean noInit) { }
        /**
         * Unknown wire fields collected while parsing.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message with file unset, so it fails isInitialized.
         */
        private static final FileToContext defaultInstance;

        public static FileToContext getDefaultInstance()
        {
            return defaultInstance;
        }

        public FileToContext getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set in the outer static block.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.fileToContextDescriptor;
        }

        /**
         * Accessor table for file and context.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.fileToContextFieldAccessorTable;
        }

        /**
         * Presence bits: 0x1 file, 0x2 context; identical in the builder.
         */
        private
        int bitField;
        // required string file = 1;
        public static final int FILE_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily.
         */
        private Object file;

        public boolean hasFile()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes; keeps the String only for valid UTF-8.
         */
        public String getFile()
        {
            Object ref = file;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    file = s;
                }
                return s;
            }
        }

        public ByteString getFileBytes() { return fileBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString fileBytes()
        {
            Object ref = file;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                file = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // optional string context = 2;
        public static final int CONTEXT_FIELD_NUMBER = 2;
        /**
         * Optional; unset means no field 2 is written.
         */
        private Object context;

        /**
         * Separates a context explicitly set to the default value from one never set.
         */
        public boolean hasContext()
        {
            return ((bitField & 0x00000002) == 0x00000002);
        }

        /**
         * Returns the initFields value when unset; the lazy decode rule matches getFile.
         */
        public String getContext()
        {
            Object ref = context;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    context = s;
                }
                return s;
            }
        }

        public ByteString getContextBytes() { return contextBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString contextBytes()
        {
            Object ref = context;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                context = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        /**
         * Default values; neither bit is set.
         */
        private void initFields()
        {
            file = "";
            context = "";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Only file is required; context may be missing. Cached after the first call.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasFile())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes file, then context if present, then unknown fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Fills the size cache and byte forms before writing.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, fileBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                output.writeBytes(2, contextBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: file "a" and context "bc" give (1 + 1 + 1) + (1 + 1 + 2) = 7 bytes.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, fileBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                size += CodedOutputStream
                        .computeBytesSize(2, contextBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Rejects input without a file through buildParsed.
         */
        public static FileToContext parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return newBuilder().mergeFrom(data).buildParsed();
        }

        public static FileToContext parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Parses the whole array as one message.
         */
        public static FileToContext parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static FileToContext parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Consumes the stream to its end.
         */
        public static FileToContext parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static FileToContext parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Length-prefixed read of one message.
         */
        public static FileToContext parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null when the stream ends before a prefix.
                return null;
            }
        }

        public static FileToContext parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Parses until the coded stream ends or an end-group tag appears.
         */
        public static FileToContext parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static FileToContext parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Fresh builder with both bits clear.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies whichever of file and context prototype has.
         */
        public static Builder newBuilder(
                FileToContext prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            // Parent-linked builder; CreateInfo's field builder edits entries this way.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code FileToContext}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements FileToContextOrBuilder
        {
            /**
             * Static descriptor on the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.fileToContextDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.fileToContextFieldAccessorTable;
            }

            /**
             * Builders come only from the static factories.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Resets both fields and clears both bits, plus unknown fields.
             */
            public Builder clear()
            {
                super.clear();
                file = "";
                bitField = (bitField & ~0x00000001);
                context = "";
                bitField = (bitField & ~0x00000002);
                return this;
            }

            /**
             * buildPartial snapshot merged into a new builder.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.FileToContext.getDescriptor();
            }

            public FileToContext getDefaultInstanceForType()
            {
                return FileToContext.getDefaultInstance();
            }

            /**
             * Throws when file is missing; a missing context is fine.
             */
            public FileToContext build()
            {
                FileToContext result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build with a checked failure on a missing file.
             */
            private FileToContext buildParsed()
                    throws InvalidProtocolBufferException
            {
                FileToContext result =
                        buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies both values and bits to the same positions, without the required check;
             * CreateInfo's parser relies on this to accept an entry first and check it later.
             */
            public FileToContext buildPartial()
            {
                FileToContext result =
                        new FileToContext(
                                this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.file = file;
                if (((from_bitField & 0x00000002)
                        == 0x00000002))
                {
                    to_bitField |= 0x00000002;
                }
                result.context = context;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for FileToContext; other types use the reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof FileToContext)
                {
                    return
                            mergeFrom((FileToContext) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each field present in other overwrites; absent fields keep this builder's value.
             */
            public Builder mergeFrom(
                    FileToContext other)
            {
                if (other == FileToContext.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasFile())
                {
                    setFile(other.getFile());
                }
                if (other.hasContext())
                {
                    setContext(other.getContext());
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call; only file is required.
             */
            public final boolean isInitialized()
            {
                if (!hasFile())
                {

                    return false;
                }
                return true;
            }

            /**
             * Tag 10 is file and tag 18 is context, both length-delimited; repeated tags overwrite
             * and other tags become unknown fields.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store unknown fields and return.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Keeps unrecognized tags; false marks an end-group tag.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            file = input.readBytes();
                            break;
                        }
                        case 18:
                        {
                            bitField |= 0x00000002;
                            context = input.readBytes();
                            break;
                        }
                    }
                }
            }

            /**
             * Same layout as the message: 0x1 file, 0x2 context.
             */
            private
            int bitField;

            // required string file = 1;
            private Object file = "";

            public boolean hasFile()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes and keeps the String on first access after parsing.
             */
            public String getFile()
            {
                Object ref = file;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    file = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getFileBytes() { return ByteString.copyFromUtf8(getFile()); }
            public Builder setFileBytes(ByteString value) { return setFile(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setFile(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                file = value;
                onChanged();
                return this;
            }

            /**
             * Unsets file; build fails until it is set again.
             */
            public Builder clearFile()
            {
                bitField = (bitField & ~0x00000001);
                file = getDefaultInstance().getFile();
                onChanged();
                return this;
            }

            // optional string context = 2;
            private Object context = "";

            public boolean hasContext()
            {
                return ((bitField & 0x00000002) == 0x00000002);
            }

            /**
             * Decodes and keeps the String on first access.
             */
            public String getContext()
            {
                Object ref = context;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    context = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getContextBytes() { return ByteString.copyFromUtf8(getContext()); }
            public Builder setContextBytes(ByteString value) { return setContext(value.toStringUtf8()); }
            /**
             * Null rejected; setting a value marks context present even if it equals the default.
             */
            public Builder setContext(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                context = value;
                onChanged();
                return this;
            }

            /**
             * Unsets context so it is left out of the wire form.
             */
            public Builder clearContext()
            {
                bitField = (bitField & ~0x00000002);
                context = getDefaultInstance().getContext();
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new FileToContext(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Read view for NameAndIntPair: a required name and two optional int32 values, each with its
     * own presence test.
     */
    public interface NameAndIntPairOrBuilder extends
            MessageOrBuilder {

        // required string name = 1;
        /**
         * <code>required string name = 1;</code>
         */
        boolean hasName();

        /**
         * <code>required string name = 1;</code>
         */
        String getName();

        // optional int32 intFirst = 2;
        /**
         * <code>optional int32 intFirst = 2;</code>
         */
        boolean hasIntFirst();

        /**
         * <code>optional int32 intFirst = 2;</code>
         */
        int getIntFirst();

        // optional int32 intSecond = 3;
        /**
         * <code>optional int32 intSecond = 3;</code>
         */
        boolean hasIntSecond();

        /**
         * <code>optional int32 intSecond = 3;</code>
         */
        int getIntSecond();
    }

    /**
     * Protobuf type {@code NameAndIntPair}
     */
    public static final class NameAndIntPair extends GeneratedMessage implements NameAndIntPairOrBuilder
    {
        // Use NameAndIntPair.newBuilder() to construct.
        private NameAndIntPair(Builder builder)
        {
            super(builder);
        }

        /**
         * Constructor for the shared default instance only.
         */
        private NameAndIntPair(boolean noInit) { }
        /**
         * Unknown wire fields collected while parsing.
         */
        public UnknownFieldSet getUnknownFields() { return unknownFields; }

        /**
         * Shared empty message with name unset, so it fails isInitialized.
         */
        private static final NameAndIntPair defaultInstance;

        public static NameAndIntPair getDefaultInstance()
        {
            return defaultInstance;
        }

        public NameAndIntPair getDefaultInstanceForType()
        {
            return defaultInstance;
        }

        /**
         * Descriptor set in the outer static block.
         */
        public static final Descriptors.Descriptor
        getDescriptor()
        {
            return AdminProtocol.nameAndIntPairDescriptor;
        }

        /**
         * Accessor table for name, intFirst and intSecond.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable()
        {
            return
                    AdminProtocol.nameAndIntPairFieldAccessorTable;
        }

        /**
         * Presence bits: 0x1 name, 0x2 intFirst, 0x4 intSecond; identical in the builder.
         */
        private
        int bitField;
        // required string name = 1;
        public static final int NAME_FIELD_NUMBER = 1;
        /**
         * String or ByteString, swapped lazily.
         */
        private Object name;

        public boolean hasName()
        {
            return ((bitField & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes wire bytes; keeps the String only for valid UTF-8.
         */
        public String getName()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                return (String) ref;
            } else
            {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (com.google.protobuf.Internal.isValidUtf8(bs))
                {
                    name = s;
                }
                return s;
            }
        }

        public ByteString getNameBytes() { return nameBytes(); }
        /**
         * Encodes once and keeps the bytes.
         */
        private ByteString nameBytes()
        {
            Object ref = name;
            if (ref instanceof String)
            {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name = b;
                return b;
            } else
            {
                return (ByteString) ref;
            }
        }

        // optional int32 intFirst = 2;
        public static final int INTFIRST_FIELD_NUMBER = 2;
        /**
         * Reads as 0 when unset; hasIntFirst separates that from an explicit 0.
         */
        private int intFirst;

        public boolean hasIntFirst()
        {
            return ((bitField & 0x00000002) == 0x00000002);
        }

        public int getIntFirst()
        {
            return intFirst;
        }

        // optional int32 intSecond = 3;
        public static final int INTSECOND_FIELD_NUMBER = 3;
        /**
         * Reads as 0 when unset; hasIntSecond separates that from an explicit 0.
         */
        private int intSecond;

        public boolean hasIntSecond()
        {
            return ((bitField & 0x00000004) == 0x00000004);
        }

        public int getIntSecond()
        {
            return intSecond;
        }

        /**
         * Default values; no presence bit is set.
         */
        private void initFields()
        {
            name = "";
            intFirst = 0;
            intSecond = 0;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Only name is required; either int may be missing. Cached after the first call.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1)
            {
                return isInitialized == 1;
            }

            if (!hasName())
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes name, then each int that is present, then unknown fields.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException
        {
            // Fills the size cache and name bytes before writing.
            getSerializedSize();
            if (((bitField & 0x00000001) == 0x00000001))
            {
                output.writeBytes(1, nameBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                output.writeInt32(2, intFirst);
            }
            if (((bitField & 0x00000004) == 0x00000004))
            {
                output.writeInt32(3, intSecond);
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: name "a" (3 bytes), intFirst 1 (2 bytes) and intSecond 300 (1 tag byte + 2
         * varint bytes = 3) total 8.
         */
        public int getSerializedSize()
        {
            int size = memoizedSerializedSize;
            if (size != -1)
            {
                return size;
            }

            size = 0;
            if (((bitField & 0x00000001) == 0x00000001))
            {
                size += CodedOutputStream
                        .computeBytesSize(1, nameBytes());
            }
            if (((bitField & 0x00000002) == 0x00000002))
            {
                size += CodedOutputStream
                        .computeInt32Size(2, intFirst);
            }
            if (((bitField & 0x00000004) == 0x00000004))
            {
                size += CodedOutputStream
                        .computeInt32Size(3, intSecond);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is handed to the parent's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException
        {
            return super.writeReplace();
        }

        /**
         * Rejects input without a name through buildParsed.
         */
        public static NameAndIntPair parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static NameAndIntPair parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Parses the whole array as one message.
         */
        public static NameAndIntPair parseFrom(byte[] data)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data).buildParsed();
        }

        public static NameAndIntPair parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException
        {
            return
                    newBuilder().mergeFrom(data, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Consumes the stream to its end.
         */
        public static NameAndIntPair parseFrom(InputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NameAndIntPair parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input, extensionRegistry)
                            .buildParsed();
        }

        /**
         * Length-prefixed read of one message.
         */
        public static NameAndIntPair parseDelimitedFrom(
                InputStream input)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input))
            {
                return builder.buildParsed();
            } else
            {
                // Null when the stream ends before a prefix.
                return null;
            }
        }

        public static NameAndIntPair parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            Builder builder = newBuilder();
            if (builder.mergeDelimitedFrom(input, extensionRegistry))
            {
                return builder.buildParsed();
            } else
            {
                return null;
            }
        }

        /**
         * Parses until the coded stream ends or an end-group tag appears.
         */
        public static NameAndIntPair parseFrom(
                CodedInputStream input)
                throws IOException
        {
            return
                    newBuilder().mergeFrom(input).buildParsed();
        }

        public static NameAndIntPair parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException
        {
            return newBuilder().mergeFrom(input, extensionRegistry)
                    .buildParsed();
        }

        /**
         * Fresh builder with all bits clear.
         */
        public static Builder newBuilder()
        {
            return Builder.create();
        }

        public Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Copies whichever fields prototype has.
         */
        public static Builder newBuilder(
                NameAndIntPair prototype)
        {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder()
        {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent)
        {
            // Parent-linked builder for nested editing.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code NameAndIntPair}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements NameAndIntPairOrBuilder
        {
            /**
             * Static descriptor on the Builder type.
             */
            public static final Descriptors.Descriptor
            getDescriptor()
            {
                return AdminProtocol.nameAndIntPairDescriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable()
            {
                return AdminProtocol.nameAndIntPairFieldAccessorTable;
            }

            /**
             * Builders come only from the static factories.
             */
            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder(BuilderParent
                                    parent)
            {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if (com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders)
                {
                }
            }

            private static Builder create()
            {
                return new Builder();
            }

            /**
             * Resets all three fields and clears all three bits, plus unknown fields.
             */
            public Builder clear()
            {
                super.clear();
                name = "";
                bitField = (bitField & ~0x00000001);
                intFirst = 0;
                bitField = (bitField & ~0x00000002);
                intSecond = 0;
                bitField = (bitField & ~0x00000004);
                return this;
            }

            /**
             * buildPartial snapshot merged into a new builder.
             */
            public Builder clone()
            {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType()
            {
                return com.clarkparsia.stardog.snarl.admin.shared
                        .AdminProtocol.NameAndIntPair.getDescriptor();
            }

            public NameAndIntPair getDefaultInstanceForType()
            {
                return NameAndIntPair.getDefaultInstance();
            }

            /**
             * Throws when name is missing; the ints are optional.
             */
            public NameAndIntPair build()
            {
                NameAndIntPair result = buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Parse-side build with a checked failure on a missing name.
             */
            private NameAndIntPair buildParsed()
                    throws InvalidProtocolBufferException
            {
                NameAndIntPair result =
                        buildPartial();
                if (!result.isInitialized())
                {
                    throw
                            newUninitializedMessageException(result)
                                    .asInvalidProtocolBufferException();
                }
                return result;
            }

            /**
             * Copies all three values and bits to the same positions, without the required check.
             */
            public NameAndIntPair buildPartial()
            {
                NameAndIntPair result =
                        new NameAndIntPair(
                                this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if (((from_bitField & 0x00000001)
                        == 0x00000001))
                {
                    to_bitField |= 0x00000001;
                }
                result.name = name;
                if (((from_bitField & 0x00000002)
                        == 0x00000002))
                {
                    to_bitField |= 0x00000002;
                }
                result.intFirst = intFirst;
                if (((from_bitField & 0x00000004)
                        == 0x00000004))
                {
                    to_bitField |= 0x00000004;
                }
                result.intSecond = intSecond;
                result.bitField = to_bitField;
                onBuilt();
                return result;
            }

            /**
             * Typed merge for NameAndIntPair; other types use the reflective merge.
             */
            public Builder mergeFrom(
                    Message other)
            {
                if (other instanceof NameAndIntPair)
                {
                    return
                            mergeFrom((NameAndIntPair) other);
                } else
                {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each field present in other overwrites; an unset int in other keeps this builder's
             * value.
             */
            public Builder mergeFrom(
                    NameAndIntPair other)
            {
                if (other == NameAndIntPair.getDefaultInstance())
                {
                    return this;
                }
                if (other.hasName())
                {
                    setName(other.getName());
                }
                if (other.hasIntFirst())
                {
                    setIntFirst(other.getIntFirst());
                }
                if (other.hasIntSecond())
                {
                    setIntSecond(other.getIntSecond());
                }
                this.mergeUnknownFields(
                        other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed per call; only name is required.
             */
            public final boolean isInitialized()
            {
                if (!hasName())
                {

                    return false;
                }
                return true;
            }

            /**
             * Tags: 10 name, 16 intFirst (varint), 24 intSecond (field 3, varint). Repeated tags
             * overwrite; other tags become unknown fields.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException
            {
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder(
                                this.getUnknownFields());
                while (true)
                {
                    int tag = input.readTag();
                    switch (tag)
                    {
                        // End of input: store unknown fields and return.
                        case 0:
                            this.setUnknownFields(
                                    unknownFields.build());
                            onChanged();
                            return this;
                        default:
                        {
                            // Keeps unrecognized tags; false marks an end-group tag.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag))
                            {
                                this.setUnknownFields(
                                        unknownFields.build());
                                onChanged();
                                return this;
                            }
                            break;
                        }
                        case 10:
                        {
                            bitField |= 0x00000001;
                            name = input.readBytes();
                            break;
                        }
                        case 16:
                        {
                            bitField |= 0x00000002;
                            // A varint wider than 32 bits is cut down to its low 32 bits.
                            intFirst = input.readInt32();
                            break;
                        }
                        case 24:
                        {
                            bitField |= 0x00000004;
                            intSecond = input.readInt32();
                            break;
                        }
                    }
                }
            }

            /**
             * Same layout as the message: 0x1 name, 0x2 intFirst, 0x4 intSecond.
             */
            private
            int bitField;

            // required string name = 1;
            private Object name = "";

            public boolean hasName()
            {
                return ((bitField & 0x00000001) == 0x00000001);
            }

            /**
             * Decodes and keeps the String on first access after parsing.
             */
            public String getName()
            {
                Object ref = name;
                if (!(ref instanceof String))
                {
                    String s = ((ByteString) ref).toStringUtf8();
                    name = s;
                    return s;
                } else
                {
                    return (String) ref;
                }
            }

            /**
             * Re-encodes on every call.
             */
            public ByteString getNameBytes() { return ByteString.copyFromUtf8(getName()); }
            public Builder setNameBytes(ByteString value) { return setName(value.toStringUtf8()); }
            /**
             * Null rejected before any change.
             */
            public Builder setName(
                    String value)
            {
                if (value == null)
                {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                onChanged();
                return this;
            }

            /**
             * Unsets name; build fails until it is set again.
             */
            public Builder clearName()
            {
                bitField = (bitField & ~0x00000001);
                name = getDefaultInstance().getName();
                onChanged();
                return this;
            }

            // optional int32 intFirst = 2;
            private int intFirst;

            public boolean hasIntFirst()
            {
                return ((bitField & 0x00000002) == 0x00000002);
            }

            public int getIntFirst()
            {
                return intFirst;
            }

            /**
             * Sets value and presence together, so setIntFirst(0) still writes the field.
             */
            public Builder setIntFirst(int value)
            {
                bitField |= 0x00000002;
                intFirst = value;
                onChanged();
                return this;
            }

            /**
             * Clears presence and resets to 0, leaving the field out of the wire form.
             */
            public Builder clearIntFirst()
            {
                bitField = (bitField & ~0x00000002);
                intFirst = 0;
                onChanged();
                return this;
            }

            // optional int32 intSecond = 3;
            private int intSecond;

            public boolean hasIntSecond()
            {
                return ((bitField & 0x00000004) == 0x00000004);
            }

            public int getIntSecond()
            {
                return intSecond;
            }

            /**
             * Sets value and presence together; 0 counts as present.
             */
            public Builder setIntSecond(int value)
            {
                bitField |= 0x00000004;
                intSecond = value;
                onChanged();
                return this;
            }

            /**
             * Clears presence and resets to 0.
             */
            public Builder clearIntSecond()
            {
                bitField = (bitField & ~0x00000004);
                intSecond = 0;
                onChanged();
                return this;
            }
        }

        /**
         * Creates the shared default instance when the class loads.
         */
        static
        {
            defaultInstance = new NameAndIntPair(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Descriptor and accessor-table fields, one pair per message type. All are null until the
     * static block below runs, and each nested getDescriptor or internalGetFieldAccessorTable
     * returns one of them.
     */
    private static Descriptors.Descriptor
            nameDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            nameFieldAccessorTable;
    private static Descriptors.Descriptor
            nameAndFlagDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            nameAndFlagFieldAccessorTable;
    private static Descriptors.Descriptor
            nameAndStringsDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            nameAndStringsFieldAccessorTable;
    private static Descriptors.Descriptor
            namePairDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            namePairFieldAccessorTable;
    private static Descriptors.Descriptor
            permissionDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            permissionFieldAccessorTable;
    private static Descriptors.Descriptor
            createInfoDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            createInfoFieldAccessorTable;
    private static Descriptors.Descriptor
            fileToContextDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            fileToContextFieldAccessorTable;
    private static Descriptors.Descriptor
            nameAndIntPairDescriptor;
    private static GeneratedMessage.FieldAccessorTable
            nameAndIntPairFieldAccessorTable;

    /**
     * Schema descriptor of this whole file, available once the static block below has finished.
     */
    public static Descriptors.FileDescriptor
    getDescriptor()
    {
        return fileDescriptor;
    }

    /**
     * Root descriptor, set by the assigner callback; the message-type descriptors are taken from
     * it by index.
     */
    private static Descriptors.FileDescriptor
            fileDescriptor;

    /**
     * Builds the schema once, when the class loads; every descriptor field above is written only
     * here.
     */
    static
    {
        // Serialized form of the schema, split across string literals; it is handed unchanged to
        // the library, which parses it.
        String[] descriptorData = {
                "\n\013admin.proto\022*com.clarkparsia.stardog.sn" +
                        "arl.admin.shared\032\ncore.proto\"\024\n\004Name\022\014\n\004" +
                        "name\030\001 \002(\t\")\n\013NameAndFlag\022\014\n\004name\030\001 \002(\t\022" +
                        "\014\n\004flag\030\002 \001(\010\"/\n\016NameAndStrings\022\014\n\004name\030\001" +
                        " \002(\t\022\017\n\007strings\030\002 \003(\t\"1\n\010NamePair\022\021\n\tname" +
                        "First\030\001 \002(\t\022\022\n\nnameSecond\030\002 \002(\t\"R\n\nPermi" +
                        "ssion\022\014\n\004name\030\001 \002(\t\022\016\n\006action\030\002 \002(\005\022\020\n\bre" +
                        "source\030\003 \002(\005\022\024\n\014resourceName\030\004 \002(\t\"u\n\nCr" +
                        "eateInfo\022\014\n\004name\030\001 \002(\t\022H\n\005files\030\002 \003(\01329" +
                        ".com.clarkparsia.stardog.snarl.admin.",
                "shared.FileToContext\022\017\n\007options\030\003 \002(\f\".\n" +
                        "\rFileToContext\022\014\n\004file\030\001 \002(\t\022\017\n\007context\030" +
                        "\002 \001(\t\"C\n\016NameAndIntPair\022\014\n\004name\030\001 \002(\t\022\020\n" +
                        "\010intFirst\030\002 \001(\005\022\021\n\tintSecond\030\003 \001(\005B\021B\rAdm" +
                        "inProtocolH\001"
        };
        // Callback the library runs once the schema has been parsed and linked; it fills the
        // static fields in one pass.
        Descriptors.FileDescriptor.InternalDescriptorAssigner
                assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner()
                {
                    // Stores the root first, since the lookups below go through getDescriptor.
                    public ExtensionRegistry
                    assignDescriptors(
                            Descriptors.FileDescriptor root)
                    {
                        fileDescriptor =
                                root;
                        // Message types are fetched by position; each index must match the type's
                        // place in the schema, or the accessor table below would bind Name's
                        // methods to the wrong type's fields.
                        nameDescriptor =
                                getDescriptor().getMessageTypes().get(0);
                        // The name array lists the fields in camel case; the library derives
                        // method names such as getName and hasName from it and looks them up in
                        // the two classes given.
                        nameFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                nameDescriptor,
                                new String[]{"Name",},
                                Name.class,
                                Name.Builder.class);
                        nameAndFlagDescriptor =
                                getDescriptor().getMessageTypes().get(1);
                        nameAndFlagFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                nameAndFlagDescriptor,
                                new String[]{"Name", "Flag",},
                                NameAndFlag.class,
                                NameAndFlag.Builder.class);
                        // Index 2 must be NameAndStrings; the Strings entry maps to the list
                        // accessors.
                        nameAndStringsDescriptor =
                                getDescriptor().getMessageTypes().get(2);
                        nameAndStringsFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                nameAndStringsDescriptor,
                                new String[]{"Name", "Strings",},
                                NameAndStrings.class,
                                NameAndStrings.Builder.class);
                        namePairDescriptor =
                                getDescriptor().getMessageTypes().get(3);
                        namePairFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                namePairDescriptor,
                                new String[]{"NameFirst", "NameSecond",},
                                NamePair.class,
                                NamePair.Builder.class);
                        permissionDescriptor =
                                getDescriptor().getMessageTypes().get(4);
                        permissionFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                permissionDescriptor,
                                new String[]{"Name", "Action", "Resource", "ResourceName",},
                                Permission.class,
                                Permission.Builder.class);
                        createInfoDescriptor =
                                getDescriptor().getMessageTypes().get(5);
                        // Files maps to the repeated-message accessors, and Options to the bytes
                        // accessors.
                        createInfoFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                createInfoDescriptor,
                                new String[]{"Name", "Files", "Options",},
                                CreateInfo.class,
                                CreateInfo.Builder.class);
                        fileToContextDescriptor =
                                getDescriptor().getMessageTypes().get(6);
                        fileToContextFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                fileToContextDescriptor,
                                new String[]{"File", "Context",},
                                FileToContext.class,
                                FileToContext.Builder.class);
                        nameAndIntPairDescriptor =
                                getDescriptor().getMessageTypes().get(7);
                        nameAndIntPairFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                                nameAndIntPairDescriptor,
                                new String[]{"Name", "IntFirst", "IntSecond",},
                                NameAndIntPair.class,
                                NameAndIntPair.Builder.class);
                        // Null tells the library that no extensions need registering.
                        return null;
                    }
                };
        // Parses the schema, links it against CoreProtocol's descriptor as a dependency, and then
        // calls the assigner; CoreProtocol's descriptor must therefore be ready before this line
        // runs.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                              CoreProtocol.getDescriptor(),
                        }, assigner);
    }
}
