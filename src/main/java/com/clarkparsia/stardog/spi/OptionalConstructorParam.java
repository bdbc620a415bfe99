/*
 * Holds a value that Guice fills in through an optional field injection, so the value stays null
 * when nothing is bound for T. It also offers Optional-style accessors over that value. The
 * no-argument constructor is the injection point, while the one-argument constructor and create
 * wrap a value supplied directly.
 */
package com.clarkparsia.stardog.spi;

import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.inject.Inject;

/**
 * <p>Marker class to denote an optional parameter used in the process of injecting via a Guice {@code Binder}.</p>
 *
 */
public final class OptionalConstructorParam<T> implements Supplier<T> {
	/**
	 * With optional = true, Guice leaves this field null instead of failing when no binding for T
	 * exists.
	 */
	@Inject(optional = true) private T value;

	@Inject
	public OptionalConstructorParam() {}

	public OptionalConstructorParam(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public T or(T def) {
		// An absent value yields def, which may itself be null.
		return value == null ? def : value;
	}

	public T or(Supplier<? extends T> supplier) {
		// supplier.get() is called on every call, even when a value is present.
		return or(supplier.get());
	}

	public T orNull() {
		// The cast selects the or(T) overload rather than or(Supplier).
		return or((T) null);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OptionalConstructorParam)) {
			return false;
		}
		return Objects.equal(value, ((OptionalConstructorParam<?>) obj).value);
	}

	@Override
	public int hashCode() {
		// Two empty holders are equal and both hash to 0.
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("value", value).toString();
	}

	public boolean isPresent() {
		return value != null;
	}

	public static <T> OptionalConstructorParam<T> create(T val) {
		return new OptionalConstructorParam<T>(val);
	}
}
