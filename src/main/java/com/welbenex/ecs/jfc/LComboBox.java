/*
 * Presents one list control in three styles: a Swing JComboBox that is editable (drop-down) or not
 * (drop list), or an internal LListBox (static list). Both widgets share one LListComboModel and
 * renderer, and only one of them is visible at a time. That visibility decides which widget value,
 * selection and insertion calls use. Listeners on the combo box and its editor field turn Swing
 * events into numbered AcceptEvents for the inherited process methods. Listeners are attached in
 * addNotify and removed in removeNotify, and most setters forward to llist as well, so the static
 * list behaves like the combo box.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.ProcedurePointer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Combo box that uses the native Java combo box for the drop-down (editable)
 * and drop list (non-editable) styles, and an internal LListBox for the
 * static list style.
 */
@SuppressWarnings("serial")
public final class LComboBox extends LComponent implements ActionListener,FocusListener,ItemListener,KeyListener
{
	// Column alignment values
	 public static final int LEFT           = 0x2;	// Left justified
	 public static final int RIGHT          = 0x4;	// Right justified
	 public static final int CENTER         = 0x0;	// Centered

	 /**
	  * Has the same value as LEFT, so setAlignment sends both 'U' and 'L' to the model as the same
	  * alignment.
	  */
	 public static final int UNALIGNED      = 0x2;	// Unaligned (proportionate width)
	
	/**
	 * When positive, getValue cuts the combo box text to this many characters; zero or less leaves
	 * the text whole.
	 */
	private int maxText;
	/**
	 * 1-based position used by setItemToAdd; 0 means append or insert sorted, depending on the
	 * unsorted style bit.
	 */
	private int insertionIndex;
	private String searchText;
	/**
	 * 1-based index used by setItemValue and getItemValue; left at its default of 0, it becomes
	 * model index -1.
	 */
	private int queryIndex;
	/**
	 * Holds the last trimmed, non-blank item added, and starts as an empty string.
	 */
	private String itemToAdd = "";
	/**
	 * Set by the first non-blank setItemToAdd call and never cleared in this class.
	 */
	private boolean itemsAdded;

	JComboBox<Object> list;
	/**
	 * Its visibility is the test that getValue, setValue, getInsertionIndex and the selection
	 * methods use to choose between the static list and the combo box.
	 */
	LListBox llist;
	/**
	 * Not assigned in this class; while it is null, the size getters defer to the superclass and
	 * the colour setters skip it.
	 */
	JScrollPane scrollPane;
	Border defaultComboBorder;
    
    public LComboBox()
    {
        // The starting style 0 is the drop-down, which is why the combo box is made editable
        // below.
        size = 12.0;
        lines = 5.0;
        style = 0;
       
        setLayout(new BorderLayout());
        // Created hidden and given this control as its owner; setStyle shows it only for the
        // static list style.
        llist = new LListBox(this);
        llist.setVisible(false);
        llist.setEntryFieldVisible(true);
       
        list = new JComboBox<Object>()
         {
             // TAB events are consumed before the combo box's own key handling, so TAB never acts
             // inside the control.
             protected void processComponentKeyEvent(KeyEvent event)
             {
            	 // Swallow TAB key events in the combo box
            	 if (event.getKeyCode() == KeyEvent.VK_TAB)
            	 {
            		 event.consume();
            		 return;
            	 }
            	 super.processComponentKeyEvent(event);
             }
             public boolean isManagingFocus() {return true;}
             public boolean isFocusTraversable() {return true;}
         };

         // Editor that swallows TAB key events
         list.setEditor(new LBasicComboBoxEditor());
         list.setEditable(true);
         // The model is set before the renderer, and both go to the combo box and llist, so items
         // added through getListModel appear in whichever widget is visible.
         setModel(new LListComboModel());
         setRenderer(new LListComboCellRenderer(this));
         // The popup shows one row fewer than the line count: 5.0 lines give 4 rows.
         int value = (int)(lines)-1;
         list.setMaximumRowCount(value);
         // Both widgets stay in the layout; setStyle switches which one is visible rather than
         // swapping children.
         add(list, BorderLayout.NORTH);
         add(llist, BorderLayout.CENTER);
         defaultComboBorder = list.getBorder();
         // 16 goes with the combo box styles and 0 with the static list; setStyle sets it again on
         // each switch.
         adjustSize = 16;
    }

    public void keyPressed(KeyEvent event)
    {
    }

    public void keyReleased(KeyEvent event)
    {
        // Arrow keys return early, so moving through the list never reaches processKey; every
        // other released key does.
        int keyCode = event.getKeyCode();
        switch (keyCode)
        {
            case KeyEvent.VK_UP: return;
            case KeyEvent.VK_DOWN: return;
            case KeyEvent.VK_LEFT: return;
            case KeyEvent.VK_RIGHT: return;
        }
        processKey(this, event);
    }

    public void keyTyped(KeyEvent event)
    {
    }

    // Methods for ActionListener
    public void actionPerformed(ActionEvent event)
    {
        // The value is synced before the checks, so handlers see the current text. An exception
        // value takes precedence over a termination value, which takes precedence over
        // double-click notification with code 5.
        updateValue();
        if (exceptionValue != 0)
        {
            processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, exceptionValue, event));
        }
        else if (terminationValue != 0)
        {
            processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, terminationValue, event));
        }
        else if (isNotifyDblclick())
        {
            processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 5, event));
        }
    }

    // Methods for FocusListener
    public void focusGained(FocusEvent event)
    {
        // Sends a code 3 goto event unless isSelfAct is true. The combo box and its editor field
        // both register this listener, so focus on either can trigger it.
        if (!isSelfAct())
        {
            processGotoEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 3, event));
        }
    }

    public void focusLost(FocusEvent event)
    {
        // A temporary focus loss does nothing. A permanent loss sends code 16391, and a true
        // result pulls focus back to this control.
        if (event.isTemporary())
        {
        }
        else
        {
            if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16391, event)))
            {
				// Force the toolkit to grab focus to this control for this temporary period
				requestFocus();
            }
        }
    }
    
    // Methods for ItemListener

    public void itemStateChanged(ItemEvent evt)
    {
        // Deselection events are ignored; only the newly selected item leads to a notification.
        int state = evt.getStateChange();
        if (state != ItemEvent.SELECTED)
        {
            return;
        }
        ItemEvent event = evt;
        
        // Deliver the selection change later on the AWT event queue
        
        if (isNotifySelchange())
        {
            // The event is delivered later on the event queue, and the selected index is read when
            // the runnable runs, converted to 1-based: Swing index 0 is sent as 1.
            SwingUtilities.invokeLater(new Runnable()
            {
            	  @Override
            	  public void run()
            	  {
            		   processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4099, event,
            			   list.getSelectedIndex()+1));
            	  }
            });
        }
    }

    /**
     * Attach listeners
     */
    public void addConstantListeners() 
    {
    	// Listeners go on the combo box and on its editor component, because typed keys and focus
    	// in the editable style reach the text field, not the combo box. Any Throwable is
    	// swallowed.
    	try {
	        list.addFocusListener(this);
	        list.addActionListener(this);
	        list.addItemListener(this);
	        list.addKeyListener(this);
	        Component c = list.getEditor().getEditorComponent();
	        c.addKeyListener(this);
	        c.addFocusListener(this);
    	} catch (Throwable e) {}
    }
    
    /**
     * Remove listeners
     */
    public void removeConstantListeners()
    {
    	// Mirrors addConstantListeners exactly, so every listener attached there is removed here.
    	try {
	        list.removeFocusListener(this);
	        list.removeItemListener(this);
	        list.removeActionListener(this);
	        list.removeKeyListener(this);
	        Component c = list.getEditor().getEditorComponent();
	        c.removeKeyListener(this);
	        c.removeFocusListener(this);
    	} catch (Throwable e) {}
   }
    
    /**
     * Attach listeners and open static list
     */
    public void addNotify()
    {
    	super.addNotify();
    	// The popup is opened only when the static list style is set and the combo box is showing,
    	// before the listeners are attached.
    	if (isStaticList() && list.isShowing())
    	{
    		// The static list style opens the popup when the control is displayed and the combo box is showing.
    		list.setPopupVisible(true);
    	}

    	addConstantListeners();
    }

    /**
     * Remove listeners
     */
    public void removeNotify()
    {
    	// Listeners are removed before super.removeNotify, while the editor component is still
    	// reachable.
    	removeConstantListeners();
    	super.removeNotify();

    }
    
    public void setModel(LListComboModel model)
    {
        list.setModel(model);
        llist.setModel(model);
    }

    public void setRenderer(LListComboCellRenderer renderer)
    {
        list.setRenderer(renderer);
        llist.setRenderer(renderer);
    }

    public void setEnabled(boolean state)
    {
    	// Enabled state goes to both widgets, so switching style later keeps the same state.
    	list.setEnabled(state);
        llist.setEnabled(state);
        super.setEnabled(state);
    }

    public boolean isManagingFocus() {return true;}

	public void requestChildFocus()
	{
		// Focus goes to the visible widget: llist in the static list style, the editor text field
		// when editable, or otherwise the combo box itself.
		if (llist.isVisible())
		{
			llist.requestChildFocus();
		}
		else if (list.isEditable())
		{
			list.getEditor().getEditorComponent().requestFocus();
		}
		else
		{
			list.requestFocus();
		}
	}
   
	public boolean hasFocusChild()
	{
		// True if this control, the combo box, its editor field or any part of llist has focus.
		return hasFocus()|| list.hasFocus() || list.getEditor().getEditorComponent().hasFocus() || llist.hasFocusChild();		
	}

    public int getControlType()
    {
        return 8;
    }
    /**
     * Round-trips the current value through setValue, which trims it and turns NUL characters into
     * spaces. getValue has already applied the maxText cut, and then super.updateValue runs.
     */
    public void updateValue() {setValue(getValue()); super.updateValue();}

    public JComboBox<Object> getJComboBox() {return list;}
    public LListBox getLList() {return llist;}

    public void setLines(double lines)
    {
        super.setLines(lines);
        // The popup row count is the line count minus one, truncated: 5.5 lines give 4 rows.
        int value = (int)(lines - 1.0);
        list.setMaximumRowCount(value);
        llist.setLines(lines);
    }

    public LListComboModel getListModel()
    {
        // The cast holds because setModel only accepts an LListComboModel.
        return (LListComboModel)list.getModel();
    }

    public void setHandle(Handle myHandle)
    {
        super.setHandle(myHandle);
        // The handle also goes to llist, so events raised from the static list carry this
        // control's handle.
        llist.setHandle(myHandle);
    }

    ////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////

    public String getValue()
    {
    	try {
	        // The static list style reads from llist. Otherwise, no selection gives a single
	        // space. With maxText 3, "ABCDE" becomes "ABC", while "AB" makes substring throw and
	        // is returned whole. A non-String selection makes the cast fail, and the outer catch
	        // returns " ".
	        if (llist.isVisible())
	        {
	            return llist.getValue();
	        }
	        else
	        {
	        	String value = ((String)list.getSelectedItem());
	        	if (value == null) value = " ";
	        	try
	        	{
	       		 	if (maxText > 0)
	       		 	{
	       		 		value = value.substring(0, maxText);
	       		 	}
	        	}
	        	catch (Exception e) {}

	        	return value;
	        }
    	} catch (Throwable t) {return " ";}
    }

    public void setValue(String value)
    {
        if (llist.isVisible())
        {
        	try {
        		llist.setValueInternal(value);
        	} catch (Throwable e) {}
        }
        else
        {
        	try {
		        // Null becomes empty; NUL characters become spaces and the result is trimmed, so
		        // "AB\0\0" becomes "AB".
		        value = (value == null) ? "" : (value.replace('\0', ' ')).trim();
		        if (list.isEditable())
		        {
		        	// An editable combo box accepts text that is not in the list, so this sets the
		        	// entry field as given.
		        	list.setSelectedItem(value);
		        }
		        else
		        {
		    		// In the drop list style only list entries can be selected; if find returns a
		    		// negative index, the selection stays unchanged.
		    		int index = getListModel().find(value);
		    		if (index >= 0)
		    		{
		    			list.setSelectedIndex(index);
		    		}
		        }
        	} catch (Throwable e) {}
        }
    }

    /*
     * Drop-down combo box - user editable entry field
     */
    public boolean isDropDown() {return isStyle(0);}
    public int getDropDown() {return isDropDown() ? 1 : 0;}
    public void setDropDown() {setStyleOn(0);}
    public void setDropDown(boolean state) {setStyle(0, state);}

    /*
     * Static list - shown with the internal list box
     */
     public boolean isStaticList() {return isStyle(2);}
     public int getStaticList() {return isStaticList() ? 1 : 0;}
     public void setStaticList() {setStyleOn(2);}
     public void setStaticList(boolean state) {setStyle(2, state);}
      
    /*
     * Drop list - non editable entry field
     */
    public boolean isDropList() {return isStyle(4);}
    public int getDropList() {return isDropList() ? 1 : 0;}
    public void setDropList() {setStyleOn(4);}
    public void setDropList(boolean state) {setStyle(4, state);}
     
    /*
     * Unsorted - append to end of list
     */
    public boolean isUnsorted() {return isStyle(1);}
    public int getUnsorted() {return isUnsorted() ? 1 : 0;}
    public void setUnsorted() {setStyleOn(1);}
    public void setUnsorted(boolean state) {setStyle(1, state);}
    
    /*
     * Sorted - insert in sorted order  
     */
    public boolean isSorted() {return !isStyle(1);}
    public int getSorted() {return isSorted() ? 1 : 0;}
    public void setSorted() {setStyleOff(1);}
    public void setSorted(boolean state) {setStyle(1, !state);}
    
    /*
     * No box
     */
    public boolean isNoBox() {return isStyle(2);}
    public void setNoBox() {setStyleOn(16, 33554440);}
    public void setNoBox(boolean state) {setStyle(16, state, 33554440);}
       
    /*
     * Box - same style bit as boxed
     */
    public boolean isBox() {return isStyle(8);}
    public void setBox() {setStyleOn(8, 33554448);}
    public void setBox(boolean state) {setStyle(8, state, 33554448);}
     
    /*
     * Boxed - same style bit as box
     */
    public boolean isBoxed() {return isStyle(8);}
    public void setBoxed() {setStyleOn(8, 33554448);}
    public void setBoxed(boolean state) {setStyle(8, state, 33554448);}
      
    /*
     * Notify on double click (action event)
     */
    public boolean isNotifyDblclick() {return isStyle(256);}
    public int getNotifyDblclick() {return isNotifyDblclick() ? 1 : 0;}
    public void setNotifyDblclick() {setStyleOn(256);}
    public void setNotifyDblclick(boolean state) {setStyle(256, state);}

    /*
     * Notify on selection change
     */
    public boolean isNotifySelchange() {return isStyle(512);}
    public int getNotifySelchange() {return isNotifySelchange() ? 1 : 0;}
    public void setNotifySelchange() {setStyleOn(512);}
    public void setNotifySelchange(boolean state) {setStyle(512, state);}
   
    /*
     * Force upper case
     */
    public boolean isUpper() {return isStyle(2048);}
    public int getUpper() {return isUpper() ? 1 : 0;}
    public void setUpper() {setStyleOn(2048);}
    public void setUpper(boolean state) {setStyle(2048, state);}
    
    /*
     * Force lower case
     */
    public boolean isLower() {return isStyle(4096);}
    public int getLower() {return isLower() ? 1 : 0;}
    public void setLower() {setStyleOn(4096);}
    public void setLower(boolean state) {setStyle(4096, state);}

	/**
	 * Set style and dynamically alter visibility.
	 * 
	 * @param mask
	 */
	public void setStyle(int mask)
	{
		{
			// The change must be computed before super.setStyle stores the new mask. Only a change
			// to bit 2 (static list) or bit 4 (drop list) switches widgets. Bit 4 wins when both
			// are set, and neither bit restores the editable drop-down.
			int change = style^mask;
			// Static list or drop list bit changed
			if ((change & 6) != 0)
			{
				if ((mask & 4) == 4)
				{
					llist.setVisible(false);
					list.setVisible(true);
					list.setEditable(false);
			        adjustSize = 16;
			        setColumns(size);
				}
				else if ((mask & 2) == 2)
				{
					// Focus is read before hiding the combo box, so llist can take over the focus
					// it had.
					boolean wasInFocus = list.hasFocus();
					list.setVisible(false);
					llist.setVisible(true);
					if (wasInFocus)
					{
						llist.requestFocus();
					}
			        adjustSize = 0;
			        setColumns(size);
				}
				else if ((mask & 0) == 0)
				{
					llist.setVisible(false);
					list.setVisible(true);
					list.setEditable(true);
			        adjustSize = 16;
			        setColumns(size);
				}
				revalidateAndDisplay();
			}
		}	
		
		super.setStyle(mask);

		// The static list style translates the mask for llist: it clears bits 1 to 7, 10 and 13 to
		// 20, maps box bit 8 to 4 and bit 0x10 to 2. For example, 522 (2|8|512) becomes 512|4 =
		// 516.
		if ((mask & 2) == 2)
		{
			int llistStyle = mask;
			llistStyle &= 0x7fe01b01;
			if ((mask & 8) == 8)
			{
				llistStyle |= 4;
			}
			if ((mask & 0x10) == 16)
			{
				llistStyle |= 2;
			}
			llist.setStyle(llistStyle);
		}
	}

    ////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////
    
    public void setProperty(int number, Object property)
    {
    	// Properties 3, 4, 5 and 4097 to 4099 are handled here with int or String conversion;
    	// every other number goes to the superclass.
    	switch (number)
        {
	        // "massupdate"
	        case 3:
	        	setMassUpdate(getInt(property));
	        	break;

	        // "maxtext"
	        case 4:
	        	setMaxText(getInt(property));
	        	break;

	            
	        // "insertionindex"
	        case 5:
	    		setInsertionIndex(getInt(property));
	        	break;

	        case 4097:
	        	setItemToAdd(getString(property));
	        	break;
	        	
	        case 4098:
	        	setResetList(getInt(property));
	        	break;

	        case 4099:
	        	setItemToDelete(getInt(property));
	        	break;

	        default:
	        	super.setProperty(number, property);
	        	break;
        }
    }
    
    public String getProperty(int number)
    {
        switch (number)
        {
	        // "massupdate"
	        case 3          : return String.valueOf(getMassUpdate()             );
	        
	        // "maxtext"
	        case 4          : return String.valueOf(getMaxText()             );
	            
	        // "insertionindex"
	        case 5          : return String.valueOf(getInsertionIndex()      );

	        // Returns the last added item; 4098 and 4099 are write-only and always read back as
	        // "0".
	        case 4097       : return getItemToAdd();
	        case 4098       : return String.valueOf(getResetList()    );
	        case 4099       : return String.valueOf(getItemToDelete());

	        default:            return super.getProperty(number);
        }
    }
    
    // Shared behavior between listbox and combo when used in static list mode
    public void setTerminationValue(int value) {llist.setTerminationValue(value); super.setTerminationValue(value);}
    
    public void setExceptionValue(int value) {llist.setExceptionValue(value); super.setExceptionValue(value);}

    public void setWindow(Component window)
    {
        llist.setWindow(window);
        super.setWindow(window);
    }

	public void setLinesCells(double lines)
	{
		super.setLinesCells(lines);
		llist.setLinesCells(lines);
	}

	public void setLinesUnits(double lines)
	{
		super.setLinesUnits(lines);
		llist.setLinesUnits(lines);
	}

	public void setColumns(double size)
	{
		// Each size setter updates both widgets so that switching style keeps the same dimensions.
		super.setColumns(size);
		llist.setColumns(size);
	}

	public void setColumnsCells(double size)
	{
		super.setColumnsCells(size);
		llist.setColumnsCells(size);
	}

	public void setColumnsUnits(double size)
	{
		super.setColumnsUnits(size);
		llist.setColumnsUnits(size);
	}

	/*
	 * maxText
	 * Entry field max text - getValue truncates the combo box text to this length when positive
	 */
	public void setMaxText(int value)
	{
		maxText = value;
	}

    public int getMaxText()
    {
    	return maxText;
    }

	/*
	 * massupdate
	 * Mass update flag of the list model
	 */
	public void setMassUpdate(int value)
	{
		// Any nonzero value turns the model's mass update flag on.
		setMassUpdate(value != 0);
	}
	public void setMassUpdate(boolean state)
    {
		getListModel().setMassUpdate(state);
    }
	
    public boolean isMassUpdate() {return getListModel().isMassUpdate();}
    public int getMassUpdate() {return (isMassUpdate() ? 1 : 0);}

    /*
	 * insertionIndex 
	 * 1-based index to insert added item
	 * 0 insertion index means sorted or unsorted depending on style
	 */
	public void setInsertionIndex(int value)
	{
		// Stored here and in llist. getInsertionIndex reads llist's copy in the static list style,
		// but setItemToAdd always uses this field.
		insertionIndex = value;
		llist.setInsertionIndex(value);
	}
	public int getInsertionIndex()
	{
		if(llist.isVisible())
		{
			return llist.getInsertionIndex();
		}
		else
		{
			return insertionIndex;
		}
	}
	
	/*
	 * dataColumns 
	 * Value less than 1 resets the data columns, otherwise adds the 1-based column
	 */
	public void setDataColumns(int value)
	{
		// The 1-based column becomes 0-based for the model: 3 adds column 2, and 0 or less resets
		// the list.
		if (value < 1)
		{
			getListModel().resetDataColumns();
		}
		else
		{
			getListModel().addDataColumn(value-1);
		}
	}
	
	/*
	 * displayColumns 
	 * Value less than 1 resets the display columns, otherwise adds the 1-based column
	 */
	public void setDisplayColumns(int value)
	{
		if (value < 1)
		{
			getListModel().resetDisplayColumns();
		}
		else
		{
			getListModel().addDisplayColumn(value-1);
		}
	}
	
    /**
	 * queryIndex
	 * 1-based index of item to query
	 *
	 * setItemValue gets/sets item matching indicated index 
	 */
	public void setQueryIndex(int value)
	{
		queryIndex = value;
	}

	/**
	 * alignment 
	 * left, right, center, or unaligned - any other value resets the alignment
	 *
	 * @param value
	 */
	public void setAlignment(String value)
	{
		if (value != null && value.length() > 0)
		{
			// Only the first letter counts, in any case: "right" gives RIGHT and "unaligned" gives
			// LEFT. Each call adds one alignment to the model, and null, empty or another letter
			// resets them.
			char c = Character.toUpperCase(value.charAt(0));
			switch (c)
			{
				case 'R':	// RIGHT
				{
					getListModel().addAlignment(RIGHT);
					return;
				}
				case 'C':	// CENTER
				{
					getListModel().addAlignment(CENTER);
					return;
				}
				case 'U':	// UNALIGNED
				case 'L':	// LEFT
				{
					getListModel().addAlignment(LEFT);
					return;
				}
			}
		}
		getListModel().resetAlignment();
	}
	
	/**
	 * separation
	 * Negative value resets the separation
	 */
	public void setSeparation(int value)
	{
		// 0 and above add one separation entry to the model; a negative value clears them.
		if (value < 0)
		{
			getListModel().resetSeparation();
		}
		else
		{
			getListModel().addSeparation(value);
		}
	}
	
	/**
	 * dividers
	 * Negative value resets the dividers
	 */
	public void setDividers(int value)
	{
		if (value < 0)
		{
			getListModel().resetDividers();
		}
		else
		{
			getListModel().addDivider(value);
		}
	}
	
	/**
	 * sortOrder
	 * Values 0 through 3 are passed to the list model, others are ignored
	 */
	public void setSortOrder(int value)
	{
		// Values outside 0 to 3 leave the model's sort order unchanged.
		if (value >= 0 && value <= 3)
		{
			getListModel().setSortOrder(value);
		}
	}	
    
    public boolean itemsAdded()
    {
    	return itemsAdded;
    }

    /**
     * itemToAdd 
     * Adds each value after the first one
     */
	public void setItemToAdd(Object[] values)
	{
		// The loop starts at 1, so element 0 is never added: {"x","A","B"} adds A and B, and an
		// array of length 0 or 1 adds nothing.
		for (int i = 1; i < values.length; i++)
		{
			setItemToAdd(String.valueOf(values[i]));
		}
	}
    /**
     * itemToAdd 
     * Adds at insertionIndex if set, otherwise appends or inserts sorted depending on the unsorted style
     */
	public void setItemToAdd(String value)
	{
		// Null or blank input returns before the flags change, so itemsAdded and itemToAdd keep
		// their old values.
		if (value == null)
		{
			return;
		}
		value = value.trim();
		if (value.length() <= 0)
		{
			return;
		}

		itemsAdded = true;
		itemToAdd = value;

		if(insertionIndex == 0)
		{
			if(isUnsorted())
			{
				getListModel().addElement(value);
			}
			else
			{
				getListModel().addSortedElement(value);	// default sorted behavior
			}
		}
		else
		{
			// Converts to 0-based: insertionIndex 1 inserts at the top of the list.
			getListModel().insertElementAt(value, insertionIndex - 1);
		}
	}

	/**
	 * itemToAdd 
	 * Last item added
	 */
	public String getItemToAdd()
	{
		return itemToAdd;
	}

	/**
	 * resetlist 
	 * Removes all elements in the list
    */
	public void setResetList(int value)
	{
		// Any nonzero value clears the shared model, and with it both widgets.
		if (value != 0)
		{
			getListModel().removeAllElements();
		}
			
	}
	
	public int getResetList()
	{
		return 0;	// Write only
	}
	
    /**
     * itemToDelete 
     * Item to delete from list - index is 1 based
     */
	public void setItemToDelete(int value)
	{
		try
		{
			// 1-based: 1 removes the first item. Values of 0 or less are ignored, and an
			// out-of-range removal is swallowed by the catch.
			if (value > 0)
			{
				getListModel().removeElementAt(value-1);
			}
		}
		catch (Exception e) {}
	}

	public int getItemToDelete()
	{
		return 0;	// Write only
	}

	/**
	 * searchText 
	 * Text to search for
	 */
	public void setSearchText(String value)
	{
		searchText = value;
	}

	public String getSearchText()
	{
		return searchText;
	}

	/**
	 * selectionIndex
	 * 1-based index of currently selected item - negative value removes all items
	 */
	public void setSelectionIndex(int value)
	{
		if (llist.isVisible())
		{
			llist.setSelectionIndex(value);
		}
		else
		{
			try
			{
				// In the combo box styles a negative value empties the list. 0 passes -1 to
				// JComboBox.setSelectedIndex, which clears the selection, and an index past the
				// end throws and is caught.
				if (value < 0)
					list.removeAllItems();
				else
					list.setSelectedIndex(value-1);
			}
			catch (Exception e) {}
		}
	}
	public int getSelectionIndex()
	{
		if (llist.isVisible())
		{
			return llist.getSelectionIndex();
		}
		else
		{
			try
			{
				// 1-based, so no selection (-1) reads as 0.
				return list.getSelectedIndex()+1;
			}
			catch (Exception e)
			{
				return -1;
			}
		}
	}
	
	public void setItemValue(String value)
	{
		try
		{
			// Replaces the item at queryIndex; set queryIndex first, because the exception from a
			// bad index is swallowed.
			getListModel().setElementAt(value, queryIndex-1);
		}
		catch (Exception e) {}
	}

	public String getItemValue()
	{
		try
		{
			// A bad index or a non-String item returns a single space.
			return (String)getListModel().elementAt(queryIndex-1);
		}
		catch (Exception e)
		{
			return " ";
		}
	}
	
	/*
	* Show a positive thumb position as the tool tip, otherwise clear it
	*/
	public void setThumbPosition(int value)
	{
		// Zero or negative positions remove the tooltip.
		if (value > 0)
		{
 			list.setToolTipText(String.valueOf(value));
		}
		else
		{
 			list.setToolTipText(null);
		}
	}

	public Dimension getPreferredSize() {return (scrollPane != null) ? scrollPane.getPreferredSize() : super.getPreferredSize();}
	public Dimension getMinimumSize() {return (scrollPane != null) ? scrollPane.getMinimumSize() : super.getMinimumSize();}
	public Dimension getMaximumSize() {return (scrollPane != null) ? scrollPane.getMaximumSize() : super.getMaximumSize();}

	public void setBackground(Color c)
	{
		if (scrollPane != null) scrollPane.setBackground(c);
		list.setBackground(c);
		llist.setBackground(c);
		super.setBackground(c);
	}

	public void setForeground(Color c)
	{
		if (scrollPane != null) scrollPane.setForeground(c);
		list.setForeground(c);
		llist.setForeground(c);
		super.setForeground(c);
	}
	
	public void setOpaque(boolean state)
	{
		if (scrollPane != null) scrollPane.setOpaque(state);
		llist.setOpaque(state);
		super.setOpaque(state);
	}
	
	
	public void setFont(Font f)
	{
		// list and llist are null if this runs from a superclass constructor before this
		// constructor's body has assigned them.
		super.setFont(f);
		if (scrollPane != null) scrollPane.setFont(f);
		if (list != null) list.setFont(f);
		if (llist != null) llist.setFont(f);
	}
	
	class LBasicComboBoxEditor extends BasicComboBoxEditor
	{
		public LBasicComboBoxEditor()
		{
			// Replaces the editor's text field so that TAB is consumed here too, matching the
			// combo box.
			editor = new JTextField()
			{
				public String toString() {return "LBasicComboBoxEditor";}
				
		         protected void processComponentKeyEvent(KeyEvent event)
		         {
		        	 // Swallow TAB key events in the editor
		        	 if (event.getKeyCode() == KeyEvent.VK_TAB)
		        	 {
		        		 event.consume();
		        		 return;
		        	 }
		        	 super.processComponentKeyEvent(event);
		         }
		         
		         public boolean isManagingFocus() {return true;}
			     // Every border set on the field is dropped, including the one its look and feel
			     // installs.
			     public void setBorder(Border b) {}		// Ignore border
			};
		}
	}

	////////////////////////////////////////////
	// Event handlers
	////////////////////////////////////////////

	public void setEventProcedure(ProcedurePointer eventProcedure)
	{
		// Each procedure goes to llist first and then to the superclass, so events from either
		// widget call the same procedures.
		llist.setEventProcedure(eventProcedure);
		super.setEventProcedure(eventProcedure);
	}
	public void setBeforeProcedure(ProcedurePointer eventProcedure)
	{
		llist.setBeforeProcedure(eventProcedure);
		super.setBeforeProcedure(eventProcedure);
	}
	public void setAfterProcedure(ProcedurePointer eventProcedure)
	{
		llist.setAfterProcedure(eventProcedure);
		super.setAfterProcedure(eventProcedure);
	}
	public void setExceptionProcedure(ProcedurePointer eventProcedure)
	{
		llist.setExceptionProcedure(eventProcedure);
		super.setExceptionProcedure(eventProcedure);
	}
}
