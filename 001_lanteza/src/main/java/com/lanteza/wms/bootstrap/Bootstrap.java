/*
 * Works out the server's folders from system properties, and starts or ends the server process.
 * start writes the pid file, then checks once a second until the server stops running. stop reads
 * that file and waits for the named process to exit.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Optional;

/**
 * The program's start: "start" runs the server until it is stopped (it writes its process id to
 * server.pid in the install home); "stop" ends the process named there, whose shutdown hook stops the server.
 *
 * Homes: the system property lanteza.home (install home, default the working folder) and
 * lanteza.config.home (configuration home, default the install home).
 */
public class Bootstrap
{
	public static final String PROPERTY_HOME = "lanteza.home";
	public static final String PROPERTY_CONFIG_HOME = "lanteza.config.home";
	public static final String PROPERTY_NATIVE_LIB_PATH = "lanteza.native.lib.path";

	public static final int HOME_CONFIG = 1;
	public static final int HOME_INSTALL = 2;

	// 1: configuration home, 2: install home
	public static String getServerHome(int type)
	{
		String installHome = System.getProperty(PROPERTY_HOME);
		// An empty property counts as unset; for example, -Dlanteza.home= falls back to the
		// working folder.
		if (installHome == null || installHome.length() == 0)
			installHome = System.getProperty("user.dir");
		// Any type other than HOME_CONFIG gives the install home.
		if (type == HOME_CONFIG)
		{
			String configHome = System.getProperty(PROPERTY_CONFIG_HOME);
			if (configHome != null && configHome.length() > 0)
				return configHome;
		}
		return installHome;
	}

	// configuration comes from local files
	public static String getConfigURL()
	{
		return null;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		File file = new File(getServerHome(HOME_CONFIG) + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml");
		// Returns null when conf/VHosts.xml is missing under the configuration home.
		if (file.exists())
			return file.getPath();
		return null;
	}

	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROPERTY_NATIVE_LIB_PATH);
		if (path != null && path.length() > 0)
			return path;
		return getServerHome(HOME_INSTALL) + File.separatorChar + "lib-native";
	}

	public static File getPidFile()
	{
		return new File(getServerHome(HOME_INSTALL) + File.separatorChar + "server.pid");
	}

	private static void writePidFile()
	{
		File pidFile = getPidFile();
		try
		{
			FileWriter out = new FileWriter(pidFile);
			out.write(String.valueOf(ProcessHandle.current().pid()));
			out.close();
			// The file is removed when the JVM exits normally, but not when it is killed.
			pidFile.deleteOnExit();
		}
		catch (Exception e)
		{
			// A failure is only printed, and the server still starts, but stop will then find no
			// pid.
			System.err.println("Bootstrap: cannot write " + pidFile + ": " + e.toString());
		}
	}

	// ends the running server named in the pid file; 0 when it has ended
	public static int stop()
	{
		File pidFile = getPidFile();
		try
		{
			// The file must hold only the decimal pid, with whitespace trimmed; a missing file or
			// a value that isn't a number ends up in the catch and returns 1.
			long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), "UTF-8").trim());
			Optional<ProcessHandle> process = ProcessHandle.of(pid);
			if (!process.isPresent())
			{
				System.err.println("Bootstrap: no server process " + pid);
				return 1;
			}
			// destroy asks for normal termination rather than forcing the process to end.
			process.get().destroy();
			// Blocks until the process has exited, so a return of 0 means it is gone.
			process.get().onExit().get();
			return 0;
		}
		catch (Exception e)
		{
			System.err.println("Bootstrap: stop: " + e.toString());
		}
		return 1;
	}

	public static void main(String[] args)
	{
		String command = args.length > 0 ? args[0] : "";
		if (command.equalsIgnoreCase("start"))
		{
			writePidFile();
			Server server = Server.getInstance();
			server.startServer();
			// Checks once a second; an interrupt also ends the wait.
			while (server.isRunning())
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		else if (command.equalsIgnoreCase("stop"))
		{
			System.exit(stop());
		}
		else
		{
			System.err.println("usage: Bootstrap start|stop");
			System.exit(1);
		}
	}
}
