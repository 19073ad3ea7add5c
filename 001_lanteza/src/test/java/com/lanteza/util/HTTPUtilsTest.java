/*
 * Serves a chunked HTTP response that stops after one chunk and then closes the socket, and checks
 * that HTTPUtils.HTTPRequestToFile reports failure. It then scans the process's open descriptors
 * under /proc/self/fd to make sure none still points at the download file.
 */
package com.lanteza.util;

import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadThatBreaksOffLeavesTheFileClosed() throws Exception
	{
		// The test runs only where /proc/self/fd exists, since the descriptor check reads its
		// symlinks.
		Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
		// Port 0 picks a free port, and binding to loopback keeps the server local.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread()
		{
			public void run()
			{
				try
				{
					// the connection drops in the middle of the chunked body
					Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					// Reads request lines up to the blank line that ends the headers, then
					// answers.
					while (in.readLine().length() > 0)
						;
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\n".getBytes("UTF-8"));
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		File f = folder.newFile("download.bin");
		assertFalse(HTTPUtils.HTTPRequestToFile(f, "http://127.0.0.1:" + server.getLocalPort() + "/", null, null, null));
		server.close();

		for (File fd : new File("/proc/self/fd").listFiles())
			try
			{
				// A descriptor can close between the listing and the reading of its link; that
				// throws NoSuchFileException, which is skipped.
				assertFalse("the file is left open", Files.readSymbolicLink(fd.toPath()).toString().equals(f.getCanonicalPath()));
			}
			catch (java.nio.file.NoSuchFileException e)
			{
			}
	}
}
