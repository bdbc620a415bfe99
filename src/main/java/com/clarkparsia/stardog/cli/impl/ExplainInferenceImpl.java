/*
 * Explains why the reasoner derives one given statement. executeReasoning resolves the input
 * format and an optional output format, parses the file into a graph, and checks that exactly one
 * statement is left over after axiom conversion. It then turns the graph into an Expression,
 * prints it, asks the reasoning connection for proofs and prints them, either as text from
 * ExplanationUtil or as RDF in the output format using the connection's namespaces.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.logic.core.model.axiom.Axiom;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.OpenRdfIO;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.ExplainInferenceCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.reasoning.blackout.ExplanationUtil;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;
import com.google.common.collect.Iterators;
import com.google.common.io.Closeables;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * Explain why an inference was computed
 */
final class ExplainInferenceImpl extends StardogReasoningConnCmd<ExplainInferenceCmd> {

    @Inject
    ExplainInferenceImpl(final PasswordReader thePasswordReader) {
        super(ExplainInferenceCmd.class, thePasswordReader);
    }

    /**
     * @return True if the input file represents a single inference explainable by the reasoning subsystem.
     * False means the count was 0 or greater than 1.
     */
    private boolean checkAxiomCount(final Graph theGraph) {
        // Only statements that are not converted to axioms count; for example, a graph of 3
        // statements where 2 become axioms gives 1 and passes.
        int aNonAxioms = countNonAxioms(theGraph);

        if (aNonAxioms == 0) {
            System.out.println(get("explain.inference.error.axioms.none"));
            return false;
        }

        if (aNonAxioms > 1) {
            System.out.println(get("explain.inference.error.axioms.multiple"));
            return false;
        }

        return true;
    }

    /**
     * Number of statements in the graph minus the number of axioms converted from it
     */
    private static int countNonAxioms(final Graph theGraph) {
        Collection aExpressions = ReasoningUtils.convertToAxioms(theGraph);

        // Iterators.filter keeps only the Axiom instances from the converted collection, so any
        // other objects in it do not lower the count.
        return theGraph.size() - Iterators.size(Iterators.filter(aExpressions.iterator(), Axiom.class));
    }

    @Override
    protected void executeReasoning(final ExplainInferenceCmd theCmd, final ReasoningConnection theConn) throws StardogException {
        File aFile = theCmd.getFile();

        Graph aGraph;
        
        RDFFormat aFormat;

        if (theCmd.isRDFFormat()) {
            aFormat = CliUtil.getFormat(theCmd.getRDFFormat());

            if (aFormat == null) {
                System.out.println(get("explain.inference.error.format", theCmd.getRDFFormat(), "NTRIPLES, RDFXML, TURTLE, TRIG, TRIX, N3, NQUADS"));
                return;
            }
        }
        else {
            // Without a format flag, the format is guessed from the file name and falls back to
            // RDF/XML when the extension is not recognized.
            aFormat = RDFFormat.forFileName(aFile.getName(), RDFFormat.RDFXML);
        }

        RDFFormat aOFormat = null;

        if (theCmd.isOutputRDFFormat()) {
            aOFormat = CliUtil.getFormat(theCmd.getOutputRDFFormat());

            if (aOFormat == null) {
                System.out.println(get("explain.inference.error.format", theCmd.getOutputRDFFormat(), "NTRIPLES, RDFXML, TURTLE, TRIG, TRIX, N3, NQUADS"));
                return;
            }
        }

        try {
            // Graphs.of is tried first; on a parse error the file is read again with the resolved
            // format, and any other failure at either step becomes a CliException.
            aGraph = Graphs.of(aFile);
        } catch (RDFParseException e) {
            FileInputStream aIn = null;
			try {
                aIn = new FileInputStream(aFile);
                aGraph = OpenRdfIO.readGraph(aIn, aFormat);
            } catch (Exception e1) {
                throw new CliException(e1);
            } finally {
                Closeables.closeQuietly(aIn);
            }
        } catch (Exception e) {
            throw new CliException(e);
        }

        // A failed count check has already printed its message, so the command returns without
        // calling the reasoner.
        if (! checkAxiomCount(aGraph)) return;

        Expression aExp = ExpressionFactory.fromGraph(aGraph);

        Namespaces aNamespaces = theConn.namespaces();
        System.out.println("Statement to be explained: ");
        
        // A null output format means no output flag was given, so both the statement and the
        // proofs are rendered as text.
        if (aOFormat == null) {
        	System.out.println(ExplanationUtil.toString(Collections.singleton(aExp)));
        }
        else {
        	CliUtil.writeStatements(aGraph, aOFormat, aNamespaces);
        }

        Set aProofs = theConn.explain(aExp);

        // An empty proof set means the statement is not inferred, and the command ends after
        // printing a message.
        if (aProofs.isEmpty()) {
        	System.out.println(get("explain.inference.error.inference.invalid"));
            return;
        }
        
        System.out.println("\nExplanation: ");
        if (aOFormat == null) {
        	System.out.println(ExplanationUtil.toString(aProofs));
        }
        else {
        	CliUtil.writeStatements(ExplanationUtil.toGraph(aProofs), aOFormat, aNamespaces);
        }
    }	
}
