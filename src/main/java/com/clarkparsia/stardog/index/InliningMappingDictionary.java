/*
 * Wraps another mapping dictionary so that values the ValueInliner can encode directly into an ID
 * never reach the delegate. Adds and ID lookups try inlining first and fall back to the delegate
 * when the inliner returns -1. getValue first tries to extract a literal from the ID and asks the
 * delegate only when that yields null. The nested builder applies the same rule while mapping and
 * wraps the delegate's built dictionary.
 */
package com.clarkparsia.stardog.index;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>A MappingDictionary which does value inlining.</p>
 */
public class InliningMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {
	public InliningMappingDictionary(MappingDictionary theDictionary) {
		super(theDictionary);
	}

	@Override
	public long add(Value theValue) {
		long id = inlineValue(theValue);

		if (id == -1) {
			return super.add(theValue);
		}

		return id;
	}

	@Override
	public long getID(Value theValue) {
		long id = inlineValue(theValue);

		if (id == -1) {
			return super.getID(theValue);
		}

		return id;
	}

	private long inlineValue(Value theValue) {
		return ValueInliner.inline(theValue);
	}

	@Override
	public Value getValue(long theID) {
		// A null result means the ID is not an inlined literal, so the delegate resolves it.
		Literal aVal = ValueInliner.extract(theID);

		if (aVal != null) {
			return aVal;
		}
		else {
			return super.getValue(theID);
		}
	}

	/**
	 * size reports only the delegate's count, so values inlined through map are not counted.
	 */
	public static class Builder implements MappingDictionaryBuilder {

		private final MappingDictionaryBuilder delegate;

		public Builder(final MappingDictionaryBuilder theDelegate) {
			delegate = theDelegate;
		}

		@Override
		public long map(final Value theValue) {
			long id = ValueInliner.inline(theValue);

			if (id == -1) {
				return delegate.map(theValue);
			}
			else {
				return id;
			}
		}

		@Override
		public long size() {
			return delegate.size();
		}

		@Override
		public MappingDictionary build() {
			return new InliningMappingDictionary(delegate.build());
		}
	}
}
