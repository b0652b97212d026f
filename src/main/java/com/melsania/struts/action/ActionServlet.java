package com.melsania.struts.action;

import java.io.File;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Servlet class for dynamic wildcard configuration files
 */
public class ActionServlet extends org.apache.struts.action.ActionServlet
{
  private static final Logger cat = Logger.getLogger(ActionServlet.class);

  private static final boolean debug = cat.isDebugEnabled();
  
  /**
   * Runs after the base initialisation and rewrites config so that each wildcard entry becomes the
   * list of files it matches under the web application root.
   */
  protected void initOther() throws ServletException 
  {
    super.initOther();
    
    String rootPath = getServletContext().getRealPath("/");
    
    if (debug)
    {
      cat.debug("preProcessing config: "+this.config+" using rootPath: "+rootPath);
    }
        
	  StringBuffer sb = new StringBuffer(config.length());
	  
	  // Entries are trimmed and resolved in order. A wildcard that matches nothing yields an empty
	  // string and is dropped. The result keeps a trailing comma, e.g. "/a.xml, /b*.xml" becomes
	  // "/a.xml,/b1.xml,/b2.xml,".
	  String[] paths = this.config.split(",");
	  
	  for (int i=0; i<paths.length; i++)
	  {
	    String resovledPath = scanPath(rootPath, paths[i].trim());
	    if (resovledPath.length()>0)
	    {
	      sb.append(resovledPath).append(',');
	    }
	  }
	  
	  this.config = sb.toString();
	  
	  if (debug)
    {
      cat.debug("Reset config as "+this.config);
    }
	  
	}
  
  /**   
   *  Search the web application's root path for files matching the path
   *  Which may include * and ? wildcards.  If exsiting paths match this pattern, then 
   *  return them as a comma separated list of paths in put of this method
   * @param path
   * @return
   */
  private String scanPath(String base, String path)
  {
    
    // Only entries containing * or ? are scanned. Any other entry is returned unchanged, leading
    // slash included.
    if ((path.indexOf("*") >= 0) || (path.indexOf("?") >= 0))
    {
      // Leading separators are stripped so that the pattern is taken relative to the base
      // directory.
      while (path.startsWith("\\") || path.startsWith("/"))
      {
        path = path.substring(1);
      }
      
      DirectoryScanner ds = new DirectoryScanner();
      String[] includes =
      {
        path
      };
      ds.setIncludes(includes);
      ds.setBasedir(new File(base));
      ds.setCaseSensitive(true);
      ds.scan();
      
      String[] files = ds.getIncludedFiles();
      StringBuffer sb = new StringBuffer();
      
      for (int i=0; i<files.length; i++)
      {
        // Each match gets a leading '/' and forward slashes, so "WEB-INF\struts-x.xml" becomes
        // "/WEB-INF/struts-x.xml".
        sb.append('/').append(files[i].replace('\\', '/'));
        if (i<files.length-1)
        {
          sb.append(',');
        }
      }
      
      if (debug)
      {
        StringBuffer sbo = new StringBuffer(100);
        
        sbo.append(path+" resolves to: ");
        for (int k=0; k<files.length; k++)
        {
          sbo.append(files[k]).append(";");
        }
        
        cat.debug(sbo.toString());
      }
      
      path = sb.toString();
    }
    
    return path;
  }
  
  
}
