/*
 * Produces an indented text rendering of a proof tree. write walks the tree recursively through
 * appendProof, printing each node's type and its expression, written by one shared
 * ExpressionWriter, into a TextBlockWriter backed by a StringWriter; toString returns the
 * accumulated text. Children are printed in an indented block, and alternates follow their node
 * with numbered labels. The static helpers create a new writer per proof.
 */
package com.selrobex.stardog.reasoning;

import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.BlockWriter;
import com.selrobex.common.io.block.TextBlockWriter;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.stardog.stark.IRI;
import com.stardog.stark.Namespace;
import com.stardog.stark.Namespaces;

import java.io.StringWriter;
import java.util.Iterator;

/**
 * <p>Utility to provide functionality to generate the ASCII representation of a Stardog proof.</p>
 * <p>
 * <p>This is the default output format that is used to provide access to proofs using the {@link Proof#toString(Iterable)}
 *
 *
 */
public final class ProofWriter {

	public static String toString(final Proof theProof) {
		return toString(Namespaces.DEFAULT, theProof);
	}

	public static String toString(final Iterable<Namespace> theNamespaces, final Proof theProof) {
		return new ProofWriter(theNamespaces).write(theProof).toString();
	}

	private static final String NEWLINE = StandardSystemProperty.LINE_SEPARATOR.value();

	private StringWriter mStringWriter;

	private BlockWriter mBlockWriter;

	private ExpressionWriter mExpressionWriter;

	public ProofWriter() {
		this(Namespaces.DEFAULT);
	}

	public ProofWriter(final Iterable<Namespace> theNamespaces) {
		mExpressionWriter = new ExpressionWriter(theNamespaces);
		mStringWriter = new StringWriter();
		mBlockWriter = new TextBlockWriter(mStringWriter);
	}

	public ProofWriter write(final Proof theProof) {
		appendProof(theProof, 0, 0);
		return this;
	}

	/**
	 * theID counts alternative groups along the current path and theIndex is the position within a
	 * group; e.g. a root with one alternate prints "1.1) " for the root and "1.2) " for the
	 * alternate, and a child of that root which has its own alternate starts a group labelled
	 * "2.1) ".
	 */
	private void appendProof(final Proof theNode, int theID, int theIndex) {
		// A node that has no alternate and is not itself an alternate gets no label.
		if (theNode.hasAlternate() || theIndex > 0) {
			if (theIndex == 0) {
				theID++;
			}

			mBlockWriter.print(theID);
			mBlockWriter.print(".");
			mBlockWriter.print(++theIndex);
			mBlockWriter.print(") ");
		}


		mBlockWriter.print(theNode.getType().toString());
		mBlockWriter.printSpace();

		// A null or statement-free expression prints just the type followed by a line break.
		if (theNode.getExpression() != null && theNode.getExpression().iterator().hasNext()) {
			// The expression writer is reset first because it is reused for every node and would
			// otherwise repeat earlier nodes' text.
			String aExprStr = mExpressionWriter.reset().write(theNode.getExpression()).toString();
			if (!theNode.getNamedGraphs().isEmpty()) {
				// Trimming drops the trailing line break so the graphs, e.g. "[g1, g2]", land on
				// the expression's last line.
				aExprStr = aExprStr.trim() + " " + formatNamedGraphs(theNode);
			}

			mBlockWriter.beginBlock();
			// Split on the platform line separator with empty pieces dropped, so each non-empty
			// line is printed once inside the block.
			for (final String aLine : Splitter.on(NEWLINE)
			                                  .omitEmptyStrings()
			                                  .split(aExprStr)) {
				mBlockWriter.println(aLine);
			}
			mBlockWriter.endBlock();
		}
		else {
			mBlockWriter.println();
		}

		// print the children
		if (theNode.hasChildren()) {
			mBlockWriter.beginBlock(BlockSpec.INDENTED);
			for (final Proof aChild : theNode.getChildren()) {
				appendProof(aChild, theID, 0);
			}
			mBlockWriter.endBlock();
		}

		// The alternate is printed after this node's children, outside their indented block, and
		// receives the advanced theIndex so its label continues the same group.
		if (theNode.hasAlternate()) {
			appendProof(theNode.getAlternate(), theID, theIndex);
		}
	}

	/**
	 * Expects at least one graph; appendProof calls it only when getNamedGraphs is non-empty.
	 */
	private String formatNamedGraphs(final Proof theProof) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator<IRI> i = theProof.getNamedGraphs().iterator();
		sb.append(mExpressionWriter.formatURI(i.next().toString()));
		while (i.hasNext()) {
			sb.append(", ");
			sb.append(mExpressionWriter.formatURI(i.next().toString()));
		}
		sb.append("]");
		return sb.toString();
	}

	public ProofWriter reset() {

		// Only the text buffer is cleared; the same block and expression writers are kept for the
		// next write.
		mStringWriter.getBuffer().setLength(0);

		return this;
	}

	@Override
    public String toString() {
		return mStringWriter.toString();
	}

}
