package com.melsania.struts.cms;

import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Base bean class for CMS content beans
 */
public abstract class BeanBase implements Serializable
{
  // Define our log category
  private static final Logger cat = Logger.getLogger(BeanBase.class);
  
  /**
   * Set only while load() runs inside reload() under the class lock. It is cleared in the same
   * lock before release.
   */
  private boolean reloading = false;
  
  // true if debug logging
  private static final boolean debug = cat.isDebugEnabled();
    
  /*
   * Override this method with it's own implementation
   */
  protected abstract String getRootFolder();
  
  /*
   * Override this method with it's own implementation for loading 
   * a particular type of XML document
   */
  protected abstract void loadDocument(Document doc, boolean all);
  
  /**
   * Does the implementing class usexDistributor or xml files?
   * Default is xml, if a bean class should usexDistributor then 
   * override this method with a method that returns true and 
   * override the loadFromxDistributor() method.
   *  
   * @return
   */
  protected boolean usexDistributor(){
    return false;
  }
  
  /**
   * Implement an API for loading from xDistributor if it is needed
   * @return Document from xDistributor
   * @throws Exception
   */
  protected Document loadFromxDistributor(List names) throws Exception
  {
    throw new Exception("Not implemented!");
  }
  
  /**
   * Reload the bean
   */
  public boolean reload()
  {
    // The lock is the runtime class, so all instances of one subclass share a single reload lock.
    // Different subclasses reload independently.
    Class clazz = getClass();

    // If a reload is running, entering the monitor blocks until it ends. The method then returns
    // without loading again.
    if (reloading == true)
    {
      if (debug)
        cat.debug("Reload of " + this + " is already in progress. Waiting...");

      // Wait for the other load to complete
      synchronized (clazz)
      {
        if (debug)
          cat.debug("Reload of " + this + " complete!");
      }

      return true;
    }

    synchronized (clazz)
    {
      // The flag is cleared before the lock is released, so this branch can only see true on a
      // reentrant call from the same thread during load().
      if (reloading == true)
      {
        if (debug)
          cat.debug("Reload of " + this + " is already in progress. Waiting...");

        // Wait for the other load to complete
        synchronized (clazz)
        {
          if (debug)
            cat.debug("Reload of " + this + " complete!");
        }

        return true;
      }

      // Any exception from load() is logged and swallowed, so reload() always returns true.
      try
      {
        reloading = true;
        load();
      }
      catch (Exception e)
      {
        cat.error("Error loading content into " + this + ": " + e.getMessage());
        if (debug)
          cat.debug(e.getMessage(),e);
      }
      finally
      {
        reloading = false;
        // Allowed here because the monitor of clazz is held. It wakes any thread waiting on the
        // class object.
        clazz.notifyAll();
      }
    }
    
    return true;
  }
  
  /**
   * Loads all content under root directory provided by getRootFolder() for all languages
   */
  protected void load(){
    // Each element child of every ConfigList becomes a separate document loaded with all=true.
    // Text and whitespace children are skipped. A failure stops the loop, and documents loaded
    // before it stay loaded.
    if (usexDistributor()){
      try
      {
        Document response = loadFromxDistributor(null);

        // Pick out important configlist
        NodeList lists = MelsaNiaXPathAPI.selectNodeList(response, "/OJ_ConfigListRS/ConfigLists/ConfigList");
        
        for (int i = 0; i < lists.getLength(); i++)
        {
          Element list = (Element) lists.item(i);
  
          NodeList children = list.getChildNodes();
          for (int j = 0; j < children.getLength(); j++)
          {
            Node child = children.item(j);
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
              Document doc = DOMUtilities.newDocument();
              Element root = (Element) doc.importNode(child, true);
              doc.appendChild(root);
              loadDocument(doc, true);
            }
          }
        }
      }
      catch (Exception e)
      {
        if (debug)
          cat.debug(e.getMessage(), e);
        cat.error("Error parsing CMS data returned by xDistributor: " + e.getMessage());
      }
    }
    else
    {
      // Every file under the root folder is loaded, whatever its extension. A file that cannot be
      // parsed is logged and skipped, because readDocument returns null.
      String home = getRootFolder();
      String[] files = new RecursiveFileReader().getFileArray(home);

      for (int i = 0; i < files.length; i++)
      {
        // Read documents
        loadDocument(files[i], true);
      }
    }
  }
  
  
  /**
   * Reloads a particular content file
   * @param filename
   */
  protected void loadDocument(String filename, boolean all){
    String home = getRootFolder();
    // DTDs referenced by the file are looked up under the same root folder.
    Document doc = readDocument(filename, new Resolver(home));
    if (doc != null)
    {
      loadDocument(doc, all);
    }
  }
  
  /**
   * Utility to read a document
   * @param filename
   * @param resolver
   * @return document, or null
   */
  protected Document readDocument(String filename, EntityResolver resolver)
  {
    // Returns null on any failure, including a missing file or invalid XML.
    try
    {
      // Load data list file
      FileInputStream istr = new FileInputStream(filename);
      BufferedInputStream bistr = new BufferedInputStream(istr);

      Document doc = DOMUtilities.parse(bistr, resolver);
      return doc;
    }
    catch (Exception e)
    {
      StringBuffer buf = new StringBuffer();
      buf.append("Unable to parse content file: '");
      buf.append(filename);
      buf.append("': ");
      buf.append(e.getMessage());

      cat.error(buf.toString());

      return null;
    }
  }

  private class Resolver implements EntityResolver
  {
    private String root;

    public Resolver(String root)
    {
      if (debug)
        cat.debug("Resolver created for " + root);

      this.root = root;
    }
    
    public InputSource resolveEntity (String publicId, String systemId)
    {
      if (debug)
        cat.debug("Resolving entity: Public ID=" + publicId + ", System ID=" + systemId);
      
      // Don't resolve on-line DTDs
      if (systemId.startsWith("http://")) 
      {
        if (debug)
          cat.debug("Not resolving on-line DTD: " + systemId);
       
        return null;
      }
           
      try
      {
        // Only '/' is treated as a separator here.
        int slash = systemId.lastIndexOf('/');
        
        // Default system id
        String file = (slash<0) ? systemId : systemId.substring(slash+1);
        
        String path = findFile(root,file);
        if (path == null) throw new FileNotFoundException(file);
          
        FileReader reader = new FileReader(path);
        InputSource source = new InputSource(reader);          
        source.setSystemId(path);
        source.setPublicId(path);
        return source;
      }
      catch (FileNotFoundException e)
      {
        cat.error("Unable to find DTD file: " + systemId);
        return null;
      }
    }
    
    /**
     * Depth-first search. A file directly in the directory wins over any subdirectory.
     * Subdirectories are tried in the order dir.list() returns, and the first match found is
     * returned. Any exception is treated as not found.
     */
    private String findFile (String root, String name)
    {
      if (debug)
        cat.debug ("Scanning directory " + root + " for DTD file " + name);

      try
      {
        String path = root + File.separator + name;
        File file = new File(path);
        
        if (file.exists())
        {
          if (debug)
            cat.debug ("Found DTD file " + path);
   
          return path;
        }
      }
      catch (Exception e)
      {}
      
      try
      {
        File dir = new File(root);
        
        if (dir.isDirectory() == false)
          return null;
        
        String[] files = dir.list();
      
        // Scan each subdirectory
        for (int i=0; i<files.length; i++)
        {    
          String subdir = root + File.separator + files[i];
        
          if ((new File(subdir)).isDirectory())
          {
            String path = findFile(subdir, name); 
          
            if (path != null)
            {
              return path;
            }
          }
        }
      }
      catch (Exception e)  
      {
        
      }
      
      return null;
    }
  }
  
/**
 * Provides public methods that return the following lists:-
 *  List of all files that appear under a directory OR
 *  Array of all files that appear under a directory
 *  The main idea being the ability to pick and choose files based on extensions
 *  You can do this either at initialisation (by passing an extension as a params
 *  to the constructor) or individual lists (by passing an extension to either of 
 *  the last two methods)
 *  Note: it doesn't matter whether you supply the extension with or without a dot
 *
 *      RecursiveFileReader fileReader=new RecursiveFileReader();
 *      or
 *      RecursiveFileReader fileReader=new RecursiveFileReader("xml");
 *      or
 *      RecursiveFileReader fileReader=new RecursiveFileReader(".txt");
 *      then
 *      fileReader.getFileArray(dir);
 *      or
 *      fileReader.getFileArray(dir,"java");
 *      or
 *      fileReader.getFileArray(dir,".doc");
 *      or
 *      fileReader.getFileList(dir,"dll");
 *      or
 *      fileReader.getFileList(dir);
 */
public class RecursiveFileReader  {
  /**
   * Held upper-case with a leading dot; null means no filter. An empty extension string makes
   * charAt(0) throw.
   */
  private String extension=null;

  /**
   * Constructor   
   * @param String extension
   */
  public RecursiveFileReader(String extension){
  // constructor, extention is stored as upper case with a leading dot for easier comparison
    if (extension==null) {
      this.extension=null;
    } else if (extension.charAt(0)!='.') {
      this.extension="."+extension.toUpperCase();
    } else {
      this.extension=extension.toUpperCase();
    }
  }
  public RecursiveFileReader(){
  // constructor, no extension filter
    this.extension=null;
  }

  /**
   * Returns List of directory files
   * @param String root directory
   * @param String extension
   * @return List all files in directory
   */
  public List getFileList(String directory, String extension){
    // This overwrites the instance filter, so it also applies to later calls that pass no
    // extension.
    if (extension==null) {
      this.extension=null;
    } else if (extension.charAt(0)!='.') {
      this.extension="."+extension.toUpperCase();
    } else {
      this.extension=extension.toUpperCase();
    }
  return getFileList(directory);
  } // getFileList

  /**
   * Returns List of directory files
   * @param String root directory
   * @return List all files in directory
   */
  public List getFileList(String directory){
    List allFiles = new ArrayList();
    File root = new File( directory );
    traverse(root, allFiles );
    return allFiles;
  } // getFileList

  /**
   * Returns String[] of directory file paths
   * @param String root directory
   * @return String[] all files in directory
   */
  public String[] getFileArray(String directory){
    // Passing null clears any filter set in the constructor, so this always lists every file.
    return getFileArray(directory,null);
  } //getFileArray

  /**
   * Returns String[] of directory file paths
   * @param String root directory
   * @param String extension
   * @return String[] all files in directory
   */
  public String[] getFileArray(String directory, String extension){
    List files=getFileList(directory,extension);
    return (String[])files.toArray(new String[files.size()]);
  } //getFileArray

  // recurse through target directory adding Files/Folders to master list: "files"
  private void traverse(File dir,List files){
    // A path that is not a directory is treated as a file. With no filter, a missing root
    // therefore yields a one-element list holding its own absolute path.
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i=0; i<children.length; i++){    // recurse
        traverse(new File(dir,children[i]),files);
      }
    // files only
    } else if (this.extension!=null) {
      String name = dir.getName().toUpperCase();
      // Both sides are upper-case, so the filter ".XML" matches "a.xml".
      if (name.endsWith(this.extension)) {
        files.add(dir.getAbsolutePath());
      }
    } else {
      files.add(dir.getAbsolutePath());
    }
  } // traverse

  } // class RecursiveFileReader
  
  
}
