/*
 * Holds localised text items, text directions and character replacement tables read from XML
 * documents, and serves them through static lookups. Each table exists twice: a loading map that
 * parsing fills and a published map that the lookups read. load() starts every loading map empty,
 * calls super.load(), then publishes the loading maps. loadDocument() with all false copies the
 * published maps, merges one document into the copies and publishes them. In both cases a
 * published map is replaced by reference, never changed in place.
 */
package com.melsania.struts.cms;

import com.melsania.utils.DOMUtilities;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class LanguageBean extends BeanBase
{
    private static final Logger cat = Logger.getLogger(LanguageBean.class);

    private static final boolean debug = cat.isDebugEnabled();

    /**
     * Language used by the text lookups whenever the requested one is empty or not in languages.
     */
    protected static String defaultLang = "en";

    private static Set languages;

    /**
     * Keys are the trimmed lower-case language, an underscore and the TextItem Name, for example
     * "en_Title"; values are the element text.
     */
    public static volatile HashMap textitems;
    
    private static volatile HashMap foreignAscii;
    
    private static volatile HashMap foreignChar;
    
    private static volatile HashMap directions;
    
    private static Set loadingLanguages;
    
    public static volatile HashMap loadingTextitems;
    
    private static volatile HashMap loadingForeignAscii;
    
    private static volatile HashMap loadingForeignChar;
    
    private static volatile HashMap loadingDirections;

    protected void load()
    {
        try
        {
            loadingTextitems = new HashMap();
            loadingDirections = new HashMap();
            loadingLanguages = new HashSet();

            loadingForeignAscii = new HashMap();
            loadingForeignChar = new HashMap();

            super.load();

            // If super.load() throws, these assignments are skipped, so the catch below logs the
            // error and the published maps keep their earlier contents.
            textitems = loadingTextitems;
            directions = loadingDirections;
            languages = loadingLanguages;
            foreignAscii = loadingForeignAscii;
            foreignChar = loadingForeignChar;
        }
        catch(Exception e)
        {
            if(debug)
                cat.debug(e.getMessage(), e);

            cat.error("Error reading data-lists from folder: " + getRootFolder() + " : " + e.getMessage());
        }
    }

    protected void loadDocument(Document doc,
                                boolean all)
    {
        // With all false the document is merged into copies of the published maps: earlier items
        // are kept and a key repeated here overwrites its old value. With all true, parse writes
        // straight into the current loading maps.
        if(all == false)
        {
            loadingTextitems = new HashMap();
            loadingTextitems.putAll(textitems);

            loadingDirections = new HashMap();
            loadingDirections.putAll(directions);

            loadingLanguages = new HashSet();
            loadingLanguages.addAll(languages);

            loadingForeignAscii = new HashMap();
            loadingForeignAscii.putAll(foreignAscii);

            loadingForeignChar = new HashMap();
            loadingForeignChar.putAll(foreignChar);
        }

        parse(doc.getDocumentElement());

        if(all == false)
        {
            textitems = loadingTextitems;
            directions = loadingDirections;
            languages = loadingLanguages;

            foreignAscii = loadingForeignAscii;
            foreignChar = loadingForeignChar;
        }  
    }

    private void parse(Element config)
    {
        // Only these two root names are read; a document with any other root adds nothing.
        String local = DOMUtilities.getLocalName(config);

        if((local != null) && local.equals("IBE_Items"))
        {
            // The code is trimmed and lower-cased so keys and direction entries match the form the
            // lookups use.
            String lang = config.getAttribute("Language").trim().toLowerCase();

            loadingLanguages.add(lang);

            Element[] textItems = DOMUtilities.getChildElements(config, "TextItem");

            for(int j = 0; textItems != null && j < textItems.length; j++)
            {
                String name = textItems[j].getAttribute("Name");

                String key = lang + '_' + name;

                String value = DOMUtilities.getTextContent(textItems[j]);
                
                if(debug && loadingTextitems.containsKey(key))
                {
                    StringBuffer buf = new StringBuffer();
                    
                    buf.append("Multiple values for language item '");
                    buf.append(name);
                    buf.append("' exists for language '");
                    buf.append(lang);
                    buf.append("': \"");
                    buf.append(loadingTextitems.get(key));
                    buf.append("\" and \"");
                    buf.append(value);
                    buf.append("\".");
                    
                    cat.debug(buf.toString());
                }

                // A repeated key is only reported at debug level; the later value replaces the
                // earlier one.
                loadingTextitems.put(key, value);
            }

            String direction = config.getAttribute("Direction");

            // Under the DOM API getAttribute gives an empty string for a missing attribute, so an
            // absent Direction also defaults to "ltr".
            if(direction == null || direction.length() == 0)
                direction = "ltr";

            loadingDirections.put(lang, direction.trim().toLowerCase());
        }
        else if ((local != null) && local.equals("ForeignAsciiMapping"))
        {
            Element[] ForeignAscii = DOMUtilities.getChildElements(config, "ForeignAscii");

            // Each ForeignAscii element fills both tables: ForeignAscii maps to EnglishAscii, and
            // ForeignChar maps to EnglishChar.
            for(int j = 0; j < ForeignAscii.length; j++)
            {
                loadingForeignAscii.put(ForeignAscii[j].getAttribute("ForeignAscii"),
                                       ForeignAscii[j].getAttribute("EnglishAscii"));

                loadingForeignChar.put(ForeignAscii[j].getAttribute("ForeignChar"),
                                       ForeignAscii[j].getAttribute("EnglishChar"));
            }
        }
    }
    
    public static String filterForeignAscii(String input)
    {
        if(input == null)
        {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        
        // Each single-character string found in foreignChar is replaced by its trimmed mapping,
        // and anything else is copied. For example, with a mapping from "é" to "e", "café" becomes
        // "cafe". Keys longer than one character never match.
        for(int i = 0; i < input.length(); i++)
        {
            String current = input.substring(i, i + 1);
            
            if(debug)
            {
                StringBuffer buf = new StringBuffer();
                
                buf.append("Processing character: '");
                buf.append(current);
                buf.append("' at position: ");
                buf.append(Integer.toString(i));
                
                cat.debug(buf.toString());
            }
            
                
            if(foreignChar.containsKey(current))
            {
               String equiv = (String) foreignChar.get(current);
               
               if(debug)
               {
                   StringBuffer buf = new StringBuffer();
                   
                   buf.append("Replacing character '");
                   buf.append(current);
                   buf.append("' with '");
                   buf.append(equiv);
                   buf.append("'");
                   
                   cat.debug(buf.toString());
               }
               
               sb.append(equiv.trim());
            }
            else
            {
                sb.append(current);
            }
        }
               
        return sb.toString();
    }
    

    public static String getLanguageDirection(String language)
    {
        // An empty code or an unknown or empty entry gives "ltr"; otherwise the code is trimmed
        // and lower-cased before lookup.
        if(language == null || language.length() <= 0)
        {
        	cat.debug("defaulting to ltr language");
            return "ltr";
        }

        String direction = (String)directions.get(language.trim().toLowerCase());

        if(direction == null || direction.equals(""))
            direction = "ltr";

        return direction;
    }

    public static String getTextItem(String lang, String item)
    {
        String value;

        if(item == null || item.length() == 0)
            return "";
            
        // isSupportedLanguage matches lang exactly while stored codes are lower-case, so a request
        // for "EN" falls back to defaultLang.
        if(lang == null || lang.length() == 0 || isSupportedLanguage(lang) == false)
        {
            if(debug)
                cat.debug("TextItem request language:" + lang + " does not exist, using default:" + defaultLang);

            lang = defaultLang;
        }

        try
        {
            lang = lang.trim().toLowerCase();
            value = (String)textitems.get(lang + "_" + item);

            if(value != null)
                return value;

            // For example, a missing "Title" gives "-Title-"; an exception during lookup instead
            // returns the bare item.
            return '-' + item + '-';
        }
        catch(Exception e)
        {
            cat.error("Error retrieving text item " + item + " in language " + lang +": " + e.getMessage());

            if(debug)
                cat.debug(e.getMessage(), e);

            return item;
        }
    }

    public static String getTextParam(String lang, String item)
    {
        if(item == null || item.length() == 0)
            return "";

        if(lang == null || lang.length() == 0 || isSupportedLanguage(lang) == false)
        {
            cat.debug("TextParam request language:" + lang + " does not exist, using default:" + defaultLang);

            lang = defaultLang;
        }

        try
        {
            lang = lang.trim().toLowerCase();
            String value = (String)textitems.get(lang + '_' + item);
            
            // Unlike getTextItem, a missing key returns the item itself, so a parameter that is
            // not a text-item name passes through literally.
            if(value == null)
                return item;

            return value;
        }
        catch(Exception e)
        {
            return item;
        }
    }
    
    public static String getTextContent(Node node)
    {
        return DOMUtilities.getTextContent(node);
    } 

    public static String getTextItem(String lang, NodeList list)
    {
        if(list == null || list.getLength() == 0)
            return "Unknown error.";

        // Only the first node is used, and its trimmed text is the text-item key.
        Node error = list.item(0);

        if (error instanceof Element == false)
            return "Unknown error.";

        String key = getTextContent(error).trim();

        String value = getTextItem(lang, key);

        Vector params = new Vector();

        NodeList nodes = error.getChildNodes();

        // Each non-empty child element supplies one parameter in document order and is passed
        // through getTextParam, so it is translated when it names a text item and used verbatim
        // otherwise.
        for(int i = 0; i < nodes.getLength(); i++)
        {
           Node curr = nodes.item(i);

           if((curr instanceof Element) == false)
               continue;

           String param = getTextContent(curr).trim();

           if(param == null || param.length() <= 0)
               continue;

           params.add(param);
        }

        int length = params.size();

        if(length == 0)
            return value;

        Object[] args = new Object[length];

        for(int i = 0; i < length; i++)
        {
            args[i] = getTextParam(lang, (String)params.elementAt(i));
        }

        // Fills {0}, {1} and so on by position. For example, "Field {0} is required" with one
        // child "Email" and no "en_Email" item gives "Field Email is required". MessageFormat also
        // treats single quotes in the value as quoting.
        return MessageFormat.format(value, args);
    }

    public static String getTextItemLLP(String currentLanguage, String itemName)
    {
        //The name is split on '_'. The first two parts are kept as they are, every
        //later part is replaced by 'x' in the looked-up name and collected in vars.
        int count = -1;

        // For "a_b_c_d" the loop builds "a_b_x_" and collects "c" at index 0; after it, "d" goes
        // to index 1 and the name becomes "a_b_x_x".
        String tmp = itemName;

        String newItemName = "";

        Vector vars = new Vector();

        while(tmp.indexOf('_') > -1)
        {
            if(count > 0)
            {
                newItemName += "x_";

                //Remove the 0 based / 1 based discrepancy.
                vars.add(count - 1, tmp.substring(0, tmp.indexOf('_')));
            }
            else
            {
                newItemName += tmp.substring(0, tmp.indexOf('_')) + '_';
            }

            tmp = tmp.substring(tmp.indexOf('_') + 1);

            count++;
        }

        // itemName needs at least two '_'; with fewer, count is below 1 here and the negative
        // index makes vars.add throw.
        vars.add(count - 1, tmp);
        newItemName += "x";

        // A missing item comes back as "-a_b_x_x-", which has no '*' and passes through the loop
        // unchanged.
        String retval = getTextItem(currentLanguage, newItemName);

        count = 0;

        String replRetval = "";

        //Each * in the text item is replaced by the next collected part.
        while(retval.indexOf('*') > -1)
        {
            // The text may hold no more '*' than collected parts, since vars.get throws past the
            // end. For "a_b_c_d", a value "* and *" gives "c and d".
            replRetval += retval.substring(0, retval.indexOf('*'));
            replRetval += (String)vars.get(count);
            count++;
            retval = retval.substring(retval.indexOf('*') + 1);
        }

        replRetval += retval;
        return replRetval;
    }

    public static boolean isSupportedLanguage(String lang)
    {
        if(lang == null || lang.length() == 0)
            return false;
            
        return languages.contains(lang);
    }
}
