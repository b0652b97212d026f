package com.melsania.example;

import com.melsania.struts.cms.LanguageBean;

/**
 * The example's content bean over its folder under WEB-INF/content/.
 */
public class ExampleLanguageBean extends LanguageBean
{
	private final String rootFolder;

	public ExampleLanguageBean(String rootFolder)
	{
		this.rootFolder = rootFolder;
	}

	protected String getRootFolder()
	{
		return rootFolder;
	}
}
