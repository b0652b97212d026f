package com.melsania.struts.cms;

import com.melsania.utils.DOMUtilities;
import com.melsania.xpath.MelsaNiaXPathAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Bean for loading data list xml files from a content directory
 */
public abstract class DataListBean extends BeanBase
{
  // Define our log category
  final static Logger cat = Logger.getLogger(DataListBean.class);

  // true if debug logging
  final static boolean debug = cat.isDebugEnabled();

  // Namespace of the xml:lang attribute
  private final static String XMLNS = "http://www.w3.org/XML/1998/namespace";

  /* Cache of data list being built while loading */
  private static HashMap loadingCache = new HashMap();

  
  /* Keeps track of data lists that were merged */
  private static Set merged = Collections.synchronizedSet(new HashSet());
  
  /* Cache of data list */
  private static Map cache = new HashMap();

  /**
   * Load data lists
   */
  protected void load()
  {
    // The caches are static and shared by every instance. A fresh loading cache and merged set are
    // filled, then swapped in, so readers keep the old cache until the base load finishes. If the
    // base load throws, the old cache stays active.
    try
    {
      // Clear indicativvee of merged data-lists
      merged = Collections.synchronizedSet(new HashSet());

      // Create our loading cache
      loadingCache = new HashMap();
      
      // Do generic load
      super.load();

      // Now swap the loading cache with the active cache
      cache = loadingCache;
    }
    catch (Exception e)
    {
      if (debug)
        cat.debug(e.getMessage(),e);
      cat.error("Error reading data-lists from folder: " + getRootFolder() + " : " + e.getMessage());
    }
  }

  /**
   * Loads given Data-list document into the datalist xmlcache
   * Checks for multiples, in which case merge, others, replace
   * @param doc
   * @param all - whether doing an entire reload or just a doc
   */
  protected void loadDocument(Document doc, boolean all)
  {
    // A document with no root element is ignored. With all=true it is parsed into the loading
    // cache, merging with other files that have the same root name. A single-file reload of a list
    // that was merged from several files triggers a full load, because that file alone would
    // replace the merged content. Any other single file replaces its list in a copy of the cache,
    // which is then swapped in.
    Element root = doc.getDocumentElement();
    if (root == null)
    {
      return;
    }

    // Get data-list id
    String rootName = root.getNodeName();
    
    // Datalists are only re-loadable if there is no usexDistributor
    if (all)
    {
      // Just parse the documents
      parse(root,true);
    }
    else if (merged.contains(rootName))
    {
      // Log info message indicating that we can't reconfigure a data-list (prepare to fail for cached data)
      cat.info("Merged data-list "+rootName+" attempted reloaded, must reload all data-lists!");
      // Just reload all
      load();
    }
    else
    {
      // Synchronize on this object to prevent reading during reloading
      synchronized (this)
      {
        // Save reference to cache
        Map cache = this.cache;
        
        // Copy into loading cache, need new datalist arrays to minimse sync? (Have to do a full reload?)
        this.loadingCache= new HashMap();        
        // Only the outer map is copied. The per-id language maps are the same objects as in the
        // active cache; parse gives the reloaded list a new one.
        this.loadingCache.putAll(cache);
                
        // Load document into main cache
        parse(root,false);
        
        // Replace active cache
        this.cache = this.loadingCache;
      } 
    }
  }

  /**
   * Load document into cache
   * @param config   
   * @param all - whether doing an entire reload or just a doc
   */
  protected void parse(Element config, boolean all)
  {
    // One document is built per language found. Each is a deep copy of config with elements for
    // other languages removed. The key "" holds the content that has no language.
    String name = config.getNodeName();

    // Create a set to hold a reference
    HashSet langs = new HashSet();

    // Populate the set with all languages found in the document
    languageIterator(langs, config);

    Map langDocs = (Map) loadingCache.get(name);
    if (langDocs == null || !all)
    {
      // This dataList hasn't been loaded, or is reloaded alone: a new map, so that readers of the
      // active cache never see it change and languages the file dropped are gone
      langDocs = new HashMap();
    }
      
    try 
    {
      for (Iterator e = langs.iterator(); e.hasNext();)
      {
        String lang = (String)e.next();
        
        // Create a new document and import the <Item> Element from the originating document. This new document is the new node and will need to be inserted into the tree.
        Document datalist = DOMUtilities.newDocument();
        datalist.appendChild(datalist.importNode(config, true));
        
        clearDoc(lang, datalist.getDocumentElement());
        
        // See if the datalist has already been loaded and in which case a) 
        // if doing a full reload, then merge else replace     
        
        Document current = (Document)langDocs.get(lang);
        // During a full load, a second file with the same root name has its element children
        // appended to the existing document, and the name is recorded as merged. On a single-file
        // reload the new document replaces the old one.
        if ((current == null) || (all == false))
        {
          // New data-list file
          langDocs.put(lang,datalist);        
        }
        else
        {
          Element root = current.getDocumentElement();
          Element from = datalist.getDocumentElement();
          
          // Measn we will need to add from one to the other
          NodeList children = from.getChildNodes();
          for (int i=0;i<children.getLength();i++){
            Node child = children.item(i);
            if (child instanceof Element){
              
              // Import it
              Element clone = (Element)current.importNode(child, true);
              // Add the child below root
              root.appendChild(clone);
            }
          }
      
          // Log debug message, remembering that fact
          cat.debug("Merging datalist: " + name);
          merged.add(name);
        }
      }
    }
    catch (Exception e) 
    {
      // For a list not yet cached, or reloaded alone, nothing is stored. For a list merged during a
      // full load, languages put before the failure stay in its map.
      cat.error(
        "Could not create documents for datalist (" + name + 
        "), possible causes: DOMUtilities.newDocument(), invalid xml:lang use, merging datalists", e );
      return;
    }

    // Put it in the root cache reference
    loadingCache.put(name, langDocs);
  }

  /**
   * Collects the xml:lang values used in the element and its descendants
   * @param languages
   * @param element
   */
  private void languageIterator(HashSet languages, Element element) 
  {
    // An absent xml:lang reads as "", so a root without one adds the common key "". Recursion
    // stops at elements that carry a language. For example, <L><a xml:lang="en"/><b/></L> gives
    // {"", "en"}.
    String lang = element.getAttributeNS(XMLNS, "lang");
    
    if (!languages.contains( lang ))
    {
      languages.add(lang);
    }
    
    // If the node doesn't have a lang, then iterate though child nodes which may add other languages we see ...
    
    if (lang.length()==0)
    {
      NodeList children = element.getChildNodes();
      for (int i=0;i<children.getLength();i++){
        if (children.item(i).getNodeType()==Node.ELEMENT_NODE){
          languageIterator (languages,(Element)children.item(i));
        }
      }
    }
  }

  
  /**
   * Deletes nodes in document that are not required for specified language
   * @param Element - root of document
   */
  private boolean clearDoc(String lang, Node n)
  {
    // If an element
    if (n.getNodeType() == Node.ELEMENT_NODE)
    {
      // Elements without a language are kept and searched. An element in the wanted language loses
      // the attribute and keeps its subtree unchanged. Elements in any other language are removed.
      // In the example above, "en" keeps <L><a/><b/></L> and "" keeps <L><b/></L>.
      Element el = (Element)n;
     
      // If node has no language assocuiatred with it, then recurse into its children
      if (el.getAttributeNS(XMLNS, "lang").length()==0)
      {
        NodeList l = el.getChildNodes();
        
        for (int i=0;i<l.getLength();i++)
        {
          Node nc = l.item(i);
          
          // The child list is live, so a removal shifts later siblings down one index.
          if (clearDoc(lang, nc))
          {
            // Node was removed, so decrement i by one
            i--;
          }
        }
      }
      else
      {
        // If it's the wrong language note
        if (!el.getAttributeNS(XMLNS, "lang").equals(lang))
        {
          // Remove it and return true
              
          Node p = n.getParentNode();  
          p.removeChild(n); 
              
          return true;
        }
        else
        {
          // Relabel ...
          el.removeAttributeNS(XMLNS,"lang");
        }
      }
    }

    return false;
  }
  
  /**
   * Reload the cache if the file is in it
   * @param File name of data list
   */
  synchronized public void reload(String filename)
  {
    // Ignored when content comes from xDistributor. Otherwise the file replaces its list, with
    // all=false.
    if (usexDistributor())
    {
      // Can't reload if we are using xDistributor!
      return;
    }
    
    loadDocument(filename, false);
  }

  /**
   * Returns a copy of the common data list with the given id
   * @param id
   * @return
   * @throws java.lang.Exception
   */
  public static org.w3c.dom.Node getDataList(String id) throws java.lang.Exception 
  {
    return getDataList(id, "", "");
  }

  /**
   * Returns a copy of the data list with the given id for the given language
   * @param id
   * @param lang
   * @return
   * @throws java.lang.Exception
   */
  public static org.w3c.dom.Node getDataList(String id, String lang) throws  java.lang.Exception 
  {
    return getDataList(id, lang, "");
  }

  /**
   * Returns a copy of the data list with the given id for the given language,
   * optionally narrowed to the first node matching the xpath
   * @param id
   * @param lang
   * @param xpath
   * @return
   * @throws java.lang.Exception
   */
  public static org.w3c.dom.Node getDataList(String id, String lang, String xpath) throws  java.lang.Exception 
  {
    // Looks up the exact language first, then falls back to the common "" document. The result is
    // the root element of a fresh copy, so callers can change it without touching the cache.
    if (id == null || id.equals(""))
    {
      cat.error("getDataList(): parameter id not set or empty string!");
      
      throw new Exception("Empty or null data list ID supplied!");
    }

    // getn the root document element for the datalist
    Map docs = (Map)cache.get(id);

    // watch for input error
    if (docs == null)
    {
      cat.error("getDataList(): id (" + id + ") not found, returning null");
      
      throw new Exception("No data list with " + id + " was found!");
    }

    // The data list for the required language
    Document dl = (Document)docs.get(lang);

    if (dl != null)
    {
      if( cat.isDebugEnabled() )
        cat.debug("getDataList(): language found");

      if ((xpath == null) || (xpath.equals("")))
      {
        return clone(dl);
      }

      if (cat.isDebugEnabled())
       cat.debug("getDataList(): xpath found");

      // The XPath is evaluated while holding the cached document's monitor, the same monitor
      // clone() locks.
      synchronized(dl)
      {
        NodeList nl = MelsaNiaXPathAPI.selectNodeSet(dl, xpath);

        Node nx = nl.item(0);
         
        if(nx != null)
        {
          // Create a document from an element retrieved from xpath (not put in a document)
          return clone(DOMUtilities.toDocument((Element)nx));
        }
              
        if (cat.isDebugEnabled())
        {
          cat.debug("getDataList(): xpath [" + xpath + "] not found");
        }
      }
    
      return null;
    } 
    else 
    {
      dl = (Document)docs.get("");
      
      if (dl != null)
      {
        cat.debug("getDataList(): language not found, using common");
   
        if (dl.getDocumentElement() == null)
        {
          // Seems the datalist only has language specific content!
          cat.error("getDataList(): no common nodes, returning null");
        
          throw new Exception("No root element found for language " + lang + " in datalist " + id);
        }
   
        if ((xpath == null) || xpath.equals(""))
        {
          return clone(dl);
        }
        
        cat.debug("getDataList(): xpath found");
        
        Element n;
        
        synchronized( dl )
        {
         NodeList nl = MelsaNiaXPathAPI.selectNodeSet(dl, xpath);
         // do a clone of whatever the answer is, or null when nothing matches
         n = nl.item(0) == null ? null : clone(DOMUtilities.toDocument((Element)nl.item(0)));
        }
      
        return n;
      } 
      else 
      {
        // Well that didn't work!
        cat.error("getDataList(): Document: " + id + " (" + lang + ") is not in cache" );
      }
    }

    return null;
  }

  /**
   * Returns a copy of the root element of the data list in a new document
   * @param datalist
   * @return
   */
  private static Element clone(Document datalist)
  {
    // Logs and returns null on any failure.
    try
    {
      Document doc = DOMUtilities.newDocument();
       
      Element clone = null; 
      
      // Synch on the document, prevent other processing thread manipulations
      synchronized(datalist)
      {
        Element root = datalist.getDocumentElement();
               
        // Now do the clone
        clone = (Element)doc.importNode(root,true);
      }
      
      // The copy is attached to a new document so that it has an owner document with this element
      // as its root.
      doc.appendChild(clone);
      
      // Return a cloned node
      return clone;
    }
    catch (Throwable e)
    {
      String rootName = "";
      
      try
      {
        rootName = datalist.getDocumentElement().getTagName();
      }
      catch (Throwable t)
      {
        // Ignore, nested exception, means we can't resolve root name
      }
      
      cat.error("Error cloning data-list: " + rootName + ";" + e.getMessage(), e);
      
      return null;
    }
  }
 
  
  
}
