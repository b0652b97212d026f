package com.melsania.struts.cms;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Listener managing the data-list loader thread of the web application
 */
public class DataListContextListener implements ServletContextListener
{
  // Define our log category
  final static Logger cat = Logger.getLogger(DataListContextListener.class);
  
  /**
   * Called when the web application starts
   */
  public void contextInitialized(ServletContextEvent sce)
  {
    cat.info("Data-list loader thread manager starting.");
  }

  /**
   * Stop the application level data-list loader
   */
  public void contextDestroyed(ServletContextEvent sce)
  {
    cat.info("Data-list loader thread manager stopping.");

    // Stops the loader stored under the context attribute "DataListLoaderThread", if one is
    // present. contextInitialized does not create or register it.
    DataListLoaderThread loader = (DataListLoaderThread)sce.getServletContext().getAttribute(DataListLoaderThread.CONTEXT_ATTRIBUTE_NAME);
    if (loader != null)
      loader.finish();
  }
}
