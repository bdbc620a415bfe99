/*
 * Collects the numeric filter functions into Guice's multibound set of Function and provides the
 * type-promotion rule that the arithmetic functions in this package share. configure adds one
 * Singleton-scoped binding per function class, so each injector holds a single instance of each,
 * and every evaluation in it shares that instance. commonNumericType is called by Multiply,
 * Subtract and RoundHalfToEven before they choose a computation branch.
 */
package com.clarkparsia.stardog.plan.filter.functions.numeric;

import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Guice module registering the numeric filter functions.</p>
 */
public final class NumericFunctions extends AbstractModule {
	/**
	 * Returns the datatype both operands are promoted to: double over float over decimal over integer.
	 */
	static URI commonNumericType(URI a, URI b) {
		// This is the default: when neither datatype is double, float or decimal, as with xsd:int
		// and xsd:long, the pair is treated as xsd:integer.
		URI common = XMLSchema.INTEGER;

		// The checks run widest first, so the wider operand wins: float with decimal yields float,
		// and decimal with double yields double.
		if (a.equals(XMLSchema.DOUBLE) || b.equals(XMLSchema.DOUBLE)) {
			common = XMLSchema.DOUBLE;
		}
		else if (a.equals(XMLSchema.FLOAT) || b.equals(XMLSchema.FLOAT)) {
			common = XMLSchema.FLOAT;
		}
		else if (a.equals(XMLSchema.DECIMAL) || b.equals(XMLSchema.DECIMAL)) {
			common = XMLSchema.DECIMAL;
		}

		return common;
	}

	@Override
	protected void configure() {
		// Each newSetBinder call with the same binder and Function key adds to the same set. A
		// function class left off this list is not part of that set.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Abs.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Add.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Ceil.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Cos.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Divide.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Floor.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IntegerDivide.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Mod.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Multiply.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Pow.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Rand.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Round.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(RoundHalfToEven.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Sin.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Subtract.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Tan.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UnaryMinus.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UnaryPlus.class).in(Singleton.class);
	}
}
