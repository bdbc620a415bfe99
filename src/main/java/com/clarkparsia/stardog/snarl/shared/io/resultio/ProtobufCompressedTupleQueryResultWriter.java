/*
 * Writes tuple query results in the dictionary-compressed protobuf format that
 * ProtobufCompressedTupleQueryResultParser reads. startQueryResult sends the select-result header
 * and saves the variable list, so it must run before handleSolution. handleSolution encodes each
 * binding set against idMap and hands it to the StreamedPacketWriter superclass, which is set up
 * to emit compressed-tuple packets. When the superclass calls prePacketWrite, the dictionary built
 * from idMap is sent and idMap is emptied, which matches the parser replacing its map at each
 * dictionary packet. endQueryResult calls finish to complete the stream.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.DefaultBigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.clarkparsia.stardog.snarl.shared.io.impl.StreamedPacketWriter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;

public final class ProtobufCompressedTupleQueryResultWriter extends StreamedPacketWriter implements TupleQueryResultWriter {

	private List<String> aVariables;
	/**
	 * Maps each string gathered since the last dictionary packet to its integer id. The inverse
	 * view is what gets sent as the dictionary.
	 */
	private final BiMap<String, Integer> idMap = HashBiMap.create();

	/**
	 * The ID to use when writing protobuf results stream
	 */
	private final CoreProtocol.UID aID;

	/**
	 * Reused for every solution and cleared at the start of each one, so solutions must be handled
	 * one at a time.
	 */
	private SNARL.CompressedBindingSet.Builder aBindingSetBuilder = SNARL.CompressedBindingSet.newBuilder();

	public ProtobufCompressedTupleQueryResultWriter(final ProtobufWriter theWriter) {
		this(Converters.ToJava.uid(), theWriter);
	}

	public ProtobufCompressedTupleQueryResultWriter(final CoreProtocol.UID theID, final ProtobufWriter theWriter) {
		super(theWriter, SNARL.CompressedTuples.getDefaultInstance(), 1,
			  new DefaultBigPacketFactory(theID, PacketType.COMPRESSED_TUPLES, null));
		aID = theID;
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public final void startQueryResult(final List<String> theVars) throws TupleQueryResultHandlerException {
		aVariables = theVars;

		// The header goes out through writeImmediately rather than write, so it is not grouped
		// into a compressed-tuple packet.
		final SNARL.BigPacket p = PacketUtils.streamPacket(aID, PacketType.SELECT_RESULT, null, SNARL.SelectResult.newBuilder().addAllVariables(theVars).build());
		try {
			writeImmediately(p);
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	public final void endQueryResult() throws TupleQueryResultHandlerException {
		try {
			finish();
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	public final void handleSolution(final BindingSet theBindingSet) throws TupleQueryResultHandlerException {
		try {
			aBindingSetBuilder.clearBindings();

			// Bindings follow the order of the header's variable list, and an unbound variable
			// gets the CVALUE_NULL placeholder, so every compressed binding set has exactly one
			// entry per variable.
			for (String aVarName : aVariables) {
				Value aValue = theBindingSet.getValue(aVarName);
				aBindingSetBuilder.addBindings((aValue != null) ? Converters.ToSNARL.toValue(aValue, idMap) : Converters.ToSNARL.CVALUE_NULL);
			}

			write(aBindingSetBuilder.build());
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	protected void prePacketWrite() throws IOException {
		// Clearing idMap after the dictionary is sent means the next packet starts with an empty
		// map. Values that appear again are added again and sent in the next dictionary.
		super.prePacketWrite();

		// create a packet with the dictionary
		SNARL.BigPacket aDictionaryPacket = PacketUtils.streamPacket(aID, PacketType.DICTIONARY, null, Converters.ToSNARL.buildDictionary(idMap.inverse()));

		// stream the dictionary packet immediately
		writeImmediately(aDictionaryPacket);

		// clear the dictionary
		idMap.clear();
	}
}
