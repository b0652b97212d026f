package com.melsania.example;

import com.melsania.struts.HTTPPost;
import com.melsania.struts.xsl.SessionBean;

/**
 * The example's session bean: renders from WEB-INF/xsl/, keeps objects in conversation scope and
 * puts the conversation ID into every form.
 */
public class ExampleSessionBean extends SessionBean
{
	/**
	 * The stylesheet folder, set by the start-up listener.
	 */
	static String stylesheetPath;

	protected String getStylesheetPath()
	{
		return stylesheetPath;
	}

	protected boolean forceConversationScope()
	{
		return true;
	}

	protected boolean injectConversationScript()
	{
		return true;
	}

	protected HTTPPost createXMLForm(String name)
	{
		return new HTTPPost(name);
	}
}
