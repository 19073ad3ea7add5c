/*
 * Declares a callback that receives one File per onFile call.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
