/*
 * Holds two object cardinality figures and persists them as two doubles, object-object first, then
 * object-subject.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Persistable;

import java.io.IOException;

public class ObjectStatistics implements Persistable {
	private double objectObjectCardinality = 0.0;
	private double objectSubjectCardinality = 0.0;
	
	
	public ObjectStatistics(double objectObjectCardinality,
			double objectSubjectCardinality) {
		super();
		this.objectObjectCardinality = objectObjectCardinality;
		this.objectSubjectCardinality = objectSubjectCardinality;
	}

	public double getObjectObjectCardinality() {
		return objectObjectCardinality;
	}

	public double getObjectSubjectCardinality() {
		return objectSubjectCardinality;
	}

	@Override
	public void write(ByteWriter writer) throws IOException {
		writer.writeDouble(objectObjectCardinality);
		writer.writeDouble(objectSubjectCardinality);
	}

	@Override
	public void read(ByteReader reader) throws IOException {
		// Must read in the same order write uses; a swap would exchange the two values silently.
		objectObjectCardinality = reader.readDouble();
		objectSubjectCardinality = reader.readDouble();
	}
}
