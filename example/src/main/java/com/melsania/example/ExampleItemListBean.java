package com.melsania.example;

import com.melsania.struts.cms.ItemListBean;

/**
 * The example's content bean over its folder under WEB-INF/content/.
 */
public class ExampleItemListBean extends ItemListBean
{
	private final String rootFolder;

	public ExampleItemListBean(String rootFolder)
	{
		this.rootFolder = rootFolder;
	}

	protected String getRootFolder()
	{
		return rootFolder;
	}
}
