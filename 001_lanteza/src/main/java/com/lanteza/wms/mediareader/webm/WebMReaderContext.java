/*
 * Carries the listener that WebMReaderParser reports tracks to.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * State of a WebMReaderParser run: the listener told of what is found.
 */
public class WebMReaderContext
{
	/**
	 * Starts as the base listener, whose methods are empty, so parsing with no listener set still
	 * runs and reports to nothing.
	 */
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
