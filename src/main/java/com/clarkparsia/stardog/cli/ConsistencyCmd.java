/*
 * The 'consistency' command. Arguments left after the options are gathered by getContexts, and
 * isContexts reports whether any were given.
 */
package com.clarkparsia.stardog.cli;

import java.util.List;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@CommandLineInterface(application = "consistency")
@Man(text = "Checks the consistency of a database identified with the given connection string.")
public interface ConsistencyCmd extends ConnCmd {

    @Unparsed
    public List<String> getContexts();
    
    public boolean isContexts();

}
