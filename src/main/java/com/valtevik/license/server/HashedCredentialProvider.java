/*
 * Turns a stored credential string into a HashedCredential, stripping a leading HASH: prefix if
 * present so only iterations$salt$key is parsed.
 */
package com.valtevik.license.server;

import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.security.CredentialProvider;

public class HashedCredentialProvider implements CredentialProvider {

  public static final String PREFIX = "HASH:";

  @Override
  public Credential getCredential(String credential) {
    credential = credential.startsWith(PREFIX) ? credential.substring(PREFIX.length()) : credential;
    return new HashedCredential(credential);
  }

  @Override
  public String getPrefix() {
    return PREFIX;
  }
}
