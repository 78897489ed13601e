/*
 * Models an HTML select control in the page editor and shows it either as a scrolling list or as a
 * combo box. It shows a combo box only when the control is one row tall and single-selection.
 * Height always snaps to whole rows of 16 pixels plus 6 pixels of inset, and the row count is read
 * back from that height. The options array feeds both Swing views and the markup written by
 * publish. The general properties tab edits deep copies in a table model; on apply it clones the
 * element for undo, then writes the name, options and multiple flag back.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.PropertySetDialog;
import com.yahoo.sitebuilder.undo.GenericElementEdit;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.table.AbstractTableModel;

/**
 * A SelectElement represents a <SELECT ...> tag in the page. The elements
 * can be multiple or single selection. 
 */
public class SelectElement extends Element   
{
    /**
     * The list inside its scroll pane and the combo box hold the same options; only one of the two
     * is added to the element at a time.
     */
    private JList list = new JList();
    private JScrollPane scrollPane = new JScrollPane(list);
    private JComboBox comboBox = new JComboBox();
    /**
     * Shared by both views and by publish; setOptions replaces the whole array and keeps the
     * caller's array as is.
     */
    private SelectElement.Option[] options = new Option[0];
    private boolean multiple;
    /**
     * Records which view is currently added, so updateComboBoxState swaps components once per
     * transition rather than on every reshape.
     */
    private boolean isComboBox = false;
    
    /**
     * Row arithmetic used throughout: the inner height is rows * 16 + 6, so three rows need 54
     * pixels.
     */
    private static final int ROW_HEIGHT = 16;
    private static final int Y_INSETS = 6;

    public SelectElement()
    {
        super(0, 0);
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);

        resizeFromCenter(50, 70);
        // The preview list cannot take keyboard focus.
        list.setFocusable(false);
        // The vertical scroll bar is always shown, so the preferred width does not change when the
        // options start to overflow the visible rows.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.getVerticalScrollBar().setUI(new BasicScrollBarUI());
        add(scrollPane);

        // Called again in updateUI, because a look-and-feel update reinstalls the child
        // components' UI delegates.
        Util.removeDropTargets(this);
        
        setFormElement(true);
        // Width is not user-sizable; setOptions and updateComboBoxState refit it to the preferred
        // width of the current view.
        setWidthSizable(false);
        
        // Both views use the combo box font family at plain 14 point, so switching between list
        // and combo box keeps the text looking the same.
        Font font = new FontUIResource(
                UIManager.getFont("ComboBox.font").getFamily(),
                Font.PLAIN,
                14);

        comboBox.setFont(font);
        list.setFont(font);
    }

    /**
     * Repeats the drop-target removal after each UI update.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        Util.removeDropTargets(this);
    }
    
    public String getElementType()
    {
        return "Select";
    }
    
    /**
     * Snaps the proposed height down to a whole number of rows. Example: with top and bottom
     * insets of 1 each, a height of 70 gives an inner height of 68; (68 - 6) % 16 = 14, so the
     * height becomes 56, an inner 54, which is 3 rows. When the inner height is below 6, the
     * remainder is negative and the height grows instead; an inner height of 2 gives -4, so the
     * height rises to an inner 6, which is zero rows.
     */
    protected Rectangle computeActualBounds(int clickLocation, int desiredX, int desiredY, int desiredWidth, int desiredHeight)
    {
        Rectangle result = super.computeActualBounds(clickLocation, desiredX, desiredY, desiredWidth, desiredHeight);
        Insets outerInsets = getInsets();
        int innerHeight = result.height - outerInsets.top - outerInsets.bottom;
        int heightDelta = (innerHeight - Y_INSETS) % ROW_HEIGHT;
        result.height -= heightDelta;
        // For click locations 1, 2 and 3, y moves down by the same amount the height lost, so y +
        // height, the bottom edge, stays where it was.
        if (clickLocation == 1 ||
            clickLocation == 2 ||
            clickLocation == 3)
        {
            result.y += heightDelta;
        }
        int rows = (result.y - Y_INSETS) / ROW_HEIGHT;

        return result;
    }

    /**
     * Shows the combo box when there is exactly one row and the control is not multiple, and goes
     * back to the list when there is more than one row or multiple is set. With zero rows and
     * single selection, neither branch runs and the current view stays. After a swap, the width is
     * refit to the new child's preferred width.
     */
    private void updateComboBoxState()
    {
        if (getRowCount() == 1 && !isMultiple() && !isComboBox)
        {
            remove(scrollPane);
            add(comboBox);
            
            isComboBox = true;
            
            setSize(getPreferredSize().width, getHeight());
            
        }
        else if ((getRowCount() > 1 || isMultiple()) && isComboBox)
        {
            remove(comboBox);
            add(scrollPane);
            
            isComboBox = false;
            
            setSize(getPreferredSize().width, getHeight());
        }
    }
    
    /**
     * The row count comes from the height, so every bounds change can switch between list and
     * combo box.
     */
    @Override
    public void reshape(int x, int y, int width, int height)
    {
        super.reshape(x, y, width, height);
        
        updateComboBoxState();
    }

    /**
     * Inverse of setRowCount; an element bounds height of 54 gives (54 - 6) / 16 = 3 rows.
     */
    public int getRowCount()
    {
        return (getElementBounds().height - Y_INSETS) / ROW_HEIGHT;
    }
    
    /**
     * Adds the outer insets on top of the row height; 3 rows with insets of 1 and 1 give 3 * 16 +
     * 6 + 2 = 56.
     */
    public void setRowCount(int rows)
    {
        Insets outerInsets = getInsets();
        setSize(getWidth(), rows * ROW_HEIGHT + Y_INSETS + outerInsets.top + outerInsets.bottom);
    }

    /**
     * The tab's apply refuses an empty or blank name: it shows a warning, returns focus to the
     * name field and returns false, leaving the element untouched.
     */
    protected PropertiesTab createGeneralTab()
    {
        final GeneralTab generalTab = new GeneralTab();
        return new PropertiesTab(Util.msg("general.tab.name"), generalTab)
        {
            public boolean apply()
            {
                String name = generalTab.nameField.getText().trim();
                if (name.length() == 0)
                {
                    JOptionPane.showMessageDialog(
                            Util.getActiveWindow(),
                            Util.msg(
                                    "propertysetdialog.required",
                                    PropertySetDialog.stripLabelText(
                                            Util.msg("name"))),
                            Util.msg("warning"),
                            JOptionPane.WARNING_MESSAGE);
                    generalTab.nameField.requestFocus();
                    return false;
                }

                // The clone must be taken before any setter runs, so the undo edit holds the state
                // from before the change.
                SelectElement old = (SelectElement) SelectElement.this.clone();                

                SelectElement.this.setName(name);
                // getOptions returns a new array of the dialog's copies, so the element takes over
                // the edited Option objects.
                SelectElement.this.setOptions(generalTab.model.getOptions());
                SelectElement.this.setMultiple(generalTab.multipleCheckBox.isSelected());
                
                final Page page = SelectElement.this.getPage();
                
                page.getUndoManager().addEdit(
                        new GenericElementEdit(
                                page,
                                old,
                                SelectElement.this,
                                Util.msg("presentation.name.property.change")));

                return true;
            }
        };
    }
    
    /**
     * Keeps the visible label in step with the name.
     */
    public void setName(String name)
    {
        super.setName(name);
        setLabel(name);
    }
    
    /**
     * Copies each Option, so the two elements never share mutable Option objects; Option.clone is
     * a field copy of two strings and a boolean.
     */
    public void setDataFrom(Element element)
    {
        super.setDataFrom(element);
        
        SelectElement select = (SelectElement) element;
        
        Option[] options = new Option[select.options.length];
        for (int i = 0; i < options.length; i++)
        {
            options[i] = (Option) select.options[i].clone();
        }
        setOptions(options);
        setMultiple(select.isMultiple());
    }
    
    /**
     * Clears the list selection and installs a fresh combo model, then refits the width. It then
     * marks each selected option in the list. The loop runs backward, so the combo box ends on the
     * lowest-indexed selected option; with options 1 and 3 selected, the list shows both and the
     * combo box shows option 1.
     */
    public void setOptions(Option[] options)
    {
        this.options = options;
        list.clearSelection();
        list.setListData(options);
        comboBox.setModel(new DefaultComboBoxModel(options));
        setSize(getPreferredSize().width, getHeight());

        for (int i = options.length - 1; i >= 0; i--)
        {
            if (options[i].isSelected())
            {
                list.addSelectionInterval(i, i);
                comboBox.setSelectedIndex(i);
            }
        }
    }
    
    public boolean isMultiple()
    {
        return multiple;
    }
    
    /**
     * Changing the mode can switch the view, just as a height change can.
     */
    public void setMultiple(boolean multiple)
    {
        this.multiple = multiple;
        
        updateComboBoxState();
    }
    
    /**
     * Writes htmlBefore and htmlAfter between begin/end marker comments around the tag. htmlInside
     * is written twice: once raw inside a marker comment before the tag, and once with angle
     * brackets escaped as extra attributes inside the opening tag. The size attribute is the
     * current row count.
     */
    public void publish(PublishContext context, PrintWriter out)
    {        
        if (getHtmlBefore() != null && getHtmlBefore().length() > 0)
        {
            out.print("<!--$begin htmlBefore$-->");
            out.print(getHtmlBefore());
            out.print("<!--$end htmlBefore$-->");            
        }                
        
        if (getHtmlInside() != null && getHtmlInside().length() > 0)
        {
            out.print("<!--$htmlInside ");
            out.print(getHtmlInside());
            out.print("$-->");
        }
        
        out.print("<select size=\"" + getRowCount() + "\" " +
                "name=\"" + Util.htmlEncode(getName()) + "\"");
        if (isMultiple())
        {
            out.print(" multiple");
        }
        
        // Escaping < and > keeps the extra attribute text from ending the select tag early.
        if (getHtmlInside() != null && getHtmlInside().length() > 0)
        {
            out.print(' ');
            
            //Replace all > with &gt; and < with &lt;
            out.print(Util.changestr("<", 
                    Util.changestr(">", 
                            getHtmlInside(), 
                            "&gt;"), 
                    "&lt;"));
        }
        
        out.println(">");
        for (int i = 0; i < options.length; i++)
        {
            String text = options[i].getText();
            String value = options[i].getValue();
            // A value attribute is written only for a non-empty value, and a null text becomes an
            // empty option label.
            out.println("<option" +
                    (value != null && value.length() > 0 ?
                            " value=\"" + Util.htmlEncode(value) + "\"" : "") +
                    (options[i].isSelected() ? " selected" : "") +
                    ">" +
                    (text != null ? Util.htmlEncode(text) : "") + 
                    "</option>");
        }
        out.println("</select>");
        
        if (getHtmlAfter() != null && getHtmlAfter().length() > 0)
        {
            out.print("<!--$begin htmlAfter$-->");
            out.print(getHtmlAfter());
            out.print("<!--$end htmlAfter$-->");  
        }
    }
    
    /**
     * One option row: display text, submitted value and initial selected state.
     */
    public static class Option implements Cloneable
    {
        private String text;
        private String value;
        private boolean selected;
        
        /**
         * Used by the Add button to append a blank, unselected option.
         */
        private Option()
        {
            this(null, null, false);
        }
        
        public Option(String text, String value, boolean selected)
        {
            this.text = text;
            this.value = value;
            this.selected = selected;
        }
        
        public String getText()
        {
            return text;
        }
        
        public void setText(String text)
        {
            this.text = text;
        }
        
        public String getValue()
        {
            return value;
        }
        
        public void setValue(String value)
        {
            this.value = value;
        }
        
        public boolean isSelected()
        {
            return selected;
        }
        
        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
        
        public Object clone()
        {
            try
            {
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new InternalError(e.toString());
            }
        }
        
        /**
         * JList and JComboBox display this padded string; a null text shows as " null   ".
         */
        public String toString()
        {
            return " " + getText() + "   ";
        }
    }
            
    /**
     * Name field, options table, Multiple checkbox and add/remove/up/down buttons for the
     * properties dialog.
     */
    private class GeneralTab extends JPanel
    {
        private JTextField  nameField;
        private JTable table;
        private JCheckBox multipleCheckBox;
        private OptionTableModel model;
        private boolean result;
        
        /**
         * Table model over a list of Options, with three columns: text, value and selected.
         */
        private class OptionTableModel extends AbstractTableModel
        {
            List<Option> data;
            
            public OptionTableModel()
            {
                data = new ArrayList<Option>();
            }
            
            /**
             * Deep-copies the options, so edits in the dialog reach the element only when apply
             * copies them back.
             */
            public OptionTableModel(Option[] options)
            {
                options = (Option[]) options.clone();
                for (int i = 0; i < options.length; i++)
                {
                    options[i] = (Option) options[i].clone();
                }
                data = new ArrayList<Option>(Arrays.asList(options));
            }
            
            public void addOption(Option option, boolean edit)
            {
                addOption(option, getRowCount(), edit);
            }
            
            /**
             * Inserts the option, notifies the table and selects the new row. When edit is true
             * and the table is on screen, it also starts editing the text cell and focuses the
             * editor. It uses the outer table, so it can be called only after the constructor has
             * created it.
             */
            public void addOption(Option option, int rowIndex, boolean edit)
            {
                data.add(rowIndex, option);
                fireTableRowsInserted(rowIndex, rowIndex);
                table.clearSelection();
                table.addRowSelectionInterval(rowIndex, rowIndex);
                if (table.isShowing() && edit) {
                    table.editCellAt(rowIndex, 0);
                    table.getEditorComponent().requestFocus();
                }
            }
            
            /**
             * indexOf uses Option's inherited identity equality, so only that exact object is
             * removed; an option that is not in the list is ignored.
             */
            public void removeOption(Option option)
            {
                int rowIndex = data.indexOf(option);
                if (rowIndex != -1)
                {
                    data.remove(option);
                    fireTableRowsDeleted(rowIndex, rowIndex);
                }
            }
            
            public Option getOption(int index)
            {
                return data.get(index);
            }
            
            /**
             * Returns a new array on each call; the Option objects themselves are shared with the
             * model.
             */
            public Option[] getOptions()
            {
                return data.toArray(new Option[data.size()]);
            }
            
            public int getRowCount()
            {
                return data.size();
            }
            
            public int getColumnCount()
            {
                return 3;
            }
            
            public String getColumnName(int index)
            {
                switch (index) 
                {
                    case 0: 
                        return Util.msg("select.properties.dialog.text.header");
                    case 1: 
                        return Util.msg("select.properties.dialog.value.header");
                    case 2: 
                        return Util.msg("select.properties.dialog.selected.header");
                    default: 
                        throw new IllegalArgumentException(
                                "expected 0, 1, or 2, got " + index);
                }
            }
            
            public Class getColumnClass(int index)
            {
                switch (index) 
                {
                    case 0:
                    case 1: 
                        return String.class;
                    case 2: 
                        // A Boolean column makes JTable render and edit this cell as a checkbox.
                        return Boolean.class;
                    default: 
                        throw new IllegalArgumentException(
                                "expected 0, 1, or 2, got " + index);
                }
            }
            
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return true;
            }
                    
            public Object getValueAt(int row, int column)
            {
                Option option = data.get(row);
                switch (column) 
                {
                    case 0: 
                        return option.getText();
                    case 1: 
                        return option.getValue();
                    case 2: 
                        return option.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                    default: 
                        throw new IllegalArgumentException(
                                "expected 0, 1, or 2, got " + column);
                }
            }
                    
            /**
             * Each cast matches the column class declared by getColumnClass. The update event
             * drives updateMultipleCheckBox through the listener added in the constructor.
             */
            public void setValueAt(Object value, int row, int column)
            {
                Option option = data.get(row);
                switch (column) 
                {
                    case 0: 
                        option.setText((String) value);
                        break;
                    case 1: 
                        option.setValue((String) value);
                        break;
                    case 2: 
                        option.setSelected(((Boolean) value).booleanValue());
                        break;
                    default: 
                        throw new IllegalArgumentException(
                                "expected 0, 1, or 2, got " + column);
                }
                fireTableRowsUpdated(row, row);
            }
            
        }
        
        public GeneralTab()
        {
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            
            c.insets = new Insets(6, 6, 6, 6);

            AdvancedLabel nameLabel = new AdvancedLabel(Util.msg("name"));
            add(nameLabel, c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            nameField = new JTextField(SelectElement.this.getName());
            nameField.setColumns(20);
            nameLabel.setLabelFor(nameField);
            c.anchor = GridBagConstraints.WEST;
            add(nameField, c);
            
            JPanel contentsPane = new JPanel(new GridBagLayout());
            contentsPane.setBorder(BorderFactory.createTitledBorder(
                    Util.msg("select.properties.dialog.contents.title")));
            
            // Built from the element's current options, so cancelling the dialog leaves the
            // element unchanged.
            model = new OptionTableModel(options);
            
            // When the editor loses focus to something other than the table, for example a dialog
            // button, the edit in progress is committed so the typed text is not lost.
            final FocusListener focusListener = new FocusAdapter()
            {
                public void focusLost(FocusEvent e)
                {
                    if (table.isEditing() &&
                            e.getOppositeComponent() != table)
                    {
                        ((DefaultCellEditor) table.getCellEditor()).stopCellEditing();
                    }
                }
            };
            
            table = new JTable(model)
            {
                // Focus moves to the editor only later, on the event thread, after
                // super.editCellAt has installed it. Removing the focus listener before adding it
                // again keeps it registered only once on an editor component that is reused for
                // each edit.
                public boolean editCellAt(int row, int column, EventObject e)
                {
                    //Ensure focus is always in the table for editing events
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (isEditing())
                            {                                
                                getEditorComponent().removeFocusListener(focusListener);
                                getEditorComponent().requestFocus();
                                getEditorComponent().addFocusListener(focusListener);
                            }
                        }
                    });
                    
                    return super.editCellAt(row, column, e);
                }
            };
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setPreferredScrollableViewportSize(new Dimension(300, 100));
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            contentsPane.add(new JScrollPane(table), c);
            
            // Listen for cell edits; if multiple options are being selected
            // disable the Multiple checkbox
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 6, 6, 6);
            multipleCheckBox =
                new JCheckBox(Util.msg("select.properties.dialog.multiple.label"));
            multipleCheckBox.setSelected(isMultiple());
            // Every model change, including checkbox toggles, recounts the selected options.
            model.addTableModelListener(new TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    updateMultipleCheckBox();
                }
            });
            updateMultipleCheckBox();
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            contentsPane.add(multipleCheckBox, c);

            
            ButtonPanel addRemove = new ButtonPanel();
            
            JButton add = new JButton();
            LabelInfo.configureButton(add, Util.msg("add.mnemonic"));
            add.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    model.addOption(new Option(), true);
                }
            });
            addRemove.addButton(add);
            
            final JButton remove = new JButton();
            LabelInfo.configureButton(remove, Util.msg("remove.mnemonic"));
            remove.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Any pending edit is committed before rows are removed, so the editor's value
                    // lands on its own row.
                    if (table.isEditing())
                    {
                        ((DefaultCellEditor) table.getCellEditor()).stopCellEditing();
                    }
                    int[] selected = table.getSelectedRows();
                    // Walks backward so indexes still to be removed stay valid; single-selection
                    // mode gives at most one row here.
                    for (int i = selected.length - 1; i >= 0; i--)
                    {
                        model.removeOption(model.getOption(selected[i]));
                    }
                    // Unqualified, this requests focus for the general tab panel.
                    requestFocus();
                }
            });
            remove.setEnabled(false);
            addRemove.addButton(remove);
            
            final JButton up = new JButton();
            LabelInfo.configureButton(up, Util.msg("up.mnemonic"));
            up.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) 
                {
                    if (table.isEditing())
                    {
                        ((DefaultCellEditor) table.getCellEditor()).stopCellEditing();
                    }
                    int[] selected = table.getSelectedRows();
                    // Row 0 cannot move up. Other rows are removed and reinserted one place
                    // higher, e.g. from row 2 to row 1. addOption reselects the moved row, so
                    // repeated clicks keep moving it.
                    for (int i = selected.length - 1; i >= 0; i--) {
                        if (selected[i] > 0) {
                            Option option = model.getOption(selected[i]);
                            model.removeOption(option);
                            model.addOption(option, selected[i] - 1, false);
                        }
                    }
                }
            });
            up.setEnabled(false);
            addRemove.addButton(up);
            
            final JButton down = new JButton();
            LabelInfo.configureButton(down, Util.msg("down.mnemonic"));
            down.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) 
                {
                    if (table.isEditing())
                    {
                        ((DefaultCellEditor) table.getCellEditor()).stopCellEditing();
                    }
                    int[] selected = table.getSelectedRows();
                    for (int i = selected.length - 1; i >= 0; i--) {
                        // The last row cannot move down; any other row is reinserted one place
                        // lower and stays selected.
                        if (selected[i] < table.getRowCount() - 1) {
                            Option option = model.getOption(selected[i]);
                            model.removeOption(option);
                            model.addOption(option, selected[i] + 1, false);
                        }
                    }
                }
            });
            down.setEnabled(false);
            addRemove.addButton(down);
            
            table.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    // Remove, up and down are enabled only while a row is selected; all three
                    // start disabled.
                    public void valueChanged(ListSelectionEvent e)
                    {
                        boolean selected = table.getSelectedRow() != -1;
                        remove.setEnabled(selected);
                        up.setEnabled(selected);
                        down.setEnabled(selected);
                    }
                });
            
            c.insets = new Insets(6, 6, 6, 6);
            c.anchor = Util.getButtonAlignment();
            contentsPane.add(addRemove, c);
            
            // Reuses the constraints left from the button panel, so the contents pane also gets
            // 6-pixel insets and the button alignment anchor.
            add(contentsPane, c);
        }
        
        /**
         * When two or more options are marked selected, Multiple is forced on and locked, because
         * a single-selection control cannot hold them. For example, selecting options 1 and 3
         * ticks and disables the box. With fewer than two selected, the box is re-enabled and
         * keeps its current check state.
         */
        private void updateMultipleCheckBox()
        {
            Option[] options = model.getOptions();
            int count = 0;
            for (int i = 0; i < options.length; i++)
            {
                if (options[i].isSelected())
                {
                    count++;
                    if (count > 1)
                    {
                        multipleCheckBox.setSelected(true);
                        multipleCheckBox.setEnabled(false);
                        return;
                    }
                }
            }
            multipleCheckBox.setEnabled(true);
        }
    }

}
