/*
 * Starts an embedded Jetty server that hosts a WAR web app, redirects the root path to its index
 * page and guards it with a login service backed by a users properties file, prompting on the
 * console to create that file when absent. main first probes for write access to the working
 * directory, then registers signal handlers, builds the server on the chosen port, picks a work
 * folder and wires request logging, handlers and access control before starting and blocking.
 */
package com.valtevik.license.server;

import com.valtevik.license.server.util.UsersConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class LicenseServer {

	private static final int DEFAULT_PORT = 8080;

	public static void main(String[] args) throws Exception {
		// Without the ability to create a folder in the working directory nothing starts; only an
		// error line is printed.
		if (isAdminUser()) {
			listenToShutDownSignals();
			Server server = new Server(getServerPort());
			// Must precede server.start, since the web app reads the server's default
			// configuration list when it starts.
			enableAnnotationScanning(server);
			File tempFolder = new File("temp");
			File workFolder;
			// An existing "temp" folder is preferred; otherwise "work" is used and created if
			// missing.
			if (tempFolder.exists()) {
				workFolder = tempFolder;
			} else {
				workFolder = new File("work");
			}
			workFolder.mkdirs();
			configureLogging(server, workFolder);
			configureHandlers(server, workFolder);
			configureAccessControl(server);
			server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
				@Override
				public void lifeCycleStarted(LifeCycle event) {
					System.out.println("\n Go to http://localhost:" + getServerPort() + "/ to manage the oXygen HTTP License Server");
				}
			});
			server.start();
			// Blocks the main thread until the server stops, keeping the JVM alive.
			server.join();
		} else {
			System.out.println("\nERROR : This application needs to be run as Administrator.\n");
		}
	}

	private static void configureAccessControl(Server server) {
		UsersConfiguration usersConfiguration = UsersConfiguration.getInstance();
		// On first run the console prompts write the users file here, so it exists before the
		// login service loads it.
		if (!usersConfiguration.isConfigured()) {
			usersConfiguration.configureUsers();
		}
		LoginService loginService = new LoginService(usersConfiguration.getUsersConfigFile());
		server.addBean(loginService);
	}

	private static void configureHandlers(Server server, File workFolder) {
		ContextHandler rootContextHandler = getRootContextHandler();
		ContextHandler webapp = getLicenseServletContextHandler(workFolder);
		ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
		contextHandlers.setHandlers(new Handler[] { rootContextHandler, webapp });
		HandlerList handlers = new HandlerList();
		handlers.addHandler(contextHandlers);
		// HandlerList passes a request on until one marks it handled, so DefaultHandler only sees
		// requests no context took.
		handlers.addHandler(new DefaultHandler());
		server.setHandler(handlers);
	}

	/**
	 * A missing or unreadable config.properties disables request logging; it is enabled only when
	 * logging.access parses as true, case-insensitively.
	 */
	private static void configureLogging(Server server, File workFolder) {
    Properties properties = new Properties();
    File configFile = new File("config.properties");
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = new FileInputStream(configFile);
      properties.load(fileInputStream);
      fileInputStream.close();
    } catch (IOException e) {
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (IOException e1) {
          // Ignore.
        }
      }
      return;
    }
    if (!Boolean.parseBoolean(properties.getProperty("logging.access"))) {
      return;
    }
		File logsFolder = new File(workFolder, "logs/");
		logsFolder.mkdirs();

		System.out.println("Logs folder " + logsFolder.getAbsolutePath());

		// Relative to the current directory; it matches logsFolder because workFolder is the
		// relative "temp" or "work". Jetty fills the yyyy_mm_dd part with the date, rolls daily
		// and keeps 30 days.
		NCSARequestLog requestLog = new NCSARequestLog(workFolder.getName() + "/logs/requests-yyyy_mm_dd.request.log");
		requestLog.setAppend(true);
		requestLog.setExtended(false);
		requestLog.setLogTimeZone("GMT");
		requestLog.setLogLatency(true);
		requestLog.setRetainDays(30);

		server.setRequestLog(requestLog);
	}

	private static boolean isAdminUser() {
		boolean isAdmin = false;
		File testAdmin = new File("./testAdmin");
		if (testAdmin.exists()) {
			testAdmin.delete();
		}
		// Succeeds only when the probe folder is newly created; if a leftover folder could not be
		// deleted above, mkdirs reports false and the result is false.
		boolean madeDir = testAdmin.mkdirs();
		if (madeDir) {
			isAdmin = true;
			testAdmin.delete();
		}

		return isAdmin;
	}

	private static int getServerPort() {
		int port = DEFAULT_PORT;

		// Example: -Dcom.valtevik.licenseserver.port=9090 gives 9090; a non-integer value ends the
		// process with status -1.
		String portArgument = System.getProperty("com.valtevik.licenseserver.port");
		if (portArgument != null) {
			try {
				port = Integer.parseInt(portArgument);
			} catch (NumberFormatException e) {
				System.out.println("ERROR: Failed to start due to invalid port number passed \"" + portArgument + "\"");
				System.exit(-1);
			}
		}

		return port;
	}

	private static ContextHandler getLicenseServletContextHandler(File workFolder) {
		File warFile = new File("./lib/oxygen-license-servlet.war");

		String workDirectoryPath = workFolder.getAbsolutePath();
		// These are JVM-wide settings, so everything in the process now uses the work folder as
		// its temp and base directory.
		System.setProperty("java.io.tmpdir", workDirectoryPath);
		System.setProperty("catalina.base", workDirectoryPath);

		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/oXygenLicenseServlet");
		webapp.setWar(warFile.getAbsolutePath());

		// Keeps the unpacked WAR in the work folder across restarts instead of a fresh temp
		// folder.
		webapp.setPersistTempDirectory(true);
		webapp.setAttribute("org.eclipse.jetty.webapp.basetempdir", workFolder.getName());
		webapp.setTempDirectory(workFolder);
		return webapp;
	}

	private static ContextHandler getRootContextHandler() {
		AbstractHandler rootHandler = new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
			    HttpServletResponse response) throws IOException, ServletException {
				response.setContentLength(0);
				// Every request routed to the "/" context is redirected; ContextHandlerCollection
				// sends paths under the web app's context to the web app instead.
				response.sendRedirect("/oXygenLicenseServlet/index.jsp");
				baseRequest.setHandled(true);
			}
		};
		ContextHandler rootContextHandler = new ContextHandler();
		rootContextHandler.setContextPath("/");
		rootContextHandler.setHandler(rootHandler);
		return rootContextHandler;
	}

	/**
	 * Listen to shut down signals and exit the application when one is received.
	 */
	private static void listenToShutDownSignals() {

		// Handlers are registered only when this launcher property is unset.
		if (System.getProperty("exe4j.isInstall4j") == null) {

			try {

				SignalHandler signalHandler = new SignalHandler() {
					public void handle(Signal signal) {
						System.out.println("Signalled " + signal);
						System.exit(0);
					}
				};

				Signal.handle(new Signal("INT"), signalHandler);

				String osName = System.getProperty("os.name");

				// INT is handled everywhere, HUP and TERM only off Windows or when os.name is
				// unknown; any failure just prints a message and startup continues.
				if (osName == null || !osName.toUpperCase().startsWith("WIN")) {
					Signal.handle(new Signal("HUP"), signalHandler);
					Signal.handle(new Signal("TERM"), signalHandler);
				}

			} catch (Throwable t) {

				System.out.println("Could not register signal handler.");

			}
		}
	}

	private static void enableAnnotationScanning(Server server) {
		Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
		// Inserts annotation scanning just before the jetty-web.xml step in the server's default
		// configuration list, so servlet annotations in the WAR are processed.
		classlist.addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
	}
}
