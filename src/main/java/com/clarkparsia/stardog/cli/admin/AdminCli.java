package com.clarkparsia.stardog.cli.admin;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to distinguish and special handle the 'admin' CLI.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface AdminCli {
}
