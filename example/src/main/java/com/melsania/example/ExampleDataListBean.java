package com.melsania.example;

import com.melsania.struts.cms.DataListBean;

/**
 * The example's content bean over its folder under WEB-INF/content/.
 */
public class ExampleDataListBean extends DataListBean
{
	private final String rootFolder;

	public ExampleDataListBean(String rootFolder)
	{
		this.rootFolder = rootFolder;
	}

	protected String getRootFolder()
	{
		return rootFolder;
	}
}
