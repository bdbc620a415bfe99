/*
 * A runtime-visible type annotation holding a command's old name, which CLIBase tries only after
 * current names fail.
 */
package com.clarkparsia.stardog.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeprecatedName {
    String value();
}
