/*
 * Declares the metadata set command, also registered under the deprecated name set. It extends the
 * database-scoped secure admin options with a list of configuration settings, and each setting is
 * written as a key=value pair.
 */
package com.clarkparsia.stardog.cli.admin;

import com.clarkparsia.stardog.cli.DeprecatedName;

import java.util.List;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@Man(text = "Sets one or more config options for database.\nIf -u (or --username) isn't specified, 'admin' user will be used.")
@CommandLineInterface(application = "metadata set")
@DeprecatedName("set")
public interface Set extends AdminSecureDatabase {

    /**
     * Entries come back as raw strings, one per space-separated argument, so '-o a=1 b=2' yields
     * two elements; nothing in this declaration splits or checks the key=value form.
     */
    @Option(shortName = "o", longName = "option", description = "One or more config options to set for database.\n" +
            "Each option is provided as key=value pair; multiple options separated with space.\n" +
            "Key must be a valid database option and the value should be valid for that config option.\n" +
            "Multiple option names: '-o option1=value1 option2=value2'.")
    List<String> getOptions();
}
