package com.clarkparsia.stardog.spi.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Guice binding annotation for injecting "default" classes.  This may be used where multiple implementations of an interface exist, but a
 * certain {@link Module} should be loaded if no other {@link Module} is found which provides an alternative implementation.</p>
 *
 */
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
public @interface Default {}
