/*
 * Formats clauses, terms, RDF values and URIs as short readable strings, and sorts clauses by head
 * name and then body length. A clause prints as its head, then " <- ", then its body terms joined
 * by " ^ ". Terms print recursively, with variables prefixed by "?" and names shortened by
 * formatURI.
 */
package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.common.util.NamespaceUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

public class QSQUtil {
    /**
     * TERM_FORMATTER is declared below but only read when apply runs, after class initialization,
     * so it is set by then.
     */
    public static Function<Clause, String> CLAUSE_FORMATTER = new Function<Clause, String>() {
        @Override
        public String apply(final Clause theClause) {
            StringBuilder builder = new StringBuilder();
            builder.append(TERM_FORMATTER.apply(theClause.getHead()));
            builder.append(" <- ");
            Joiner.on(" ^ ").appendTo(builder,
                                      Iterators.transform(Iterators.forArray(theClause.getBody()), TERM_FORMATTER));
            return builder.toString();
        }
    };

    public static Function<Term, String> TERM_FORMATTER = new Function<Term, String>() {
        @Override
        public String apply(final Term theTerm) {
            if(theTerm.getType() == TermType.VARIABLE)
                return "?" + theTerm.toString();

            final String nm = formatURI(theTerm.getName());
            // A zero-arity term prints as its shortened name; otherwise its arguments are
            // formatted recursively and joined, for example p(?x, ?y).
            return theTerm.getArity() == 0
                    ? nm
                    : (nm + "(" + Joiner.on(", ").join(Iterables.transform(theTerm.getArguments(), this)) + ")");
        }
    };

    public static final Ordering<Clause> CLAUSE_SORTER = Ordering.from(new Comparator<Clause>() {
        @Override
        public int compare(final Clause o1, final Clause o2) {
            // Ties on head name fall back to body length, so shorter bodies sort first, and
            // clauses equal in both compare as 0.
            int compare = o1.getHead().getName().compareTo(o2.getHead().getName());
            return compare != 0
                    ? compare
                    : Ints.compare(o1.getBody().length, o2.getBody().length);
        }
    });

    public static List<Clause> sortedCopy(final Iterable<Clause> theClauses) {
        return CLAUSE_SORTER.sortedCopy(theClauses);
    }

    public static String formatClauses(Iterable<Clause> theClauses) {
        return Joiner.on("\n").join(Iterables.transform(theClauses, CLAUSE_FORMATTER));
    }

    public static String formatClause(final Clause theClause) {
        return CLAUSE_FORMATTER.apply(theClause);
    }

    public static String formatTerm(final Term theTerm) {
        return TERM_FORMATTER.apply(theTerm);
    }

    public static String formatValue(final Value theValue) {
        return theValue instanceof URI
                ? formatURI(theValue.stringValue())
                : theValue.toString();
    }

    public static String formatURI(String theURI) {
        int index = NamespaceUtils.findNameStartIndex(theURI);
        // A negative start index keeps the whole URI; otherwise only the part from that index on
        // is returned.
        return index < 0
                ? theURI
                : theURI.substring(index);
    }

}
