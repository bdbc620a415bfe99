/*
 * Small stand-in for the JewelCLI command-line parser library (uk.co.flamingpenguin.jewel.cli),
 * written from the callers in this project.
 */
package uk.co.flamingpenguin.jewel.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface as a command; the application name is the command name shown in usage text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandLineInterface {
	String application();
}
