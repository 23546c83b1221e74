package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * An application's transcoder settings: the template (or comma separated templates) to load for
 * a stream, and the folders of the templates and encoding profiles.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * Empty until setTemplateName is called.
	 */
	private String templateName = "";
	/**
	 * Both folders keep these relative defaults until their setters replace them.
	 */
	private String templateDir = "transcoder/templates";
	private String profileDir = "transcoder/profiles";

	/**
	 * Only the application instance is fixed at construction; the other settings may change later.
	 */
	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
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
