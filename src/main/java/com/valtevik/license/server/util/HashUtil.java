package com.valtevik.license.server.util;

import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class HashUtil {

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  public static final String HASH_SEPARATOR = "$";

  /**
   * Hide utility class constructor.
   */
  private HashUtil() {
    // Nothing
  }
  
  /**
   * Hash a password using a salt and the given iteration count
   *  
   * @param password   The password to be hashed.
   * @param salt       The salt used during hashing.
   * @param iterations The number of iterations used during hashing.
   * 
   * @return The hashed password if hashing was successful; otherwise <code>null</code>.
   */
  public static String hashPBKDF2WithHmacSHA1(String password, String salt, int iterations) {
    try {
      // A 128-bit key gives 16 bytes, which encode to 24 Base64 characters.
      SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      PBEKeySpec spec = new PBEKeySpec(
          password.toCharArray(), salt.getBytes(Charset.forName("US-ASCII")), iterations, 128);
      SecretKey key = skf.generateSecret(spec);
      // Output is "iterations$salt$key", for example "1300412$<salt>$<24 chars>", the format
      // HashedCredential.check splits on '$'.
      return iterations + HASH_SEPARATOR + salt + HASH_SEPARATOR 
             + Base64.getEncoder().encodeToString(key.getEncoded());
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      // Callers get null when the platform lacks PBKDF2WithHmacSHA1.
      return null;
    }
  }

  /**
   * Hash a password based on a random salt and random iteration count number.
   * 
   *  @param password   The password to be hashed.
   * 
   * @return The hashed password.
   */
  public static String hashPBKDF2WithHmacSHA1(String password) { 
    // 32 random bytes encode to a 44-character Base64 salt.
    byte[] buffer = new byte[32];
    SECURE_RANDOM.nextBytes(buffer);
    String salt = new String(Base64.getEncoder().encode(buffer));
    // Iteration count is always between 1300000 and 1399999.
    int iterations = SECURE_RANDOM.nextInt(100000) + 1300000;
    return hashPBKDF2WithHmacSHA1(password, salt, iterations);
  }
}
