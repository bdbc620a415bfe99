package com.clarkparsia.stardog.security.index;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.mindrot.jbcrypt.BCrypt;

/**
 *
 * Implementation of the {@link CredentialsMatcher} interface that performs password checks using the BCrypt 
 * algorithm.  This implementation caches valid credentials using SHA-512 hashes so that repeated authentications
 * with the same credentials do not need to perform the expensive BCrypt check again.
 * 
 */
public class BCryptCredentialsMatcher implements CredentialsMatcher {

	/**
	 * Credential cache
	 */
	private CredentialCache cache;

	BCryptCredentialsMatcher() {
		// The default cache holds up to 1000 verified password and stored-hash pairs.
		this(1000);
	}

	BCryptCredentialsMatcher(int cacheSize) {
		cache = new CredentialCache(cacheSize);
	}

	@Override
	public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
		// Only UsernamePasswordToken is accepted. Any other token type fails this cast with a
		// ClassCastException.
		UsernamePasswordToken userToken = (UsernamePasswordToken)token;
		char[] passwd = userToken.getPassword();
		// Stored credentials are converted to a String for BCrypt.checkpw
		String credentials = info.getCredentials().toString();

		return checkCredentials(passwd, credentials);
	}

	/**
	 * Check the given credentials against the given hashed password.  This method is synchronized so that threads 
	 * authenticating simultaneously do not leave the cache inconsistent.
	 */
	private synchronized boolean checkCredentials(char[] passwd, String credentials) {
		// A null password matches only null stored credentials. Null stored credentials never
		// match a non-null password.
		if (passwd == null) {
			return credentials == null;
		}
		else if (credentials == null) {
			return false;
		}

		CacheKey key = null;
		// The key pairs a SHA-512 digest of the password with the stored hash string. A changed
		// stored hash therefore misses the cache and goes back through BCrypt.
		key = buildKey(passwd, credentials);

		// A hit skips BCrypt entirely. containsKey does not count as an access in LinkedHashMap,
		// so a hit does not refresh the entry's position.
		if (cache.containsKey(key)) {
			return true;
		}

		boolean verified = BCrypt.checkpw(new String(passwd), credentials);
		if (verified) {
			// We only cache valid credentials
			cache.put(key, key);
		}

		return verified;
	}

	private CacheKey buildKey(char[] passwd, String credentials) {
		// Only a digest of the password goes into the key, never the char array itself.
		final byte[] passwordHash = new SimpleHash("SHA-512", passwd).getBytes();
		return new CacheKey(passwordHash, credentials);
	}

	/**
	 * LRU cache to store credentials
	 */
	private static class CredentialCache extends LinkedHashMap<CacheKey, CacheKey> {

		private int capacity;

		public CredentialCache(int capacity) {
			// Access order makes this an LRU cache.
			super(capacity, 0.75f, true); // NOPMD
			this.capacity = capacity;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			// Evicts once size exceeds capacity. With capacity 1000, the 1001st put drops the
			// eldest entry.
			return size() > capacity;
		}

	}

	/**
	 * Value-based key. Arrays compare by identity, so Arrays.equals and Arrays.hashCode are needed
	 * for two digests of the same password to match.
	 */
	private static class CacheKey {
		private byte[] passwordHash;
		private String credentials;

		public CacheKey(byte[] passwordHash, String credentials) {
			this.passwordHash = passwordHash;
			this.credentials = credentials;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// Uses the same fields as equals, so equal keys always hash alike.
			final int prime = 31;
			int result = 1;
			result = prime
			         * result
			         + ((passwordHash == null) ? 0
			                                  : Arrays
			                                          .hashCode(passwordHash));
			result = prime * result
			         + ((credentials == null) ? 0 : credentials.hashCode());
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CacheKey))
				return false;
			CacheKey other = (CacheKey) obj;
			if (passwordHash == null) {
				if (other.passwordHash != null)
					return false;
			}
			else if (!Arrays.equals(passwordHash,
			                                  other.passwordHash))
				return false;
			if (credentials == null) {
				if (other.credentials != null)
					return false;
			}
			else if (!credentials.equals(other.credentials))
				return false;
			return true;
		}

	}

}
