/*
 * Checks a candidate password against a stored string of the form iterations$salt$key by deriving
 * a new key from the candidate with the same salt and count and comparing the whole strings.
 * Derived results are memoized in a static map shared by all instances, keyed by an MD5 digest of
 * candidate, salt and count.
 */
package com.valtevik.license.server;

import com.valtevik.license.server.util.HashUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.security.Credential;

public class HashedCredential extends Credential {

	private static final long serialVersionUID = 1L;

	private static Map<String, String> cache = new ConcurrentHashMap<>();

	private String hash;

	public HashedCredential(String hash) {
		this.hash = hash;
	}

	public boolean check(Object credentials) {
		// Example: "1300412$abc$Qx..." yields iterations 1300412 and salt "abc"; the recomputed
		// string embeds both again, so the equality in effect compares only the derived key part.
		String[] components = hash.split("\\$");
		int iterations = Integer.parseInt(components[0]);
		String salt = components[1];
		return hash.equals(hashCredential((String) credentials, salt, iterations));
	}

	private String hashCredential(String credentials, String salt, int iterations) {
		MessageDigest digest = null;
		String md5 = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Skip.
		}
		String hashedCredential = null;
		if (digest != null) {
			String cacheKey = credentials + "$" + salt + "$" + iterations;
			md5 = new String(digest.digest(cacheKey.getBytes()));
			hashedCredential = cache.get(md5);
		}
		// On a cache miss, or when MD5 is unavailable, the full PBKDF2 derivation runs; a null
		// result is not cached and makes check return false.
		if (hashedCredential == null) {
			hashedCredential = HashUtil.hashPBKDF2WithHmacSHA1(credentials, salt, iterations);
		}
		if (md5 != null && hashedCredential != null) {
			cache.put(md5, hashedCredential);
		}
		return hashedCredential;
	}
}
