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
 * Marks a boolean option as a flag: it takes no value and is true when given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Flag {
}
