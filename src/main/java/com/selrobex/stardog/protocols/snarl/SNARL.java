/*
 * Defines the Export message and eight typed extensions of ConnectionContext, and the code to
 * parse, serialize and build them. Bytes reach Export through PARSER, whose private constructor
 * reads one tag at a time and sets a bit in bitField0_ for each field it finds. Builder holds the
 * same fields and bits and copies both into a new Export in buildPartial; build then rejects a
 * result that lacks contexts or format. The static block at the end builds the file descriptor
 * from descriptorData plus the Core and Protocol descriptors, then binds the Export descriptor,
 * its accessor table and the extensions. Reflective access and registerAllExtensions depend on
 * that block having run, which happens when SNARL is loaded.
 */
package com.selrobex.stardog.protocols.snarl;

import com.selrobex.barc.Protocol;
import com.selrobex.common.protobuf.core.Core;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder class for the message, its interface, the extensions and the descriptors; it has no
 * instance state.
 */
public final class SNARL {
  /**
   * Private so the holder cannot be instantiated.
   */
  private SNARL() {}
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // Adds each of the eight extension objects so that a ConnectionContext parsed with this
    // registry yields typed values for extension numbers 5 to 12 instead of unknown fields.
    registry.add(reasoning);
    registry.add(tx);
    registry.add(index);
    registry.add(searchEnabled);
    registry.add(reasoningEnabled);
    registry.add(strictParsing);
    registry.add(preserveBnodeIds);
    registry.add(fileName);
  }
  /**
   * Immutable message: presence lives in bitField0_, values in the underscore fields, and sizes
   * and the initialized check are cached after first use.
   */
  public static final class Export extends
      GeneratedMessage
      implements ExportOrBuilder {
    // Use Export.newBuilder() to construct.
    private Export(GeneratedMessage.Builder<?> builder) {
      super(builder);
      // Keeps the unknown fields the builder collected, so bytes this schema does not recognize
      // survive a build and are written back by writeTo.
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only for the shared default instance; it skips field setup, so the static block at the
     * end of Export calls initFields right after.
     */
    private Export(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }
    
    private static final Export defaultInstance;
    public static Export getDefaultInstance() {
      return defaultInstance;
    }
    
    public Export getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tags until tag 0 (end of input) or until parseUnknownField returns false. A tag is the
     * field number shifted left by three, ORed with the wire type: 10 is field 1 length-delimited,
     * 18 is field 2 length-delimited, 24 and 32 are fields 3 and 4 as varints, and 42 is field 5
     * length-delimited. Any other tag goes to the unknown field set.
     */
    private Export(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from the defaults, so a field missing from the input keeps its default value and
      // its presence bit stays clear.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              Core.ListOfStrings.Builder subBuilder = null;
              // A second occurrence of field 1 merges into the value already read rather than
              // replacing it, as protobuf requires for embedded messages.
              if (((bitField0_ & 0x00000001) == 0x00000001)) {
                subBuilder = contexts_.toBuilder();
              }
              contexts_ = input.readMessage(Core.ListOfStrings.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(contexts_);
                contexts_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000001;
              break;
            }
            case 18: {
              bitField0_ |= 0x00000002;
              // Stores the raw bytes; getFormat decodes them to UTF-8 only when asked.
              format_ = input.readBytes();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              server_ = input.readBool();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              obfuscate_ = input.readBool();
              break;
            }
            case 42: {
              bitField0_ |= 0x00000010;
              // Kept as raw bytes for the same reason as format_.
              obfConfig_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly read message so a caller such as Builder.mergeFrom can keep the
        // fields read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on failure too, so the partial message attached above has a completed unknown field
        // set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return SNARL.internal_static_com_selrobex_stardog_protocols_snarl_Export_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SNARL.internal_static_com_selrobex_stardog_protocols_snarl_Export_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Export.class, Export.Builder.class);
    }
    
    /**
     * parsePartialFrom does not check required fields; the library's parseFrom methods call
     * isInitialized afterwards and reject a message without contexts or format.
     */
    public static Parser<Export> PARSER =
        new AbstractParser<Export>() {
      public Export parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new Export(input, extensionRegistry);
      }
    };
    
    @Override
    public Parser<Export> getParserForType() {
      return PARSER;
    }
    
    private int bitField0_;
    public static final int CONTEXTS_FIELD_NUMBER = 1;
    private Core.ListOfStrings contexts_;
    public boolean hasContexts() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public Core.ListOfStrings getContexts() {
      // Returns the default ListOfStrings when the field is absent, never null; use hasContexts to
      // tell absent from empty.
      return contexts_;
    }
    public Core.ListOfStringsOrBuilder getContextsOrBuilder() {
      return contexts_;
    }
    
    public static final int FORMAT_FIELD_NUMBER = 2;
    /**
     * Holds either a String or the ByteString read off the wire; the two getters below swap the
     * cached form.
     */
    private Object format_;
    public boolean hasFormat() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Decodes the bytes and caches the String only when they are valid UTF-8. Invalid bytes are
     * decoded again on each call, and getFormatBytes keeps returning the original bytes.
     */
    public String getFormat() {
      Object ref = format_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          format_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes the String once and caches the bytes, so writeTo and getSerializedSize do not encode
     * it twice.
     */
    public ByteString
        getFormatBytes() {
      Object ref = format_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        format_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int SERVER_FIELD_NUMBER = 3;
    private boolean server_;
    public boolean hasServer() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Returns false both when the field was sent as false and when it is absent; hasServer tells
     * the two apart.
     */
    public boolean getServer() {
      return server_;
    }
    
    public static final int OBFUSCATE_FIELD_NUMBER = 4;
    private boolean obfuscate_;
    public boolean hasObfuscate() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public boolean getObfuscate() {
      return obfuscate_;
    }
    
    public static final int OBFCONFIG_FIELD_NUMBER = 5;
    private Object obfConfig_;
    public boolean hasObfConfig() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * Same lazy decoding as getFormat: the String is cached only when the bytes are valid UTF-8.
     */
    public String getObfConfig() {
      Object ref = obfConfig_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          obfConfig_ = s;
        }
        return s;
      }
    }
    public ByteString
        getObfConfigBytes() {
      Object ref = obfConfig_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        obfConfig_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    /**
     * Sets the default values; the presence bits are not touched, so every has method still
     * reports false.
     */
    private void initFields() {
      contexts_ = Core.ListOfStrings.getDefaultInstance();
      format_ = "";
      server_ = false;
      obfuscate_ = false;
      obfConfig_ = "";
    }
    /**
     * Cache of the required-field check: -1 not yet computed, 0 missing, 1 complete. Caching holds
     * because the message is immutable.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      // contexts and format are the required fields; any other field may be absent.
      if (!hasContexts()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasFormat()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Computes and caches the sizes before any bytes are written.
      getSerializedSize();
      // Fields are written in ascending field number, only those whose presence bit is set, then
      // the unknown fields.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeMessage(1, contexts_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getFormatBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBool(3, server_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBool(4, obfuscate_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getObfConfigBytes());
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Sums, for each present field, its tag plus encoded value. For example server set alone gives
     * 1 tag byte plus 1 bool byte, 2 in total; a format of three ASCII characters adds 1 tag byte,
     * 1 length byte and 3 data bytes, 5 in total.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeMessageSize(1, contexts_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(2, getFormatBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeBoolSize(3, server_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeBoolSize(4, obfuscate_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeBytesSize(5, getObfConfigBytes());
      }
      size += getUnknownFields().getSerializedSize();
      // Memoized once; the message cannot change afterwards.
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    /**
     * Hands Java serialization to the superclass, which writes the message in its protobuf wire
     * form.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * All parseFrom variants go through PARSER, so they reject input missing contexts or format.
     */
    public static Export parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Export parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Export parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Export parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Export parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static Export parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first, so several messages can share one stream.
     */
    public static Export parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static Export parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static Export parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static Export parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * A fresh builder starts with every presence bit clear.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Export prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Copies this message's present fields into a new builder; the message itself stays unchanged.
     */
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Builder tied to a parent builder; changes made through it are reported to that parent via
     * onChanged.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of Export with its own bitField0_ using the same bit layout. Setters set
     * the bit, clearers reset it and restore the default value, and contexts may be held either as
     * a plain value or through a nested field builder.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements ExportOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return SNARL.internal_static_com_selrobex_stardog_protocols_snarl_Export_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return SNARL.internal_static_com_selrobex_stardog_protocols_snarl_Export_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Export.class, Export.Builder.class);
      }
      
      
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library flag alwaysUseFieldBuilders is set, the nested contexts builder is
       * created up front rather than on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (Export.alwaysUseFieldBuilders) {
          getContextsFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets every field to its default and clears all five presence bits; a nested contexts
       * builder is cleared in place rather than dropped.
       */
      public Builder clear() {
        super.clear();
        if (contextsBuilder_ == null) {
          contexts_ = Core.ListOfStrings.getDefaultInstance();
        } else {
          contextsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        format_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        server_ = false;
        bitField0_ = (bitField0_ & ~0x00000004);
        obfuscate_ = false;
        bitField0_ = (bitField0_ & ~0x00000008);
        obfConfig_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }
      
      /**
       * Goes through buildPartial, so a builder lacking required fields can still be cloned.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public Descriptors.Descriptor
          getDescriptorForType() {
        return SNARL.internal_static_com_selrobex_stardog_protocols_snarl_Export_descriptor;
      }
      
      public Export getDefaultInstanceForType() {
        return Export.getDefaultInstance();
      }
      
      /**
       * Throws an uninitialized-message exception when contexts or format has not been set.
       */
      public Export build() {
        Export result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies every value whatever its bit, then copies only the bits that are set, so a cleared
       * field carries its default value with its bit off. When contextsBuilder_ exists, contexts
       * is built from it.
       */
      public Export buildPartial() {
        Export result = new Export(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        if (contextsBuilder_ == null) {
          result.contexts_ = contexts_;
        } else {
          result.contexts_ = contextsBuilder_.build();
        }
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.format_ = format_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.server_ = server_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.obfuscate_ = obfuscate_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.obfConfig_ = obfConfig_;
        // Bits are moved one by one instead of copying bitField0_ as a whole; only bits 0x01 to
        // 0x10 reach the message.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      /**
       * A typed Export takes the field-by-field path below; other messages fall back to the
       * superclass's reflective merge.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof Export) {
          return mergeFrom((Export)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Copies only fields present in other. contexts is merged, not replaced, and the two strings
       * are copied as their stored object so no UTF-8 conversion happens. Merging the shared
       * default instance returns at once because it has no present fields.
       */
      public Builder mergeFrom(Export other) {
        if (other == Export.getDefaultInstance()) return this;
        if (other.hasContexts()) {
          mergeContexts(other.getContexts());
        }
        if (other.hasFormat()) {
          bitField0_ |= 0x00000002;
          format_ = other.format_;
          onChanged();
        }
        if (other.hasServer()) {
          setServer(other.getServer());
        }
        if (other.hasObfuscate()) {
          setObfuscate(other.getObfuscate());
        }
        if (other.hasObfConfig()) {
          bitField0_ |= 0x00000010;
          obfConfig_ = other.obfConfig_;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Unlike the message version this is not cached, because the builder can still change.
       */
      public final boolean isInitialized() {
        if (!hasContexts()) {
          return false;
        }
        if (!hasFormat()) {
          return false;
        }
        return true;
      }
      
      /**
       * Even when parsing fails, the partly read message is merged in the finally block before the
       * exception leaves, so the builder keeps every field read before the error.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Export parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Export) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Same bit layout as Export.bitField0_.
       */
      private int bitField0_;
      
      private Core.ListOfStrings contexts_ = Core.ListOfStrings.getDefaultInstance();
      /**
       * Once created, this builder owns the contexts value and contexts_ is set to null; every
       * contexts accessor checks which of the two is in use.
       */
      private SingleFieldBuilder<
          Core.ListOfStrings, Core.ListOfStrings.Builder, Core.ListOfStringsOrBuilder> contextsBuilder_;
      public boolean hasContexts() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public Core.ListOfStrings getContexts() {
        if (contextsBuilder_ == null) {
          return contexts_;
        } else {
          return contextsBuilder_.getMessage();
        }
      }
      /**
       * Rejects null on the plain path; on the nested builder path the null check is left to the
       * field builder.
       */
      public Builder setContexts(Core.ListOfStrings value) {
        if (contextsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          contexts_ = value;
          onChanged();
        } else {
          contextsBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        return this;
      }
      /**
       * Calls build on the given builder, which throws if that ListOfStrings is not initialized.
       */
      public Builder setContexts(
          Core.ListOfStrings.Builder builderForValue) {
        if (contextsBuilder_ == null) {
          contexts_ = builderForValue.build();
          onChanged();
        } else {
          contextsBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        return this;
      }
      /**
       * Merges field by field only when contexts is already set and is not the default instance;
       * otherwise the value simply replaces it. So the first merge into an empty builder behaves
       * like setContexts.
       */
      public Builder mergeContexts(Core.ListOfStrings value) {
        if (contextsBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001) &&
              contexts_ != Core.ListOfStrings.getDefaultInstance()) {
            contexts_ =
              Core.ListOfStrings.newBuilder(contexts_).mergeFrom(value).buildPartial();
          } else {
            contexts_ = value;
          }
          onChanged();
        } else {
          contextsBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000001;
        return this;
      }
      public Builder clearContexts() {
        if (contextsBuilder_ == null) {
          contexts_ = Core.ListOfStrings.getDefaultInstance();
          onChanged();
        } else {
          contextsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }
      /**
       * Sets the presence bit at once, so merely asking for this builder makes contexts count as
       * set even if nothing is changed through it.
       */
      public Core.ListOfStrings.Builder getContextsBuilder() {
        bitField0_ |= 0x00000001;
        onChanged();
        return getContextsFieldBuilder().getBuilder();
      }
      public Core.ListOfStringsOrBuilder getContextsOrBuilder() {
        if (contextsBuilder_ != null) {
          return contextsBuilder_.getMessageOrBuilder();
        } else {
          return contexts_;
        }
      }
      private SingleFieldBuilder<
          Core.ListOfStrings, Core.ListOfStrings.Builder, Core.ListOfStringsOrBuilder> 
          getContextsFieldBuilder() {
        if (contextsBuilder_ == null) {
          contextsBuilder_ = new SingleFieldBuilder<
              Core.ListOfStrings, Core.ListOfStrings.Builder, Core.ListOfStringsOrBuilder>(
                  contexts_,
                  getParentForChildren(),
                  isClean());
          // From here on the value lives only in contextsBuilder_.
          contexts_ = null;
        }
        return contextsBuilder_;
      }
      
      private Object format_ = "";
      public boolean hasFormat() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Unlike the message getter, the decoded String is cached even when the bytes are not valid
       * UTF-8, so a later getFormatBytes returns the encoding of the decoded text, not the
       * original bytes.
       */
      public String getFormat() {
        Object ref = format_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          format_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getFormatBytes() {
        Object ref = format_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          format_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setFormat(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        format_ = value;
        onChanged();
        return this;
      }
      public Builder clearFormat() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Restores the default instance's value, the empty string, and clears bit 0x02.
        format_ = getDefaultInstance().getFormat();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes without checking that they are valid UTF-8.
       */
      public Builder setFormatBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        format_ = value;
        onChanged();
        return this;
      }
      
      private boolean server_ ;
      public boolean hasServer() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public boolean getServer() {
        return server_;
      }
      /**
       * Setting false still sets bit 0x04, so an explicit false is serialized, unlike a cleared
       * field.
       */
      public Builder setServer(boolean value) {
        bitField0_ |= 0x00000004;
        server_ = value;
        onChanged();
        return this;
      }
      public Builder clearServer() {
        bitField0_ = (bitField0_ & ~0x00000004);
        server_ = false;
        onChanged();
        return this;
      }
      
      private boolean obfuscate_ ;
      public boolean hasObfuscate() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public boolean getObfuscate() {
        return obfuscate_;
      }
      /**
       * Same as setServer: an explicit false is kept and written.
       */
      public Builder setObfuscate(boolean value) {
        bitField0_ |= 0x00000008;
        obfuscate_ = value;
        onChanged();
        return this;
      }
      public Builder clearObfuscate() {
        bitField0_ = (bitField0_ & ~0x00000008);
        obfuscate_ = false;
        onChanged();
        return this;
      }
      
      private Object obfConfig_ = "";
      public boolean hasObfConfig() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * Caches the decoded String without a UTF-8 validity check, as getFormat does.
       */
      public String getObfConfig() {
        Object ref = obfConfig_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          obfConfig_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getObfConfigBytes() {
        Object ref = obfConfig_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          obfConfig_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setObfConfig(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        obfConfig_ = value;
        onChanged();
        return this;
      }
      public Builder clearObfConfig() {
        bitField0_ = (bitField0_ & ~0x00000010);
        // Restores the empty string and clears bit 0x10.
        obfConfig_ = getDefaultInstance().getObfConfig();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes without UTF-8 validation.
       */
      public Builder setObfConfigBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        obfConfig_ = value;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:com.selrobex.stardog.protocols.snarl.Export)
    }
    
    static {
      // The shared default instance has no presence bits set, so it reports isInitialized false
      // and has no fields to merge.
      defaultInstance = new Export(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:com.selrobex.stardog.protocols.snarl.Export)
  }
  
  /**
   * Read-only view shared by Export and its Builder, so code can read the fields from either
   * without building.
   */
  public interface ExportOrBuilder
      extends MessageOrBuilder {
    
    // required .com.selrobex.common.protobuf.core.ListOfStrings contexts = 1;
    boolean hasContexts();
    Core.ListOfStrings getContexts();
    Core.ListOfStringsOrBuilder getContextsOrBuilder();
    
    // required string format = 2;
    boolean hasFormat();
    String getFormat();
    ByteString
        getFormatBytes();
    
    // optional bool server = 3 [default = false];
    boolean hasServer();
    boolean getServer();
    
    // optional bool obfuscate = 4 [default = false];
    boolean hasObfuscate();
    boolean getObfuscate();
    
    // optional string obfConfig = 5;
    boolean hasObfConfig();
    String getObfConfig();
    ByteString
        getObfConfigBytes();
  }
  /**
   * Extension numbers 5 to 12 belong to ConnectionContext and are independent of Export's own
   * field numbers; Export's obfConfig is also number 5 without conflict. Each extension object
   * below stays unbound until the static block at the end calls internalInit.
   */
  public static final int REASONING_FIELD_NUMBER = 5;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * The reasoning attribute
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      String> reasoning = GeneratedMessage
          .newFileScopedGeneratedExtension(
        String.class,
        null);
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * An open transaction to join
   * </pre>
   */
  public static final int TX_FIELD_NUMBER = 6;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * An open transaction to join
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      Core.UID> tx = GeneratedMessage
          .newFileScopedGeneratedExtension(
        Core.UID.class,
        Core.UID.getDefaultInstance());
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * The name of the index to perform operations on
   * </pre>
   */
  public static final int INDEX_FIELD_NUMBER = 7;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * The name of the index to perform operations on
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      String> index = GeneratedMessage
          .newFileScopedGeneratedExtension(
        String.class,
        null);
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Enable search services (default is false)
   * </pre>
   */
  public static final int SEARCH_ENABLED_FIELD_NUMBER = 8;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Enable search services (default is false)
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      Boolean> searchEnabled = GeneratedMessage
          .newFileScopedGeneratedExtension(
        Boolean.class,
        null);
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Enable reasoning (default is false)
   * </pre>
   */
  public static final int REASONING_ENABLED_FIELD_NUMBER = 9;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Enable reasoning (default is false)
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      Boolean> reasoningEnabled = GeneratedMessage
          .newFileScopedGeneratedExtension(
        Boolean.class,
        null);
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Use strict parsing (require IRIs to be valid) (default is true)
   * </pre>
   */
  public static final int STRICT_PARSING_FIELD_NUMBER = 10;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Use strict parsing (require IRIs to be valid) (default is true)
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      Boolean> strictParsing = GeneratedMessage
          .newFileScopedGeneratedExtension(
        Boolean.class,
        null);
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Preserve blank node ids (default is true)
   * </pre>
   */
  public static final int PRESERVE_BNODE_IDS_FIELD_NUMBER = 11;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * Preserve blank node ids (default is true)
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      Boolean> preserveBnodeIds = GeneratedMessage
          .newFileScopedGeneratedExtension(
        Boolean.class,
        null);
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * The file name
   * </pre>
   */
  public static final int FILE_NAME_FIELD_NUMBER = 12;
  /**
   * <code>extend .com.selrobex.barc.ConnectionContext { ... }</code>
   *
   * <pre>
   * The file name
   * </pre>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      Protocol.ConnectionContext,
      String> fileName = GeneratedMessage
          .newFileScopedGeneratedExtension(
        String.class,
        null);
  
  /**
   * Assigned by the assigner in the static block below; Export's descriptor and accessor methods
   * read these, so they are null until SNARL finishes loading.
   */
  private static Descriptors.Descriptor
    internal_static_com_selrobex_stardog_protocols_snarl_Export_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable
      internal_static_com_selrobex_stardog_protocols_snarl_Export_fieldAccessorTable;
  
  /**
   * Returns the file descriptor, available once the static block below has run.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema, split over concatenated literals; the library parses it, not this
    // code. Java runs static initializers in textual order, so this block runs after the extension
    // fields above exist and can bind them.
    String[] descriptorData = {
      "\n\013snarl.proto\022\'com.selrobex.stardog.p" +
      "rotocols.snarl\032\ncore.proto\032\017bigpacket.pr" +
      "oto\"\243\001\n\006Export\022E\n\010contexts\030\001 \002(\01323.com." +
      "selrobex.common.protobuf.core.ListOfString" +
      "s\022\016\n\006format\030\002 \002(\t\022\025\n\006server\030\003 \001(\010:\005false" +
      "\022\030\n\tobfuscate\030\004 \001(\010:\005false\022\021\n\tobfConfig\030" +
      "\005 \001(\t::\n\treasoning\022\'.com.selrobex.barc" +
      ".ConnectionContext\030\005 \001(\t:^\n\002tx\022\'.com.com" +
      "plexible.barc.ConnectionContext\030\006 \001(\0132).c" +
      "om.selrobex.common.protobuf.core.UID:6" +
      "\n\005index\022\'.com.selrobex.barc.Connection" +
      "Context\030\007 \001(\t:F\n\016search_enabled\022\'.com.co" +
      "mplexible.barc.ConnectionContext\030\010 \001(\010:\005" +
      "false:I\n\021reasoning_enabled\022\'.com.complex" +
      "ible.barc.ConnectionContext\030\t \001(\010:\005false" +
      ":E\n\016strict_parsing\022\'.com.selrobex.barc" +
      ".ConnectionContext\030\n \001(\010:\004true:I\n\022preser" +
      "ve_bnode_ids\022\'.com.selrobex.barc.Conn" +
      "ectionContext\030\013 \001(\010:\004true::\n\tfile_name\022\'" +
      ".com.selrobex.barc.ConnectionContext\030" +
      "\014 \001(\tB\tB\005SNARLH\001"
    };
    // Called once the file descriptor is built. Message type 0 becomes Export's descriptor, and
    // the five names in the accessor table are matched to get, set and has methods for reflective
    // access.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
      public ExtensionRegistry assignDescriptors(
          Descriptors.FileDescriptor root) {
        descriptor = root;
        internal_static_com_selrobex_stardog_protocols_snarl_Export_descriptor =
          getDescriptor().getMessageTypes().get(0);
        internal_static_com_selrobex_stardog_protocols_snarl_Export_fieldAccessorTable = new
          GeneratedMessage.FieldAccessorTable(
            internal_static_com_selrobex_stardog_protocols_snarl_Export_descriptor,
            new String[] { "Contexts", "Format", "Server", "Obfuscate", "ObfConfig", });
        // Indices 0 to 7 pair each extension object with the descriptor's extensions in order;
        // reordering these lines would bind an extension to the wrong field.
        reasoning.internalInit(descriptor.getExtensions().get(0));
        tx.internalInit(descriptor.getExtensions().get(1));
        index.internalInit(descriptor.getExtensions().get(2));
        searchEnabled.internalInit(descriptor.getExtensions().get(3));
        reasoningEnabled.internalInit(descriptor.getExtensions().get(4));
        strictParsing.internalInit(descriptor.getExtensions().get(5));
        preserveBnodeIds.internalInit(descriptor.getExtensions().get(6));
        fileName.internalInit(descriptor.getExtensions().get(7));
        // Returning null means no extra extension registry is needed to finish building the
        // descriptor.
        return null;
      }
    };
    // Core and Protocol are passed as dependencies so the schema's references to ListOfStrings,
    // UID and ConnectionContext resolve; loading SNARL therefore also loads those two classes.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          Core.getDescriptor(),
          Protocol.getDescriptor(),
        }, assigner);
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
