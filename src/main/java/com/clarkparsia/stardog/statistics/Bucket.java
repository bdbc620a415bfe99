/*
 * Holds one histogram bucket: a range of quads from start to end, with three cardinality counts
 * and nine join counts, one for each pairing of subject, predicate and object positions. Buckets
 * order, hash and compare equal by start alone, so two buckets with the same start count as
 * duplicates whatever their end or counts. merge folds a following bucket into this one, copy
 * makes an independent copy, and read and write move the whole bucket through a byte stream in one
 * fixed field order.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.QuadImpl;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Persistable;

import java.io.IOException;

/**
 * A representation of a histogram bucket.
 */
final class Bucket implements Comparable<Bucket>, Copyable<Bucket>, Persistable {
    /**
     * Lower bound of the range, and the only key used by compareTo, equals and hashCode.
     */
    public Quad start;
    public Quad end;

    /**
     * The range constructor sets the three cardinalities to 1, while the nine join counts keep
     * Java's default of 0.
     */
    public long singleCardinality;
    public long pairCardinality;
    public long fullCardinality;

    public long joinSS;
    public long joinSP;
    public long joinSO;
    public long joinPS;
    public long joinPP;
    public long joinPO;
    public long joinOS;
    public long joinOP;
    public long joinOO;

    /**
     * A default bucket spans the full quad range from Quad.MIN to Quad.MAX.
     */
    public Bucket() {
        this(Quad.MIN, Quad.MAX);
    }

    public Bucket(final Quad theStart, final Quad theEnd) {
        this.start = theStart;
        this.end = theEnd;
        this.singleCardinality = 1;
        this.pairCardinality = 1;
        this.fullCardinality = 1;
    }

    public Bucket(final Bucket o) {
        // Both bounds are copied through copy(), so the new bucket does not share its bounds with
        // the source.
        this.start = o.start.copy();
        this.end = o.end.copy();

        this.fullCardinality = o.fullCardinality;
        this.pairCardinality = o.pairCardinality;
        this.singleCardinality = o.singleCardinality;

        this.joinOO = o.joinOO;
        this.joinOP = o.joinOP;
        this.joinOS = o.joinOS;
        this.joinPO = o.joinPO;
        this.joinPP = o.joinPP;
        this.joinPS = o.joinPS;
        this.joinSO = o.joinSO;
        this.joinSP = o.joinSP;
        this.joinSS = o.joinSS;
    }

    /**
     * Extends this bucket to the other's end and adds every count, so it expects the other bucket
     * to follow this one. Start stays unchanged, and end takes the other bucket's reference
     * without a copy. Counts add with no overflow check: for example, a fullCardinality of 4
     * merged with 6 gives 10.
     */
    public void merge(final Bucket o) {
        this.end = o.end;

        this.singleCardinality += o.singleCardinality;
        this.pairCardinality += o.pairCardinality;
        this.fullCardinality += o.fullCardinality;

        this.joinSS += o.joinSS;
        this.joinSP += o.joinSP;
        this.joinSO += o.joinSO;
        this.joinPS += o.joinPS;
        this.joinPP += o.joinPP;
        this.joinPO += o.joinPO;
        this.joinOS += o.joinOS;
        this.joinOP += o.joinOP;
        this.joinOO += o.joinOO;

    }

    @Override
    public int compareTo(final Bucket o) {
        // Ordering by start alone agrees with equals, which also looks only at start.
        return start.compareTo(o.start);
    }

    @Override
    public int hashCode() {
        return start.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof Bucket) {
            final Bucket other = (Bucket) o;
            return start.equals(other.start);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Bucket [" + start + " - " + end + "]\n" + "Cardinalities: " + singleCardinality + " " + pairCardinality + " "
                + fullCardinality + "\n" + "Subject joins: " + joinSS + " " + joinSP + " " + joinSO + "\n" + "Predicate joins: "
                + joinPS + " " + joinPP + " " + joinPO + "\n" + "Object joins: " + joinOS + " " + joinOP + " " + joinOO;
    }

    @Override
    public Bucket copy() {
        return new Bucket(this);
    }

    /**
     * Must read fields in exactly the order write emits them: start, end, the three cardinalities,
     * then the nine joins from SS to OO.
     */
    public void read(final ByteReader theReader) throws IOException {
        start = readTriple(theReader);
        end = readTriple(theReader);

        singleCardinality = theReader.readVLong();
        pairCardinality = theReader.readVLong();
        fullCardinality = theReader.readVLong();

        joinSS = theReader.readVLong();
        joinSP = theReader.readVLong();
        joinSO = theReader.readVLong();
        joinPS = theReader.readVLong();
        joinPP = theReader.readVLong();
        joinPO = theReader.readVLong();
        joinOS = theReader.readVLong();
        joinOP = theReader.readVLong();
        joinOO = theReader.readVLong();
    }

    public void write(final ByteWriter theWriter) throws IOException {
        write(theWriter, start);
        write(theWriter, end);

        theWriter.writeVLong(singleCardinality);
        theWriter.writeVLong(pairCardinality);
        theWriter.writeVLong(fullCardinality);

        theWriter.writeVLong(joinSS);
        theWriter.writeVLong(joinSP);
        theWriter.writeVLong(joinSO);
        theWriter.writeVLong(joinPS);
        theWriter.writeVLong(joinPP);
        theWriter.writeVLong(joinPO);
        theWriter.writeVLong(joinOS);
        theWriter.writeVLong(joinOP);
        theWriter.writeVLong(joinOO);
    }

    /**
     * Each bound is stored as three variable-length longs and rebuilt through the three-argument
     * QuadImpl constructor.
     */
    private Quad readTriple(final ByteReader theReader) throws IOException {
        return new QuadImpl(theReader.readVLong(), theReader.readVLong(), theReader.readVLong());
    }

    /**
     * Writes only the X, Y and Z components, matching the three values that readTriple reads back.
     */
    private void write(final ByteWriter theWriter, final Quad theQuad) throws IOException {
        theWriter.writeVLong(theQuad.getX());
        theWriter.writeVLong(theQuad.getY());
        theWriter.writeVLong(theQuad.getZ());
    }
}
