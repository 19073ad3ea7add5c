/*
 * Holds, for one application instance, three mutable strings: a template name, a template
 * directory and a profile directory, each with a getter and a setter. The application instance is
 * kept from construction and has no getter here, so the three strings are the only settings read
 * back out of this class.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Per-application transcoder settings.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
