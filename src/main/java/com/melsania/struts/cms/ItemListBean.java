package com.melsania.struts.cms;

import com.melsania.utils.DOMUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Public Methods:</p><br>
 * <pre>
 * public static String writeListBox( String lang, String name, String selected )
 * public static String writeListBox( String lang, String name, String selected, String code2 )
 * public static String writeListBox( String lang, String name, NodeList selected )
 * public static String writeListBox( String lang, String name, NodeList selected, String code2 )
 * public static String writeListBox( String lang, String name, NodeList selectedItems, String selected, String code2 )
 * public static String writeListBoxSorted( String lang, String name, String selected )
 * public static String writeListBoxSorted( String lang, String name, NodeList selectedItems, String selected, String code2 )
 * public static String getStringValue(String name, String code)
 * public static String getStringValue(String lang, String name, String code)
 * public static String getStringValue(String lang, String name, String code1, String code2)
 *  
 * //MULTI CHECKBOX
 * public static String writeCheckboxList( String lang, String name, NodeList selectedItems, String selected, String code2, int numberPerColumn, String namePrefix)
 * 		<input type="checkbox"  name="prefix"+code value="prefix"+code/> string value
 * 		  or
 * 		<input type="checkbox"  name="prefix"+code value="prefix"+code checked="checked" /> string value
 * 		with a <br/> after every numberPerColumn checkboxes
 * </pre>
 */

abstract public class ItemListBean extends BeanBase
{
	//static variables
	private static final Logger cat = Logger.getLogger( ItemListBean.class );
	private static final boolean debug = cat.isDebugEnabled();
    
    protected static String defaultLang = "en";  //default language for item lists.
	   
    private static Map loadingCache = new HashMap();	//temp cache used when reloading content
	private static Map cache = new HashMap();
    private static Map languages = new HashMap();
    private static final String SEPARATOR = "@@";
    private static final int SEPARATOR_LENGTH = SEPARATOR.length();
	
	/** Loads xml files from the file system into the cachemap. **/
   
	protected void load()
	{
		try {
			//reset the map of which languages item-lists are in
			languages = Collections.synchronizedMap( new HashMap() );

			loadingCache = new HashMap();
			super.load();
			ItemListBean.cache = ItemListBean.loadingCache;
		}
		catch( Exception e )
		{
			if( debug ) cat.debug( e.getMessage(), e );
			cat.error( "Error reading data-lists from folder: " +
					   getRootFolder() + " : " + e.getMessage());
		}
	}
   
	
/** Called when individual documents are loaded. **/

	protected void loadDocument( Document doc, boolean all )
	{
		//get the root element
		Element root = doc.getDocumentElement();

		if( root == null ) return; //empty document won't have a root element.

		//good to go, parse it!
		if( all )
		{
			parse( root );
		}
		else
		{
			//When a single document is reloaded, the current cache is copied into a
			//new map, the new content is parsed into that copy, and the copy then
			//replaces the cache, so readers never see a list that is being changed.
			Map cacheFixed;
			synchronized( this )
			{
				cacheFixed = ItemListBean.cache;
				loadingCache = new HashMap();
				loadingCache.putAll( cacheFixed );
				parse( root );
				ItemListBean.cache = loadingCache;
			}
		}
	}

	/** Parse the item-lists of the document and add them to the Map! **/

	protected void parse( Element config )
	{
		NodeList lists = config.getElementsByTagName( "ItemList" );
		for( int i = 0; lists != null && i < lists.getLength(); i++ )
		{
			Element list = (Element) lists.item( i );
			String name = list.getAttribute( "name" ).toUpperCase();

			//Get the language
			String lang = list.getAttribute("language").toUpperCase();

			languages.put(name.toUpperCase(), lang);

			if( debug ) cat.debug("Parsing item list '" + name + "' in language "+lang);

			Map listmap = Collections.synchronizedMap( new LinkedHashMap() );

			NodeList items = list.getElementsByTagName( "Item" );
			for( int k = 0; items != null && k < items.getLength(); k++ )
			{
				Element item = (Element) items.item( k );
				String value = DOMUtilities.getTextContent( item );
				if( value == null ) value = "";
				String code = item.getAttribute( "code" );

				String existing = (String) listmap.put( code, value );
				if( existing != null ) {
					cat.info( "Duplicate item-list item: List=" + name + ", Language=" + lang +
								   ", Code=" + code + ", Existing value=" + existing + ", New value=" + value );
				}
				//items with a code2 are also stored under code2_<code2>@@<code>
				String code2 = item.getAttribute( "code2" );
				if( code2 != null && code2.length()>0 ) {
					existing = (String)listmap.put("code2_" + code2 + SEPARATOR + code, value );
					if( existing != null )
					   cat.info( "Duplicate item-list item: List=" + name + ", Language=" + lang +
				 		 ", Code=" + code + ", Code2=" + code2 + ", Existing value=" + existing + ", New value=" + value);
				}
		 		
			}
		
			//add the language to the map of which language the item-list is in
			if(lang != null && lang.length()>0)
				languages.put(name, lang);

			addOrAppendToHashMap(listmap, name, lang);
	            
		}
	}
   /**Add item list to hashmap. **/
   private void addOrAppendToHashMap( Map listmap, String name, String lang ) {

   		String listname = lang + "_" + name;
   		Map existing = (Map)loadingCache.get(listname);
   		if( existing==null ) {
   			if( debug ) cat.debug( "Adding new item-list " + listname );
   			loadingCache.put( listname, listmap );
   			return;
   		}
   		if( debug ) cat.debug( "Appending to item-list: List=" + name + ", Language=" + lang );
   		//log the codes that are being overwritten, then append the new details
   		Iterator i = existing.keySet().iterator();
   		while( i.hasNext() ) {
   			String code = (String)i.next();
   			if( listmap.containsKey(code) ) {
   				String oldValue = (String)existing.get(code);
   				String newValue = (String)listmap.get(code);
   				cat.info( "Duplicate item-list item: List=" + name + ", Language=" + lang +
					   ", Code=" + code + ", Existing value=" + oldValue + ", New value=" + newValue);
   			}
 		}
 		//appended to a copy, as the existing list may be in the active cache
 		Map appended = Collections.synchronizedMap( new LinkedHashMap( existing ) );
 		appended.putAll( listmap );
 		loadingCache.put( listname, appended );
   }
	  /**
	  * Write an html list box from an item list
	  *
	  * @param  name  The name of the data list.
	  * @param  selected  The code of the currently selected value
	  * @return  Html select list.
	  */
	  public static String writeListBox( String lang, String name, String selected )
	  {
	    return writeListBox( lang, name, null, selected, "" );
	  }

	 /**
	  * Write an html list box from an item list
	  *
	  * @param  name  The name of the data list.
	  * @param  selected  The code of the currently selected value
	  * @return  Html select list.
	  */
	  public static String writeListBox( String lang, String name, String selected, String code2 )
	  {
	    return writeListBox( lang, name, null, selected, code2 );
	  }

	 /**
	  * Write an html list box from an item list
	  *
	  * @param  name  The name of the data list.
	  * @param  selected  The currently selected values in DOM node form.
	  * @return  Html select list.
	  */
	  public static String writeListBox( String lang, String name, NodeList selected )
	  {
	    return writeListBox( lang, name, selected, null, "" );
	  }
	  /**
	  * Write an html list box from an item list
	  *
	  * @param  name  The name of the data list.
	  * @param  selected  The currently selected values in DOM node form.
	  * @return  Html select list.
	  */
	  public static String writeListBox( String lang, String name, NodeList selected, String code2 )
	  {
	    return writeListBox( lang, name, selected, null, code2 );
	  }
	/**build selected map **/
	private static Set buildSelectedMap( NodeList selected )
	{
		Set set = new HashSet();
		if( selected != null )
		{
			for( int i = 0; i < selected.getLength(); i++ )
			{
				Node node = selected.item( i );
				String text = DOMUtilities.getTextContent(node);
				set.add( text.toUpperCase() );
			}
		}
		return set;
	}
	  
    /**find the item-list by name and optional language. **/
    private static Map findItemList( String lang, String name ) throws Exception
    {
	    if( name==null || name.length()==0 ) {
	      throw new Exception( "Attempting to access item-list, but no item-list name was given!" );
	    }

	    //blank language defaults to default language.
	    if( lang==null || lang.equals("") ) lang=defaultLang;

	    //Get query-list filtered by language.
    	Map map = (Map)cache.get( lang.toUpperCase()+"_"+name.toUpperCase() );
    	if( map==null || map.isEmpty() ) {
    		if( debug ) cat.debug( "Item list " + name + " not found in language " + lang +
    		                       ", trying default language " + defaultLang );
    		lang = defaultLang;
	    	map = (Map)cache.get( lang.toUpperCase()+"_"+name.toUpperCase() );
    	}
    	if( map==null || map.isEmpty() ) {
    		if( debug ) cat.debug( "Item list " + name + " not found in default language " + lang +
    		                       ", trying language independent version." );
    		lang = "";
	    	map = (Map)cache.get( "_"+name.toUpperCase() );
    	}
    	if( map==null || map.isEmpty() ) {
    		if( debug ) cat.debug( "Item list " + name + " not found as language independent item-list, trying any language." );
    		//Try and find it in another language
    		//this does not guarantee the same language every time, but then
    		//if an item-list can be in any language it must not have any text in it.
    		lang = getLanguageForItemlist( name );
    		if( lang != null ) {
		    	map = (Map)cache.get( lang.toUpperCase()+"_"+name.toUpperCase() );
    		}
    	}
	    if( map==null )
	    {
	      //throw exception to allow it to be handled.
	      throw new Exception( "Item-list " + name + " not found in any language!" );
	    }
	    if( map.isEmpty() )
	    {
	      cat.debug( "Returning an empty itemlist for : " + name);
	    }
	    return map;

 }

 /**
  * Write an html list box from an item list
  *
  * @param  name  The name of the data list.
  * @param  selectedItems  The currently selected values in DOM node form.
  * @param  selected Additional selected value not in the form of a DOM node
  * @return  Html select list.
  */
  public static String writeListBox( String lang, String name, NodeList selectedItems, String selected, String code2 )
  {
      try
      {
    	//Get query-list
		Map map = findItemList( lang, name );

	    if( debug ) cat.debug( "Building <select/> element from item-list " + name + " in language " + lang );

	    //build set of selected values so lookups can be done quickly
	    Set sel = buildSelectedMap(selectedItems);

	    StringBuffer sb = new StringBuffer();

	    Iterator codes = map.keySet().iterator();
	    while( codes.hasNext() )
	    {
			String code = (String) codes.next();
			String text = (String) map.get( code );

			//with a code2 filter only the code2_<code2>@@<code> entries are used
			if(code2 != null && code2.length()>0) {

				if(code.startsWith("code2_")) {
				    String currentCode2 = null;
					int index = code.indexOf( SEPARATOR, 7 );
					currentCode2 = code.substring( 6, index );
					code = code.substring( index+SEPARATOR_LENGTH );

					//skip the option if the selectedValue doesn't match the one we are building for.
					if(!code2.equalsIgnoreCase(currentCode2)) continue;
				} else {
				   continue;
				}
			} else {
				//don't handle the more complex ones here
				if(code.startsWith("code2_")) continue;
			}

			sb.append( "<option value=\"" + code + "\"" );
			if( selected != null && selected.equalsIgnoreCase( code ) ) {
			      sb.append( " selected=\"selected\" " );
			} else {
				if(sel.contains( code.toUpperCase() )) {
			      sb.append( " selected=\"selected\" " );
				}
			}
			sb.append( ">" + text + "</option>\n" );
	    }

    	String list = sb.toString();
    	if( debug ) cat.debug( "Returning item list: " + list );
    	return list;
      }
      catch( Throwable e )
      {
      	cat.error( "Error generating <select/> element from item-list " + name + " in language " +
       	            lang + ": " + e.getMessage() );
      	cat.debug( e.getMessage(), e );
      	return "";
      }
  }

   /**
    * Write an html list box from an item list
    *
    * @param  name  The name of the data list.
    * @param  selected  The code of the currently selected value
    * @return  Html select list.
    */
     public static String writeListBoxSorted( String lang, String name, String selected )
     {
       return writeListBoxSorted( lang, name, null, selected, "" );
     }
  /**
  * Write an html list box from an item list sorting according
  * to the values name in the list
  *
  * @param  name  The name of the data list.
  * @param  selectedItems  The currently selected values in DOM node form.
  * @param  selected Additional selected value not in the form of a DOM node
  * @return  Html select list.
  */
  public static String writeListBoxSorted( String lang, String name, NodeList selectedItems, String selected, String code2 )
  {
  	  //the options are sorted by their text using quickSort
      try
      {

    	//Get query-list
    	Map map = findItemList( lang, name );

	    if( debug ) cat.debug( "Building <select/> element from item-list " + name + " in language " + lang );

	    //build set of selected values so lookups can be done quickly
	    Set sel = buildSelectedMap(selectedItems);

	    Iterator codes = map.keySet().iterator();
	    int size = map.size();
	    String[][] inputCodes = new String[size][2];
	    int i = 0;
	    while( codes.hasNext() )
	    {
			inputCodes[i][0] = (String) codes.next();
			inputCodes[i][1] = (String) map.get( inputCodes[i][0] );
			i++;
	    }
		inputCodes=quickSort(inputCodes,0,inputCodes.length-1);
	    StringBuffer sb = new StringBuffer();

	    for( int j=0; j < inputCodes.length; j++){

			String code = inputCodes[j][0];
			String text = inputCodes[j][1];

			//with a code2 filter only the code2_<code2>@@<code> entries are used, as in writeListBox
			if(code2 != null && code2.length()>0) {
				if(!code.startsWith("code2_")) continue;
				int index = code.indexOf( SEPARATOR, 7 );
				if(!code2.equalsIgnoreCase(code.substring( 6, index ))) continue;
				code = code.substring( index+SEPARATOR_LENGTH );
			}

			if ( !code.startsWith("code2_")){
				sb.append( "<option value=\"" + code + "\"" );
				if( selected != null && selected.equalsIgnoreCase( code ) ) {
					  sb.append( " selected=\"selected\" " );
				} else {
					if(sel.contains( code.toUpperCase() )) {
					  sb.append( " selected=\"selected\" " );
					}
				}
				sb.append( ">" + text + "</option>\n" );
			 }
	    }

    	String list = sb.toString();
    	if( debug ) cat.debug( "Returning item list: " + list );
    	return list;
      }
      catch( Throwable e )
      {
      	cat.error( "Error generating <select/> element from item-list " + name + " in language " +
       	            lang + ": " + e.getMessage() );
      	cat.debug( e.getMessage(), e );
      	return "";
      }
  }

  /**
  * Write an html checkbox list from an item list
  *
  * @param  name  The name of the data list.
  * @param  selectedItems  The currently selected values in DOM node form.
  * @param  selected Additional selected value not in the form of a DOM node
  * @return  Html checkbox list.
  */
  public static String writeCheckboxList( String lang, String name, NodeList selectedItems, String selected, String code2, int numberPerColumn, String namePrefix)
  {
      try
      {

    	//Get query-list
		Map map = findItemList( lang, name );

	    if( debug ) cat.debug( "Building <select/> element from item-list " + name + " in language " + lang );

	    //build set of selected values so lookups can be done quickly
	    Set sel = buildSelectedMap(selectedItems);


	    Iterator codes = map.keySet().iterator();
	    int size = map.size();

	    StringBuffer sb = new StringBuffer();

	    int countSoFar=0;
	    while( codes.hasNext() )
	    {
			String code = (String) codes.next();
			String text = (String) map.get( code );

			//with a code2 filter only the code2_<code2>@@<code> entries are used
			if(code2 != null && code2.length()>0) {

				if(code.startsWith("code2_")) {
				   String currentCode2 = null;
					int index = code.indexOf( SEPARATOR, 7 );
					currentCode2 = code.substring( 6, index );
					code = code.substring( index+SEPARATOR_LENGTH );

					//skip the option if the selectedValue doesn't match the one we are building for.
					if(!code2.equalsIgnoreCase(currentCode2)) continue;
				} else {
					continue;
				}
			} else {
				//don't handle the more complex ones here
				if(code.startsWith("code2_")) continue;
			}
			countSoFar++;
			sb.append( "<input type=\"checkbox\"  name=\"" +namePrefix+code + "\" value=\"" +namePrefix+code + "\"" );
			if( selected != null && selected.equalsIgnoreCase( code ) ) {
			      sb.append( " checked=\"checked\" " );
			} else {
				if(sel.contains( code.toUpperCase() )) {
			      sb.append( " checked=\"checked\" " );
				}
			}
	   		sb.append( "/> " + text + "" );
			if (debug){
				cat.debug( "countSoFar : " + countSoFar + "" );
	    		cat.debug( "numberPerColumn : " + numberPerColumn + "" );
	    		cat.debug( "countSoFar % numberPerColumn : " + (countSoFar % numberPerColumn) + "" );
			}
			if((countSoFar % numberPerColumn) == 0){
				sb.append("<br/>");
			}
	    }

    	String list = sb.toString();
    	if( debug ) cat.debug( "Returning item list: " + list );
    	return list;
      }
      catch( Throwable e )
      {
      	cat.error( "Error generating <select/> element from item-list " + name + " in language " +
       	            lang + ": " + e.getMessage() );
      	cat.debug( e.getMessage(), e );
      	return "";
      }
  }
   /**
     * Get the string value of an item code
     *
     * @param  name  The name of the data list.
     * @param  code  The code for the item in the list.
     * @return  The string value for the code.
     */
     public static String getStringValue(String name, String code)
     {
        return getStringValue("", name, code);
     }

   /**
 	  * Get the string value of an item code
 	  *
 	  * @param  name  The name of the data list.
 	  * @param  code  The code for the item in the list.
 	  * @return  The string value for the code.
 	  */
    public static String getStringValue(String lang, String name, String code)
    {
        try
        {
	   		if( code==null || code.length()==0 ) {
	   		   throw new Exception( "Attempting to get string value from item-list, but no item code was given!" );
	   		}

		   //Get query-list
		   Map map = findItemList( lang, name );

		    if( debug ) cat.debug( "Getting string value for " + code + " in item-list " + name + " in language " + lang );

		    String text = (String) map.get( code );
		    if( text != null ) {
	    	  //text found - return the value got from the cmsMap
	    	  return text;
			}

		    //we have failed to match the code with anything sensible
	    	return "";
        }
        catch( Throwable e )
        {
        	cat.debug( "Error getting string value for " + code + " from item-list " + name + " in language " +
         	            lang + ": " + e.getMessage() );
        	cat.debug( e.getMessage(), e );
        	return "";
        }
    }

    /**
     * Get the string value of an item code filtered by a code2
     *
     * @param  name  The name of the data list.
     * @param  code1  The code for the item in the list.
     * @param  code2  The code2 the item is filtered by.
     * @return  The string value for the code.
     */
    public static String getStringValue(String lang, String name, String code1, String code2)
    {
        try
        {
	   		if( code1 == null || code1.length()==0 ) {
	   		   throw new Exception( "Attempting to get string value from item-list, but no item code was given!" );
	   		}

	  		if( code2 == null || code2.length()==0 ) {
	   		   cat.debug( "Attempting to get string value from item-list, but no item code filter (code2) was given!" );
		    }

		   //Get query-list
		   Map map = findItemList( lang, name );

		   if( debug ) cat.debug( "Getting string value for " + code1 + " in item-list " + name +
		   			   " in language " + lang + ", filtered by " + code2 );

		   //first try and find match with code
		   String code  = "code2_" + code2 + SEPARATOR + code1;
		   String text = (String) map.get( code );
		   if( text != null && text.length()>0 ) {
	    	  //text found - return the value got from the cmsMap
	    	  return text;
		   }

  		   //then try code2 only
		   code  = "code2_" + code2 + SEPARATOR;
		   text = (String) map.get( code );
		   if( text != null ) {
	    	  //text found - return the value got from the cmsMap
	    	  return text;
		   }

		   //we have failed to match the code with anything sensible
	       return "";
        }
        catch( Throwable e )
        {
        	cat.error( "Error getting string value for " + code1 + " from item-list " + name + " in language " +
         	            lang + ": " + e.getMessage() );
        	cat.debug( e.getMessage(), e );
        	return "";
        }
    }


   /**
    * Get the item list as a DOM node object
    *
    * @param  name  The name of the data list.
    * @return  The item list in DOM node form.
    */
    public static Node getItemList( String lang, String name )
    {
      try
      {
      	Map map = findItemList( lang, name );

		Document doc = DOMUtilities.newDocument();
		Element root = doc.createElement( "ItemList" );
		root.setAttribute( "name", name );
		root.setAttribute( "language", lang );
		doc.appendChild( root );

	    //Create a set of the codes that also appear with a code2
	    HashSet havecode2 = new HashSet();
	    Iterator scanner = map.keySet().iterator();
	    while(scanner.hasNext()) {
	    	String code = (String)scanner.next();
	    	if(code.startsWith("code2_")) {
				//extract code
				int index = code.indexOf( SEPARATOR, 7 );
				code = code.substring( index+SEPARATOR_LENGTH );
				havecode2.add(code);
	    	}
	    }

	    Iterator codes = map.keySet().iterator();
	    while( codes.hasNext() )
	    {
			String code = (String) codes.next();
			String text = (String) map.get( code );

			if(code.startsWith("code2_")) {
				Element item = doc.createElement("Item");

				//extract code2
				int index = code.indexOf( SEPARATOR, 7 );
				String code2 = code.substring( 6, index );
				item.setAttribute("code2", code2);

				//extract code (if present)
				String code1 = code.substring( index+SEPARATOR_LENGTH );
				if(code1 != null && code1.length()>0)
					item.setAttribute("code", code1);

				//append it to root
				root.appendChild(item);

				//add text value
				item.appendChild(doc.createTextNode(text));
				continue;
			}

		 	if(havecode2.contains(code)) continue;
			//add item
			Element item = doc.createElement("Item");
			item.setAttribute("code", code);
			root.appendChild(item);

			//add text value
			item.appendChild(doc.createTextNode(text));
				}

    	return root;
      }
      catch( Throwable e )
      {
      	cat.error( "Error creating item-list document from item-list " + name + " in language " +
       	            lang + ": " + e.getMessage() );
      	cat.debug( e.getMessage(), e );
      	return null;
      }
    }


 /**
  * This method outputs javascript to filter one select list dependent on another.
  * For every code of the code2 list an array of the code1 items carrying that
  * code2 is written, together with a function that fills the code1 select box
  * from the array matching the value selected in the code2 select box.
  *
  * @param  language  The language of the item lists.
  * @param  code1ListName  The name of the item list that is filtered.
  * @param  code2ListName  The name of the item list that is filtered by.
  * @param  selected  The currently selected value.
  * @return  JavaScript for the filtering.
  */

	public static String writeDynamicSelectBoxJS ( String language, String code1ListName, String code2ListName, String selected )
	{
	  return writeJSFilterArrays(language, code1ListName, code2ListName) +
             writeFilterByCode2( code1ListName, selected );
	}


  protected static String getLanguageForItemlist( String name )
  {
	  return (String)languages.get( name.toUpperCase() );
  }
  /**
   * Private Method - Used to output the List of JavaScript arrays that are used in
   * building the options of the selectbox.
   *
   * @param language  The language of the item lists.
   * @param code1ListName  The name of the item list that is filtered.
   * @param code2ListName  The name of the item list that is filtered by.
   * @return JavaScript Arrays
   *
   */
  private static String writeJSFilterArrays( String language, String code1ListName, String code2ListName )
  {
	if(code1ListName == null || code1ListName.equals("")) return "";
	if(code2ListName == null || code2ListName.equals("")) return "";

	if(language == null || language.equals("")) language = defaultLang;

    StringBuffer sb = new StringBuffer();

    sb.append( "<script language=\"javascript\">\n" );

    //find the two lists

    Map code2ItemListMap, code1ItemListMap;
    try {
      //get list used to populate second select box
      code2ItemListMap = findItemList( language, code2ListName );

      //get list used to populate first select box
      code1ItemListMap = findItemList( language, code1ListName );
    } catch( Throwable e ) {
      cat.error( "Error generating the filter arrays of item-list " + code1ListName + " in language " +
                 language + ": " + e.getMessage() );
      cat.debug( e.getMessage(), e );
      return "";
    }


    if (code2ItemListMap != null && !code2ItemListMap.isEmpty() ) {
		Set code2List = code2ItemListMap.keySet();
		Iterator code2ListIterator = code2List.iterator();

		String code2 = "";
		String code1 = "";
		String text1 = "";
		String currentCode2 = "";
		boolean firstOne = true;
		while (code2ListIterator.hasNext())
		{

			code2 = (String) code2ListIterator.next();
			  //skip blank codes
			if (code2 == null || code2.equals("")){
				continue;
			}

			//define array
			if (code1ItemListMap != null && !code1ItemListMap.isEmpty() ) {


				sb.append("\n var "+code2+"_"+code1ListName);
				sb.append( " = new Array(" );

				//build array for this code2
				Set code1List = code1ItemListMap.keySet();
				Iterator code1ListIterator = code1List.iterator();

				code1 = "";
				text1 = "";
				currentCode2 = "";
				firstOne = true;

				while( code1ListIterator.hasNext() )
				{


					code1 = (String) code1ListIterator.next();
					text1 = (String) code1ItemListMap.get( code1 );

				  	if(debug){
						cat.debug( "code1 : " + code1 + "" );
						cat.debug( "text1 : " + text1 + "" );
                  	}

				  	//skip the option if the selectedValue doesn't match the one we are building for.
				  	if(code1.startsWith("code2_")) {
				      int index = code1.indexOf( SEPARATOR, 7 );
					  currentCode2 = code1.substring( 6, index );
					  code1 = code1.substring( index+SEPARATOR_LENGTH );
					  if(debug){
					     cat.debug( "currentCode2 : " + currentCode2 + "" );
                      }
					  if (code2.equalsIgnoreCase(currentCode2)) {
						  if( !firstOne ) sb.append(", ");
						  firstOne = false;
						  sb.append( "new Option( '"+text1.replace("\\", "\\\\").replace("'", "\\'")+"', ");
						  sb.append( "'"+code1+"')");
					  }
				   }
				}

				//blank array
				if (firstOne) {
                    if(debug){
					    cat.debug( "This array was empty" );
                    }
					sb.append( "new Option( '','---------')" );
				}

				sb.append( ");" );
			} else {
                if(debug){
			        cat.debug( "This array was empty 2 " );
                }
				sb.append( "\n var "+code2+"_"+code1ListName);
				sb.append( " = \"\";" );
			}

		}
    }

    sb.append( "</script>\n" );
    if(debug){
    	cat.debug(sb.toString());
    }
    return sb.toString();

  }

  /**
   * Private Method - This outputs the Java Script function that we will use in the onChange event
   * attribute of the top select box.
   *
   * @param selectBoxName  The name of our select box that we are updating
   * @param selected  The currently selected value.
   * @return JavaScript function to perform the filtering
   */
  private static String writeFilterByCode2( String selectBoxName, String selected )
  {

    StringBuffer sb = new StringBuffer();

    sb.append( "<script language=\"javascript\">\n" );
    sb.append(" <!-- ====================================================================================== -->\n");
    sb.append(" <!--  Function that filters the list of options by the selected value of another select box -->\n");
    sb.append(" <!--  ===================================================================================== -->\n");
    sb.append(" //@param selectBox1 js object for the selectBox that we wish to filter by \n");
    sb.append(" //@param selectBox2 js object for the selectBox that we wish to filter \n");

    sb.append(" <!-- \n");

    sb.append(" function filter"+selectBoxName+"ByCode2( selectBox1, selectBox2 )\n");
    sb.append(" {\n" );
     //if we have no selected value then no changes will happen.
    sb.append("  if ('' + selectBox1.options[selectBox1.selectedIndex].value == '') return false;\n");
    sb.append("  if ('' + selectBox1.options[selectBox1.selectedIndex].value == 'NP') return false;\n");
    sb.append("  if ('' + selectBox1.options[selectBox1.selectedIndex].value == 'undefined') return false;\n");


    //get our selected option from select box 1
    sb.append("  var selected = selectBox1.options[ selectBox1.selectedIndex ].value;\n");

    sb.append("  // if the selected value is not one of our arrays then we leave the selectbox as it is\n");
    sb.append("  var temp = eval( selected + '_' + '"+selectBoxName+"' );\n");
    sb.append("  if( ( temp == 'undefined' ) || ( temp  == null ) ) return false;\n");

    sb.append("  // We then determine which array we should assign to the second selectBox, and we assign it\n");
    sb.append("  var thearray = eval( selected + '_' + '"+selectBoxName+"' );\n");
    sb.append("  selectBox2.options.length = 0;\n");
    sb.append("  selectBox2.options.length = thearray.length;\n");

    //we then modify the second selectbox to contain the array options that we need.
    sb.append("  for(x=0; x < thearray.length; x++)");
    sb.append("  {"); //start loop
    sb.append("   selectBox2.options[x] = thearray[x];");
    //work out if we getting a selected value.
    if (selected != null && !selected.equals("")){
        sb.append("   if( selectBox2.options[x].value == '"+selected+"' ){selectBox2.options[x].selected = true;} ");
    }
    sb.append("  }"); //end loop
    sb.append(" }\n"); //end function

    sb.append(" --> \n");
    sb.append( "</script>\n" );
    return sb.toString();

  }
	/**
	 * Sorting module using quicksort algorithm, sorts the [code, text] pairs by text
	 * @param names the [code, text] pairs
	 * @param low the first index to sort
	 * @param high the last index to sort
	 */
	public static String[][] quickSort(String[][] names, int low, int high)
	{
		  String pivotItem = names[(low + high)/2][1];
		  String tmpName = "";
		  String tmpCode = "";
		  int i = low;
		  int j = high;
		  while (true) // Divide the array into two partitions
		  {
			while (names[i][1].compareTo(pivotItem) < 0) { i++; }

			while (names[j][1].compareTo(pivotItem) > 0) { j=j-1; }

			if (i <= j) {
				tmpName = names[i][1];
				tmpCode = names[i][0];

				names[i][1] = names[j][1];
				names[i][0] = names[j][0];

				names[j][1] = tmpName;
				names[j][0] = tmpCode;

				i++;
				j=j-1;
			}

			if (i > j) break;
		  }
		  if (low < j) { quickSort(names, low, j); }		// Check the size of the sub-arrays
		  if (i < high) { quickSort(names, i, high); }
	  	return names;
	}
}
