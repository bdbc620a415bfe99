package com.clarkparsia.stardog.plan.filter.functions.hash;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Base of the SPARQL hash functions: the digest of the UTF-8 bytes of the lexical form of a simple or xsd:string
 * literal, returned as a simple literal of lowercase hex digits.</p>
 */
abstract class HashFunction extends AbstractFunction {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The name of the digest algorithm, as known to {@link MessageDigest}
	 */
	private final String mAlgorithm;

	protected HashFunction(final String theName, final String theAlgorithm) {
		super(theName, 1);

		mAlgorithm = theAlgorithm;
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Literal aLit = assertStringLiteral(theArgs[0]);

		// language tagged literals are not accepted, only simple and xsd:string ones
		if (aLit.getLanguage() != null) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a simple or xsd:string literal, was: " + aLit);
		}

		final byte[] aDigest;
		try {
			aDigest = MessageDigest.getInstance(mAlgorithm).digest(aLit.getLabel().getBytes(UTF8));
		}
		catch (NoSuchAlgorithmException e) {
			throw new FunctionEvaluationException(e);
		}

		final StringBuilder aHex = new StringBuilder(aDigest.length * 2);
		for (byte aByte : aDigest) {
			aHex.append(Character.forDigit((aByte >> 4) & 0xF, 16)).append(Character.forDigit(aByte & 0xF, 16));
		}

		return Values.literal(aHex.toString());
	}
}
