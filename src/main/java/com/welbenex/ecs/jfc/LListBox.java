/*
 * LListBox shows a Swing JList in a scroll pane, with an optional entry text field above it and a
 * pager to its right. User actions such as key releases, double clicks, popup triggers, focus
 * changes, selection changes and typing become AcceptEvent codes, sent out through
 * processAcceptEvent or the goto and key paths. Bits in the inherited style field turn on paging,
 * sorting, borders and notifications. Numeric property ids passed to setProperty and getProperty
 * add, delete, select and query items in the LListComboModel. When a parent component is given,
 * value updates, event and key processing, control type and inquire index go to that parent.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class LListBox extends LComponent implements FocusListener, MouseListener, ListSelectionListener, KeyListener, PageListener, DocumentListener
{
    /**
     * UNALIGNED has the same value as LEFT, and setAlignment also stores LEFT for 'U', so the two
     * cannot be told apart once stored.
     */
    public static final int LEFT = 0x2;
    public static final int RIGHT = 0x4;
    public static final int CENTER = 0x0;
    public static final int UNALIGNED = 0x2;

    JList<Object> list;
    JScrollPane scrollPane;
    Border defaultScrollBorder;

    LPager pager;

    JTextField entryField;

    LComponent parentComponent;

    // Instance variables
    private int insertionIndex;
    /**
     * Replaced by the search dialog's result; a cancelled dialog leaves it null, which
     * getSearchText reports as "".
     */
    private String searchText = "";
    /**
     * Set by the spinner and page methods before they fire their event, so the next setItemToAdd
     * can move the selection to the new edge row; setItemToAdd clears it again.
     */
    private boolean spinGeneratedItem;
    /**
     * Remembers whether the entry field or the list last had focus, so requestChildFocus can send
     * focus back to the same child.
     */
    private boolean entryFieldHasFocus;
    /**
     * Becomes true on the first non-blank add; from then on the setSorted methods do nothing.
     */
    private boolean itemsAdded;

    public LListBox()
    {
	this(null);
    }

    /**
     * lines is the page capacity that setItemToAdd uses to evict rows in paged mode.
     */
    public LListBox(LComponent parent)
    {
	parentComponent = parent;
	lines = 5;
	size = 12;

	// Both children report that they manage focus and consume Tab key events before default
	// handling, so Tab never reaches the field's or the list's own key processing.
	entryField = new JTextField()
	{
	    @Override public boolean isManagingFocus()
	    {
		return true;
	    }

	    @Override protected void processComponentKeyEvent(KeyEvent e)
	    {
		if (e.getKeyCode() == KeyEvent.VK_TAB)
		{
		    e.consume();
		    return;
		}
		super.processComponentKeyEvent(e);
	    }
	};

	// A null font makes AWT use the container's font until setFont is called on the box.
	entryField.setFont(null);
	entryField.setVisible(false);

	pager = new LPager();
	pager.setVisible(false);

	list = new JList<Object>()
	{
	    @Override public boolean isManagingFocus()
	    {
		return true;
	    }

	    @Override protected void processComponentKeyEvent(KeyEvent e)
	    {
		if (e.getKeyCode() == KeyEvent.VK_TAB)
		{
		    e.consume();
		    return;
		}
		super.processComponentKeyEvent(e);
	    }
	};

	// getListModel casts the list model, so any model set here or later must be an
	// LListComboModel.
	setModel(new LListComboModel());
	setRenderer(new LListComboCellRenderer(this));
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	scrollPane = new JScrollPane(list);
	// Kept so setStyle can restore the look-and-feel border when no border style bit is set.
	defaultScrollBorder = scrollPane.getBorder();
	setLayout(new BorderLayout());
	add(scrollPane, BorderLayout.CENTER);
	add(entryField, BorderLayout.NORTH);
	add(pager, BorderLayout.EAST);
	adjustSize = 12;
    }

    @Override public void keyPressed(KeyEvent ev)
    {
    }

    /**
     * In paged mode Page Up and Page Down page the list, Up on the first row and Down on the last
     * row ask for another item through the spinner events, and printable keys open the search
     * dialog; each of these cases returns early.
     */
    @Override public void keyReleased(KeyEvent ev)
    {
	if ((style & 0x400) == 0x400) // Paged listbox
	{
	    int key = ev.getKeyCode();
	    if (key == KeyEvent.VK_PAGE_UP)
	    {
		pageIncrease();
		return;
	    }

	    if (key == KeyEvent.VK_PAGE_DOWN)
	    {
		pageDecrease();
		return;
	    }

	    if (key == KeyEvent.VK_UP)
	    {
		if (list.getSelectedIndex() == 0)
		{
		    spinnerIncrease();
		    return;
		}
	    }

	    else if (key == KeyEvent.VK_DOWN)
	    {
		int index = list.getSelectedIndex();
		int size = getListModel().getSize();
		if (index == size - 1)
		{
		    spinnerDecrease();
		    return;
		}
	    }

	    else if (key >= 0x20 && key < 0x7f && (key < KeyEvent.VK_END || key > KeyEvent.VK_DOWN))
	    {
		ev.consume();
		showSearchBox(ev);
		return;
	    }
	}

	// Plain arrow keys are left to the JList's own navigation; modified arrows and all other keys
	// reach processKey.
	if (ev.getModifiers() == 0)
	{
	    int key = ev.getKeyCode();
	    if (key == KeyEvent.VK_UP) return;
	    if (key == KeyEvent.VK_DOWN) return;
	    if (key == KeyEvent.VK_LEFT) return;
	    if (key == KeyEvent.VK_RIGHT) return;
	}

	processKey(this, ev);
    }

    @Override public void keyTyped(KeyEvent ev)
    {
    }

    /**
     * removeConstantListeners removes exactly these registrations, so the two lists must be
     * changed together or listeners end up doubled or left attached.
     */
    public void addConstantListeners()
    {
	try
	{
	    list.addFocusListener(this);
	    list.addMouseListener(this);
	    list.addListSelectionListener(this);
	    list.addKeyListener(this);
	    pager.addPageListener(this);
	    entryField.getDocument().addDocumentListener(this);
	    entryField.addFocusListener(this);
	    entryField.addKeyListener(this);
	}

	catch (Throwable t) {}
    }

    public void removeConstantListeners()
    {
	try
	{
	    list.removeFocusListener(this);
	    list.removeMouseListener(this);
	    list.removeListSelectionListener(this);
	    list.removeKeyListener(this);
	    pager.removePageListener(this);
	    entryField.getDocument().removeDocumentListener(this);
	    entryField.removeFocusListener(this);
	    entryField.removeKeyListener(this);
	}

	catch (Throwable t) {}
    }

    /**
     * A double click sends the exception value if set, otherwise the termination value, otherwise
     * event 5 when double-click notification is on; the click is consumed even when none of these
     * apply.
     */
    @Override public void mouseClicked(MouseEvent ev)
    {
	// Context menu event
	if ((style & 0x400) == 0x400 && ev.isPopupTrigger())
	{
	    ev.consume();
	    showSearchBox(ev);
	    return;
	}

	if (ev.getClickCount() == 2)
	{
	    if (exceptionValue != 0)
		processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.EXCEPTION, exceptionValue, ev));
	    else if (terminationValue != 0)
		processAcceptKey(new AcceptEvent(getHandle(), AcceptEvent.TERMINATION, terminationValue, ev));
	    else if (isNotifyDblclick())
		processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 5, ev));
	    ev.consume();
	    return;
	}

	super.mouseClicked(ev);
    }

    @Override public void mouseEntered(MouseEvent ev)
    {
	super.mouseEntered(ev);
    }

    @Override public void mouseExited(MouseEvent ev)
    {
	super.mouseExited(ev);
    }

    /**
     * The popup trigger is checked on press, release and click because AWT platforms differ in
     * which mouse event reports it.
     */
    @Override public void mousePressed(MouseEvent ev)
    {
	// Context menu event
	if ((style & 0x400) == 0x400 && ev.isPopupTrigger())
	{
	    ev.consume();
	    showSearchBox(ev);
	    return;
	}
	super.mousePressed(ev);
    }

    @Override public void mouseReleased(MouseEvent ev)
    {
	// Context menu event
	if ((style & 0x400) == 0x400 && ev.isPopupTrigger())
	{
	    ev.consume();
	    showSearchBox(ev);
	    return;
	}
	super.mouseReleased(ev);
    }

    /**
     * The prompt comes from the SEARCH-PROMPT parameter, with a default. Event 4107 carries the
     * entered text's length; on cancel no event is sent and false is returned.
     */
    private boolean showSearchBox(EventObject ev)
    {
	String prompt = getParameter("SEARCH-PROMPT");
	if (prompt == null) prompt = "Enter Search Text:";
	searchText = JOptionPane.showInputDialog(this, prompt);
	if (searchText == null) return false;
	processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4107, ev, searchText.length()));
	return true;
    }

    /**
     * Each spinner and page method sets spinGeneratedItem and then fires its own event code;
     * pageFirst sends the same code (4104) as pageIncrease, and pageLast the same (4103) as
     * pageDecrease.
     */
    public void spinnerIncrease()
    {
	spinGeneratedItem = true;
	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4102, null))) return;
    }

    public void spinnerDecrease()
    {
	spinGeneratedItem = true;
	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4101, null))) return;
    }

    public void pageIncrease()
    {
	spinGeneratedItem = true;
	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4104, null))) return;
    }

    public void pageDecrease()
    {
	spinGeneratedItem = true;
	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4103, null))) return;
    }

    public void pageFirst()
    {
	spinGeneratedItem = true;
	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4104, null))) return;
    }

    public void pageLast()
    {
	spinGeneratedItem = true;
	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4103, null))) return;
    }

    /**
     * Records which child gained focus even for temporary changes, but only a permanent gain fires
     * goto event 3, and only when isSelfAct is false.
     */
    @Override public void focusGained(FocusEvent ev)
    {
	if (ev.getSource() == entryField)
	    entryFieldHasFocus = true;
	else
	    entryFieldHasFocus = false;

	if (ev.isTemporary()) return;

	if (! isSelfAct() && processGotoEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 3, ev))) return;
    }

    /**
     * A permanent focus loss fires event 16391; if the handler returns true, focus is requested
     * back, keeping the user in the box.
     */
    @Override public void focusLost(FocusEvent ev)
    {
	if (ev.isTemporary()) return;

	if (processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 16391, ev)))
	{
	    requestFocus();
	    return;
	}
    }

    // ListSelectionListener method

    public void valueChanged(ListSelectionEvent ev)
    {
	if (! entryField.hasFocus())
	{
	    entryFieldHasFocus = false;
	    entryField.setText(getValue());
	}

	if (ev.getValueIsAdjusting())
	    return;

	updateValue();

	if (isNotifySelchange() && processAcceptEvent(new AcceptEvent(getHandle(), AcceptEvent.EVENT, 4099, ev, list.getSelectedIndex() + 1)))
	    return;
    }

    // DocumentListener methods

    public void changedUpdate(DocumentEvent ev) {}

    /**
     * Insert and remove events both come from edits to the entry field; attribute changes are
     * ignored.
     */
    public void insertUpdate(DocumentEvent ev)
    {
	updateListFromEntryField();
    }

    public void removeUpdate(DocumentEvent ev)
    {
	updateListFromEntryField();
    }

    /**
     * The parent is updated before this component's own value.
     */
    @Override public void updateValue()
    {
	if (parentComponent != null)
	    parentComponent.updateValue();
	super.updateValue();
    }

    @Override public LComponent getLParent()
    {
	if (parentComponent != null)
	    return parentComponent.getLParent();
	return super.getLParent();
    }

    /*
     *	Pass the content of entryField on as the value only if the
     *	entryField caused the content change
     */

    private void updateListFromEntryField()
    {
	if (entryField.hasFocus())
	{
	    entryFieldHasFocus = true;
	    String value = entryField.getText();
	    setValue(value);
	}
    }

    /**
     * The fixed cell height is set once the component is shown, using the unit height for the
     * current font.
     */
    @Override public void addNotify()
    {
	super.addNotify();

	Font font = getFont();
	if (font != null)
	    list.setFixedCellHeight(getDefaultUnitHeight(font));

	addConstantListeners();
    }

    @Override public void removeNotify()
    {
	removeConstantListeners();
	super.removeNotify();
    }

    @Override public boolean isManagingFocus()
    {
	return true;
    }

    /**
     * If the list had focus when the field is shown, focus moves into the field.
     */
    public void setEntryFieldVisible(boolean onOrOff)
    {
	entryField.setVisible(onOrOff);
	if (onOrOff && list.hasFocus())
	{
	    entryFieldHasFocus = true;
	    entryField.requestFocus();
	}
	revalidateAndDisplay();
    }

    /**
     * While the entry field is shown, focusability follows the field and not the box.
     */
    @Override public boolean isFocusable()
    {
	if (isEntryFieldVisible())
	    return entryField.isFocusable();
	return super.isFocusable();
    }

    public boolean isEntryFieldVisible()
    {
	return entryField.isVisible();
    }

    public int getEntryFieldVisible()
    {
	return isEntryFieldVisible() ? 1 : 0;
    }

    @Override public void requestChildFocus()
    {
	if (entryFieldHasFocus)
	    entryField.requestFocus();
	else
	    list.requestFocus();
    }

    @Override public boolean hasFocusChild()
    {
	return hasFocus() || list.hasFocus() || entryField.hasFocus();
    }

    public void setVerticalScrollBarPolicy(int value)
    {
	scrollPane.setVerticalScrollBarPolicy(value);
    }

    public int getVerticalScrollBarPolicy()
    {
	return scrollPane.getVerticalScrollBarPolicy();
    }

    /**
     * Returns the parent's control type when there is a parent, otherwise 7.
     */
    @Override public int getControlType()
    {
	if (parentComponent != null) return parentComponent.getControlType();
	return 7;
    }

    @Override public void setInquireIndex(int val)
    {
	if (parentComponent != null)
	    parentComponent.setInquireIndex(val);
	else
	    setQueryIndex(val);
    }

    /**
     * The column argument is ignored.
     */
    public void setInquireIndex(int val, int column)
    {
	setInquireIndex(val);
    }

    public LListComboModel getListModel()
    {
	return (LListComboModel) list.getModel();
    }

    public boolean hasElements()
    {
	LListComboModel model = getListModel();
	if (model != null)
	    return (model.getSize() > 0);
	return false;
    }

    public String getEntryFieldValue()
    {
	return entryField.getText();
    }

    /**
     * NUL characters become spaces and the text is trimmed; null or blank values leave the field
     * unchanged, so this cannot clear it.
     */
    public void setEntryFieldValue(String value)
    {
	if (value == null) return;
	value = value.replace((char) 0, ' ').trim();
	if (value.length() == 0) return;
	entryField.setText(value);
    }

    /**
     * Returns a single space when nothing is selected or the selected item is not a String, since
     * the ClassCastException is caught.
     */
    public String getValue()
    {
	try
	{
	    String value = (String) list.getSelectedValue();
	    return (value != null) ? value : " ";
	}
	catch (Throwable t)
	{
	    return " ";
	}
    }

    public void setValue(String value)
    {
	if (parentComponent != null) parentComponent.setValue(value);
	setValueInternal(value);
    }

    /**
     * Only scrolls the matching row into view (find returns a negative index for no match); the
     * selection stays as it was. NUL and blank handling matches setEntryFieldValue.
     */
    public void setValueInternal(String value)
    {
	try
	{
	    if (value == null) return;
	    value = value.replace((char) 0, ' ').trim();
	    if (value.length() == 0) return;
	    int index = getListModel().find(value);
	    if (index >= 0) list.ensureIndexIsVisible(index);
	}
	catch (Throwable t) {}
    }

    /**
     * Style bit 0x1 means unsorted; the sorted methods below read and write its inverse.
     */
    public boolean isUnsorted()
    {
	return isStyle(0x1);
    }

    public int getUnsorted()
    {
	return isUnsorted() ? 1 : 0;
    }

    public void setUnsorted()
    {
	setStyleOn(0x1);
    }

    public void setUnsorted(boolean onOff)
    {
	setStyle(0x1, onOff);
    }

    public boolean isSorted()
    {
	return ! isStyle(0x1);
    }

    public int getSorted()
    {
	return isSorted() ? 1 : 0;
    }

    /**
     * Sorting can only be switched on before the first item is added.
     */
    public void setSorted()
    {
	if (! itemsAdded())
	    setStyleOff(0x1);
    }

    public void setSorted(boolean onOff)
    {
	if (! itemsAdded())
	    setStyle(0x1, ! onOff);
    }

    public boolean isNoBox()
    {
	return isStyle(0x2);
    }

    public int getNoBox()
    {
	return isNoBox() ? 1 : 0;
    }

    /**
     * NoBox (0x2) and Box (0x4) both feed the border choice in setStyle; setBox and setBoxed do
     * the same thing.
     */
    public void setNoBox()
    {
	setStyleOn(0x2, 0x2000004);
    }

    public void setNoBox(boolean onOff)
    {
	setStyle(0x2, onOff, 0x2000004);
    }

    public boolean isBox()
    {
	return isStyle(0x4);
    }

    public void setBox()
    {
	setStyleOn(0x4, 0x2000002);
    }

    public void setBox(boolean onOff)
    {
	setStyle(0x4, onOff, 0x2000002);
    }

    public boolean isBoxed()
    {
	return isStyle(0x4);
    }

    public int getBoxed()
    {
	return isBoxed() ? 1 : 0;
    }

    public void setBoxed()
    {
	setStyleOn(0x4, 0x2000002);
    }

    public void setBoxed(boolean onOff)
    {
	setStyle(0x4, onOff, 0x2000002);
    }

    public boolean isNotifyDblclick()
    {
	return isStyle(0x100);
    }

    public int getNotifyDblclick()
    {
	return isNotifyDblclick() ? 1 : 0;
    }

    public void setNotifyDblclick()
    {
	setStyleOn(0x100);
    }

    public void setNotifyDblclick(boolean onOff)
    {
	setStyle(0x100, onOff);
    }

    public boolean isNotifySelchange()
    {
	return isStyle(0x200);
    }

    public int getNotifySelchange()
    {
	return isNotifySelchange() ? 1 : 0;
    }

    public void setNotifySelchange()
    {
	setStyleOn(0x200);
    }

    public void setNotifySelchange(boolean onOff)
    {
	setStyle(0x200, onOff);
    }

    public boolean isPaged()
    {
	return isStyle(0x400);
    }

    public int getPaged()
    {
	return isPaged() ? 1 : 0;
    }

    public void setPaged()
    {
	setStyleOn(0x400);
    }

    public void setPaged(boolean onOff)
    {
	setStyle(0x400, onOff);
    }

    public boolean isUpper()
    {
	return isStyle(0x800);
    }

    public int getUpper()
    {
	return isUpper() ? 1 : 0;
    }

    public void setUpper()
    {
	setStyleOn(0x800);
    }

    public void setUpper(boolean onOff)
    {
	setStyle(0x800, onOff);
    }

    public boolean isLower()
    {
	return isStyle(0x1000);
    }

    public int getLower()
    {
	return isLower() ? 1 : 0;
    }

    public void setLower()
    {
	setStyleOn(0x1000);
    }

    public void setLower(boolean onOff)
    {
	setStyle(0x1000, onOff);
    }

    public boolean isNoSearch()
    {
	return isStyle(0x2000);
    }

    public int getNoSearch()
    {
	return isNoSearch() ? 1 : 0;
    }

    public void setNoSearch()
    {
	setStyleOn(0x2000);
    }

    public void setNoSearch(boolean onOff)
    {
	setStyle(0x2000, onOff);
    }

    /**
     * changed holds the bits that differ from the current style. Turning paging on also forces the
     * unsorted bit, shows the pager and hides the vertical scroll bar. Turning paging off restores
     * the scroll bar and leaves bit 0x1 as it is.
     */
    @Override public void setStyle(int value)
    {
	int changed = style ^ value;
	try
	{
	    if ((changed & 0x400) == 0x400)
	    {
		boolean newValue = (value & 0x400) == 0x400;
		if (newValue)
		{
		    // Paged lists are kept unsorted
		    value |= 0x1;
		    changed = style ^ value;
		}
		pager.setVisible(newValue);
		setVerticalScrollBarPolicy(newValue ? ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	    }
	}
	catch (Exception ignore) {}

	try
	{
	    // The border is rebuilt when bit 0x2, 0x4 or 0x2000000 changes, with box taking priority
	    // over no-box, then bevel, then the default. For example, style 0 with value 0x404 becomes
	    // 0x405 with a black line border.
	    if ((changed & 0x2000006) != 0)
	    {
		if ((value & 0x4) == 0x4)
		    scrollPane.setBorder(new LineBorder(Color.black, 1));
		else if ((value & 0x2) == 0x2)
		    scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		else if ((value & 0x2000000) == 0x2000000)
		    scrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));
		else
		    scrollPane.setBorder(defaultScrollBorder);
		
	    }
	}
	catch (Exception ignore) {}

	revalidateAndDisplay();
	// The parent setStyle receives the adjusted value, including any forced unsorted bit.
	super.setStyle(value);
    }

    /**
     * Unknown ids go to the parent class. Values are converted with getInt or getString before
     * they reach the setters.
     */
    public void setProperty(int id, Object value)
    {
	switch (id)
	{
	case 3:
	    setMassUpdate(getInt(value));
	    break;

	case 4:
	    setInsertionIndex(getInt(value));
	    break;

	case 5:
	    setDataColumns(getInt(value));
	    break;

	case 6:
	    setDisplayColumns(getInt(value));
	    break;

	case 7:
	    setQueryIndex(getInt(value));
	    break;

	case 8:
	    setAlignment(getString(value));
	    break;

	case 9:
	    setSeparation(getInt(value));
	    break;

	case 10:
	    setDividers(getInt(value));
	    break;

	case 11:
	    setSortOrder(getInt(value));
	    break;

	case 4097:
	    setItemToAdd(getString(value));
	    break;

	case 4098:
	    setResetList(getInt(value));
	    break;

	case 4099:
	    setItemToDelete(getInt(value));
	    break;

	case 4100:
	    setSearchText(getString(value));
	    break;

	case 4103:
	    setSelectionIndex(getInt(value));
	    break;

	case 4104:
	    setItemValue(getString(value));
	    break;

	case 4105:
	    setThumbPosition(getInt(value));
	    break;

	default:
	    super.setProperty(id, value);
	    break;
	}
    }

    /**
     * Several ids here return a fixed value (0, "" or "U") no matter what was set.
     */
    public String getProperty(int id)
    {
	switch (id)
	{
	case 3:
	    return String.valueOf(getMassUpdate());

	case 4:
	    return String.valueOf(getInsertionIndex());

	case 5:
	    return String.valueOf(getDataColumns());

	case 6:
	    return String.valueOf(getDisplayColumns());

	case 7:
	    return String.valueOf(getQueryIndex());

	case 8:
	    return getAlignment();

	case 9:
	    return String.valueOf(getSeparation());

	case 10:
	    return String.valueOf(getDividers());

	case 11:
	    return String.valueOf(getSortOrder());

	case 4097:
	    return String.valueOf(getItemToAdd());

	case 4098:
	    return String.valueOf(getResetList());

	case 4099:
	    return String.valueOf(getItemToDelete());

	case 4100:
	    return getSearchText();

	case 4103:
	    return String.valueOf(getSelectionIndex());

	case 4104:
	    return getItemValue();

	case 4105:
	    return String.valueOf(getThumbPosition());

	default:
	    return super.getProperty(id);
	}
    }

    public void setMassUpdate(int value)
    {
	setMassUpdate(value != 0);
    }

    public void setMassUpdate(boolean state)
    {
	getListModel().setMassUpdate(state);
    }

    public boolean isMassUpdate()
    {
	return getListModel().isMassUpdate();
    }

    public int getMassUpdate()
    {
	return isMassUpdate() ? 1 : 0;
    }

    /**
     * One-based insert position for the next added item; 0 means append or sorted insert.
     * setItemToAdd resets it to 0 after using it.
     */
    public void setInsertionIndex(int value)
    {
	insertionIndex = value;
    }

    public int getInsertionIndex()
    {
	return insertionIndex;
    }

    /**
     * Values below 1 reset the model's data columns; others are one-based, so 3 adds column index
     * 2.
     */
    public void setDataColumns(int value)
    {
	if (value < 1)
	    getListModel().resetDataColumns();
	else
	    getListModel().addDataColumn(value - 1);
    }

    public int getDataColumns()
    {
	return 0;
    }

    public void setDisplayColumns(int value)
    {
	if (value < 1)
	    getListModel().resetDisplayColumns();
	else
	    getListModel().addDisplayColumn(value - 1);
    }

    public int getDisplayColumns()
    {
	return 0;
    }

    /**
     * One-based row used by setItemValue and getItemValue.
     */
    private int queryIndex = 0;

    public void setQueryIndex(int value)
    {
	queryIndex = value;
    }

    public int getQueryIndex()
    {
	return queryIndex;
    }

    /**
     * Only the first character counts, in either case, so "right" adds RIGHT (0x4); an empty, null
     * or unknown value resets the alignment.
     */
    public void setAlignment(String value)
    {
	if (value != null && value.length() > 0)
	{
	    char code = Character.toUpperCase(value.charAt(0));
	    switch (code)
	    {
	    case 'C':
		getListModel().addAlignment(CENTER);
		return;

	    case 'L':
		getListModel().addAlignment(LEFT);
		return;

	    case 'R':
		getListModel().addAlignment(RIGHT);
		return;

	    case 'U':
		getListModel().addAlignment(LEFT);
		return;
	    }
	}
	getListModel().resetAlignment();
    }

    public String getAlignment()
    {
	return "U";
    }

    /**
     * Negative values reset; zero and above are added, and the same holds for dividers.
     */
    public void setSeparation(int value)
    {
	if (value < 0)
	    getListModel().resetSeparation();
	else
	    getListModel().addSeparation(value);
    }

    public int getSeparation()
    {
	return 0;
    }

    public void setDividers(int value)
    {
	if (value < 0)
	    getListModel().resetDividers();
	else
	    getListModel().addDivider(value);
    }

    public int getDividers()
    {
	return 0;
    }

    /**
     * Orders outside 0 to 3 are ignored.
     */
    public void setSortOrder(int value)
    {
	if (value >= 0 && value <= 3)
	    getListModel().setSortOrder(value);
    }

    public int getSortOrder()
    {
	return 0;
    }

    public boolean itemsAdded()
    {
	return itemsAdded;
    }

    /**
     * Element 0 of the array is skipped, and every later element is added as a string.
     */
    public void setItemToAdd(Object[] values)
    {
	for (int i = 1; i < values.length; i++)
	    setItemToAdd(String.valueOf(values[i]));
    }

    /**
     * Values are trimmed, and blank or null values add nothing, though a pending spinner flag is
     * still cleared at the end.
     */
    public void setItemToAdd(String value)
    {
	int insertType = 0;

	if (value != null)
	{
	    value = value.trim();
	    if (value.length() > 0)
	    {
		itemsAdded = true;
		
		try
		{
		    if ((style & 0x400) == 0x400 && getListModel().getSize() >= lines)
		    {
			if (insertionIndex == 0)
			{
			    insertType = 1;
			    getListModel().removeFirstElement();
			    if (spinGeneratedItem) list.setSelectedIndex(getListModel().getSize() - 1);
			}
			else
			{
			    // With insertionIndex 1, adding Z to A to E removes E, selects A and inserts Z at
			    // the top; the step below then selects index 1, which is A again.
			    insertType = 2;
			    getListModel().removeLastElement();
			    if (spinGeneratedItem) list.setSelectedIndex(0);
			}
		    }
		}
		catch (Throwable ignore) {}

		if (insertionIndex == 0)
		{
		    if (isUnsorted())
			getListModel().addElement(value);
		    else
			getListModel().addSortedElement(value);
		}
		else
		{
		    // insertionIndex is one-based, so 1 inserts at the top.
		    getListModel().insertElementAt(value, insertionIndex - 1);
		    insertionIndex = 0;
		}
	    }
	}

	try
	{
	    if (spinGeneratedItem)
	    {
		switch (insertType)
		{
		case 2: list.setSelectedIndex(1); break;
		}
		spinGeneratedItem = false;
	    }
	}
	catch (Throwable ignore) {}
    }

    public String getItemToAdd()
    {
	return "";
    }

    /**
     * Any non-zero value clears every item.
     */
    public void setResetList(int value)
    {
	if (value != 0)
	    getListModel().removeAllElements();
    }

    public int getResetList()
    {
	return 0;
    }

    /**
     * One-based; zero and negative values do nothing, and errors from the model are ignored.
     */
    public void setItemToDelete(int value)
    {
	try
	{
	    if (value > 0)
		getListModel().removeElementAt(value - 1);
	}
	catch (Exception ignore) {}
    }

    public int getItemToDelete()
    {
	return 0;
    }

    public void setSearchText(String text)
    {
	searchText = text;
    }

    public String getSearchText()
    {
	return searchText != null ? searchText : "";
    }

    /**
     * Negative values clear the selection; others are one-based rows.
     */
    public void setSelectionIndex(int value)
    {
	try
	{
	    if (value < 0)
		list.clearSelection();
	    else
		list.setSelectedIndex(value - 1);
	}
	catch (Exception ignore) {}
    }

    /**
     * One-based, so no selection (-1) reports 0.
     */
    public int getSelectionIndex()
    {
	try
	{
	    return list.getSelectedIndex() + 1;
	}
	catch (Exception ignore)
	{
	    return -1;
	}
    }

    /**
     * Replaces the row at one-based queryIndex; failures are ignored, and getItemValue returns a
     * single space instead.
     */
    public void setItemValue(String text)
    {
	try
	{
	    getListModel().setElementAt(text, queryIndex - 1);
	}
	catch (Exception ignore) {}
    }

    public String getItemValue()
    {
	try
	{
	    return (String) getListModel().elementAt(queryIndex - 1);
	}
	catch (Exception ignore)
	{
	    return " ";
	}
    }

    /**
     * A positive value scrolls to that one-based row and shows the number as a tooltip; zero or
     * less removes the tooltip. getThumbPosition reports the first visible row one-based, or 0
     * when none is visible.
     */
    public void setThumbPosition(int value)
    {
	if (value > 0)
	{
	    list.setToolTipText(String.valueOf(value));
	    list.ensureIndexIsVisible(value - 1);
	}
	else
	    list.setToolTipText(null);
    }

    public int getThumbPosition()
    {
	int index = list.getFirstVisibleIndex();
	return (index < 0) ? 0 : (index + 1);
    }

    public void setModel(LListComboModel model)
    {
	list.setModel(model);
    }

    public void setRenderer(LListComboCellRenderer renderer)
    {
	list.setCellRenderer(renderer);
    }

    /**
     * Sizes come from the scroll pane alone, so the entry field and pager are not counted.
     */
    @Override public Dimension getPreferredSize()
    {
	return scrollPane.getPreferredSize();
    }

    @Override public Dimension getMinimumSize()
    {
	return scrollPane.getMinimumSize();
    }

    @Override public Dimension getMaximumSize()
    {
	return scrollPane.getMaximumSize();
    }

    @Override public void setBackground(Color color)
    {
	scrollPane.setBackground(color);
	list.setBackground(color);
	entryField.setBackground(color);
	super.setBackground(color);
    }

    @Override public void setForeground(Color color)
    {
	scrollPane.setForeground(color);
	list.setForeground(color);
	entryField.setForeground(color);
	super.setForeground(color);
    }

    @Override public void setOpaque(boolean value)
    {
	scrollPane.setOpaque(value);
	super.setOpaque(value);
    }

    @Override public void setEnabled(boolean value)
    {
	scrollPane.setEnabled(value);
	list.setEnabled(value);
	entryField.setEnabled(value);
	super.setEnabled(value);
    }

    /**
     * Here the row height becomes the font's point size, while addNotify uses
     * getDefaultUnitHeight.
     */
    @Override public void setFont(Font font)
    {
	super.setFont(font);
	scrollPane.setFont(font);
	list.setFont(font);
	list.setFixedCellHeight(font.getSize());
	entryField.setFont(font);
    }

    /**
     * With a parent, events are handled by the parent instead of this component.
     */
    @Override public boolean processAcceptEvent(AcceptEvent ev)
    {
	if (parentComponent != null)
	    return parentComponent.processAcceptEvent(ev);
	return super.processAcceptEvent(ev);
    }

    @Override protected boolean processAcceptKey(AcceptEvent ev)
    {
	if (parentComponent != null)
	    return parentComponent.processAcceptKey(ev);
	return super.processAcceptKey(ev);
    }

    /**
     * The parent is passed as the key source, not this list box.
     */
    @Override protected boolean processKey(LComponent source, KeyEvent ev)
    {
	if (parentComponent != null)
	    return parentComponent.processKey(parentComponent, ev);
	return super.processKey(source, ev);
    }
}
