/*
 * Writes tuple query results in the uncompressed protobuf format that
 * ProtobufTupleQueryResultParser reads. startQueryResult sends the select-result header at once.
 * handleSolution turns each binding set into a lite binding set and passes it to the
 * StreamedPacketWriter superclass, which is set up to emit tuple packets. endQueryResult calls
 * finish to complete the stream. Calls must follow that order, because handleSolution reads the
 * variable list that startQueryResult saves.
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

import java.io.IOException;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;

public final class ProtobufTupleQueryResultWriter extends StreamedPacketWriter implements TupleQueryResultWriter {

	private List<String> aVariables;

	/**
	 * The ID to use when writing protobuf results stream
	 */
	private final CoreProtocol.UID aID;

	/**
	 * Reused for every solution and cleared first each time, so solutions must be handled one
	 * after another, not concurrently.
	 */
	private final SNARL.LiteBindingSet.Builder aBindingSetBuilder = SNARL.LiteBindingSet.newBuilder();

	public ProtobufTupleQueryResultWriter(final ProtobufWriter theWriter) {
		// The writer comes before the identifier here, which is the reverse of the compressed
		// writer's constructor.
		this(theWriter, Converters.ToJava.uid());
	}

	public ProtobufTupleQueryResultWriter(final ProtobufWriter theWriter, final CoreProtocol.UID theID) {
		super(theWriter, SNARL.Tuples.getDefaultInstance(), 1,
			  new DefaultBigPacketFactory(theID, PacketType.TUPLES, null));
		aID = theID;
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public final void startQueryResult(final List<String> theVars) throws TupleQueryResultHandlerException {
		aVariables = theVars;

		final SNARL.SelectResult aSRes = SNARL.SelectResult.newBuilder().addAllVariables(theVars).build();
		SNARL.BigPacket p = PacketUtils.streamPacket(aID, PacketType.SELECT_RESULT, null, aSRes);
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

			// Values follow the header's variable order, and an unbound variable gets VALUE_NULL,
			// so every binding set has exactly one entry per variable.
			for (String aVarName : aVariables) {
				Value aValue = theBindingSet.getValue(aVarName);
				aBindingSetBuilder.addBindings((aValue != null) ? Converters.ToSNARL.toValue(aValue) : Converters.ToSNARL.VALUE_NULL);
			}

			write(aBindingSetBuilder.build());
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}
}
