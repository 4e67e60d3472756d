/*
 * Takes the text selected in the active Java editor as a method name, reads the compiled class
 * under the project's ".executable" folder through ByteCodeUtils.getVarListMap, and hands the
 * resulting working-storage and linkage variables, plus the project's named source packages, to
 * GenerateFacadeWizard in one shared map. Once the wizard closes with OK, the keys read back from
 * that same map (facade package, facade class name, selected input and output lists) drive
 * generateFacade inside a workspace operation under a progress dialog. generateFacade writes a
 * Java facade into the source folder and a .properties file into the working directory. For each
 * file it points System.out at the file while FacadeTemplate prints, then restores System.out and
 * refreshes the workspace so Eclipse sees the new files.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.ui.wizards.GenerateFacadeWizard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.bytecode.BadBytecode;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Generate a Facade (Java program) from a method name selected in the program's Java source in the editor window.
 *
 */
public class GenerateFacadeHandler extends AbstractHandler {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Every exception from the steps below ends in the final catch and is only printed, and
        // execute returns null on every path.
        try {
            // This map is the only channel between the handler, the wizard and generateFacade:
            // "varsMap" and "pkgList" are written here, while the facade*String and selected*List
            // keys are read back after the dialog closes.
            final Map<String, Object> contentMap = new HashMap<String, Object>();

            final IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getActivePage().getActiveEditor();
            // Only editors backed by a workspace file give a resource; any other editor ends the
            // command without a message.
            final IResource editorResource = extractResource(editorPart);
            if (editorResource == null) {
                System.err.println("Can't get IResource");
                return null;
            }

            final IProject project = editorResource.getProject();
            // The project's file system location is the base of the ".executable" directory that
            // holds the compiled classes read below.
            final String projectPath = project.getLocation().toPortableString();

            // This seems to be the standard way to get the selection.
            if (!(editorPart instanceof ITextEditor))
                return null;
            // A selection in the text editor is used as the method name to look up in the class
            // file.
            final ISelection selection = ((ITextEditor) editorPart).getSelectionProvider().getSelection();
            if (!(selection instanceof TextSelection))
                return null;
            TextSelection instance = (TextSelection) selection;

            // Get the current editor input
            final IEditorInput editorInput = editorPart.getEditorInput();

            // Getting the JavaElement
            final IFile file = Platform.getAdapterManager().getAdapter(editorInput, IFile.class);

            // The selected text is used exactly as typed, so it has to match a declared method
            // name character for character.
            final String methodName = instance.getText();

            // Getting Primary type
            final ICompilationUnit cu;
            // JavaCore.create yields a compilation unit only for a Java source file, so any other
            // kind of file stops the command here.
            IJavaElement javaElement = JavaCore.create(file);
            if (javaElement instanceof ICompilationUnit) {
                cu = (ICompilationUnit) javaElement;
            } else {
                System.err.println("Couldn't get ICompilationUnit");
                return null;
            }

            String pgmPackageName = null;
            String pgmClassName = null;
            String classPathfile = null;
            if (cu != null) {
                final String className = cu.findPrimaryType().getFullyQualifiedName();
                pgmClassName = cu.findPrimaryType().getElementName();
                // The fully qualified name loses its trailing simple name, e.g. "com.a.Pgm" with
                // class "Pgm" gives package "com.a"; a class in the default package gives "".
                pgmPackageName = className.replaceAll("(\\.*" + pgmClassName + ")$", "");

                // Dots become slashes, e.g. "com.a.Pgm" becomes "com/a/Pgm", which ByteCodeUtils
                // joins with the directory and ".class" to find the compiled file.
                classPathfile = className.replaceAll("\\.", "/");
                final String dirExecPath = projectPath + File.separator + ".executable";
                Map<String, List<String>> mapVars = null;
                try {
                    // The map holds the lists "wrk" and "lnk"; other exceptions from this call
                    // skip past this catch and reach the outer one.
                    mapVars = ByteCodeUtils.getVarListMap(dirExecPath, classPathfile, methodName);
                } catch (IOException | BadBytecode e) {
                    e.printStackTrace();
                }
                // If reading the class file failed, mapVars is still null and the command ends
                // before the wizard opens.
                if (mapVars==null) return null;
                contentMap.put("varsMap", mapVars);

                // Add list of packages of project
                final IJavaProject jproject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
                final IJavaProject javaProject = jproject.getJavaProject();
                final IPackageFragmentRoot[] packageFragmentRoots = javaProject.getAllPackageFragmentRoots();
                final List<IPackageFragment> pkgList = new ArrayList<IPackageFragment>();
                for (IPackageFragmentRoot packageFragmentRoot : packageFragmentRoots) {
                    // Archive roots such as jars are skipped, so only packages from the project's
                    // own folders are offered.
                    if (!packageFragmentRoot.isArchive()) {
                        for (IJavaElement packageFragment : packageFragmentRoot.getChildren()) {
                            // An empty element name is the default package, so it never appears in
                            // the wizard's list.
                            if (packageFragment != null && packageFragment.getElementName().isEmpty() == false
                                    && packageFragment instanceof IPackageFragment
                                    && !(packageFragment instanceof IFolder)) {
                                pkgList.add((IPackageFragment) packageFragment);
                            }
                        }
                    }
                }
                contentMap.put("pkgList", pkgList);
            } else
                return null;

            // The wizard gets the same map instance and can add its choices to it, which
            // generateFacade reads later.
            final GenerateFacadeWizard wiz = new GenerateFacadeWizard(contentMap);
            final WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wiz);
            dialog.setBlockOnOpen(true);
            // Any result other than OK ends the command before a file is written.
            if (dialog.open() != Window.OK)
                return null;

            // The final copies let the anonymous runnable below capture the names.
            final String packageName = pgmPackageName;
            final String className = pgmClassName;

            WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation(new IRunnableWithProgress() {
                public void run(IProgressMonitor pm) {
                    pm.beginTask(LocaleMessages.Facade_Processing, 1);
                    try {
                        // Choosing Cancel at an overwrite prompt throws InterruptedException,
                        // which is swallowed here so the monitor is still marked worked and done.
                        generateFacade(file, methodName, packageName, className, project, contentMap, pm);
                    } catch (InterruptedException e) {
                        // Cancelled, so life goes on
                    }
                    pm.worked(1);
                    pm.done();
                }
            });

            try {
                // With fork false the operation runs on the UI thread, which generateFacade needs
                // because it builds MessageBoxes from Display.getCurrent(), which is null on other
                // threads; the second argument lets the user cancel.
                new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(false, true, operation);
            } catch (InterruptedException e) {
                // Cancelled, so life goes on
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the operation threw, and it is logged
                // to the plugin log instead of being shown.
                IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacade.internal_error"), e);
                CobolCore.getPlugin().getLog().log(status);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the facade first and the properties file second; a No at the first overwrite prompt
     * or any template error returns before the properties file is touched, and Cancel at either
     * prompt throws InterruptedException to the caller.
     */
    private void generateFacade(IFile file, String methodName, String packageName, String className, IProject project, Map<String, Object> contentMap, IProgressMonitor pm) throws InterruptedException {

        IResource fileMember = null;
        // Getting Facade class directory
        final String packageFacadeName = (contentMap.get("facadePackageNameString") instanceof String) ? (String) contentMap
                .get("facadePackageNameString") : "";
        // The source folder path is workspace-relative, which is why it is resolved through the
        // workspace root rather than the file system.
        final String srcFolder = CobolCore.getJavaSourceFolder(project);

        IFolder fSrcRoot = (IFolder) ResourcesPlugin.getWorkspace().getRoot()
                .findMember(srcFolder);
        final IJavaProject jproject = JavaCore.create(project);
        final IPackageFragmentRoot packageFragmentRoot = jproject.getPackageFragmentRoot(fSrcRoot);
        try {
            // The facade package has to exist as a folder, because the output folder is looked up
            // by path further down; a failure here is only printed.
            packageFragmentRoot.createPackageFragment(packageFacadeName, true, null);
        } catch (JavaModelException e1) {
            e1.printStackTrace();
        }

        // Test etrans.jar
        boolean containsEtransJar = false;
        try {
            // The flag is true once any raw classpath entry's path contains "etrans.jar"; if the
            // classpath cannot be read it stays false, and FacadeTemplate receives it either way.
            final IClasspathEntry[] classpathEntries = jproject.getRawClasspath();
            for (IClasspathEntry classpathEntry : classpathEntries) {
                if (classpathEntry.getPath().toString().contains("etrans.jar")) {
                    containsEtransJar = true ;
                    break ;
                }
            }
        } catch (JavaModelException e1) {
        }

        String srcFolder2 = srcFolder;
        // packageFacadeName defaults to "" and is never null, so this always appends, e.g.
        // "com.x.facade" gives srcFolder + "/com/x/facade".
        if (packageFacadeName != null) {
            srcFolder2 += File.separator + packageFacadeName.replaceAll("\\.", "/");
        }
        IFolder folder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(srcFolder2);
        final String classNameFacadeName = (contentMap.get("facadeClassNameString") instanceof String) ? (String) contentMap
                .get("facadeClassNameString") : "";
        final String fileNameFacade = classNameFacadeName + ".java";
        // The workspace folder's location URI is turned into a file system path, and the facade
        // file is named after the facade class.
        final File facadeOutputFile = new File(URIUtil.toPath(folder.getLocationURI()).toFile(), fileNameFacade);
        // Yes falls through and overwrites, No returns with neither file written, and Cancel
        // throws InterruptedException to stop the run.
        if (facadeOutputFile.exists()) {
            final MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.YES | SWT.NO | SWT.CANCEL);
            mb.setText(LocaleMessages.Facade_OverwriteTitle);
            mb.setMessage(fileNameFacade + " " + LocaleMessages.Facade_Overwrite);
            int retCode = mb.open();
            switch (retCode) {
                case SWT.NO:
                    return;
                case SWT.CANCEL:
                    throw new InterruptedException();
            }
        }
        String fileNameFacadeFull = facadeOutputFile.getAbsolutePath();
        // getting selected input and output list.
        @SuppressWarnings("unchecked")
        final List<String> inputListTmp = (contentMap.get("selectedInputList") instanceof List<?>) ? (List<String>) contentMap
                .get("selectedInputList") : null;
        // Only String elements are copied, so a missing list or other element types give an empty
        // or shorter list instead of failing.
        final List<String> selectedInputList = new ArrayList<String>();
        if (inputListTmp != null) {
            for (final Object inStr : inputListTmp) {
                if (inStr instanceof String) {
                    selectedInputList.add((String) inStr);
                }
            }
        }
        @SuppressWarnings("unchecked")
        final List<String> outputListTmp = (contentMap.get("selectedOutputList") instanceof List<?>) ? (List<String>) contentMap
                .get("selectedOutputList") : null;
        final List<String> selectedOutputList = new ArrayList<String>();
        if (outputListTmp != null) {
            for (final Object outStr : outputListTmp) {
                if (outStr instanceof String) {
                    selectedOutputList.add((String) outStr);
                }
            }
        }

        /* Main Java Template. */
        final PrintStream oldSystemOut = System.out;
        try {
            // FacadeTemplate prints to System.out, so the stream is pointed at the file first;
            // anything else printed to System.out before the finally block also lands in that
            // file.
            System.setOut(outputFile(fileNameFacadeFull));
            final FacadeTemplate facadeTemplate = new FacadeTemplate(containsEtransJar, methodName, packageFacadeName, packageName, classNameFacadeName, className, selectedInputList, selectedOutputList);
            facadeTemplate.printFacadeTemplate();
        } catch (Exception e) {
            // After the error dialog and log entry the method returns, so no properties file is
            // written; the finally block below still restores System.out.
            MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
            mb.setText(LocaleMessages.Facade_ErrorTitle);
            mb.setMessage(LocaleMessages.Facade_ParseError + "msg='" + e.getMessage() + "'");
            mb.open();
            IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);
            CobolCore.getPlugin().getLog().log(status);
            return;
        } finally {
            // Cleanup
            final PrintStream facadeOut = System.out;
            // If outputFile threw, System.out was never replaced, and the identity check keeps the
            // console stream from being closed.
            System.setOut(oldSystemOut);
            if (facadeOut != oldSystemOut) {
                facadeOut.close();
            }
            try {
                // findMember resolves the bare name against the source root, so it finds only a
                // facade placed directly there; the recursive refresh below also covers files in
                // package folders.
                fileMember = fSrcRoot.findMember(fileNameFacade);
                if (fileMember != null) {
                    fileMember.refreshLocal(IResource.DEPTH_ZERO, pm);
                }
            } catch (CoreException ce) {
                IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), ce);
                CobolCore.getPlugin().getLog().log(status);
            }
            try {
                // The deep refresh makes the workspace pick up the new package folder and the file
                // written through java.io.
                fSrcRoot.refreshLocal(IResource.DEPTH_INFINITE, pm);
            } catch (CoreException ce) {
                IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), ce);
                CobolCore.getPlugin().getLog().log(status);
            }
        }

        // properties template

        // Getting Properties class directory

        fileMember = null;
        final String filePropertyName = classNameFacadeName + ".properties";
        // The properties file goes into the project's working directory folder, not the source
        // folder.
        final String workingDir = CobolCore.getWorkingDirFolder(project);
        folder = (IFolder) ResourcesPlugin.getWorkspace().getRoot().findMember(workingDir);
        final File propsOutputFile = new File(URIUtil.toPath(folder.getLocationURI()).toFile(), filePropertyName);
        // The same three-way prompt is used here, but a No now returns after the facade has
        // already been written.
        if (propsOutputFile.exists()) {
            final MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.YES | SWT.NO | SWT.CANCEL);
            mb.setText(LocaleMessages.Facade_OverwriteTitle);
            mb.setMessage(filePropertyName + " " + LocaleMessages.Facade_Overwrite);
            int retCode = mb.open();
            switch (retCode) {
                case SWT.NO:
                    return;
                case SWT.CANCEL:
                    throw new InterruptedException();
            }
        }
        final String filePropertyNameFull = propsOutputFile.getAbsolutePath();

        /* Properties Template. */
        final PrintStream oldSystemOut2 = System.out;
        try {
            System.setOut(outputFile(filePropertyNameFull));
            // The properties template needs only the facade class name, so the no-argument
            // constructor plus setFacadeClassName is enough.
            final FacadeTemplate propertiesTemplate = new FacadeTemplate();
            propertiesTemplate.setFacadeClassName(classNameFacadeName);
            propertiesTemplate.printPropertiesTemplate();
        } catch (Exception e) {
            // Let user in on error
            MessageBox mb = new MessageBox(new Shell(Display.getCurrent()), SWT.OK);
            mb.setText(LocaleMessages.Facade_ErrorTitle);
            mb.setMessage(LocaleMessages.Facade_ParseError + "msg='" + e.getMessage() + "'");
            mb.open();
            IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), e);
            CobolCore.getPlugin().getLog().log(status);
            return;
        } finally {
            // Cleanup
            final PrintStream propsOut = System.out;
            // System.out is restored and the file stream closed in the same way as for the facade.
            System.setOut(oldSystemOut2);
            if (propsOut != oldSystemOut2) {
                propsOut.close();
            }
            try {
                // Here folder is the working directory itself, so the bare file name finds the new
                // file directly under it.
                fileMember = folder.findMember(filePropertyName);
                if (fileMember != null) {
                    fileMember.refreshLocal(IResource.DEPTH_ZERO, pm);
                }
            } catch (CoreException ce) {
                IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), ce);
                CobolCore.getPlugin().getLog().log(status);
            }
            try {
                folder.refreshLocal(IResource.DEPTH_INFINITE, pm);
            } catch (CoreException ce) {
                IStatus status = new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, CobolCore.getResourceString("GenerateFacadeHanlder.internal_error"), ce);
                CobolCore.getPlugin().getLog().log(status);
            }
        }
    }

    /**
     * FileOutputStream truncates an existing file, which is why both callers ask before
     * overwriting.
     */
    protected PrintStream outputFile(String outputFile) throws FileNotFoundException {
        // Autoflush is on, so each println reaches the file. The caller closes the stream when
        // System.out is restored.
        return new PrintStream(new BufferedOutputStream(new FileOutputStream(outputFile)), true);
    }

    /**
     * Returns the workspace file behind a file editor input; editors with other inputs yield null,
     * which execute treats as nothing to do.
     */
    private IResource extractResource(IEditorPart editorPart) {
        IEditorInput input = editorPart.getEditorInput();
        if (!(input instanceof IFileEditorInput))
            return null;
        return ((IFileEditorInput) input).getFile();
    }

}
