package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.plan.eval.operator.Solution;

import java.io.IOException;

/**
 * <p>Writes solutions to bytes and reads them back: the number of variables, the value of each variable, the
 * multiplicity and the single value of the solution.</p>
 */
final class SolutionSerializer {

	public void write(final Solution theSolution, final ByteWriter theWriter) throws IOException {
		theWriter.writeVInt(theSolution.size());

		for (int i = 0; i < theSolution.size(); i++) {
			theWriter.writeLong(theSolution.get(i));
		}

		theWriter.writeLong(theSolution.getMultiplicity());
		theWriter.writeLong(theSolution.getValue());
	}

	public Solution read(final ByteReader theReader) throws IOException {
		final Solution aSolution = new DefaultSolution(theReader.readVInt());

		for (int i = 0; i < aSolution.size(); i++) {
			aSolution.set(i, theReader.readLong());
		}

		aSolution.setMultiplicity(theReader.readLong());
		aSolution.setValue(theReader.readLong());

		return aSolution;
	}
}
