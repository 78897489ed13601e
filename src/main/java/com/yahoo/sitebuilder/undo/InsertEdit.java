/*
 * Records the insertion of elements into a container, and the constructor adjusts the target when
 * that target is a table. Redo adds each element at its recorded position and selects it. Undo
 * makes the container active and then removes what was inserted. Elements of a kind allowed only
 * once per page are looked up on the page by category: they are either reset from a matching
 * element in originalOnePerPages or removed. A single new element inserted into a type-0 table
 * cell is handled through that cell's existing TableText.
 */
package com.yahoo.sitebuilder.undo;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.BackgroundElement;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TableElement;

import java.awt.Component;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class InsertEdit extends AbstractUndoableEdit
{
  private ElementContainer parent;
  private TableElement.TableText tableText;
  private Element inserted[];
  private Element[] originalOnePerPages;
  private int positions[];
  
  public InsertEdit(ElementContainer parent, 
        Element[] inserted, Element[] originalOnePerPages, int[] positions)
  {
    super(Util.msg("presentation.name.insert"));
    
    // A TableElement target is replaced by its one selected cell; when zero or several cells are
    // selected, for example two, the table's page becomes the target.
    if (parent instanceof TableElement)
    {
      TableElement.TableCell[] selectedCells = ((TableElement)parent).getSelectedTableCells();
      if (selectedCells.length == 1)
      {
        parent = selectedCells[0];
      } else
      {
        parent = ((TableElement)parent).getPage();
      }
    }
    // Applies only when exactly one element that has no parent yet goes into a cell of type 0; the
    // cell's first element is then cast to TableText and remembered.
    if (parent instanceof TableElement.TableCell
        && ((TableElement.TableCell)parent).getType() == 0
        && inserted.length == 1
        && inserted[0].getParent() == null)
    {
      tableText = (TableElement.TableText)parent.getElements()[0];
    }
    this.parent = parent;
    
    // This is the caller's own array, so the sort below reorders it for the caller as well.
    this.inserted = inserted;
    /* 
     * sort inserted so that background elements come first
     */
    Arrays.sort(inserted, new Comparator()
    {
      // A BackgroundElement sorts ahead of any argument that is not a BackgroundElement.
      public int compare(Object arg0, Object arg1)
      {
        if (arg0 instanceof BackgroundElement)
        {
          return arg1 instanceof BackgroundElement ? 0 : -1;
        }
        else if (arg1 instanceof BackgroundElement)
        {
          return 1;
        } else
        {
          return 0;
        }
      }});
    
    this.originalOnePerPages = originalOnePerPages;
    this.positions = positions;
  }

  public void redo() 
  {
    if (canRedo()) 
    {
      super.redo();
      for(int i = 0; i < inserted.length; i++)
      {
        // When tableText is set it is re-added in place of inserted[i], but inserted[i] is still
        // the element that gets selected.
        parent.addElement(tableText != null ? tableText : inserted[i], positions[i]);
        inserted[i].setSelected(true);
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
      // The container is made active before anything is removed from it.
      ApplicationFrame.getInstance().setActiveElementContainer(parent);
      for(int i = 0; i < inserted.length; i++)
      {
        if (tableText != null)
        {
          // tableText is set only for single-element inserts, so this branch runs exactly once.
          assert(inserted.length == 1);
          parent.removeElement(tableText);
          // The cell gets a fresh TableText built for its table; the cast requires parent to be a
          // TableCell, which the constructor guaranteed when it set tableText.
          parent.addElement(new TableElement.TableText(((TableElement.TableCell)parent).getTableElement()));
        } else if (inserted[i].isOnePerPage())
        {
          if (originalOnePerPages != null)
          {
            boolean found = false;
            // Each original with the same category has its data copied into the page's current
            // element of that category; when no original matches, that element is removed.
            for (int z = 0; z < originalOnePerPages.length; z++)
            {
              if (originalOnePerPages[z].getElementCategory().equals(inserted[i].getElementCategory()))
              {
                found = true;
                ((Page)parent).getElementOfCategory(inserted[i].getElementCategory()).
                  setDataFrom(originalOnePerPages[z]);
              }
            }
            if (!found)
            {
              parent.removeElement(((Page)parent).getElementOfCategory(inserted[i].getElementCategory()));
            }
          } else
          {
            parent.removeElement(((Page)parent).getElementOfCategory(inserted[i].getElementCategory()));
          }
        } else
        {
          parent.removeElement(inserted[i]);
        }
      }
      ((Component)parent).repaint();
      ((Component)parent).requestFocus();
    } else 
    {
      throw new CannotUndoException();
    }
  }
  
  public String toString()
  {
    // Lists the inserted elements in their sorted order.
    return "InsertEdit[" + Arrays.asList(inserted) + "]";
  }
}
