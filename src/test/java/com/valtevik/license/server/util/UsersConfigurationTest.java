/*
 * Tests account setup and the password hash format. The first test runs UsersConfiguration
 * interactively and feeds it an empty admin name and then two accounts. It checks the retry
 * message, then loads the written passwords.properties into a LoginService and signs each account
 * in with its role. The second test checks the shape of a hash string and that HashedCredential
 * accepts only the password it was made from.
 */
package com.valtevik.license.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.license.server.HashedCredential;
import com.valtevik.license.server.LoginService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.UserIdentity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsersConfigurationTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(timeout = 60000)
  public void writesAccountsThatSignIn() throws Exception {
    // System.console() is only there at a terminal, so the prompts run under a pseudo-terminal.
    String command = "'" + System.getProperty("java.home") + "/bin/java' -cp '"
        + System.getProperty("java.class.path") + "' " + UsersConfiguration.class.getName();
    // script -q suppresses its own messages, -e returns the child's exit code, -c runs the
    // command, and /dev/null discards the typescript file.
    Process process = new ProcessBuilder("script", "-qec", command, "/dev/null")
        .directory(folder.getRoot()).redirectErrorStream(true).start();
    try (OutputStream input = process.getOutputStream()) {
      // An empty admin name first, which must be asked for again.
      input.write("\nada\nsecret\nsecret\nbob\nupass\nupass\n".getBytes());
    }
    // Output is read to the end before waitFor, so the child can never block on a full pipe.
    String output = new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
        .collect(Collectors.joining("\n"));
    assertEquals(output, 0, process.waitFor());
    assertTrue(output, output.contains("Provided Admin username cannot be empty, re-enter name."));

    LoginService loginService = new LoginService(new File(folder.getRoot(), "passwords.properties"));
    loginService.start();
    UserIdentity admin = loginService.login("ada", "secret", null);
    assertTrue(admin.isUserInRole("admin", null));
    // A wrong password gives null rather than an identity.
    assertNull(loginService.login("ada", "wrong", null));
    UserIdentity user = loginService.login("bob", "upass", null);
    assertTrue(user.isUserInRole("user", null));
    assertFalse(user.isUserInRole("admin", null));
  }

  @Test
  public void hashChecksOnlyItsOwnPassword() {
    String hash = HashUtil.hashPBKDF2WithHmacSHA1("secret");
    // Two Base64 fields follow "13" and five digits: 43 characters plus '=' encode 32 bytes, and
    // 22 plus '==' encode 16 bytes.
    assertTrue(hash, hash.matches("13[0-9]{5}\\$[A-Za-z0-9+/]{43}=\\$[A-Za-z0-9+/]{22}=="));
    assertTrue(new HashedCredential(hash).check("secret"));
    // Changing only the case of one letter must make the check fail.
    assertFalse(new HashedCredential(hash).check("Secret"));
  }
}
