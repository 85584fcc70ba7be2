package com.valtevik.license.server.util;

import com.valtevik.license.server.HashedCredentialProvider;

import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Creates passwords.properties on first use; since only existence is checked, an existing file,
 * even an empty one, is never rewritten.
 */
public class UsersConfiguration {

  /**
   * The previously created instance of the configuration.
   */
  private static UsersConfiguration instance = null;

  /**
   * Properties file containing users password hashes.
   */
  private File usersConfigFile = new File("./passwords.properties");
  
  /**
   * 
   * @return A single instance of the users' configurations.
   */
  public static UsersConfiguration getInstance() {
    if (instance == null) {
      instance = new UsersConfiguration();
    }
    return instance;
  }

  /**
   * Configure users.
   * 
   * @param args Ignored.
   */
  public static void main(String[] args) { 
    // Same first-run check as at server startup, so users can be set up without starting the
    // server.
    UsersConfiguration usersConfiguration = getInstance();
    if (!usersConfiguration.isConfigured()) {
      usersConfiguration.configureUsers();
    }
  }
  
  private UsersConfiguration() {
    // Empty
  }
  
  /**
   * Creates the users passwords file. Prompt the administrator to add new administrator
   * and regular users users.
   */
  
  public void configureUsers() {
    StringBuilder configuration = new StringBuilder();
    // Lines starting with '#' are comments in properties format, so the login service ignores
    // these help lines.
    configuration.append("# The oXygen HTTP License Server has two levels of security:\n");
    configuration.append("#    * admin accounts - have the highest security clearance, "
        + "having access to all administrative tasks, such as configuring the license server's license.\n");
    configuration.append("#    * user accounts - oXygen uses these credentials to access this HTTP/HTTPS license server.\n");
    configuration.append("# To configure a user, add a user descriptor, one per line."
        + " The user descriptor pattern is \"username: password,role\", where 'role' can be be either \"admin\" or \"user\".\n");

    System.out.println("\n    No Administrator and User credentials are set.");
    System.out.println("    These credentials will be requested whenever you access the license server web interface, "
        + "for example in order to replace the license key.\n");
    
    System.out.println("\nConfigure users\n");
    configuration.append(promptForUsersCredentials());

    // FileWriter replaces any existing file. On failure only a message is printed, and since no
    // file exists, the next start prompts again.
    try (FileWriter writer = new FileWriter(usersConfigFile)) {
      writer.write(configuration.toString());
    } catch (IOException e) {
      System.out.println("Failed to create the 'passwords.properties' file that defines the server users "
          + "and credentials needed to configure and use the oxygenLicenseServlet");
    }
  }

  /**
   * @return User credentials string with correct setup needed in file.
   */
  private static StringBuilder promptForUsersCredentials() {
    // Needs an interactive console; System.console() returns null when input or output is
    // redirected.
    Console console = System.console();
    // Get the admin credentials.
    String adminUsername = console.readLine("Admin username : ");
    // Names that are blank after trimming are rejected, but the name is stored untrimmed.
    while (adminUsername.trim().isEmpty()) {
      System.out.println("Provided Admin username cannot be empty, re-enter name.");
      adminUsername = console.readLine("Admin username : ");
    }
    String adminPassword = promptForPassword();
    
    // Add standard user credentials.
    System.out.println("\n    Configure the User credentials");
    System.out.println("    These credentials will be configured in oXygen applications when they need to connect to the license server.");

    String userUsername = console.readLine("User username : ");
    // The user name must differ from the admin name up to the first space, where the properties
    // file cuts the key; the comparison is case-sensitive.
    while (adminUsername.trim().split("\\s")[0].equals(userUsername.trim().split("\\s")[0])
        || userUsername.trim().isEmpty()) {
      if (userUsername.trim().isEmpty()) {
        System.out.println("Provided username cannot be empty, re-enter name.");
      } else {
        System.out.println("Cannot use the same username for both the administrator and standard user roles.");
      }

      userUsername = console.readLine("User username : ");
    }

    String userPassword = promptForPassword();

    StringBuilder configuration = new StringBuilder();
    String adminPasswordHash = HashUtil.hashPBKDF2WithHmacSHA1(adminPassword);
    // Produces "name: HASH:iterations$salt$digest,admin"; the prefix is the one
    // HashedCredentialProvider registers.
    configuration.append(adminUsername).append(": ").append(HashedCredentialProvider.PREFIX).append(adminPasswordHash)
        .append(",admin");
    configuration.append("\n");

    String userPasswordHash = HashUtil.hashPBKDF2WithHmacSHA1(userPassword);
    configuration.append(userUsername).append(": ").append(HashedCredentialProvider.PREFIX)
        .append(userPasswordHash).append(",user\n");
    
    return configuration;
  }
  
  /**
   * Prompt command line to insert a password and confirm it.
   * 
   * @return The password.
   */
  private static String promptForPassword() {
    String password = null;
    boolean passwordsMatch = false;
    Console console = System.console();
    while (!passwordsMatch) {
      password = new String(console.readPassword("Password    :"));
      // Whitespace-only passwords are rejected without asking for confirmation; passwords that
      // pass are hashed with any surrounding spaces kept.
      if (password.trim().isEmpty()) {
        System.out.println("Provided password cannot be empty, re-enter password.");
        continue;
      }
      String confirmedPassword = new String(console.readPassword("Confirm password :"));
      if (password.equals(confirmedPassword)) {
        passwordsMatch = true;
      } else {
        System.out.println("Provided passwords do not match, re-enter passwords.");
      }
    }
    return password;
  }

  /**
   * @return The users properties file.
   */
  public File getUsersConfigFile() {
    return usersConfigFile;
  }

  /**
   * @return <code>true</code> if the configuration file exists.
   */
  public boolean isConfigured() {
    return usersConfigFile.exists();
  }
}
