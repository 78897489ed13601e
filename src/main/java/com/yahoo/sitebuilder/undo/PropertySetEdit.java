/*
 * Records a batch of property changes on a PropertySet as two maps from name to value. Redo writes
 * every entry of newProperties and undo every entry of oldProperties, each through setProperty. A
 * value rejected with InvalidPropertyValueException is printed and skipped, so the remaining
 * entries are still applied and the edit still counts as done. The getters return the stored set
 * and maps themselves, not copies.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.InvalidPropertyValueException;
import com.yahoo.sitebuilder.properties.PropertySet;

import java.util.Iterator;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class PropertySetEdit extends AbstractUndoableEdit
{
  private PropertySet propertySet;
  private Map<String, Object> oldProperties;
  private Map<String, Object> newProperties;

  public PropertySetEdit(PropertySet propertySet, 
      Map<String, Object> oldProperties, Map<String, Object> newProperties)
  {
    super(Util.msg("presentation.name.property.change"));
    this.propertySet = propertySet;
    this.oldProperties = oldProperties;
    this.newProperties = newProperties;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      // Entries are applied in the map's iteration order, which depends on the Map implementation
      // the caller supplied.
      Iterator<Map.Entry<String,Object>> i = newProperties.entrySet().iterator();
      while(i.hasNext())
      {
        Map.Entry<String,Object> e = i.next();
        try
        {
          // With newProperties {"width": 200} and oldProperties {"width": 100}, redo sets width to
          // 200 and undo sets it back to 100; a key present in only one map is left unchanged by
          // the other direction.
          propertySet.setProperty(e.getKey(), e.getValue());
        } catch (InvalidPropertyValueException ex)
        {
          // One bad value does not stop the loop; it is only printed.
          ex.printStackTrace();
        }
      }
    } else 
    {
      throw new CannotRedoException();
    }
  }

  public void undo() 
  {
    if (canUndo()) 
    {
      super.undo();
      Iterator<Map.Entry<String,Object>> i = oldProperties.entrySet().iterator();
      while(i.hasNext())
      {
        Map.Entry<String,Object> e = i.next();
        try
        {
          propertySet.setProperty(e.getKey(), e.getValue());
        } catch (InvalidPropertyValueException ex)
        {
          // Undo keeps going past a rejected old value in the same way redo does.
          ex.printStackTrace();
        }
      }
    } else 
    {
      throw new CannotUndoException();
    }
  }

  public PropertySet getPropertySet()
  {
    return propertySet;
  }
  
  public Map<String,Object> getOldProperties()
  {
    return oldProperties;
  }
  
  public Map<String,Object> getNewProperties()
  {
    return newProperties;
  }
}
