package com.clarkparsia.stardog.snarl.shared.secure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class SSLContextFactory {

	private SSLContextFactory() {
	}

	/**
	 * Client mode makes this side start the handshake.
	 */
	public static SSLEngine clientEngine(SSLContext theContext) {
		SSLEngine engine = theContext.createSSLEngine();
		engine.setUseClientMode(true);

		return engine;
	}

	/**
	 * Server mode makes this side wait for the peer's handshake.
	 */
	public static SSLEngine serverEngine(SSLContext theContext) {
		SSLEngine engine = theContext.createSSLEngine();
		engine.setUseClientMode(false);

		return engine;
	}

	/**
	 * Create a new SSLContext with the provided keystore and truststore parameters.
	 * @param theKeystore the path to the java keystore to use, can either be a file system path or a classpath resource
	 * @param theKeystorePass the password to use for the java keystore
	 * @param theTruststore the path to the java truststore to use, can either be a file system path or a classpath resource
	 * @param theTruststorePass the password to use for the java truststore
	 * @return the newly created SSLContext, initialized with the provided values
	 * @throws SSLException if there is an error creating or initializing the SSLContext
	 */
	public static SSLContext createSSLContext(String theKeystore, String theKeystorePass, String theTruststore, String theTruststorePass) throws SSLException {
		// Both stores are read as JKS.
		return createSSLContext("JKS", theKeystore, theKeystorePass, "JKS", theTruststore, theTruststorePass);
	}

	/**
	 * Create a new SSLContext with the provided keystore and truststore parameters.
	 * @param theKeystoreType the type of the keystore, may be null, if null, "JKS" is assumed.
	 * @param theKeystore the path to the java keystore to use, can either be a file system path or a classpath resource.  If null for either the key store or the trust store, the SSL context
	 *                    will be created with no key managers or trust managers respectively.
	 * @param theKeystorePass the password to use for the java keystore
	 * @param theTruststoreType the type of the truststore, may be null, if null, "JKS" is assumed.
	 * @param theTruststore the path to the java truststore to use, can either be a file system path or a classpath resource
	 * @param theTruststorePass the password to use for the java truststore
	 * @return the newly created SSLContext, initialized with the provided values
	 * @throws SSLException if there is an error creating or initializing the SSLContext
	 */
	public static SSLContext createSSLContext(String theKeystoreType, String theKeystore, String theKeystorePass, String theTruststoreType, String theTruststore, String theTruststorePass) throws SSLException {
		try {
			// Asks for the generic TLS protocol; the versions actually offered depend on the
			// installed provider.
			SSLContext aContext = SSLContext.getInstance("TLS");

			KeyManagerFactory aKeyFactory = null;

			// The key store is optional. When a path is given, the password must be non-null,
			// since toCharArray is called on it.
			if (theKeystore != null) {
				aKeyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The same password opens the store and recovers its private keys.
				aKeyFactory.init(loadKeyStore(theKeystoreType, theKeystore, theKeystorePass), theKeystorePass.toCharArray());
			}

			TrustManagerFactory aTrustFactory = null;

			// The trust store is optional; its password is used only to load it.
			if (theTruststore != null) {
				KeyStore aStore = loadKeyStore(theTruststoreType, theTruststore, theTruststorePass);
				aTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				aTrustFactory.init(aStore);
			}

			// At least one store is required. A null array leaves that side to the provider's
			// default managers, and a null random source leaves the default SecureRandom in use.
			if (aKeyFactory != null || aTrustFactory != null) {
				aContext.init(aKeyFactory == null ? null : aKeyFactory.getKeyManagers(), aTrustFactory == null ? null : aTrustFactory.getTrustManagers(), null);
			}
			else {
				throw new SSLException("No information found to initialize either the key manager or trust manager, cannot create SSL context");
			}

			return aContext;
		}
		catch (NoSuchAlgorithmException e) {
			throw new SSLException(e);
		}
		catch (KeyStoreException e) {
			throw new SSLException(e);
		}
		catch (IOException e) {
			throw new SSLException(e);
		}
		catch (CertificateException e) {
			throw new SSLException(e);
		}
		catch (UnrecoverableKeyException e) {
			throw new SSLException(e);
		}
		catch (KeyManagementException e) {
			throw new SSLException(e);
		}
	}

	/**
	 * Load the provided key store, and return the initialized key store.
	 * @param theStoreType the type of the store, may be null.  If null, "JKS" is assumed
	 * @param theStore the path to the store to load
	 * @param thePassword the associated password for the store.  May <b>not</b> be null.
	 * @return the loaded key store
	 * @throws KeyStoreException if there is an error creating or initializing the KeyStore
	 * @throws IOException if there is an error reading from the keystore
	 * @throws NoSuchAlgorithmException if there is an error creating or initializing the KeyStore
	 * @throws CertificateException if there is an error creating or initializing the KeyStore
	 * @see {@link #validateResourceURL(String)} for information on how the path to the key store is resolved.
	 */
	private static KeyStore loadKeyStore(String theStoreType, String theStore, String thePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		// A null type falls back to JKS.
		KeyStore aStore = KeyStore.getInstance(theStoreType == null ? "JKS" : theStoreType);

		InputStream aStream = null;
		try {
			aStream = validateResourceURL(theStore).openStream();
			// thePassword must not be null here.
			aStore.load(aStream, thePassword.toCharArray());
		}
		finally {
			// Close errors are swallowed so they cannot replace the outcome of load.
			if (aStream != null) {
				try {
					aStream.close();
				}
				catch (IOException e) {
				}
			}
		}

		return aStore;
	}

	/**
	 * Returns a URL pointing to the specified keystore or truststore file. For convenience
	 * the following resolution order is used:
	 * <p/>
	 * <ol>
	 *    <li>If the path specifies a URL, the URL is returned.</li>
	 *    <li>If the path specifies a file, (and the file exists) then a URL to that file is returned.</li>
	 *    <li>A search is done on the current classpath and the first URL found is returned</li>
	 * </ol>
	 *
	 * @param thePath A path to the keystore/truststore
	 * @return A url to the keystore. This URL will be non-null.
	 */
	public static URL validateResourceURL(final String thePath) throws KeyStoreException, MalformedURLException {
		// Unchecked, so it is not covered by the declared exceptions.
		if (thePath == null) {
			throw new IllegalArgumentException("null is not allowed for a keystore path");
		}

		try {
			// A path that parses as a URL wins, even if a file of that name exists. For example,
			// "file:/x/keys.jks" is used directly, but "keys.jks" has no scheme and falls through.
			return new URL(thePath); // use the URL
		}
		catch (MalformedURLException me) { /* handled below */ }

		File aFile = new File(thePath);

		// Must be an existing regular file; a directory falls through to the classpath lookup.
		if (aFile.exists() && aFile.isFile()) {
			return aFile.toURI().toURL(); // use this file
		}

		// Resolved through the calling thread's context class loader.
		URL aURL = Thread.currentThread().getContextClassLoader().getResource(thePath);

		if (aURL != null) {
			return aURL; // use the resource on the classpath
		}

		// Reached only when the URL, file and classpath lookups all fail.
		throw new KeyStoreException("Unable to find a resource at " + thePath);
	}
}
