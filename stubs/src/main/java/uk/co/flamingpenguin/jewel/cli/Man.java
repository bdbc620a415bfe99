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
 * Descriptive text of a command, printed in its usage text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Man {
	String text();
}
