package com.melsania.example;

import com.melsania.struts.cms.DataListBean;
import com.melsania.struts.cms.DataListLoaderThread;
import com.melsania.struts.xsl.SessionBean;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Sets the example up when it starts: the security bean, the stylesheet folder and its switches,
 * the content beans and the data-list loader thread.
 */
public class StartupListener implements ServletContextListener
{
	public void contextInitialized(ServletContextEvent event)
	{
		ServletContext context = event.getServletContext();

		ExampleSecurityBean securityBean = new ExampleSecurityBean(context.getRealPath("/WEB-INF/config") + File.separator);
		securityBean.initialise(context.getContextPath());
		context.setAttribute("securityBean", securityBean);

		ExampleSessionBean.stylesheetPath = context.getRealPath("/WEB-INF/xsl");
		// the first session bean creates the stylesheet cache that setUseCache switches
		new ExampleSessionBean();
		SessionBean.setUseCache(Boolean.parseBoolean(context.getInitParameter("useCache")));
		SessionBean.setXMLDebug(Boolean.parseBoolean(context.getInitParameter("xmlDebug")));

		String content = context.getRealPath("/WEB-INF/content") + File.separator;
		new ExampleItemListBean(content + "itemlists").reload();
		new ExampleLanguageBean(content + "text").reload();
		DataListBean dataLists = new ExampleDataListBean(content + "datalists");
		dataLists.reload();

		DataListLoaderThread loader = new DataListLoaderThread(dataLists,
			context.getInitParameter("dataListReloadTime"),
			Long.parseLong(context.getInitParameter("dataListReloadInterval")),
			"DataListLoader");
		loader.start();
		context.setAttribute(DataListLoaderThread.CONTEXT_ATTRIBUTE_NAME, loader);
	}

	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
