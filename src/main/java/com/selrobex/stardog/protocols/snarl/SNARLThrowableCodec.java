package com.selrobex.stardog.protocols.snarl;

import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.MissingIdException;
import com.selrobex.stardog.db.DatabaseConsistencyException;
import com.selrobex.stardog.db.DatabaseException;
import com.selrobex.stardog.security.IllegalPasswordException;
import com.selrobex.stardog.security.OperationNotSupportedException;
import com.selrobex.stardog.security.ResourceExistsException;
import com.selrobex.stardog.security.ResourceInUseException;
import com.selrobex.stardog.security.ResourceNotFoundException;
import com.selrobex.stardog.security.StardogAuthenticationException;
import com.selrobex.stardog.security.StardogAuthorizationException;
import com.selrobex.stardog.security.StardogSecurityException;
import com.selrobex.stardog.server.DatabaseExistsException;
import com.selrobex.stardog.server.InvalidConnectionConfigurationException;
import com.selrobex.stardog.server.InvalidDatabaseNameException;
import com.selrobex.stardog.server.InvalidDatabaseStateException;
import com.selrobex.stardog.server.QueryNotFoundException;
import com.selrobex.stardog.server.UnknownDatabaseException;
import com.selrobex.stardog.server.UnknownTransactionException;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * Encodes the exceptions supported by SNARL as error codes and decodes them back.
 */
public final class SNARLThrowableCodec implements ThrowableCodec {
	
	/**
	 * The lowest error code
	 */
	private static final int BASE = 50;

	private final ImmutableBiMap<Integer, Class<? extends Throwable>> mSupportedExceptions = ImmutableBiMap.<Integer, Class<? extends Throwable>>builder()
		.put(BASE,    QueryEvaluationException.class)
		.put(BASE+1,  UnknownTransactionException.class)
		.put(BASE+2,  StardogSecurityException.class)
		.put(BASE+3,  StardogAuthenticationException.class)
		.put(BASE+4,  StardogAuthorizationException.class)
		.put(BASE+5,  OperationNotSupportedException.class)
		.put(BASE+6,  ResourceExistsException.class)
		.put(BASE+7,  ResourceNotFoundException.class)
		.put(BASE+8,  ResourceInUseException.class)
		.put(BASE+9,  DatabaseExistsException.class)
		.put(BASE+10, DatabaseConsistencyException.class)
		.put(BASE+11, UnknownDatabaseException.class)
		.put(BASE+12, InvalidDatabaseNameException.class)
		.put(BASE+13, InvalidDatabaseStateException.class)
		.put(BASE+14, InvalidConnectionConfigurationException.class)
		.put(BASE+15, IllegalPasswordException.class)
		.put(BASE+16, DatabaseException.class)
		.put(BASE+17, MalformedQueryException.class)
		.put(BASE+18, QueryNotFoundException.class)
		.build();
	
	/**
	 * Cause types that are unwrapped from a DatabaseException so that the cause's
	 * own type is encoded instead
	 */
	private static Set<Class<? extends Throwable>> UNWRAPPABLE_TYPES = ImmutableSet.<Class<? extends Throwable>>builder()
		.add(StardogAuthenticationException.class)
		.add(StardogAuthorizationException.class)
		.add(QueryEvaluationException.class)
		.add(UnknownTransactionException.class)
		.add(SSLException.class)
		.add(OperationNotSupportedException.class)
		.add(MissingIdException.class)
		.add(IdAwareException.class)
		.add(ResourceNotFoundException.class)
		.add(ResourceExistsException.class)
		.add(ResourceInUseException.class)
		.add(StardogSecurityException.class)
		.add(DatabaseExistsException.class)
		.add(IllegalPasswordException.class)
		.add(MalformedQueryException.class)
		.add(QueryNotFoundException.class)
		.build();
	
	/**
	 * The valid error code range
	 */
	private final Range<Integer> mErrorCodeRange = Range.closed(BASE, BASE + mSupportedExceptions.size() - 1);

	@Override
	public boolean canTransform(final int theErrorCode) {
		return mErrorCodeRange.contains(theErrorCode);
	}

	@Override
	public boolean canTransform(final Throwable theThrowable) {
		return mSupportedExceptions.values().contains(theThrowable.getClass());
	}

	@Override
	public <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) throws DecodingException  {
		Class<? extends Throwable> aClass = mSupportedExceptions.get(theMessage.getError());

		if (aClass == null) {
			throw new DecodingException(String.format("Cannot decode, %s is an unsupported exception code", theMessage.getError()));
		}
		else {
			try {
				// the supported exceptions are expected to have a String constructor
				return (T) aClass.getConstructor(String.class).newInstance(theMessage.getMessage());
			}
			catch (InstantiationException e) {
				throw new DecodingException(e);
			}
			catch (IllegalAccessException e) {
				throw new DecodingException(e);
			}
			catch (InvocationTargetException e) {
				throw new DecodingException(e);
			}
			catch (NoSuchMethodException e) {
				throw new DecodingException(e);
			}
		}
	}

	@Override
	public Protocol.ErrorMessage encode(final Throwable theException) throws EncodingException {
		String aMsg = theException.getMessage();
		Integer aCode = mSupportedExceptions.inverse().get(sanitizeDatabaseException(theException).getClass());

		// unwrapped cause not supported, try the exception's own type
		if (aCode == null) {
			aCode = mSupportedExceptions.inverse().get(theException.getClass());
		}
		// still null, then it wasn't supported
		if (aCode == null) {
			throw new EncodingException("Unsupported exception type: " + theException.getClass());
		}

		return Protocol.ErrorMessage.newBuilder().setError(aCode).setMessage(aMsg).build();
	}
	
	/**
	 * Unwraps a database exception to its cause when the cause is of a type the protocol can carry
	 * 
	 * @param theException    the database exception
	 *
	 * @return the cause, or the exception itself if it is not unwrapped
	 */
	private static Throwable sanitizeDatabaseException(final Throwable theException) {
		// Unwrap DatabaseExceptions, other than consistency errors, whose cause is an exception
		// we understand, so that the cause's type is kept as part of the protocol

		if (theException == null || !(theException instanceof DatabaseException)) {
			return theException;
		}
		if (theException instanceof DatabaseConsistencyException || theException.getCause() == null) {
			return theException;
		}
		if (UNWRAPPABLE_TYPES.contains(theException.getCause().getClass())) {
			return theException.getCause();
		}
		else {
			// we may have an unwrap type that doesn't match exactly
			for (Class<? extends Throwable> aClass : UNWRAPPABLE_TYPES) {
				if (aClass.isInstance(theException.getCause())) {
					return theException.getCause();
				}
			}
		}

		return theException;
	}
}
