/*
 * Presents COBOL reference search results as a four-level tree of project, program, file and
 * matching line, and opens the editor at the chosen line. Matches arrive as LineElements; insert
 * walks each one's parent chain and records it in three maps from a parent to its sorted children,
 * adding viewer nodes as they appear. The anonymous content provider answers the viewer only from
 * those maps, while ViewLabelProvider draws each level with its icon and highlights the match
 * spans inside a line. Setting a new input rebuilds the maps from that result, and clear empties
 * both the maps and the tree.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class CobolRefResultPage extends AbstractTextSearchViewPage {
	
	/**
	 * Assigned in configureTreeViewer; insert and clear use it, so that call must come first.
	 */
	private TreeViewer fTreeViewer;
	/**
	 * Current input, set in inputChanged. It is the viewer parent of project nodes, and the label
	 * provider reads match spans from it.
	 */
	CobolReferenceResults cobolRR;
	ITreeContentProvider fContentProvider;
	ILabelProvider fLabelProvider;
	IStructuredContentProvider tcontentProvider;
	
	/**
	 * Children of each project, program and file, held in TreeSets so the viewer gets them in
	 * natural order; the element classes must therefore be mutually Comparable. Lines have no
	 * entry because they are leaves.
	 */
	private Map<ProjectElement,SortedSet<ProgramElement>> projectChildrenMap = new HashMap<ProjectElement,SortedSet<ProgramElement>>();
	private Map<ProgramElement,SortedSet<FileElement>> programChildrenMap = new HashMap<ProgramElement,SortedSet<FileElement>>();
	private Map<FileElement,SortedSet<LineElement>> fileChildrenMap = new HashMap<FileElement,SortedSet<LineElement>>();
	private static final Object[] EMPTY_ARRAY= new Object[0];
	/**
	 * Display.getCurrent() is non-null only on the UI thread, so this class must first be loaded
	 * there.
	 */
	static Color backGray = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	
	private static Image lineImg = CobolPluginImages.DESC_REFERENCE_LINEMATCH.createImage();
	private static Image fileImg = CobolPluginImages.DESC_REFERENCE_FILEMATCH.createImage();
	private static Image progImg = CobolPluginImages.DESC_REFERENCE_PROGMATCH.createImage();
	private static Image projImg = CobolPluginImages.DESC_REFERENCE_PROJMATCH.createImage();
	
	public CobolRefResultPage(){
		super(AbstractTextSearchViewPage.FLAG_LAYOUT_TREE);
	}

	@Override
	protected boolean canRemoveMatchesWith(ISelection selection) {
		// Removing matches is never offered from this page.
		return false;
	}

	@Override
	protected void showMatch(Match match, int currentOffset, int currentLength,
			boolean activate) throws PartInitException {

		// Only activation opens an editor, and only for this plugin's match type.
		if (!activate || !(match instanceof CobolReferenceMatch))	return;

		CobolReferenceMatch md = (CobolReferenceMatch)match;
		IWorkbenchPage page= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LineElement le = (LineElement) md.getElement();
		Path path = new Path(le.getFileElement().getFilePath());
		// getFileForLocation yields null when the absolute path lies outside the workspace; that
		// case opens the same editor id through an EFS file-store URI instead.
		IFile file= ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		try 
		{
			IEditorPart editor= null;

			if (file != null) 
				editor= IDE.openEditor(page, file, "com.welbenex.ecd.ui.coboleditor");
			else
				editor= IDE.openEditor(page, EFS.getLocalFileSystem().getStore(path).toURI(), "com.welbenex.ecd.ui.coboleditor", true);

			// Only a CobolEditor gives the document access used below; any other editor stays open
			// with nothing selected.
			if (editor == null || !(editor instanceof CobolEditor))	return;

			CobolEditor cedit = (CobolEditor) editor;

			IRegion reg = null;
			try 
			{
				IDocument doc = cedit.getDocumentProvider().getDocument(cedit.getEditorInput());
				reg = doc.getLineInformation(le.lineNo-1);
				if (reg != null) 
					cedit.selectAndReveal(reg.getOffset(), reg.getLength());
			} 
			catch (BadLocationException e) 
			{

			}
			return;			
		} 
		catch (PartInitException e) 
		{

		}
	}

	@Override
	protected void elementsChanged(Object[] elements) {

		// Only LineElements that still have matches are inserted, each with viewer updates; this
		// path only adds nodes.
		for(int i=0;i<elements.length;i++)
			if(elements[i] instanceof LineElement)
				if(cobolRR.getMatchCount(elements[i]) > 0)
					insert((LineElement)elements[i],true);	
	}

	/**
	 * Replays every element already in the result; called when a new input is set.
	 */
	void initalize(AbstractTextSearchResult result){
		if(result != null)
			elementsChanged(result.getElements());	
	}

	/**
	 * Each level repeats one pattern: get or create the parent's child set and add the child. With
	 * refresh on, a new child becomes a new viewer node, and a child already present refreshes its
	 * parent. Example: a second line in an existing file refreshes the project and program nodes,
	 * then adds the line under its file.
	 */
	private void insert(LineElement element, boolean refresh) {
		FileElement file = element.getFileElement();
		ProgramElement program= file.getProgram();
		ProjectElement project= program.getProject();
		SortedSet projects= null;

		// A new project goes directly under the result input, which is the viewer's root.
		if (!projectChildrenMap.containsKey(project)) {
			projects= new TreeSet<ProgramElement>();
			projectChildrenMap.put(project, (SortedSet<ProgramElement>) projects);
			if (refresh) 
					fTreeViewer.add(cobolRR, project);
		} else {
			projects= projectChildrenMap.get(project);
		}

		if (projects.add(program)) {
			if (refresh) {
				fTreeViewer.add(project, program);
			}
		} else {
			if (refresh) {
				fTreeViewer.refresh(project);
			}
		}

		SortedSet programs= null;
		if (!programChildrenMap.containsKey(program)) {
			programs= new TreeSet<FileElement>();
			programChildrenMap.put(program, (SortedSet<FileElement>) programs);
		} else {
			programs= programChildrenMap.get(program);
		}
		if (programs.add(file)) {
			if (refresh) {
				fTreeViewer.add(program, file);
			}
		} else {
			if (refresh) {
				fTreeViewer.refresh(program);
			}
		}

		SortedSet files= null;
		if (!fileChildrenMap.containsKey(file)) {
			files= new TreeSet<LineElement>();
			fileChildrenMap.put(file, (SortedSet<LineElement>) files);
		} else {
			files= fileChildrenMap.get(file);
		}
		if (files.add(element)) {
			if (refresh) {
				fTreeViewer.add(file, element);
			}
		} else {
			if (refresh) {
				fTreeViewer.refresh(file);
			}
		}
	}

	protected void clear() {
		
		projectChildrenMap.clear();
		programChildrenMap.clear();
		fileChildrenMap.clear();
		// Maps and widget are emptied together, so later inserts rebuild the tree rather than
		// refresh nodes that are gone.
		fTreeViewer.getTree().removeAll();
	}

	@Override
	protected void configureTableViewer(TableViewer arg0) {
	}	

	protected void configureTreeViewer(TreeViewer viewer) {
		
		fTreeViewer = viewer;
		// Created once and kept, so a viewer configured again reuses the same provider.
		if (fContentProvider == null) {
			fContentProvider = new ITreeContentProvider() {
				
				public void dispose() {
				}

				@Override
				public void inputChanged(Viewer arg0, Object oldInput, Object newInput) {
					
					cobolRR= ((CobolReferenceResults) newInput);
					// Fresh maps replace the old ones before initalize refills them from the new
					// result; a null input leaves them empty.
					projectChildrenMap = new HashMap<ProjectElement,SortedSet<ProgramElement>>();
					programChildrenMap = new HashMap<ProgramElement,SortedSet<FileElement>>();
					fileChildrenMap = new HashMap<FileElement,SortedSet<LineElement>>();

					initalize(cobolRR);						
				}

				@Override
				public Object[] getElements(Object arg0) {
					
					// The roots are the project keys; a HashMap keySet is never null, so this
					// returns the projects or an empty array.
					Set p = projectChildrenMap.keySet();
					if(p == null) return EMPTY_ARRAY;
					return p.toArray();
				}

				@Override
				public Object[] getChildren(Object arg0) {

					Set p = null;
					if(arg0 instanceof LineElement) 
						return EMPTY_ARRAY;
					
					if(arg0 instanceof FileElement) p = fileChildrenMap.get(arg0);
					else if(arg0 instanceof ProgramElement) p = programChildrenMap.get(arg0);
					else if(arg0 instanceof ProjectElement) p = projectChildrenMap.get(arg0);

					if(p != null && !p.isEmpty())
						return p.toArray();
					else return EMPTY_ARRAY;
				}

				@Override
				public Object getParent(Object arg0) {

					if(arg0 instanceof LineElement) return ((LineElement)arg0).getFileElement(); 
					if(arg0 instanceof FileElement) return ((FileElement)arg0).getProgram(); 
					if(arg0 instanceof ProgramElement) return ((ProgramElement)arg0).getProject(); 
					if(arg0 instanceof ProjectElement) return null;
					return null;
				}

				@Override
				public boolean hasChildren(Object arg0) {

					// Every non-line node reports children and so gets an expander, even when
					// getChildren would return an empty array.
					if(arg0 instanceof LineElement) return false;
					return true;
				}
			};
		}
		fTreeViewer.setContentProvider(fContentProvider);
		fTreeViewer.setLabelProvider(new ViewLabelProvider());
	}

	class ViewLabelProvider extends StyledCellLabelProvider {

		@Override
		public void update(ViewerCell cell) {
			
			StyledString contentString = new StyledString();
			Object ele = cell.getElement();
			if(ele instanceof LineElement){
				String lineNo = String.valueOf(((LineElement)ele).lineNo) + ": ";  
				ArrayList<StyleRange> srl = new ArrayList<StyleRange>();
				Object[] o = cobolRR.getMatches(ele);
				for(Object oc:o){
					StyleRange sr = new StyleRange();
					sr.background = backGray;
					sr.start = ((CobolReferenceMatch)oc).start + lineNo.length();
					sr.length = ((CobolReferenceMatch)oc).length;
					srl.add(sr);
				}
				// StyledCellLabelProvider applies these ranges when it paints the text set below.
				cell.setStyleRanges(srl.toArray(new StyleRange[0]));
				contentString.append(lineNo + ((LineElement)ele).getLineContents());
				cell.setImage(lineImg);
			}
			else if(ele instanceof FileElement)
			{	
				contentString.append(((FileElement)ele).getFilePath());
				cell.setImage(fileImg);
			}
			else if(ele instanceof ProgramElement)
			{
				contentString.append(((ProgramElement)ele).getProgram());
				cell.setImage(progImg);
			}
			else if(ele instanceof ProjectElement)
			{			  
				contentString.append(((ProjectElement)ele).getProject());
				cell.setImage(projImg);
			}			
			cell.setText(contentString.toString());
			super.update(cell);
		}
		
	}
}
