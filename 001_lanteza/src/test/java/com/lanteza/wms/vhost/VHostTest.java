/*
 * Checks that VHost.updateXMLElementValue fills an element that is present but empty, returns
 * true, and writes the value into the file. The file lives in a TemporaryFolder that JUnit deletes
 * afterwards.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VHostTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void setsValueOfEmptyElement() throws Exception
	{
		File xml = folder.newFile("Application.xml");
		Files.write(xml.toPath(), "<Root><Application><Description></Description></Application></Root>".getBytes("UTF-8"));

		assertTrue(VHost.updateXMLElementValue(xml.getPath(), "Description", "Live"));
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<Description>Live</Description>"));
	}
}
