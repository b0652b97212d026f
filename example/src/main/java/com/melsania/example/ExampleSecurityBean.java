package com.melsania.example;

import com.melsania.security.FileSecurityBean;

/**
 * The example's security bean: SystemResources.xml and SecurityPolicy.xml in the web
 * application's WEB-INF/config/ folder.
 */
public class ExampleSecurityBean extends FileSecurityBean
{
	private final String configRoot;

	public ExampleSecurityBean(String configRoot)
	{
		this.configRoot = configRoot;
	}

	protected String getConfigRoot()
	{
		return configRoot;
	}
}
