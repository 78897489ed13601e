/*
 * Builds a page element entirely from a text resource. The constructor reads the resource into
 * addOnData, turns its Properties section into typed defaults, and stores those and any caller
 * overrides in addOnProperties. Every section lookup rescans addOnData and treats lines ending in
 * a colon as labels. convertToString and convertStringToType give each supported value type a text
 * form; that form is used for declared defaults, for converting overrides and for the property
 * block written when publishing. Publishing expands the Body and UniqueHead sections with
 * replaceVariables against a composite property set whose prefixed sub-sets resolve links, image
 * sizes and element bounds, while the Dialog and PropertyTab sections drive the property editors.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.RelativePathHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.Importer;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.media.MediaPlayer;
import com.yahoo.sitebuilder.media.QuickTimePlayer;
import com.yahoo.sitebuilder.media.RealMediaPlayer;
import com.yahoo.sitebuilder.media.WindowMediaPlayer;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.properties.ReadOnlyPropertyException;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.AssetHREF;
import com.yahoo.sitebuilder.site.ExternalAsset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.LocalAsset;
import com.yahoo.sitebuilder.site.RelativePathAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * An element defined by an .addon resource file instead of code.<P>
 * 
 * The .addon file contains a series of sections with labels of the form "SectionName:".
 * <UL>
 * <LI>Properties: lines of the form name = (type) default value.  The type is one of:</LI>
 * <OL>
 * <LI>int</LI>
 * <LI>asset</LI>
 * <LI>boolean</LI>
 * <LI>string</LI>
 * <LI>color</LI>
 * <LI>link</LI>
 * <LI>collection</LI>
 * </OL>
 * <LI>Dialog: an XMLLayout description of the general properties tab.</LI>
 * <LI>PropertyTab{$title}: XMLLayout descriptions of additional properties tabs.</LI>
 * <LI>Body: published in place of the element, after {$...} variable substitution.</LI>
 * <LI>UniqueHead: published once in the head of the page.</LI>
 * <LI>Assets: logical asset paths mapped to the URLs of their contents; missing assets are copied into the site.</LI>
 * </UL>
 */

public class AddOnElement extends Element
{

  /**
   * Label of the section holding the XMLLayout for the general tab; a non-blank Dialog section is
   * what lets createGeneralTab return a tab and makes isModifiable true.
   */
  public static final String DIALOG_SECTION = "Dialog";
 
  /**
   * Sections whose label starts with this text become extra tabs; the rest of the label before the
   * colon, such as {$tab.key} in "PropertyTab{$tab.key}:", is kept as the tab title.
   */
  public static final String PROPERTY_TAB_SECTION_PREFIX = "PropertyTab";

  /**
   * Set by publish to "true" or "false" from context.isLocal() before the body is expanded, so a
   * template can branch with {$if publish.local == "true"} ... {$end if}.
   */
  public static final String PUBLISH_LOCAL_KEY = "publish.local";
  
  /**
   * Resource URL given to the constructor, which rejects any that does not start with "resource:";
   * it names the element type, is reused by clone to rebuild the element, and is published as the
   * "addOn" property.
   */
  protected String addOnURL;
  
  /**
   * Whole text of the resource, read once in the constructor; getAddOnFileSections and
   * getAddOnFileSectionsWithPrefix parse it anew on each call.
   */
  private String addOnData;

  /** property bag for add on properties, used with xml (Dialog, etc.) section. */
  protected Map<String, Object> addOnProperties;
  
  /**
   * Created lazily by getAddOnPropertySet from addOnProperties and then cached; it is the base set
   * of every composite property set built here.
   */
  private PropertySet addOnPropertySet;
  
  /**
   * Cache for getElementType, computed on first call from addOnURL.
   */
  private String elementType;
  
  /**
   * Create an AddOnElement based on the contents of an addon file whose name is specified in a resource.
   * @param url is the resource URL of the .addon file to read properties and data from.
   */
  public AddOnElement(String url) 
  { this (url,null);
  }

  /**
   * Create an AddOnElement based on the contents of an addon file whose name is specified in a resource.
   * @param url is the resource URL of the .addon file to read properties and data from.
   * @param properties are initial property values overriding the defaults, may be null.
   */
  public AddOnElement(String url, Map<String,? extends Object> properties) 
  {   
    setWidthSizable(false);
    setHeightSizable(false);
    // Only IOException is caught below; the IllegalArgumentExceptions for a wrong scheme, a
    // missing resource or a malformed Properties entry propagate out of the constructor.
    try
    {
      // Only the resource scheme is handled; any other URL is rejected before anything is read.
      if (!url.startsWith("resource:"))
      {
        throw new IllegalArgumentException("don't know how to handle: "+url);
      }

      
      this.addOnURL = url;
      InputStream in = Util.loadURL(url);
      if (in == null)
      {
        throw new IllegalArgumentException("AddOnElement: "+url+" was not found");
      }
      // The reader uses the platform default charset, and the text is kept for all later section
      // lookups.
      this.addOnData = Util.readFully(new InputStreamReader(in));
      
      String propertiesSection = getAddOnFileSection("Properties");
      // A missing Properties section is read as empty text, giving an empty defaults map;
      // otherwise each "name = (type) value" entry becomes a typed object, or the type's Class
      // when the value does not convert.
      Map<String,Object> defaultProperties = processProperties(Util.loadProperties(new ByteArrayInputStream((propertiesSection != null ? propertiesSection : "").getBytes())));
      // Defaults go in first so the caller's overrides below replace them; Class placeholders are
      // written as well, and convertToString turns such a value into empty text.
      putAll(getCompositePropertySet(),defaultProperties);

      if (properties != null)
      {
        // Overrides for keys with no declared default are still stored, because the target type
        // then falls back to String and no conversion is attempted.
        for (Iterator<? extends Map.Entry<String,? extends Object>> i = properties.entrySet().iterator(); i.hasNext();)
        {
          Map.Entry<String,?> e = i.next();
          
          Object value = e.getValue();
          Object defaultValue = defaultProperties.get(e.getKey());
          // Target type for an override: String when no default is declared, the placeholder class
          // when the default failed to convert, otherwise the default value's runtime class. For
          // "count = (int) 5" the type is Integer, so an override "7" becomes Integer 7.
          Class defaultClass;
          if (defaultValue == null)
          {
            defaultClass = String.class;
          }
          else if (defaultValue instanceof Class)
          {
            defaultClass = (Class)defaultValue;
          }
          else
          {
            defaultClass = defaultValue.getClass();
          }

          // Conversion runs only on a type mismatch; an Integer override for an Integer default is
          // stored as given.
          if ((value != null) && (defaultValue != null) && (!defaultClass.isAssignableFrom(value.getClass())))
          {
            value = convertStringToType(e.getKey(), value.toString(), defaultClass);
            
          }

          // A failed conversion returns null outside debug mode, and the default set above then
          // stays in effect.
          if (value != null)
          {
            getCompositePropertySet().setProperty(e.getKey(), value);
          }
          
        }
      }

      // Class placeholders are needed only while picking override types, so they are cleared from
      // this local defaults map afterwards.
      for (Iterator<Map.Entry<String,Object>> i = defaultProperties.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry<String,Object> e = i.next();
        if (e.getValue() instanceof Class)
        {
          e.setValue(null);
        }
      }
      
      // Page effects keep their existing label; other elements are labelled with their display
      // name.
      if (!isPageEffect())
      {
        setLabel(getDisplayName());
      }
      
    }
    catch (IOException e)
    { Util.reportException(e);
    }
  }

  /**
   * Text form for property values, mostly readable back by convertStringToType. A null value or a
   * Class placeholder gives "", a Date gives its millisecond time, and a Link gives
   * "Link[href,target]" with an empty target when it has none, matching the pattern
   * convertStringToType parses.
   */
  public static String convertToString(Object o)
  {
    if (o == null)
    {
      return "";
    }
    if (o instanceof Color)
    {
      return Util.hexSix((Color)o);
    }
    else if (o instanceof RelativePathAsset)
    {
      return ((RelativePathAsset)o).getRelativePath();
    }
    else if (o instanceof ExternalAsset)
    {
      return ((ExternalAsset)o).getDescriptor();
    }
    else if (o instanceof Link)
    {
      Link link = (Link)o;
      return "Link["+link.getHREF().getLinkString(null)+","+(link.getTarget() != null ? link.getTarget() : "")+"]";
    }
    else if (o instanceof HREF)
    {
      return ((HREF)o).getLinkString(null);
    }
    else if (o instanceof Date)
    {
      return String.valueOf(((Date)o).getTime());
    }
    else if (o instanceof MediaPlayer)
    {
      return o.toString();
    }
    else if (o instanceof Collection)
    {
      // Collections are written as "class [{elementClass}value,...]"; a list holding Integer 3 and
      // String "a" gives "java.util.ArrayList [{java.lang.Integer}3,{java.lang.String}a]".
      StringBuffer buffer = new StringBuffer();
      buffer.append(o.getClass().getName() + " ");
      buffer.append("[");
      for (Iterator i = ((Collection)o).iterator(); i.hasNext();)
      {
        Object obj = i.next();
        buffer.append("{"+obj.getClass().getName() + "}" +convertToString(obj));
        buffer.append(",");
      }
      // Drops the trailing comma; for an empty collection it removes the "[" instead, giving
      // "java.util.ArrayList ]", which convertStringToType reads back as an empty ArrayList
      // because no "[" is found.
      buffer.deleteCharAt(buffer.length() - 1);
      buffer.append("]");
      return buffer.toString();
    }
    else if (o instanceof Class)
    {
      return "";
    }
    return String.valueOf(o);
    
  }
  
  /**
   * Parses raw into an instance of type, the counterpart of convertToString. Numeric text that
   * fails to parse is caught at the end and yields null, or InvalidPropertyValueException in debug
   * mode; other failures are handled per type below.
   */
  public static Object convertStringToType(String key, String raw, Class type)
  {
    try
    {
      // A null raw is returned as null for every type, and String needs no conversion.
      if ((raw == null) || (type == String.class))
      {
        return raw;
      }
      else if ((type == boolean.class) || (type == Boolean.class))
      {
        return Util.parseBooleanProperty(key, raw) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if ((type == char.class) || (type == Character.class))
      {
        // A character must be exactly one character after trimming: " x " gives 'x', while "xy"
        // gives null outside debug mode.
        raw = raw.trim();
        if (raw.length() == 1)
        {
          return new Character(raw.charAt(0));
        }
        else if (Util.isDebugMode())
        {
          throw new InvalidPropertyValueException(key, raw);
        }
        else
        {
          return null;
        }
      }
      else if ((type == byte.class) || (type == Byte.class))
      {
        return Byte.valueOf(raw);
      }
      else if ((type == short.class) || (type == Short.class))
      {
        return Short.valueOf(raw);
      }
      else if ((type == int.class) || (type == Integer.class))
      {
        return Integer.valueOf(raw);
      }
      else if ((type == long.class) || (type == Long.class))
      {
        return Long.valueOf(raw);
      }
      else if ((type == float.class) || (type == Float.class))
      {
        return Float.valueOf(raw);
      }
      else if ((type == double.class) || (type == Double.class))
      {
        return Double.valueOf(raw);
      }
      else if (type == Color.class)
      {
        //
        // Color may be given as "r,g,b,alpha"
        //
        if (raw.indexOf(",") != -1)
        {
          // The comma form is read as red, green, blue and alpha integers, so "255,0,0,128" gives
          // a half-transparent red; a non-numeric part gives Color.BLUE.
          String[] rgb = raw.split(",");
          try
          {
            Color color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), Integer.parseInt(rgb[3]));
            return color;
          }catch (NumberFormatException ex)
          {
            ex.printStackTrace();
            return Color.BLUE;
          }
        }
        else
        {
          // Any other text goes to Util.parseColor, again with Color.BLUE as the fallback.
          return Util.parseColor(raw, Color.BLUE);
        }
      }
      else if (type == Link.class)
      {
        if ((raw == null) || (raw.length() == 0))
        {
          return null;
        }
        else
        {
          // "Link[page.html,_blank]" yields an HREF built from "page.html" with no context and the
          // target "_blank"; text not in this form gives null, or an exception in debug mode.
          Matcher m = Pattern.compile("Link\\[([^,]*),([^\\]]*)\\]").matcher(raw);
          
          if (m.matches())
          {
            return new Link(Importer.createHREF(null, m.group(1)), m.group(2));
          }
          else
          {
            if (Util.isDebugMode())
            {
              throw new InvalidPropertyValueException(key,raw);
            }
            else
            {
              return null;
            }
          }
        }
      }
      else if (type == HREF.class)
      {
        if ((raw == null) || (raw.length() == 0))
        {
          return null;
        }
        else
        { // no context is available here.
          return Importer.createHREF(null, raw);
        }
      }
      else if (Asset.class.isAssignableFrom(type))
      {
        // Assets need an active site; without one, or with empty text, the result is null.
        Site site = Site.getActiveSite();
        if ((raw == null) || (raw.length() == 0) || (site == null))
        {
          return null;
        }
        else
        {
          // Prefix "/" to raw if necessary to retrieve asset correctly
          if (!raw.startsWith("/"))
          {
            // Site paths start with "/", so "images/a.gif" is looked up as "/images/a.gif".
            raw = "/" +raw;
          }
          
          Asset asset = site.getAsset(raw);

          if (asset != null)
          {
            return asset;
          }
          else
          {
            // no asset in the site at this path, fall back to an external asset.
            ExternalAsset result = new ExternalAsset(Site.getActiveSite(), raw.substring(1));
            // The fallback ExternalAsset uses the path without its leading slash and is returned
            // only when the requested type accepts an ExternalAsset, as Asset itself does.
            if (type.isInstance(result))
            {
              return result;
            }
            else
            {
              return null;
            }
          }
        }
      }
      else if (type == Date.class)
      {
        // Dates are stored as milliseconds; non-numeric text lands in the NumberFormatException
        // handler.
        return new Date(Long.parseLong(raw));
      }
      else if (type == MediaPlayer.class || type == RealMediaPlayer.class || type == WindowMediaPlayer.class || type == QuickTimePlayer.class)
      {
        if ((raw == null) || (raw.length() == 0))
        {
          return null;
        }
        else
        {
          try
          {
            // The text is a class name whose public static no-argument getInstance method supplies
            // the player; any reflection failure is reported and gives null.
            Class clazz = Class.forName(raw);
            Method method = clazz.getMethod("getInstance", new Class[] {});
            MediaPlayer result = (MediaPlayer)method.invoke(null, new Object[] {});
            return result;
          }
          catch (Exception ex)
          {
            Util.reportException(ex);
            return null;
          }
        }
      }
      else if (Collection.class.isAssignableFrom(type))
      {
        Collection result;
        if ((raw == null) || (raw.length() == 0))
        {
          return new ArrayList();
        }
        else
        { 
          // Text without "[" gives an empty ArrayList, which covers the empty-collection form that
          // convertToString writes.
          int index = raw.indexOf("[");
          if (index == -1)
          {
            return new ArrayList();
          }
          String collectionClass = raw.substring(0, index).trim();
          // Keeps what lies between the first "[" and the last character, which is taken to be the
          // closing "]".
          raw = raw.substring(index + 1, raw.length() - 1);
          result = new ArrayList();
          try
          {
            Class c = Class.forName(collectionClass.trim());
            // The named collection class is created through its no-argument constructor; if that
            // fails the error is reported and the ArrayList made above is used instead.
            result = (Collection)c.newInstance();
          }
          catch (Exception e)
          {
            Util.reportException(e);
          }
         
          StringTokenizer st = new StringTokenizer(raw, ",");
          while (st.hasMoreTokens())
          {
            String str = st.nextToken();
            // A token such as "{java.lang.Integer}3" splits into the class name between the
            // leading brace and "}" and the value after it, which is converted recursively under
            // the same key.
            String clazz = str.substring(1, str.indexOf("}"));
            String value = str.substring(str.indexOf("}") + 1 );
             
            try
            {
              Object entry = convertStringToType(key,value,Class.forName(clazz));
              // Entries that convert to null are dropped, and unknown element classes or invalid
              // values are reported and skipped rather than failing the whole collection.
              if (entry != null)
              {
                result.add(entry);   
              }
            }
            catch (ClassNotFoundException ex)
            {
              Util.reportException(ex);
            } catch (InvalidPropertyValueException ex)
            {
              ex.printStackTrace();
            }
          }
          return result;
        }
      }
      else
      {
        // Types not listed above are rejected with an exception instead of being turned into null.
        throw new RuntimeException("unsupported datatype: " + type);
      }
    }
    catch (NumberFormatException e)
    {
      if (Util.isDebugMode())
      {
        throw new InvalidPropertyValueException(key, raw);
      }
      else
      {
        return null;
      }
    }
 
    
  }
  
  /**
   * Matches a declared value "(type) default": "(int) 5" gives group 1 "int" and group 2 "5". Each
   * element has one instance, reset for each entry in processProperties.
   */
  Matcher typeMatcher = Pattern.compile("\\((\\w+)\\)\\s*(.*)").matcher("");
  /**
   * Converts raw Properties entries into typed defaults. Each value must start with a "(type)"
   * tag, and the seven tag names map to Integer, Asset, Boolean, String, Color, Link or
   * Collection; an untyped entry or an unknown tag throws IllegalArgumentException. A value that
   * converts to null, such as "(asset)" with no path or "(int) abc" outside debug mode, is stored
   * as its Class, so the constructor still knows the property's type.
   */
  private Map<String,Object> processProperties(Map<String,String> properties)
  {
    Map<String,Object> result = new HashMap<String,Object>();
     
    for (Iterator<Map.Entry<String,String>> i = properties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry<String,String> e = i.next();
      typeMatcher.reset(e.getValue());
      if (typeMatcher.matches())
      {
        String typeString = typeMatcher.group(1);
        Class type;
        if (typeString.equals("int"))
        {
          type = Integer.class;
        }
        else if (typeString.equals("asset"))
        {
          type = Asset.class;
        }
        else if (typeString.equals("boolean"))
        {
          type = Boolean.class;
        }
        else if (typeString.equals("string"))
        {
          type = String.class;
        }
        else if (typeString.equals("color"))
        {
          type = Color.class;
        }
        else if (typeString.equals("link"))
        {
          type = Link.class;
        }
        else if (typeString.equals("collection"))
        {
          type = Collection.class;
        }
        else
        {
          throw new IllegalArgumentException("unrecognized type: "+typeString);
        }
        
        Object value = convertStringToType(e.getKey(), typeMatcher.group(2), type);
        
        if (value == null)
        {
          value = type;
        }
        assert value != null;
        
        result.put(e.getKey(), value);
      }
      else
      {
        throw new IllegalArgumentException("no type defined for property "+e.getKey()+" ("+e.getValue()+")");
      }
    }
    
    return result;
  }

  
  /**
   * Derived from the resource name: "resource:/addons/photoGallery.addon" gives "PhotoGallery",
   * dropping the path and ".addon" and upper-casing the first letter.
   */
  @Override
  public String getElementType()
  {
    if (elementType == null)
    {
      elementType = addOnURL.substring(addOnURL.lastIndexOf("/")+1);
      if (elementType.endsWith(".addon"))
      {
        elementType = elementType.substring(0,elementType.length()-(".addon".length()));
      }
      elementType = Character.toUpperCase(elementType.charAt(0)) + elementType.substring(1);
    }
    
    return elementType;
  }
  
  /**
   * Copies every entry into dest through setProperty, including null values and Class
   * placeholders.
   */
  private static void putAll(PropertySet dest, Map<String,? extends Object> src)
  {
    for (Iterator<? extends Map.Entry<String,? extends Object>> i = src.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry<String,?> e = i.next();
      dest.setProperty(e.getKey(),e.getValue());
    }
  }
  
  public String getAddOnFileURL()
  {
    return addOnURL;
  }
  
  /**
   * Matches "X == Y" or "X != Y" with optional surrounding spaces; the left operand is one
   * non-blank token, while the right one may also be a quoted string containing spaces.
   */
  static Pattern booleanPattern = Pattern.compile("\\s*(\\S+)\\s*(==|!=)\\s*(\\S+|\".*\")\\s*");
  /**
   * Evaluates strings of the form "X {==|!=} Y".  Quoted operands are literals, other operands
   * are property names looked up in the property set.
   * 
   * @param condition to evaluate
   * @param propertySet context in which to evaluate condition.
   * @return result of evaluation.
   */
  public static boolean evaluateCondition(String condition, PropertySet propertySet)
  {
    Matcher booleanMatcher = booleanPattern.matcher(condition);
    booleanMatcher.reset(condition);
    
    if (booleanMatcher.matches())
    {
      Object value1 = booleanMatcher.group(1);
      String operator = booleanMatcher.group(2);
      Object value2 = booleanMatcher.group(3);
      
      // An operand starting with a double quote has its first and last characters removed as
      // delimiters; any other operand is a property name whose value may be null.
      if (((String)value1).charAt(0) == '"')
      {
        value1 = ((String)value1).substring(1,((String)value1).length()-1); // remove delimiters.
      }
      else
      {
        value1 = propertySet.getProperty((String)value1);
      }
      if (((String)value2).charAt(0) == '"')
      {
        value2 = ((String)value2).substring(1,((String)value2).length()-1); // remove delimiters.
      }
      else
      {
        value2 = propertySet.getProperty((String)value2);
      }

      boolean equal;
      // Values are compared by their toString forms, so a Boolean true property equals "true" and
      // Integer 5 equals "5". Two missing properties count as equal, and a missing one never
      // equals a present one.
      if (value1 == null)
      {
        equal = value2 == null;
      }
      else
      {
        equal = (value2 != null) && value1.toString().equals(value2.toString());
      }
      if (operator.equals("=="))
      {
        return equal;
      }
      else if (operator.equals("!="))
      {
        return !equal;
      }
      else
      {
        throw new IllegalArgumentException("don't know how to handle: '"+condition+"'");
      }
    }
    else
    {
      // Text that does not fit the pattern, such as a bare property name, is rejected rather than
      // treated as true or false.
      throw new IllegalArgumentException("don't know how to handle: '"+condition+"'");
    }
  }

  /**
   * Escapes each double quote with a backslash so the value can sit inside a double-quoted
   * JavaScript string; no other characters are changed.
   */
  private static String jsEncode(String var)
  {
    return Util.changestr("\"", var, "\\\"");
  }
  
  /**
   * Expands {$name} references and {$if X == Y}...{$else}...{$end if} blocks in raw. Each "{$"
   * pushes a fresh buffer that collects the name, and each "}" pops it, resolves it and appends
   * the result to the buffer beneath, so references nest: in {$url.{$image}} the inner value is
   * appended to the outer name before that name is looked up. state is 1 while output is
   * suppressed. ignoredIfs counts ifs opened inside a suppressed region, so their else and end if
   * are not taken for the active block's.
   */
  public static String replaceVariables(String raw, PropertySet propertySet)
  {
    int index = 0; // next unexamined position in raw.
    Stack buffers = new Stack();
    buffers.push(new StringBuffer());
    int length = raw.length();
    int state = 0;  // 1 while inside a false if.
    int ignoredIfs = 0; // counter for number of nested ifs currently being ignored.
    while (index < length)
    {
      // Whichever marker comes first decides the step: an opening "{$" or a closing "}".
      int nextStart = raw.indexOf("{$",index);
      int nextEnd = raw.indexOf("}",index);
      
      // Treat missing markers as lying at the end of raw (so that we can compare them below).
      if (nextStart == -1)
      {
        nextStart = length;
      }
      if (nextEnd == -1)
      {
        nextEnd = length;
      }
      
      if (nextStart <= nextEnd)
      {
        // Plain text before a "{$" is kept only while output is active.
        if (state == 0) ((StringBuffer)buffers.peek()).append(raw.substring(index,nextStart));
        // A missing "{$" was mapped to length, so no name buffer is opened and the loop ends after
        // the remaining text.
        if (nextStart < length)
        {
          buffers.push(new StringBuffer());
        }
        // Moves past the two-character "{$" marker.
        index = 2+nextStart;
      }
      else // There is an enclosing {$}, if not, there is a hanging }
      {
        // Inside a name, text is collected even while output is suppressed, so that else and end
        // if can still be recognised; top-level text in a suppressed region is dropped.
        if ((state == 0) || (buffers.size() > 1)) ((StringBuffer)buffers.peek()).append(raw.substring(index,nextEnd));
        // More than one buffer means a "{$" is open and this "}" closes it; otherwise the "}" is
        // stray and is copied literally below.
        if (buffers.size() > 1)
        {
          String variableName = buffers.pop().toString();
          if (variableName.equals("end if"))
          {
            // While output is active, an end if closes a true block and output stays on; while
            // suppressed, it either closes an ignored nested if or ends the suppression.
            if (state == 0)
            {
              if (ignoredIfs > 0) ignoredIfs--;
            }
            else
            {
              if (ignoredIfs > 0)
              {
                ignoredIfs--;
              }
              else
              {
                state = 0;
              }
            }
          }
          else if (variableName.startsWith("if "))
          {
            // A condition is evaluated only while output is active; inside a suppressed region the
            // if is just counted, so its own end if is matched later.
            if (state == 0)
            {
              state = evaluateCondition(variableName.substring("if ".length()),propertySet) ? 0 : 1;
            }
            else
            {
              ignoredIfs++;
            }
          }
          else if (variableName.equals("else"))
          {
            // Trace with property a equal to "2": {$if a == "1"}X{$else}Y{$end if} sets state 1 at
            // the if and drops X, the else restores state 0, Y is kept, and the end if changes
            // nothing, giving "Y".
            if (state == 0)
            {
              state = 1 - state;
            }
            else if (ignoredIfs == 0)
            {
              state = 0;
            }
          }
          else if (state == 0)
          {
            // "js." values become JavaScript-escaped text, "raw." values skip HTML encoding, and
            // other String values are HTML-encoded; non-String values such as an Integer or a
            // Color are written through convertToString without encoding.
            boolean javascript = variableName.startsWith("js.");
            boolean rawVar = variableName.startsWith("raw.");
            
            if (javascript) variableName = variableName.substring("js.".length());
            if (rawVar) variableName = variableName.substring("raw.".length());

            Object var = propertySet.getProperty(variableName);
            // An unknown property expands to empty text rather than failing.
            if (var == null)
            {
              var = "";
            }
            if (javascript)
            {
              var = jsEncode(convertToString(var));
            }
            else if (!rawVar && (var instanceof String))
            {
              var = Util.htmlEncode((String)var);
            }
            
            ((StringBuffer)buffers.peek()).append(convertToString(var));
          }
        }
        else
        {
          // A stray "}" outside any reference is kept as text while output is active.
          if (state == 0)
          {
            ((StringBuffer)buffers.peek()).append("}");
          }
        }
        // Moves past the closing brace.
        index = 1+nextEnd;
      }
    }
    String result = buffers.pop().toString();
    
    return result;
  }
  
  /** 
   * Return the texts of all sections with the specified name, each up to the next section label.
   * @param sectionID is the name of the section to be returned, excluding the colon (":").
   * @see #getAddOnFileSection
   * @see #getAddOnFileSectionsWithPrefix(String)
   * @return the contents of the sections, empty if there are none
   */
  protected String[] getAddOnFileSections(String sectionID) throws IOException
  {
    // Labels are matched case-insensitively: "Body" becomes "BODY:" and is compared with each line
    // upper-cased.
    sectionID = sectionID.trim().toUpperCase();
    if (!sectionID.endsWith(":")) sectionID += ":";
    
    List result = new ArrayList();
    BufferedReader in = new BufferedReader(new StringReader(addOnData));
    String line = in.readLine();
    try
    {
      while (line != null)
      {
        // Lines shorter than two characters cannot be labels and are skipped.
        if (line.length() > 1)
        {
          line = line.charAt(0)+line.substring(1).trim();  // trim whitespace after script marker.
          line = line.toUpperCase();
          if (line.equals(sectionID))
          {
            // A section ends at the next line made of one non-blank token followed by a colon, so
            // a content line such as "note:" on its own would also end it. Blank lines inside are
            // dropped, and each kept line ends with the platform line separator.
            Pattern labelPattern = Pattern.compile("\\S+:\\s*");
            StringBuffer section = new StringBuffer();
            while (true)
            {
              line = in.readLine();
              if (line == null) break;
              if(labelPattern.matcher(line).matches()) break;
              if (line.trim().length() > 0)
              {
                section.append(line).append(System.getProperty("line.separator"));
              }
            }
            // The line that stopped the inner loop is not consumed, so the outer loop tests it as
            // the next label and sections can follow one another directly; every section with the
            // same label is collected.
            result.add(section.toString());
          }
          else
          {
            line = in.readLine();
          }
        }
        else
        {
          line = in.readLine();
        }
      }
      
      return (String[])((String[])result.toArray(new String[result.size()]));
    }
    finally
    {
      in.close();
    }
  }
  
  /** 
   * Convenience method for retrieving sections that are expected to exist at most once in a particular .addon file.
   * @return the contents of the section or null if it does not exist
   */
  protected String getAddOnFileSection(String sectionID) throws IOException
  {
    String[] sections = getAddOnFileSections(sectionID);
    // More than one section with this label is an error rather than a choice of the first one.
    if (sections.length > 1)
    {
      throw new RuntimeException("expected no more than one occurrance of section '"+sectionID+"', found "+sections.length);
    }
    return sections.length == 1 ? sections[0] : null;
  }
  
  /** 
   * Supporting class for returning a list of titled sections through getAddOnFileSectionsWithPrefix
   */
  private class AddOnFileSection
  {
    /**
     * Text after the prefix and before the last colon of the label, such as "{$tab.key}".
     */
    private String title;
    /**
     * Section body, with its lines joined by the platform line separator.
     */
    private String xml;
    
    public AddOnFileSection(String title, String xml)
    { this.title = title;
      this.xml = xml;
    }
    
    public String getTitle()
    { return title;
    }
    
    public String getXML()
    { return xml;
    }
    
    @Override
    public String toString()
    { return title;
    }
  }
  
  /** 
   * Return the text of sections identified by a prefix, each up to the next section label.
   * @param sectionIDPrefix is the prefix of the section labels to return.
   * @return the contents of the sections and the remainder of the section labels
   */
  protected AddOnFileSection[] getAddOnFileSectionsWithPrefix(String sectionIDPrefix) throws IOException
  {
    // Unlike getAddOnFileSections, the prefix comparison here is case-sensitive, and the label may
    // contain more than a single token.
    sectionIDPrefix = sectionIDPrefix.trim();
    
    List result = new ArrayList();
    BufferedReader in = new BufferedReader(new StringReader(addOnData));
    String line = in.readLine();
    
    try
    {
      while (line != null)
      {
        String sectionTitle = "";
        
        if (line.length() > 1)
        {
          line = line.charAt(0)+line.substring(1).trim();  // trim whitespace after script marker.
          if (line.startsWith(sectionIDPrefix) && line.trim().endsWith(":"))
          {
            // For "PropertyTab{$tab.key}:" the title is "{$tab.key}"; a bare "PropertyTab:" gives
            // an empty title.
            sectionTitle = line.substring(sectionIDPrefix.length(), line.lastIndexOf(":"));
            // Here any line starting with a non-blank character and ending in a colon plus
            // optional spaces, with at least two characters before the colon, ends the section, so
            // a content line like "See also:" ends it too.
            Pattern labelPattern = Pattern.compile("\\S+[\\S\\s]+:\\s*");
            StringBuffer section = new StringBuffer();
            while (true)
            {
              line = in.readLine();
              if (line == null) break;
              if(labelPattern.matcher(line).matches()) break;
              if (line.trim().length() > 0)
              {
                section.append(line).append(System.getProperty("line.separator"));
              }
            }
            result.add(new AddOnFileSection(sectionTitle, section.toString()));
          }
          else
          {
            line = in.readLine();
          }
        }
        else
        {
          line = in.readLine();
        }
      }
      
      return (AddOnFileSection[])((AddOnFileSection [])result.toArray(new AddOnFileSection[result.size()]));
    }
    finally
    {
      in.close();
    }
  }
  
  public PropertySet getAddOnPropertySet()
    {
      // Creates addOnProperties if none exists yet and wraps it once; callers that read
      // addOnProperties directly call this first so the map is not null.
      if (addOnPropertySet == null)
      {
        if (addOnProperties == null)
        {
          addOnProperties = new HashMap<String,Object>();
        }
        addOnPropertySet = new MapPropertySet(addOnProperties);
      }
      return addOnPropertySet;
    }

    /**
   * Creates a PropertySet that interprets variable names as local asset filename or a remote Url and returns the appropriate 
   * link string for the current publish context.
   */
  public PropertySet getURLPropertySet(final PublishContext context)
  {
    return new PropertySet()
      {
        public String getProperty(String name)
        {
          // An empty name, as in a bare "url." reference, expands to empty text.
          if (name.length() > 0)
          {
            // A name in Link form uses only its href part: "Link[images/a.gif,_top]" looks up the
            // site asset "/images/a.gif", which must be a RelativePathAsset, and returns its link
            // string for the context, or the link string of an HREF built from the text when no
            // asset exists.
            Matcher m = Pattern.compile("Link\\[([^,]*),([^\\]]*)\\]").matcher(name);
            if (m.matches())
            {
              String link = m.group(1);
              RelativePathAsset asset = (RelativePathAsset)Site.getActiveSite().getAsset("/"+link);
              if (asset == null)
              {
                return Importer.createHREF(null, link).getLinkString(context);
              }
              else
              {
                return asset.getHREF().getLinkString(context);
              }
            }
            else
            {
              // Any other name is a site path, with "/" added when missing; a name with no asset
              // becomes a RelativePathHREF, adjusted by context.getRelativePath when a context is
              // given.
              Asset asset = (Asset)Site.getActiveSite().getAsset((name.startsWith("/") ? name : "/"+name));
              if (asset != null)
              {
                return asset.getHREF().getLinkString(context);
              }
              else
              {
                return new RelativePathHREF((context != null ? context.getRelativePath(name) : name)).getLinkString(context);
              }
            }
          }
          else
          {
            return "";
          }
        }
        
        public void setProperty(String name, Object value)
        {
          throw new ReadOnlyPropertyException(name);
        }
      };
    }
  
  /**
 * Creates a PropertySet that interprets variable names as local asset filename or a remote Url and returns the fully qualified appropriate 
 * link string for the current publish context.
 */
public PropertySet getFullURLPropertySet(final PublishContext context)
{
  return new PropertySet()
    {
      public String getProperty(String name)
      {
        if (name.length() > 0)
        {
          // The remote root URL, forced to end in "/", is prefixed to each result. context must
          // not be null here, and a FilestoreException leaves the prefix empty so a relative link
          // is returned.
          String publishPath = "";
          try {
           publishPath = context.getRemoteRootPath().getURL().toString();
           if(!publishPath.endsWith("/")) publishPath +="/";
          } catch(FilestoreException ex){
            // ignore, publish path stays empty
          }
          Matcher m = Pattern.compile("Link\\[([^,]*),([^\\]]*)\\]").matcher(name);
          if (m.matches())
          {
            String link = m.group(1);
            // For the Link form the prefix is kept only when the href text starts with "file:";
            // other hrefs are returned without it.
            if(!link.startsWith("file:")) publishPath="";
            RelativePathAsset asset = (RelativePathAsset)Site.getActiveSite().getAsset("/"+link);
            if (asset == null)
            {
              return publishPath+Importer.createHREF(null, link).getLinkString(context);
            }
            else
            {
              return publishPath+asset.getHREF().getLinkString(context);
            }
          }
          else
          {
            Asset asset = (Asset)Site.getActiveSite().getAsset((name.startsWith("/") ? name : "/"+name));
            if (asset != null)
            {
              return publishPath+asset.getHREF().getLinkString(context);
            }
            else
            {
              return publishPath+new RelativePathHREF((context != null ? context.getRelativePath(name) : name)).getLinkString(context);
            }
          }
        }
        else
        {
          return "";
        }
      }
      
      public void setProperty(String name, Object value)
      {
        throw new ReadOnlyPropertyException(name);
      }
    };
}

   /**
   * Creates a PropertySet that interprets variable names as local asset filename and returns the width of the image
   */
  public PropertySet getImageWidthPropertySet(final PublishContext context)
  {
    return new PropertySet()
      {
        public Integer getProperty(String name)
        {
          // Unlike url., the name is used as the site path exactly as written, with no "/" added.
          Asset asset = (Asset)Site.getActiveSite().getAsset(name);
          if (asset != null && asset instanceof ImageAsset)
          { ImageAsset imgAsset = (ImageAsset)asset;
            try
            { return imgAsset.getImage().getWidth(null);
            }
            catch (IOException e)
            {
            }
          }
          // Missing, non-image and unreadable assets all report 100.
          return Integer.valueOf(100);
        }
        
        public void setProperty(String name, Object value)
        {
          throw new ReadOnlyPropertyException(name);
        }
      };
  }
  
  /**
   * Creates a PropertySet that interprets variable names as local asset filename and returns the height of the image
   */
  public PropertySet getImageHeightPropertySet(final PublishContext context)
  {
    return new PropertySet()
      {
        public Integer getProperty(String name)
        {
          // Same lookup and 100 fallback as the width set, reading the image height instead.
          Asset asset = (Asset)Site.getActiveSite().getAsset(name);
          if (asset != null && asset instanceof ImageAsset)
          { ImageAsset imgAsset = (ImageAsset)asset;
            try
            { return imgAsset.getImage().getHeight(null);
            }
            catch (IOException e)
            {
            }
          }
          return Integer.valueOf(100);
        }
        
        public void setProperty(String name, Object value)
        {
          throw new ReadOnlyPropertyException(name);
        }
      };
  }
    /**
   * Creates a PropertySet that returns the bound width of the element
   */
  public PropertySet getBoundWidthPropertySet(final PublishContext context)
  {
    return new PropertySet()
      {
        public String getProperty(String name)
        {
            // The name after the prefix is ignored; each lookup reads the element's current inner
            // bounds, so {$boundWidth.x} expands to the width at the moment of expansion.
            Rectangle bounds = AddOnElement.this.getInnerBounds();
            return String.valueOf(bounds.width);
        }
        
        public void setProperty(String name, Object value)
        {
          throw new ReadOnlyPropertyException(name);
        }
      };
  }
  
  /**
   * Creates a PropertySet that returns the bound height of the element
   */
  public PropertySet getBoundHeightPropertySet(final PublishContext context)
  {
    return new PropertySet()
      {
        public String getProperty(String name)
        {
            Rectangle bounds = AddOnElement.this.getInnerBounds();
            return String.valueOf(bounds.height);
        }
        
        public void setProperty(String name, Object value)
        {
          throw new ReadOnlyPropertyException(name);
        }
      };
  }
  
  /**
   * The default properties include several properties composite sets and the .addon properties.  The composite property 
   * set is used when performing {$...} substitutions and is used by the Dialog property screen editing mechanism.
   */
  public CompositePropertySet getCompositePropertySet()
  {
    // Without a publish context, url. lookups resolve without context adjustments, and fullURL.
    // lookups, which need a context, are not usable through this set.
    return getCompositePropertySet(null);
  }
  
  /**
   * Builds the composite property set, with link and size lookups resolved for the given publish context.
   */
  public CompositePropertySet getCompositePropertySet(final PublishContext context)
  {
    // A new set is built on each call, with the add-on properties as the base set and each helper
    // set registered under its prefix, for example "imageWidth." for {$imageWidth./images/a.gif}.
    final CompositePropertySet compositePropertySet = new CompositePropertySet();
    compositePropertySet.setBasePropertySet(getAddOnPropertySet());
    compositePropertySet.addPropertySet("element.",getElementPropertySet());
    compositePropertySet.addPropertySet("url.",getURLPropertySet(context));
    compositePropertySet.addPropertySet("fullURL.",getFullURLPropertySet(context));
    compositePropertySet.addPropertySet("imageWidth.",getImageWidthPropertySet(context));
    compositePropertySet.addPropertySet("imageHeight.",getImageHeightPropertySet(context));
    compositePropertySet.addPropertySet("boundWidth.",getBoundWidthPropertySet(context));
    compositePropertySet.addPropertySet("boundHeight.",getBoundHeightPropertySet(context));
    compositePropertySet.addPropertySet("message.",Util.getMessagePropertySet());
    compositePropertySet.addPropertySet("system.",ApplicationFrame.getSystemPropertySet());
    
    return compositePropertySet;
  }
  
  /**
   * Copies the assets listed in the Assets section into the active site if they are not there yet.
   */
  @Override
  public void collectAssets() throws IOException
  {
    // The Assets section maps site paths to source URLs in the format Util.loadProperties reads;
    // without one there is nothing to copy.
    String assetsSection = getAddOnFileSection("Assets");
    if (assetsSection == null) // no associated assets
    {
      return;
    }
    Site site = Site.getActiveSite();
    assert site != null : "no active site";

    Map<String,String> assets = Util.loadProperties(new ByteArrayInputStream(assetsSection.getBytes()));
    for (Iterator<Map.Entry<String,String>> i = assets.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry<String,String> e = i.next();

      String key = e.getKey();
      
      // Assets already in the site are left untouched, so an existing file at that path is not
      // overwritten.
      if (site.getAsset(key) == null)
      { 
        String value = e.getValue();
        InputStream in = Util.loadURL(value);
        try
        {
          byte[] data = Util.readFully(in);
          // The fetched bytes become a generic asset at the listed path; the stream is closed even
          // if reading fails.
          site.createGenericAsset(key,data);
        }
        finally
        {
          in.close();
        }
      }
    }
  }

  @Override
  public void initialInsert()
  { try
    {
      // super.initialInsert runs only when the Dialog section or some PropertyTab section has
      // non-blank text; without one, the element is inserted with its defaults.
      boolean foundXMLSection = false;
      String xml = getAddOnFileSection(DIALOG_SECTION);
      if ((xml != null) && (xml.trim().length() > 0))
      {
        foundXMLSection = true;
      }
      AddOnElement.AddOnFileSection[] sections = getAddOnFileSectionsWithPrefix(PROPERTY_TAB_SECTION_PREFIX);
      for (int i = 0; i < sections.length; i++)
      {
        String xmlPart = sections[i].getXML();
        if ((xmlPart != null) && (xmlPart.trim().length() > 0))
        {
          foundXMLSection = true;
        }
      }

      // without a dialog, the defaults are kept.
      if (foundXMLSection)
      {
        super.initialInsert();
      }
    }
    catch (IOException e)
    { Util.reportException(e);
      // If the resource cannot be read, the element removes itself from its parent.
      getParent().remove(this);
    }
 }  
  
  @Override
  protected PropertiesTab createGeneralTab()
  {
    try
    {
      // Without a non-blank Dialog section no general tab is built and null is returned.
      String xml = getAddOnFileSection(DIALOG_SECTION);
      if ((xml != null) && (xml.trim().length() > 0)) 
      {
        // The layout is bound to a composite set without a publish context.
        final XMLLayout result = XMLLayout.parse(xml,getCompositePropertySet());
        return new PropertiesTab(Util.msg("general.tab.name"),result)
        {
          @Override
          public boolean apply()
          {
            // An invalid form brings its tab to the front and refuses the apply.
            if (!result.isValid())
            {
              showTab();
              return false;
            }
            
            // Values are applied through a fresh composite set and recorded as one undoable edit
            // on the page's undo manager.
            AddOnElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(result.getValues(),
                                                                        AddOnElement.this.getCompositePropertySet()));
              
            return true;
          }
        };
      }
      else
      {
        return null;
      }
    }
    catch (IOException e) 
    { Util.reportException(e);
      return null;
    }
  }
  
  @Override
  protected List<Element.PropertiesTab> createPropertyTabs()
  {
    boolean xmlSectionsExist;
    List<Element.PropertiesTab> allPropertyTabs;
    
    try
    {
      xmlSectionsExist = false;
      allPropertyTabs = new ArrayList<Element.PropertiesTab>();
      
      AddOnFileSection[] sections = getAddOnFileSectionsWithPrefix(PROPERTY_TAB_SECTION_PREFIX);
      for (int i = 0; i < sections.length; i++)
      {
        String xml = sections[i].getXML();
        String title = sections[i].getTitle();
        // Titles must have the form {$key}; the key between "{$" and the last "}" is looked up as
        // a message, so "PropertyTab{$tab.advanced}:" is titled with the message for
        // "tab.advanced".
        title = Util.msg(title.substring("{$".length(),title.lastIndexOf("}"))); // Chop off prepended {$ and appended } before looking for property entry.
        if ((xml != null) && (xml.trim().length() > 0))
        {
          xmlSectionsExist = true;
          
          final XMLLayout result = XMLLayout.parse(xml, getCompositePropertySet());
          PropertiesTab oneTab = new PropertiesTab(title, result)
          {
            @Override
            public boolean apply()
            {
              if (!result.isValid())
              {
                showTab();
                return false;
              }
              
              AddOnElement.this.getPage().getUndoManager().addEdit(Util.applyUndoableProperties(result.getValues(),
                                                                          AddOnElement.this.getCompositePropertySet()));
                
              return true;
            }
          };
          allPropertyTabs.add(oneTab);
        }
      }
    }
    catch (IOException e)
    {
      Util.reportException(e);
      return null;  // shouldn't happen.
    }
    
    // Returns null rather than an empty list when no tab section has content.
    return xmlSectionsExist ? allPropertyTabs : null;
  }
  
  @Override
  public void setDataFrom(Element src)
  {
    // The source must be an AddOnElement, otherwise the cast throws.
    AddOnElement addOnSrc = (AddOnElement)src;
    PropertySet addOnPropertySet = getAddOnPropertySet();
    addOnSrc.getAddOnPropertySet(); // makes sure the source's addOnProperties exist.

    // Each source value is written into this element's property set before the base class copies
    // its own data.
    for (Iterator<Map.Entry<String,Object>> i = addOnSrc.addOnProperties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry<String,Object> e = i.next();
      String key = e.getKey();
      addOnPropertySet.setProperty(key,e.getValue());
    }  
     
    super.setDataFrom(src); 
  }
  
  @Override
  public Object clone()
  { 
    try
    {
      // The runtime class needs a public constructor taking only the URL. The copy rereads the
      // resource for its defaults and then takes this element's values through setDataFrom; any
      // failure is reported and null is returned.
      Constructor c = getClass().getConstructor(new Class[] {String.class});
      AddOnElement result = (AddOnElement)(c.newInstance(new Object[] {addOnURL}));
      result.setDataFrom(this);
      return result;
    }
    catch (Exception e)
    { Util.reportException(e);
      return null;
    }
  }
  
  /** 
   * Similar to getPublishHeads, but retrieves section UniqueHead: from the .addon file.  
   * @return section as a head to be published once at most per page, if at all.
   */
  @Override
  public String[] getPublishUniqueHeads(PublishContext context)
  {
     try
    {
      // getAddOnFileSections returns an empty array, not null, when there is no UniqueHead
      // section, so the result is then empty.
      String[] uniqueHeads = getAddOnFileSections("UniqueHead");
      
      if (uniqueHeads != null)
      {
        for (int i = 0; i < uniqueHeads.length; i++)
        {
          // Each head is expanded for this publish context and wrapped in exclude markers.
          uniqueHeads[i] = "<!--$begin exclude$-->"+replaceVariables(uniqueHeads[i],getCompositePropertySet(context))+"<!--$"+"end exclude$-->";
        }
      }
      
      return uniqueHeads;
    }
    catch (IOException e)
    { throw new RuntimeException(e);
    }
  }
  
  @Override
  public Asset[] getDependencies(PublishContext context)
  {
    // A set, so an asset referenced by several properties appears once.
    Set<Asset> result = new HashSet<Asset>();
    Site site = Site.getActiveSite();
    getAddOnPropertySet(); // makes sure addOnProperties exist.
    for (Iterator<Map.Entry<String,Object>> i = addOnProperties.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry<String,Object> e = i.next();
      // A local asset whose file no longer exists is cleared from its property in place and not
      // reported; any other asset is a dependency.
      if (e.getValue() instanceof Asset)
      {
        Asset asset = (Asset)e.getValue();
        if (asset instanceof LocalAsset)
        {
          if (!((LocalAsset)asset).getLocalPath().exists())
          {
            e.setValue(null);
            continue;
          }
          else
          {
            result.add(asset);
            continue;
          }
        }
        else
        { result.add(asset);
          continue;
        }
      }
      else if (e.getValue() instanceof Link)
      {
        Link link = (Link)e.getValue();
        // Only links whose HREF points at an asset contribute, and the same missing-file rule
        // applies to the linked asset.
        if (link.getHREF() instanceof AssetHREF)
        {
          Asset asset = ((AssetHREF)link.getHREF()).getAsset();
          if (asset instanceof LocalAsset)
          {
            if (!((LocalAsset)asset).getLocalPath().exists())
            {
              e.setValue(null);
              continue;
            }
            else
            {
              result.add(asset);
              continue;
            }
          }
          else
          { result.add(asset);
            continue;
          }
        }
      }
    }
    
    try
    {
      // Assets named in the Assets section count too, but only those already present in the site.
      String assetsSection = getAddOnFileSection("Assets");
      if (assetsSection != null)
      {
        Map<String,String> assets = Util.loadProperties(new ByteArrayInputStream(assetsSection.getBytes()));
        for (Iterator<Map.Entry<String,String>> i = assets.entrySet().iterator(); i.hasNext();)
        {
          Map.Entry<String,String> e = i.next();

          String key = e.getKey();
          Asset asset = site.getAsset(key);
          if (site.getAsset(key) != null)
          {
            result.add(asset);
          }
        }
      }
    }
    catch (IOException e)
    {
      Util.reportException(e);
    }
    
    Asset[] arrayResult = (Asset[])result.toArray(new Asset[result.size()]);
    assert Util.allExist(arrayResult);
    return arrayResult;
  }

  
  /**
   * This method moves through the addOnProperties searching for assets and legacy html links.
   * It then checks against the deleted and renamed assets list submited through the arguments
   * to set correct property information on the element.
   */
  @Override
  public Set<String> updateAssetReferences(Asset[] deleted, Asset[] renamedSrc, Asset[] renamedDest, Asset[] updated) 
  {
    Set<String> changes = new HashSet<String>();
    Site.getActiveSite();
    getAddOnPropertySet(); // makes sure addOnProperties exist.
    // Deleted assets are matched with equals through this list, renamed ones by identity against
    // renamedSrc, whose positions must line up with renamedDest.
    List deletedList = (deleted != null ? Arrays.asList(deleted) : new ArrayList());
    for (Iterator<Map.Entry<String,Object>> i = addOnProperties.entrySet().iterator(); i.hasNext();)
    { Map.Entry<String,Object> e = i.next();
      if (e.getValue() instanceof Asset)
      { Asset asset = (Asset)e.getValue();
        if (asset == null) continue;
        // The first deleted reference triggers assetDeleted, which by default removes the element,
        // so the scan stops there and later properties are not checked.
        if (deletedList.contains(asset))
        { changes.add(assetDeletedMsg(e.getKey(),asset));
          assetDeleted(e.getKey());
          // the element may have been removed, stop here.
          break;
        }
        if (renamedSrc != null)
        {
          for (int j = 0; j < renamedSrc.length; j++)
          {
            if (renamedSrc[j] == asset)
            {
              changes.add(Util.msg("update.addOnElement.rename", new String[] {getPage().getPageAsset() != null ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName(), asset.getDescriptor(), renamedDest[j].getDescriptor()}));
              // Asset values are updated through the overridable assetRenamed hook; link values
              // below are replaced directly.
              assetRenamed(e,renamedDest[j]);
            }
          }
        }
      }
      else if (e.getValue() instanceof Link)
      { Link link = (Link)e.getValue();
        if (!(link.getHREF() instanceof AssetHREF)) continue;
        Asset asset = ((AssetHREF)link.getHREF()).getAsset();
        if (asset == null) continue;
        if (deletedList.contains(asset))
        { changes.add(Util.msg("update.addOnElement.delete", new String[] {getPage().getPageAsset() != null ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName(), asset.getDescriptor()}));
          assetDeleted(e.getKey());
          // the element may have been removed, stop here.
          break;
        }
        if (renamedSrc != null)
        {
          for (int j = 0; j < renamedSrc.length; j++)
          {
            if (renamedSrc[j] == asset)
            {
              changes.add(Util.msg("update.addOnElement.rename", new String[] {getPage().getPageAsset() != null ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName(), asset.getDescriptor(), renamedDest[j].getDescriptor()}));
              // The new link keeps the old target and takes the HREF of the renamed asset, which
              // must be a RelativePathAsset.
              e.setValue(new Link(((RelativePathAsset)renamedDest[j]).getHREF(), link.getTarget()));
            }
          }
        }
      }
    }
    return changes;
  }
  
  /**
   * What to do when a key whose value refers to a deleted asset is found.
   * @param key is the key for a deleted asset.
   */
  protected void assetDeleted(String key)
  { getParent().remove(this);
  }
  
  /**
   * Default handling for a renamed resource;  replace the asset reference record with its new address.
   * @param e is the entry to contain the new asset object.
   * @param dest is the asset object whose address the asset has been moved.
   */
  protected void assetRenamed(Map.Entry e, Asset dest)
  { e.setValue(dest);
  }
  
  
  /**
   * Names the page by its asset descriptor, or by its file name when the page has no asset,
   * followed by the deleted asset's descriptor.
   */
  protected String assetDeletedMsg(String key, Asset deletedAsset)
  { return Util.msg("update.addOnElement.delete", new String[] {getPage().getPageAsset() != null ? getPage().getPageAsset().getDescriptor() : getPage().getPageFileName(), deletedAsset.getDescriptor()});
  }

  @Override
  public synchronized void publish(PublishContext context, PrintWriter out)
  {
     try
    {
      // Change the local property based on this context
      String value = String.valueOf(context.isLocal());
      // The value is written only when it differs; this call also creates addOnProperties if
      // needed before the map is read directly below.
      if (!value.equals(getAddOnPropertySet().getProperty(PUBLISH_LOCAL_KEY)))
      {
        getAddOnPropertySet().setProperty(PUBLISH_LOCAL_KEY, value);
      }
      String body = getAddOnFileSection("Body");
      // Without a Body section, a comment naming the class is published in its place.
      if (body == null)
      {
        body = "<!--"+getClass().getName()+"-->";
      }
      // here we can handle the htmlBefore, htmlInside, htmlAfter
      if ((getHtmlBefore() != null) && (getHtmlBefore().length() > 0))
      {
        out.print("<!--$begin htmlBefore$-->");
        out.print(getHtmlBefore());
        out.print("<!--$end htmlBefore$-->");
      }
      if ((getHtmlInside() != null) && (getHtmlInside().length() > 0))
      {
        // When the body has no {$element.htmlInside} reference, the inner HTML is emitted between
        // markers before the body; otherwise it is recorded in an htmlInside comment and the
        // reference stays in the body, preceded by a space.
        if (body.indexOf("{$element.htmlInside}") == -1)
        {
          out.print("<!--$begin htmlInside$-->");
          out.print(getHtmlInside());
          out.print("<!--$end htmlInside$-->");
        }
        else
        {
          out.print("<!--$htmlInside "+getHtmlInside()+""+"$"+"-->");
          body = Util.changestr("{$element.htmlInside}", body," {$element.htmlInside}");
        }
      }
      // The property publishAddOnInfo may be "false" to turn off storing the add on properties
      // within the page.
      boolean publishAddOnInfo = !"false".equals(String.valueOf(addOnProperties.get("publishAddOnInfo"))); 
      // Only the text "false" turns the block off; a missing property gives "null" through
      // String.valueOf and keeps it on.
      if (publishAddOnInfo)
      {
        out.print("<!--$addOn ");
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Map<String,String> composite = new HashMap<String,String>();
        getAddOnPropertySet(); // makes sure addOnProperties exist.
        // Each add-on property is stored as its convertToString text, together with the add-on
        // URL, the class name for subclasses, and the element name and icon when present.
        for (Iterator<Map.Entry<String,Object>> i = addOnProperties.entrySet().iterator(); i.hasNext();)
        {
          Map.Entry<String,Object> e = i.next();
          composite.put(e.getKey(),convertToString(e.getValue()));
        }
        composite.put("addOn",getAddOnFileURL());
        if (getClass() != AddOnElement.class) // subclasses record their class
        {
          composite.put("addOn.class", getClass().getName());
        }
        
        if (getName() != null)
        {
          composite.put("element.name",getName());
        }
        
        String icon = (String)getElementPropertySet().getProperty("icon");
        if (icon != null)
        {
          composite.put("element.icon",icon);
        }
        // The map is written as properties text, decoded with the platform charset, inside a
        // "$addOn" comment; the expanded body then sits between exclude markers.
        Util.storeProperties(composite, buffer);
        out.print(new String(buffer.toByteArray()));
        out.print("$-->");
        
        out.print("<!--$begin exclude$-->");    
      }

      // The body is expanded with a composite set bound to this context and trimmed.
      out.print(replaceVariables(body,getCompositePropertySet(context)).trim()); // content
      
      if (publishAddOnInfo)
      {
        out.print("<!--$end exclude$-->");
      }
      
      // here we can handle the htmlBefore, htmlInside, htmlAfter
      if ((getHtmlAfter() != null) && (getHtmlAfter().length() > 0))
      {
        out.print("<!--$begin htmlAfter$-->");
        out.print(getHtmlAfter());
        out.print("<!--$end htmlAfter$-->");
      }
    }
    catch (IOException e)
    { throw new RuntimeException(e);
    }
    finally
    { if (addOnProperties != null)
      {
      }
    }
  }

  /**
   * Paints the background if opaque, then the element icon scaled to the inner bounds.
   */
  @Override
  public void paintComponent(Graphics g) 
  { if (getDefaultOpaque()) 
    {
      g.setColor(getBackground());
      Rectangle bounds = getInnerBounds();
      g.fillRect(bounds.x, bounds.y, bounds.width,bounds.height);
    }
    
    // Image icons are stretched to fill the inner bounds; other icons are painted at their own
    // size from the top-left corner.
    if (icon != null)
    {
      Rectangle innerBounds = getInnerBounds();
      
      if (icon instanceof ImageIcon)
      {
        g.drawImage(((ImageIcon)icon).getImage(),innerBounds.x, innerBounds.y, innerBounds.width, innerBounds.height, null);
      }
      else
      {
        icon.paintIcon(this,g,innerBounds.x, innerBounds.y);
      } 
    }
  }
  
  public boolean updateData()
  { return updateData(null);
  }

  /**
   * No refresh happens here; the result is always true and afterAction is not run.
   */
  public boolean updateData(Runnable afterAction)
  { 
    return true;
  }
  
  public boolean isModifiable()
  { 
    try
    {
      // Only a non-blank Dialog section makes the element modifiable; PropertyTab sections alone
      // do not, and a read failure counts as not modifiable.
      String xml = getAddOnFileSection(DIALOG_SECTION);
      return (xml != null) && (xml.trim().length() != 0);
    }
    catch (IOException e)
    { Util.reportException(e);
      return false;
    }
  }
}
