/*
 * Runs a parallel COBOL build for the project behind the current workbench selection. execute
 * resolves the project, clears its markers, derives folder paths, requires an ecobol.dir file in
 * the resources folder, collects the .cbl/.CBL sources and builds one compiler command line per
 * file. Inside a progress dialog, buildAll empties the output folders, splits the commands into
 * batches run as ProcessTask callables on a fixed thread pool, echoes their output to a named
 * console, and turns diagnostic lines into markers per source file. It then refreshes the project
 * and runs a full Java build; the project and resultList fields carry state from execute into
 * buildAll.
 */
package com.welbenex.ecd.ui.handlers;

import static java.util.stream.Collectors.groupingBy;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.compiler.DefaultProblemFactory;
import com.welbenex.ecd.internal.compiler.IProblem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class BuildAllMultiProcessHandler extends AbstractHandler {
	private IProject project;
    /**
     * Futures from invokeAll, in the same order as the callables list; written by buildAll and
     * read back there.
     */
    private List<Future<List<String>>> resultList;
    /**
     * Looked up by name in findConsole, so repeated builds write to the same console.
     */
    private static String CONSOLE_NAME = "MultiProcessBuildConsole";

    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// Only the first selected element counts; an IProject also matches the IResource
			// branch, and its getProject returns itself.
			ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
			if (selection instanceof IStructuredSelection) {
				Object selected = ((IStructuredSelection) selection).getFirstElement();
				if(selected instanceof IResource) {
					this.setProject(((IResource) selected).getProject());
				}
				else if(selected instanceof IProject) {
					this.setProject((IProject) selected);
				}
				else if(selected instanceof IJavaElement) {
					this.setProject(((IJavaElement) selected).getJavaProject().getProject());
				}
			} 
			if(this.getProject() == null) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ERROR);
				mb.setText("Can't get IProject");
				mb.setMessage("Cannot obtain handle for COBOL project during BuildMultiProcess." + System.lineSeparator() + "Contact Example Corp support.");
				mb.open();
				return null;
			}
			try {
				// clear markers on refresh
				this.getProject().deleteMarkers(null, true, IResource.DEPTH_INFINITE);
				this.getProject().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			}
			catch(CoreException ce) {
				Status cs = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), ce); //$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(cs);
				return null;
			}
			String projectBasePath = this.getProject().getLocation().toPortableString();
			String ecbCommand = CobolCore.getPlugin().getElasticCobolCommand();
			if (ecbCommand != null) {
				// Quotes a command path that contains a space and is not already quoted, e.g.
				// C:\Tools Dir\ecb becomes "C:\Tools Dir\ecb", so the command line keeps it as one
				// token.
				if (ecbCommand.length() > 0 && ecbCommand.charAt(0) != '"' && ecbCommand.indexOf(' ') >= 0) {
					ecbCommand = '"' + ecbCommand + '"';
				}
			}
			// The regex drops the first path segment up to the next slash, e.g. "/Proj/build/out"
			// becomes "/build/out", which is then appended to the project location; a path with no
			// second slash is left unchanged.
			String buildOutFldr = projectBasePath + CobolCore.getBuildOutputFolder(this.getProject()).replaceFirst("^(/.+?)(?=/)","");

			String resourcesFolder = projectBasePath + CobolCore.getResourcesFolder(this.getProject()).replaceFirst("^(/.+?)(?=/)","");
			IFolder copylibFolder = this.getProject().getFolder("copylib");
			String copyFolder;
			// A linked folder is resolved to its real filesystem location rather than to a path
			// under the project.
			if(copylibFolder.isLinked()) {
				copyFolder = copylibFolder.getLocation().toOSString();
			}
			else {
				copyFolder = projectBasePath + CobolCore.getCobolCopyFolder(this.getProject()).replaceFirst("^(/.+?)(?=/)","");
			}
			IFolder sourceFolder = this.getProject().getFolder("cobol_source");
			String cobolFolder;
			if(sourceFolder.isLinked()) {
				cobolFolder = sourceFolder.getLocation().toOSString();
			}
			else {
				cobolFolder = projectBasePath + CobolCore.getCobolSourceFolder(this.getProject()).replaceFirst("^(/.+?)(?=/)","");
			}
			String intermediateFolder = projectBasePath + CobolCore.getBuildIntermediateFolder(this.getProject()).replaceFirst("^(/.+?)(?=/)","");
			String[] myProjectEnv = ResourceOptions.getEclipseEnv(project);
			String[] kv;
			// Each entry is split on '='; only the first two parts are used, so "A=b=c" sets A to
			// "b", and entries without '=' are skipped. The values become JVM-wide system
			// properties.
			for (String v: myProjectEnv) { 
				kv = v.split("=");
				if (kv.length>1) {
					System.setProperty(kv[0], kv[1]);
				}
			}
			String setEcoboldirString = "";
			String ecoblDir = resourcesFolder + java.io.File.separator + "ecobol.dir";
			File f = new File(ecoblDir);
			// The build does not start without this file; the finally block still runs after the
			// early return.
			if(!f.exists()) {
				MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ERROR);
				mb.setText("Missing ecobol.dir file");
				mb.setMessage("Multiprocessor build requires using an ecobol.dir file." + System.lineSeparator() + "Please include directives in ecobol.dir file to project resources folder.");
				mb.open();
				return null;
			}
			setEcoboldirString = "-out:ecoboldir " + resourcesFolder;

			List<String> allCmds = null;
			@SuppressWarnings("resource")
				List<String> result = null;
				// Files.walk recurses into subfolders; only exact ".cbl" or ".CBL" endings match.
				// If the walk fails, result stays null and execute returns without building.
				try (Stream<Path> walk = Files.walk(Paths.get(cobolFolder))) {
					result = walk.map((Path t) -> t.toString()).filter((String s) -> s.endsWith(".cbl") || s.endsWith(".CBL")).collect(Collectors.toList());
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(result != null) {
					allCmds = new ArrayList<String>();
					for(String r: result) {
						// One command per source file, with the copy path, directives file, Java
						// output and intermediate folder; the paths are inserted unquoted.
						allCmds.add(ecbCommand + " -source:copypath " + copyFolder + " " + setEcoboldirString + " -out:java -out:dir " + intermediateFolder + " " + r);
					}

				}
				else {
					return null;
				}
				MessageConsole myConsole = findConsole(CONSOLE_NAME);
				// Copied into a local so the anonymous runnable can capture it.
				List<String> cmds = allCmds;
			WorkspaceModifyDelegatingOperation wmdo = new WorkspaceModifyDelegatingOperation(new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) {
						monitor.setTaskName("Compiling COBOL sources...");
						// The declared total is 6 units, while buildAll reports 3 and this method
						// 1 more.
						monitor.beginTask(LocaleMessages.BuildAllMultiProcess_Building, 6);
						try {
							buildAll(cmds, cobolFolder, buildOutFldr, intermediateFolder, myConsole, monitor);
						} catch (InterruptedException e) {
						} catch (java.util.concurrent.ExecutionException e) {
							Status cs = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
							CobolCore.getPlugin().getLog().log(cs);
						} catch (CoreException e) {
							Status cs = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
							CobolCore.getPlugin().getLog().log(cs);
						}
						monitor.worked(1);
						monitor.done();

					}

				});
			try {
			    // fork=true runs the operation on a separate thread while the dialog keeps the UI
			    // responsive; run returns only after the operation has finished.
			    new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(true, true, wmdo);
			} catch (InterruptedException e2) {
			} catch (InvocationTargetException e2) {
				Status cs = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacade.internal_error"), e2); //$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(cs);
			}
			// The console view is brought forward after the dialog closes, whether or not the
			// build succeeded.
			IConsoleView view = (IConsoleView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW);
			view.display(myConsole);
		} catch(Exception ep) {
			ep.printStackTrace();
		}
		finally {
			// Runs even after an early return, so a null project is skipped here.
			String buildIntmPath = this.getProject() == null ? null : CobolCore.getBuildIntermediateFolder(this.getProject());
			// findMember takes the workspace-relative folder path; the cast assumes the member
			// found there is a folder.
			IFolder f = buildIntmPath == null ? null : (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(buildIntmPath);
			try {
				if(f != null) {
					f.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				}
			} catch (CoreException e) {
				Status cs = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("BuildMultiProcessHanlder.internal_error"), e); //$NON-NLS-1$
				CobolCore.getPlugin().getLog().log(cs);
			}
		}
		return null;

	}

    /**
     * Runs on the progress-dialog thread. It deletes old outputs, runs the batches in parallel,
     * maps diagnostics to files, records markers, and then triggers the Java build. Exceptions
     * from the tasks reach the caller as ExecutionException.
     */
    private void buildAll(List<String> allCmds, String cobolFolder, String buildOutFolder, String intermediateFolder,
			MessageConsole myConsole, final IProgressMonitor monitor) throws InterruptedException, java.util.concurrent.ExecutionException, CoreException {
		monitor.worked(2);

		// Deletes only the files directly in these folders, not subfolders. listFiles returns null
		// for a missing folder, which is then skipped.
		File[] outFiles = new File(buildOutFolder).listFiles();
		for(File f: outFiles == null ? new File[0] : outFiles)
			f.delete();
		File[] intmFiles = new File(intermediateFolder).listFiles();
		for(File f: intmFiles == null ? new File[0] : intmFiles)
			f.delete();
		int coreCount =  Runtime.getRuntime().availableProcessors();
		// Batch size is commands per core plus the core count: 100 commands on 4 cores gives 25+4
		// = 29, so batches of 29, 29, 29 and 13; 20 commands on 8 cores gives 2+8 = 10, so two
		// batches.
		int sz = allCmds.size() / coreCount + coreCount;

		AtomicInteger counter = new AtomicInteger();
		// The counter numbers the commands consecutively on this sequential stream, so each batch
		// holds adjacent commands; batch order follows the map's iteration, which groupingBy does
		// not guarantee.
		Collection<List<String>> lld = allCmds.stream().collect(groupingBy((str) -> counter.getAndIncrement()/sz)).values();

		ArrayList<ProcessTask> callables = new ArrayList<ProcessTask>();
		for(List<String> unit : lld) {
			callables.add(new ProcessTask(unit));
		}
		
		// The pool has one thread per core, so there may be more threads than batches.
		final ExecutorService executorService = Executors.newFixedThreadPool(coreCount);
		try {
			// invokeAll blocks until every task has completed normally or with an exception.
			setResultList(executorService.invokeAll(callables));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally { 
		      executorService.shutdown();
		}
		monitor.worked(1);
		List<Future<List<String>>> results = getResultList();
		MessageConsoleStream cons = myConsole.newMessageStream();
		Map<String, List<String>> lm = new HashMap<String, List<String>>();
		// Matches a diagnostic code surrounded by spaces: EC, four digits and a severity letter,
		// e.g. " EC1234E ".
		Pattern pattern = Pattern.compile(" EC[0-9]{4}(E|W|S) ");
		Matcher matcher;
		for(int i = 0; i < results.size(); i++) {
			// Every output line is echoed; get() rethrows a task's failure wrapped in
			// ExecutionException.
			for(String line : results.get(i).get()) {
				cons.println(line);
				matcher = pattern.matcher(line);
				if(matcher.find()) {
					// The greedy match keeps the line up to the last ".cbl"/".CBL", e.g.
					// "/src/A.cbl(12): EC0001E msg" becomes "/src/A.cbl"; a line without that
					// suffix becomes its own key.
					String fileKey = line.replaceFirst("^(.*\\.(cbl|CBL)).*", "$1");
					List<String> ll = lm.get(fileKey);
					if(ll == null) {
						ll = new ArrayList<String>();
						lm.put(fileKey, ll);
					}
					ll.add(line);
				}
			}
		}
		
		// Sized to the number of files with diagnostics; slots stay null where the factory returns
		// no problems.
		CompilationResult[] crs = new CompilationResult[lm.size()];
		int u = 0;
		URI location;
		int x = 0;
		Set<Entry<String, List<String>>> se = lm.entrySet();
		for(Entry<String, List<String>> entry : se) {
			String what = entry.getKey();
			x++;
			int eCnt = entry.getValue().size();
			IFile file = null;
			location = new File(what).toURI();
			// The first workspace file at that location is used; a file outside the workspace
			// leaves file null.
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location);
			if(files != null && files.length > 0) {
				file = files[0];
			}
			// x is a 1-based sequence number over the map entries, and eCnt is the count of
			// diagnostic lines for the file.
			CompilationResult cr = new CompilationResult(file, x, eCnt);
			DefaultProblemFactory problemFactory = new DefaultProblemFactory();
			List<String> notes = entry.getValue();
			// Parsing the lines into problems is left to DefaultProblemFactory; a null array means
			// no markers are recorded for this file.
			IProblem[] prbs = problemFactory.createProblemArray(notes.toArray(new String[notes.size()]));
			if(prbs != null) {
				cr.record(prbs);
				cr.refreshMarkers();
				crs[u] = cr;
				u++;
			}
		}
		monitor.setTaskName("Compiling Java sources...");
		// Java compilation of the generated sources starts only after all COBOL batches have
		// finished, once the workspace sees the files they wrote.
		this.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		// The full build runs only the JDT Java builder, over the sources just refreshed into the
		// workspace.
		this.getProject().build(IncrementalProjectBuilder.FULL_BUILD, "org.eclipse.jdt.core.javabuilder", null, monitor);	
	}

	/**
	 * Returns the first registered console with this name and creates and registers one only if
	 * none exists; the cast assumes a console with this name is a MessageConsole.
	 */
	private MessageConsole findConsole(String name) {
		  
        ConsolePlugin plugin = ConsolePlugin.getDefault();

        IConsoleManager conMan = plugin.getConsoleManager();

        IConsole[] existingConsoles = conMan.getConsoles();

        for (int i = 0; i < existingConsoles.length; i++)

        if (name.equals(existingConsoles[i].getName())) {

            return (MessageConsole) existingConsoles[i];

        }
 
        //no console found, so create a new one
        MessageConsole myConsole = new MessageConsole(name, null);
        conMan.addConsoles(new IConsole[]{myConsole});
        return myConsole;

   }
	
	 private IProject getProject()
	    {
	    	return project;
	    }

	    private void setProject(IProject project)
	    {
	        this.project = project;
	    }	
		
		/**
		 * Exposes the futures of the most recent batch run.
		 */
		public List<Future<List<String>>> getResultList() {
			return resultList;
		}
		
		public void setResultList(List<Future<List<String>>> resultList) {
			this.resultList = resultList;
		}  	

}
