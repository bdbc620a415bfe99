/*
 * Options for fetching statements by subject, predicate and object. Each option is paired with an
 * is-method reporting whether it was supplied, and per the manual text an absent part acts as a
 * wildcard. At least one of the three must be given.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Return the set of statements matching the provided subject, predicate, an object serialized in the specified RDF " +
             "format.  If any of the subject, predicate, or object are not specified, a wildcard is used.  You must specify " +
             "at least one of the three values.")
public interface GetCmd extends ConnCmd {

    @Option(shortName = "s", longName = "subject", description = "Subject to retrieve")
    public String getSubject();

    public boolean isSubject();

    @Option(shortName = "p", longName = "predicate", description = "Predicate to retrieve")
    public String getPredicate();

    public boolean isPredicate();

    @Option(shortName = "o", longName = "object", description = "object to retrieve")
    public String getObject();

    public boolean isObject();

    /**
     * Defaults to RDF/XML, so matching statements are serialized that way unless -f names another
     * format.
     */
    @Option(shortName = "f", longName = "format", description = "RDF Format [" + SUPPORTED_RDF_FORMATS + "] for the results.", defaultValue = "RDF/XML")
    public String getRDFFormat();

    public boolean isRDFFormat();
}
