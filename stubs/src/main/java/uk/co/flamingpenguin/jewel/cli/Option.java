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
 * Marks a getter of a command interface as an option. A getter returning a List takes several
 * values; a boolean getter takes none. An option is optional when it has a default value or the
 * interface has a matching {@code isXxx()} presence method; otherwise it is mandatory.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/**
	 * Name used as {@code -name}; empty for none.
	 */
	String shortName() default "";

	/**
	 * Name used as {@code --name}; empty to derive it from the getter name.
	 */
	String longName() default "";

	String description() default "";

	/**
	 * Every given value must match this regular expression.
	 */
	String pattern() default ".*";

	/**
	 * {@link java.util.regex.Pattern} flags used with the pattern.
	 */
	int flags() default 0;

	/**
	 * Value(s) used when the option is not given; none when empty.
	 */
	String[] defaultValue() default {};

	/**
	 * Giving this option makes parsing fail with the usage text as message.
	 */
	boolean helpRequest() default false;
}
