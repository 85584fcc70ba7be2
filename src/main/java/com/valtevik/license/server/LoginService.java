/*
 * Jetty hash login service with a fixed realm name that reads users, credentials and roles from
 * the given properties file's absolute path.
 */
package com.valtevik.license.server;

import java.io.File;

import org.eclipse.jetty.security.HashLoginService;

public class LoginService extends HashLoginService {

  private static final String OXYGEN_LICENSE_SERVLET = "oXygen License Servlet";
  
  public LoginService(File usersConfigFile) {
    super(OXYGEN_LICENSE_SERVLET);
    setConfig(usersConfigFile.getAbsolutePath());
  }
}
