/*
 * Runs the license server as a separate JVM in a temporary folder and checks its behaviour from
 * outside, over HTTP and through its output and logs. The main test copies the stub files in,
 * writes two hashed accounts, picks a free port and waits for the startup line. It then checks the
 * redirect, the sign-in answers, a clean exit on SIGTERM and the request log. The other test
 * checks that a bad port stops the process with an error. Both tests share the server field, which
 * stopServer kills after each test, and the output file that start fills.
 */
package com.valtevik.license.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtevik.license.server.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseServerTest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards; start runs the process there, so
	 * config.properties, passwords.properties, work/logs and output are all read from it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process server;

	@After
	public void stopServer() {
		if (server != null) {
			// Kills a server still running after a failed or timed-out test, so it cannot outlive
			// the test or keep its port.
			server.destroyForcibly();
		}
	}

	@Test(timeout = 120000)
	public void servesTheWebAppBehindTheAdminSignIn() throws Exception {
		// The run folder: the stand-in WAR, its settings and accounts in UsersConfiguration's format.
		Path runFolder = folder.getRoot().toPath();
		Path lib = Paths.get("stubs/lib");
		// Files.walk lists a directory before its contents, so copying lib itself first creates
		// runFolder/lib and each subfolder before any file is copied into it.
		try (Stream<Path> files = Files.walk(lib)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, runFolder.resolve("lib").resolve(lib.relativize(file).toString()));
			}
		}
		Files.copy(Paths.get("stubs/config.properties"), runFolder.resolve("config.properties"));
		// Each account line holds the name, the prefixed hash and the role: ada gets admin and bob
		// gets user.
		Files.write(runFolder.resolve("passwords.properties"), Arrays.asList(
				"ada: " + HashedCredentialProvider.PREFIX + HashUtil.hashPBKDF2WithHmacSHA1("secret") + ",admin",
				"bob: " + HashedCredentialProvider.PREFIX + HashUtil.hashPBKDF2WithHmacSHA1("upass") + ",user"));
		int port;
		// Binding to port 0 lets the OS choose a free port, which is read and then released for
		// the server to use.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}

		server = start(String.valueOf(port));
		// Polls the output every 100 ms; if the process has died, the assert fails at once and
		// shows its output, and otherwise the test timeout limits the wait.
		while (!output().contains("Go to http://localhost:" + port + "/")) {
			assertTrue(output(), server.isAlive());
			Thread.sleep(100);
		}

		// open turns off redirect following, so the 302 and its Location header can be checked
		// directly.
		HttpURLConnection root = open("http://localhost:" + port + "/", null);
		assertEquals(302, root.getResponseCode());
		String index = root.getHeaderField("Location");
		// Without credentials, and with a wrong password, the answer is 401; bob signs in but
		// lacks the admin role, so he gets 403.
		assertEquals(401, open(index, null).getResponseCode());
		HttpURLConnection admin = open(index, "ada:secret");
		assertEquals(200, admin.getResponseCode());
		// With the \A delimiter the Scanner reads the whole body as one token.
		assertTrue(new Scanner(admin.getInputStream()).useDelimiter("\\A").next().contains("Signed in as ada"));
		assertEquals(401, open(index, "ada:wrong").getResponseCode());
		assertEquals(403, open(index, "bob:upass").getResponseCode());

		// Process.destroy sends SIGTERM.
		server.destroy();
		assertEquals(output(), 0, server.waitFor());
		assertTrue(output(), output().contains("Signalled SIGTERM"));

		StringBuilder log = new StringBuilder();
		for (File file : new File(runFolder.toFile(), "work/logs").listFiles()) {
			log.append(new String(Files.readAllBytes(file.toPath())));
		}
		// The root request must be logged with 302, and the index request with ada as user and
		// status 200.
		assertTrue(log.toString(), log.indexOf("\"GET / HTTP/1.1\" 302 ") >= 0);
		// Quoting makes characters in the path such as '.' match literally.
		String indexPath = Pattern.quote(new URL(index).getPath());
		assertTrue(log.toString(), Pattern.compile(" ada \\[.*\"GET " + indexPath + " HTTP/1.1\" 200 ").matcher(log).find());
	}

	@Test(timeout = 60000)
	public void refusesANonNumericPort() throws Exception {
		server = start("abc");
		assertEquals(output(), 255, server.waitFor());
		assertTrue(output(), output().contains("ERROR: Failed to start due to invalid port number passed \"abc\""));
	}

	private Process start(String port) throws IOException {
		// The child uses the same java binary and classpath, gets the port as a system property,
		// and sends stderr into the output file as well.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dcom.valtevik.licenseserver.port=" + port, LicenseServer.class.getName())
				.directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "output")).start();
	}

	private String output() throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "output").toPath()));
	}

	private static HttpURLConnection open(String url, String credentials) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (credentials != null) {
			// Basic auth sends "name:password" Base64-encoded, so "ada:secret" becomes one encoded
			// token after "Basic ".
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
		}
		return connection;
	}
}
