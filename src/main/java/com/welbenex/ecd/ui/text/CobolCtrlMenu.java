/*
 * Shows a small popup at a point in a COBOL text viewer that offers one action, or a short
 * "Loading...." notice, and reports whether the user clicked. The constructor builds the shell
 * with either a label (type -1) or a one- or two-row tree, and hooks mouse listeners onto both the
 * popup and the viewer's text widget. getMenuSelection then opens the shell and runs the SWT event
 * loop until the shell is disposed. The popup closes through closeShell on any mouse-down, on
 * leaving the rectangle al, on Escape or on releasing Ctrl, and closeShell also unhooks the
 * text-widget listeners. After getMenuSelection returns, getWorkSet tells whether the clicked row
 * was the stored workset entry.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class CobolCtrlMenu {

	/**
	 * Created with the default display when the object is built, so each instance owns one shell;
	 * Shell.close in closeShell disposes it, which ends the loop in getMenuSelection.
	 */
	final Shell CtrlMenu = new Shell(Display.getDefault(), SWT.PRIMARY_MODAL);
    Tree varTree;
    ITextViewer txtViewer;
    MouseMoveListener mouseMoveList;
    MouseListener mouseList;
    /**
     * Set only by the mouse-down handler and returned by getMenuSelection; it stays false when the
     * popup closes by Escape, Ctrl release, leaving al or the loading timer.
     */
    boolean mouseclicked = false;
    Cursor cursor;
    /**
     * Static and assigned by every constructor, so all instances read the mode of the most
     * recently built menu; closeShell and getMenuSelection use it to decide whether a tree exists
     * and whether the timer runs.
     */
    static boolean isLoad;
    /**
     * Raw preference value, read only for the two-row declaration menu and handed out by
     * getWorkSet only when the workset row was selected.
     */
    String workset = "";
    boolean returnWorkSet = false;

    public CobolCtrlMenu(ITextViewer txtViewer,String copybook, Rectangle al, Point cp, int type, int itemtype)
    {
        super();
        
        // A type of -1 selects loading mode: a label instead of a tree, on the info background
        // color.
        isLoad = (type == -1);
        int bgColor = SWT.COLOR_WHITE;
        if (isLoad) {
            bgColor = SWT.COLOR_INFO_BACKGROUND;
        }
        this.txtViewer = txtViewer;
        Display display = Display.getDefault();
        // cp is in text-widget coordinates; mapping it with a null target gives display
        // coordinates, which Shell.setLocation expects.
        Point cp2 = display.map(txtViewer.getTextWidget(), null, cp);  
        int height = 23;
        int width = 150;
        CtrlMenu.setSize(width, height);
        Color color = display.getSystemColor(bgColor);
        CtrlMenu.setBackground(color);
        CtrlMenu.setLocation(cp2);
        
        cursor = new Cursor(display, SWT.CURSOR_HAND);
        CtrlMenu.setCursor(cursor);
        
        // Registered on the text widget, so e.x and e.y are text-widget coordinates and al must be
        // in the same space.
        mouseMoveList = new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                if(!al.contains(e.x, e.y))
                {
                    closeShell();
                }
            }
        };
        
        mouseList = new MouseListener(){
            @Override
            public void mouseDoubleClick(MouseEvent arg0) {
            }

            @Override
            public void mouseDown(MouseEvent event) {
                // In loading mode varTree is null, so a click on the label or the text widget
                // skips the tree check.
                if (varTree != null && varTree.getSelection().length > 0  && varTree.getSelection()[0].getText().startsWith("WorkSet=>"))
                    returnWorkSet = true;
                // Every mouse-down handled here counts as a selection, whether it lands on the
                // tree, the label or the editor's text widget.
                mouseclicked = true; 
                closeShell();
            }

            @Override
            public void mouseUp(MouseEvent arg0) {
            }            
        };
        
        if (isLoad) {
            Label l = new Label(CtrlMenu,SWT.NONE);
            l.setText("Loading....");
            l.setLocation(1, 1);
            l.setSize(width-5, height-3);
            l.addMouseListener(mouseList);
            l.setBackground(color);
        } else {
            varTree = new Tree(CtrlMenu,SWT.SINGLE | SWT.FULL_SELECTION);
            varTree.setLocation(1, 1);
            varTree.setSize(width-5, height-3);
            TreeColumn l = new TreeColumn(varTree,SWT.LEFT | SWT.SINGLE);
            l.setWidth(width-10);
            TreeItem t11 = new TreeItem (varTree, SWT.NONE); 
            // Type 0 gives the copybook action and type 1 the declaration action; with an itemtype
            // other than 1, the ellipsis form is used and a stored workset may add a second row.
            // Any other type leaves one row with no text.
            if(type == 0)                                              
                t11.setText("Open Copybook");
            else if(type == 1)                                      
            {                                                                       
                if(itemtype == 1)
                    t11.setText("Open Declaration");                        
                else
                {
                    t11.setText("Open Declaration...");
                    IPreferenceStore ips = CobolPlugin.getDefault().getPreferenceStore();
                    if(ips != null)
                    {
                         workset = ips.getString(CobolSrcSelector.COBOL_DEFN_LOOKUP_WORKSET);
                         if(!workset.isEmpty())
                         {
                             // CobolSrcSelector writes the value as project,program,path, and the
                             // split needs at least one comma. For example, P1,PRG1,/src/a.cbl
                             // shows as WorkSet=>P1 , PRG1.
                             String wso[] = workset.split(","); 
                             t11 = new TreeItem(varTree, SWT.NONE);
                             t11.setText("WorkSet=>" + wso[0] + " , " + wso[1]);
                             // Grows the popup to 50 pixels high and wider so both rows and the
                             // longer workset text fit.
                             CtrlMenu.setSize(300,50);
                             varTree.setSize(295,45);
                             l.setWidth(290);
                         }
                    }              
                }
            }
            varTree.addMouseListener(mouseList);
        }
        
        // Listening on the editor's own widget lets pointer moves and clicks outside the popup
        // close it.
        this.txtViewer.getTextWidget().addMouseMoveListener(mouseMoveList);
        this.txtViewer.getTextWidget().addMouseListener(mouseList);
        
        CtrlMenu.addListener (SWT.Traverse, new Listener () {
            @Override
            public void handleEvent (Event event) {
                switch (event.detail) {
                case SWT.TRAVERSE_ESCAPE:
                    closeShell();
                    event.detail = SWT.TRAVERSE_NONE;
                    event.doit = false;
                    break;
                }
            }
        });
        
        // Releasing the Ctrl key closes the popup without setting mouseclicked.
        Listener keyList = new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.keyCode == SWT.CTRL)
                    closeShell();
            }
        };

        CtrlMenu.addListener(SWT.KeyUp, keyList);
        if (!isLoad) {
            varTree.addListener(SWT.KeyUp, keyList);         
        }
    }
    
    /**
     * Meaningful only after getMenuSelection returns. It yields the whole project,program,path
     * preference if the mouse-down came while the WorkSet row was selected, and otherwise an empty
     * string.
     */
    public String getWorkSet(){
        if(returnWorkSet)
            return workset;
        return "";
    }
    
    /**
     * Blocks the caller until the shell is disposed, then reports whether the close came from a
     * mouse-down.
     */
    public boolean getMenuSelection(){
        CtrlMenu.open ();
        CtrlMenu.layout();
        if (isLoad) {
            // the loading popup closes itself after three seconds
            Timer timer = new Timer();
            // TimerTask.run executes on the timer's own thread, so the close is passed to the UI
            // thread with syncExec. The disposed check covers a popup the user already closed, and
            // cancel ends the timer thread after its single run.
            class CloseTask extends TimerTask{
                    public void run() {
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            if(CtrlMenu == null || CtrlMenu.isDisposed())
                                return;
                            closeShell();
                        }
                    });
                    timer.cancel();
                }
            };
            timer.schedule(new CloseTask(), 3000);
        }
        while (!CtrlMenu.isDisposed ()) {
            if (!Display.getDefault().readAndDispatch()) Display.getDefault().sleep ();
        }
            
        return mouseclicked;
    }
    
    /**
     * Removing the text-widget listeners here stops a closed popup from reacting to later mouse
     * events in the editor.
     */
    public void closeShell(){
        if (!isLoad) {
            varTree.removeMouseListener(mouseList);
        }
        CtrlMenu.close();
        cursor.dispose();
        txtViewer.getTextWidget().removeMouseMoveListener(mouseMoveList);
        txtViewer.getTextWidget().removeMouseListener(mouseList);
    }
}
