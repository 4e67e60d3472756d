/*
 * Runs a native COBOL compiler over workspace resources and records what it reports. The
 * constructor resolves the build intermediate folder to an absolute output directory. Each compile
 * call builds a per-resource option string, clears the resource's previous markers and table
 * entries, and calls CompilerNative.compile. It then unpacks the four returned rows (dependencies,
 * problem strings, generated Java files, main program), stores them in the project tables and a
 * CompilationResult, and refreshes the generated files. Problem counts accumulate in the instance
 * across calls, so a run that passes the error limit makes later units compile with "-err:max 2".
 */
package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.core.CobolModelManager;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;

import java.io.File;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class Compiler {
    /**
     * Prefix for every debug message from this class.
     */
    private static final String PGM = "Compiler";

    /**
     * Option token searched for in option strings; its length, including the trailing space, is
     * skipped to reach the number that follows.
     */
    private static final String MAX_ERROR_SEARCH_STRING = "-err:max "; //$NON-NLS-1$

    /**
     * Static, so one factory is shared by all instances; it turns the native problem strings into
     * IProblem objects.
     */
    private final static DefaultProblemFactory problemFactory = new DefaultProblemFactory();

    /**
     * Wall-clock millis set at the start and end of the most recent public compile call.
     */
    private long startTime;

    private long endTime;

    private IProject myProject;

    /**
     * destPath is the workspace-relative intermediate folder; fullDestPath is its absolute
     * file-system location, passed to the native compiler as "-out:dir".
     */
    private IPath destPath;

    private IPath fullDestPath;

    /**
     * Running sum of problem counts from every non-null result produced by this instance; never
     * reset after construction.
     */
    private long totalNumberOfProblems = 0;

    /**
     * -1 means not yet determined; getCompilerOptions sets it on its first call and resets it to
     * -1 on a parse failure so the next call tries again.
     */
    private long maxErrors = -1;

    /**
     * Any failure while resolving the paths is wrapped in a CoreException whose message lists
     * whatever values were resolved before the failure.
     */
    public Compiler(IProject project) throws CoreException {
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".Compiler(IProject) constructor: "); //$NON-NLS-1$
        }

        myProject = project;
        totalNumberOfProblems = 0;
        maxErrors = -1;
        IWorkspaceRoot root = null;
        IResource res = null;
        try {
            destPath = new Path(CobolCore.getBuildIntermediateFolder(project));
            root = project.getWorkspace().getRoot();
            res = root.findMember(destPath);
            // findMember returns null when the intermediate folder is not in the workspace, so
            // output then goes to the project's own location.
            if (res == null) {
                fullDestPath = URIUtil.toPath(project.getLocationURI());
            } else {
                fullDestPath = URIUtil.toPath(res.getLocationURI());
            }
        } catch (Exception exc) {
            throw new CoreException(
                new Status(IStatus.ERROR, CobolCore.getPluginId(), 1, "Problem initializing compiler, project=" + project + ", root=" + root + ", resource=" + res + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    ", destPath=" + destPath + ", fullDestPath=" + fullDestPath, exc)); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static final void debug(String string) {
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ": " + string); //$NON-NLS-1$
        }
    }

    public IPath getDestPath() {
        return destPath;
    }

    public IPath getFullDestPath() {
        return fullDestPath;
    }

    public IProblemFactory getProblemFactory() {
        return problemFactory;
    }

    /**
     * Returns the option string for resource, and as a side effect fixes maxErrors on the first
     * call or lowers the limit to 2 once totalNumberOfProblems has reached it.
     */
    private String getCompilerOptions(IResource resource) {
        if (CobolCore.debugMode) {
            CobolCore.debug(PGM + ".getCompilerOptions(IResource sourceUnit): "); //$NON-NLS-1$
        }

        CompilerOptions myCompilerOptions = CompilerOptions.getDefault();
        String rc = myCompilerOptions.getParameters(myProject, resource);

        if (maxErrors < 0) {
            try {
                String mine = rc;
                // The limit is always read from the project-level options, so a resource-level
                // "-err:max" only takes part in the rewrite below.
                if (resource != myProject) {
                    mine = myCompilerOptions.getParameters(myProject, myProject);
                }

                int start = -1;
                if (mine != null) {
                    start = mine.indexOf(MAX_ERROR_SEARCH_STRING);
                }

                if (start < 0) {
                    // no max errors have been specified,  set default max errors to 20 to prevent infinite loop processing
                    maxErrors = 20;
                } else {
                    // Example: project options "-g -err:max 50 -v" give endString "50 -v", a space
                    // at index 2, and maxErrors 50; "-err:max 5" parses to 5 and is then raised to
                    // the floor of 20.
                    String endString = mine.substring(start + MAX_ERROR_SEARCH_STRING.length()).trim();
                    start = endString.indexOf(' ');
                    if (start < 0) {
                        maxErrors = Integer.parseInt(endString);
                    } else {
                        maxErrors = Integer.parseInt(endString.substring(0, start));
                    }

                    // maxErrors must be at least 20
                    if (maxErrors < 20) {
                        maxErrors = 20;
                    }
                }
            } catch (Exception exc) {
                // A non-numeric value such as "-err:max abc" lands here; rc is still returned
                // unchanged and the limit is recomputed on the next call.
                CobolCore.log(exc);
                maxErrors = -1;
            }
        } else {
            // Example: with maxErrors 20, units reporting 12 and then 9 problems bring the total
            // to 21, so every later unit gets the reduced limit.
            if (totalNumberOfProblems >= maxErrors) {
                // we have exceeded the maximum number of errors,  set max errors = 2 so we can only
                // process sourceUnits without any syntax errors

                try {
                    int start = -1;
                    if (rc != null) {
                        start = rc.indexOf(MAX_ERROR_SEARCH_STRING);
                    }

                    if (start < 0) {
                        // we have exceeded the max errors number but the syntax string has not been
                        // found,  set max errors = 2
                        rc = "-err:max 2 " + rc; //$NON-NLS-1$
                    } else {
                        String startString = ""; //$NON-NLS-1$
                        String endString = ""; //$NON-NLS-1$
                        // When the token is at index 0 there is no prefix to keep.
                        if (start > 0) {
                            startString = rc.substring(0, start);
                        }

                        // Example: rc "-a -err:max 50 -b" has the token at 3, so startString is
                        // "-a ", endString is "50 -b", and rc becomes "-a -err:max 2 -b"; with
                        // nothing after the number it becomes "-a -err:max 2".
                        endString = rc.substring(start + MAX_ERROR_SEARCH_STRING.length()).trim();

                        start = endString.indexOf(' ');
                        String mine = ""; //$NON-NLS-1$
                        if (start < 0) {
                            mine = "-err:max 2"; //$NON-NLS-1$
                        } else {
                            mine = "-err:max 2" + endString.substring(start); //$NON-NLS-1$
                        }
                        rc = startString + mine;
                    }
                } catch (Exception exc) {
                    // rc is assigned only as the last step, so on failure the unmodified options
                    // are returned.
                    CobolCore.log(exc);
                }
            }
        }

        return rc;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * A single resource is reported as unit 1 of 1; a null result from a failed native compile
     * adds nothing to the problem total.
     */
    public CompilationResult compile(IResource resource) {
        startTime = System.currentTimeMillis();
        final CompilationResult rc = compile(resource, 1, 1);
        if (rc != null) {
            totalNumberOfProblems += rc.getProblemCount();
        }

        endTime = System.currentTimeMillis();
        return rc;
    }

    public CompilationResult[] compile(IResource[] resources) {
        return compile(resources, false);
    }

    /**
     * Batch units are numbered from 0 up to length minus 1. Without stopOnError every slot is
     * filled, holding null where the native compile failed. A null array returns null with endTime
     * equal to startTime.
     */
    public CompilationResult[] compile(IResource[] resources, boolean stopOnError) {
        startTime = System.currentTimeMillis();

        if (resources == null) {
            endTime = startTime;
            return null;
        }

        final int max = resources.length;
        CompilationResult[] rc = new CompilationResult[max];
        for (int i = 0; i < max; i++) {
            final CompilationResult result = compile(resources[i], i, max);
            if (result != null) {
                totalNumberOfProblems += result.getProblemCount();
            }
            rc[i] = result;
            // With stopOnError set, a null result from a failed native compile also stops the
            // batch.
            if (stopOnError && ((result == null) || result.hasErrors())) {
                // stop at the first unit with errors and return only the results so far
                if (i + 1 != max) {
                    // Example: five resources with errors at index 1 yield a two-element array; an
                    // error at the last index needs no copy because the array is already full
                    // length.
                    CompilationResult[] tmp = new CompilationResult[i + 1];
                    System.arraycopy(rc, 0, tmp, 0, i + 1);
                    rc = tmp;
                }

                break;
            }
        }
        endTime = System.currentTimeMillis();
        return rc;
    }

    /**
     * This method calls the native compiler. <br>
     * fullDestPath is supposed to represent an absolute path on the
     * file system.
     */
    private String[][] nativeCompile(IPath cobolFile, String options) {
        if (CobolCore.debugMode) {
            debug("Compiler.nativeCompile(): Compiling '" + cobolFile + "'. destPath=" + fullDestPath + ". options=" + options + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        // This null check runs after the debug output, so that output may print a null path.
        String cobol = cobolFile.toOSString();
        if (CobolCore.debugMode) {
            debug("nativeCompile(): completePath=" + cobol); //$NON-NLS-1$
        }

        if (cobol == null) {
            if (CobolCore.debugMode) {
                debug("Compiler.nativeCompile(): COBOL file has null OS path! We have a problem! BAD BAD BAD BAD BAD "); //$NON-NLS-1$
            }
            return null;
        }

        // A path containing a space is quoted unless it already starts with a quote, e.g. C:\My
        // Src\a.cbl becomes "C:\My Src\a.cbl".
        if ((cobol != null) && (cobol.length() > 0) && (cobol.charAt(0) != '\"') && (cobol.indexOf(' ') >= 0)) {
            cobol = "\"" + cobol + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (options == null) {
            options = ""; //$NON-NLS-1$
        }

        String outDir = fullDestPath.toOSString();
        if (outDir != null) {
            // Unlike the source path, the output directory is quoted whenever it contains a space,
            // even if it already starts with a quote.
            if (outDir.indexOf(' ') >= 0) {
                outDir = "\"" + outDir + "\""; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        final StringBuffer buf = new StringBuffer();
        options = options.trim();
        // Example: options "-err:max 20 " become "-err:max 20 -out:dir /ws/proj/bin", so
        // "-out:dir" always comes last.
        buf.append(options).append(" -out:dir ").append(outDir); //$NON-NLS-1$

        options = buf.toString();
        if (CobolCore.debugMode) {
            debug("nativeCompile(): options=" + options); //$NON-NLS-1$
        }

        // The returned rows are read by the caller at fixed indexes 0 to 3; a null return is
        // treated as a failed compile.
        final String[][] compileOutput = CompilerNative.compile(cobol, options, ResourceOptions.getEclipseEnv(myProject));

        if (compileOutput == null) {
            if (CobolCore.debugMode) {
                debug("Compiler.nativeCompile(): COBOL Compiler returned null result! We have a problem! BAD BAD BAD BAD BAD. cobolFile=" + cobolFile + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            CobolCore.log("COBOL Compiler returned NULL. cobol=" + cobolFile); //$NON-NLS-1$
            return null;
        }

        return compileOutput;
    }

    /**
     * Clears what an earlier compile recorded for source: its problem markers, its previously
     * generated Java intermediates and its table entries. Markers are removed even when the
     * project has no project info.
     */
    private void removeSourceEntryFromTables(IResource source) {
        if (source == null) {
            return;
        }

        // remove previous problems
        CompilationResult.deleteMarkers(source);

        CobolProjectInfo projectInfo = CobolCore.getProjectInfo(myProject);
        if (projectInfo == null) {
            return;
        }

        // The old targets must be read before removeFromTables, which drops the entries that
        // getSourceTargets reads.
        String[] oldTargets = projectInfo.getSourceTargets(source);
        if (oldTargets != null) {
            CobolModelManager.removeJavaIntermediateSource(source, oldTargets);
        }

        projectInfo.removeFromTables(source);
    }

    /**
     * Records the forward maps from source to its copyfiles and to its generated targets, then
     * adds the reverse entry from each copyfile to this source.
     */
    private void addSourceEntryToTables(IResource source, String[] copyfiles, String[] javaFiles) {

        CobolProjectInfo projectInfo = CobolCore.getProjectInfo(myProject);
        if (projectInfo == null) {
            return;
        }

        projectInfo.setSourceCopyfiles(source, copyfiles);
        projectInfo.setSourceTargets(source, javaFiles);

        if (copyfiles != null) {
            for (final String copyfile : copyfiles) {
                projectInfo.addCopyfileSource(copyfile, source);
            }
        }
    }

    /**
     * Stores the main program under the key "<resource option type>.main_prg"; executable is null
     * when the compiler reported no main program. Failures are logged, not thrown.
     */
    private void setMainProgramExecutable(IResource res, String executable) {
        try {
            // update executable information
            ExecutionOptions sharedExecutionOptions = ExecutionOptions.getDefault();
            ExecutionOptions.setPersistentProperty(res, sharedExecutionOptions.getResourceOptionType() + "." + "main_prg", executable); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (CoreException exc) {
            CobolCore.log(exc);
        }
    }

    /**
     * Rewrites entries in place to canonical paths and returns the same array; names of files that
     * do not exist, or that fail to resolve, stay as reported.
     */
    private String[] convertNames(String[] names) {
        if (names == null) {
            return null;
        }

        final int nameCount = names.length;
        for (int i = 0; i < nameCount; i++) {
            try {
                if (CobolCore.debugMode) {
                    debug("convertNames(): dependencies[" + i + "]=" + names[i]); //$NON-NLS-1$ //$NON-NLS-2$
                }
                final File file = new File(names[i]);
                if (file.exists()) {
                    names[i] = file.getCanonicalPath();
                    if (CobolCore.debugMode) {
                        debug("convertNames(): new dependencies[" + i + "]=" + names[i]); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            } catch (Exception exc) {
            }
        }

        return names;
    }

    /**
     * Runs the pipeline for one unit: build the options, clear old state, compile natively, then
     * record dependencies, targets, main program, problems and generated files. Returns null only
     * when the native compile fails.
     */
    private CompilationResult compile(IResource sourceUnit, int unitNumber, int maxUnits) {
        String methodName = "compile(IResource sourceUnit, int unitNumber, int maxUnits): "; //$NON-NLS-1$
        if (CobolCore.debugMode) {
            debug(methodName + "sourceUnit=" + sourceUnit + ". unitN0mber=" + unitNumber + ". maxUnits= " + maxUnits + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }

        CompilationResult result = new CompilationResult(sourceUnit, unitNumber, maxUnits);

        String options = getCompilerOptions(sourceUnit);

        // if -out:omapdir is not specified, update compiler options to ensure generated debug mapping files get put into the intermediate folder (needed for debugger)
        if (!options.toLowerCase().contains("-out:omapdir")) {
            final IResource omapRes = CobolCore.getFolderResource(myProject, CobolCore.getBuildIntermediateFolder(myProject));
            if (omapRes != null) {
                String outputOmapDir = " -out:omapdir " + URIUtil.toPath(omapRes.getLocationURI()).toOSString(); //$NON-NLS-1$
                options = options + outputOmapDir;
            }
        }

        // check if -out:ecoboldir is not set
        if (options.toLowerCase().indexOf("-out:ecoboldir") == -1) {
            final IResource res = CobolCore.getFolderResource(myProject, CobolCore.getResourcesFolder(myProject));
            // res is non-null only if the resources folder is present
            if (res != null) {
                String outDir = URIUtil.toPath(res.getLocationURI()).toOSString();

                // Same quoting rule as in nativeCompile: quote a path with spaces unless it
                // already begins with a quote.
                if ((outDir != null) && (outDir.length() > 0) && (outDir.charAt(0) != '\"') && (outDir.indexOf(' ') >= 0)) {
                    outDir = "\"" + outDir + "\""; //$NON-NLS-1$ //$NON-NLS-2$
                }
                options = options.concat(" -out:ecoboldir " + outDir); //$NON-NLS-1$
                options.concat(outDir);
            }
        }

        // This runs before the native compile, so a failed compile leaves the source with no
        // markers and no table entries.
        removeSourceEntryFromTables(sourceUnit);

        final String[][] compileOutput = nativeCompile(URIUtil.toPath(sourceUnit.getLocationURI()), options);

        if (compileOutput == null) {
            if (CobolCore.debugMode) {
                debug(methodName + "result==null. NativeCompile failed. sourceUnit.getName()=" + sourceUnit.getName() + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            final String errMsg = "COBOL Compiler failed! " + sourceUnit.getName(); //$NON-NLS-1$
            CobolCore.log(errMsg);
            return null;
        }

        // Row 0 holds dependency paths (canonicalized), row 1 problem strings, row 2 generated
        // Java file paths, and row 3 main program names, of which only the first is used.
        final String[] fileDependencies = convertNames(compileOutput[0]);
        final String[] problemStrings = compileOutput[1];
        final String[] javaFiles = compileOutput[2];
        // Each main program adds one regex alternative to both build filters, joined by '|'.
        // Example: "PAY" then "TAX" give "(PAY[\.|_Prc_].*)|(TAX[\.|_Prc_].*)".
        if (CobolBuilder.isCreateBuildFilters() && (compileOutput[3] != null) && (compileOutput[3].length > 0)) {
            final boolean isFirst = CobolBuilder.getIntermediateInc().length() == 0;
            if (!isFirst) {
                CobolBuilder.getIntermediateInc().append('|');
            }
            // This reads compileOutput[3][0] only when row 3 is non-empty, like the null and
            // length check on mainProgramArray below.
            CobolBuilder.getIntermediateInc().append('(').append(compileOutput[3][0]).append("[\\.|_Prc_].*)"); //$NON-NLS-1$
            final boolean isFirstBound = CobolBuilder.getExeInc().length() == 0;
            if (!isFirstBound) {
                CobolBuilder.getExeInc().append('|');
            }
            CobolBuilder.getExeInc().append('(').append(compileOutput[3][0]).append("[\\.|_Prc_].*)"); //$NON-NLS-1$
        }
        String[] mainProgramArray = compileOutput[3];

        if (CobolCore.debugMode) {
            debug(methodName + "fileDependencies=" + CobolCore.arrayToString(fileDependencies) + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            debug(methodName + "problemStrings=" + CobolCore.arrayToString(problemStrings) + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            debug(methodName + "javaFiles=" + CobolCore.arrayToString(javaFiles) + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            debug(methodName + "mainProgramArray=" + CobolCore.arrayToString(mainProgramArray) + ". "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        String mainProgram = null;
        if ((mainProgramArray != null) && (mainProgramArray.length > 0)) {
            mainProgram = mainProgramArray[0];
        }

        // Tables and the main program property are updated before problems are recorded, so a
        // compile that reports errors still replaces the old dependency entries.
        addSourceEntryToTables(sourceUnit, fileDependencies, javaFiles);
        setMainProgramExecutable(sourceUnit, mainProgram);

        if (fileDependencies != null) {
            result.setFileDependencies(fileDependencies);
        }

        // Problem strings are converted by the shared factory; a null array records nothing.
        IProblem[] problems = problemFactory.createProblemArray(problemStrings);
        if (problems != null) {
            result.record(problems);
        }

        if (javaFiles != null) {
            // An empty target list returns before recording, so only a non-empty list is passed to
            // result.record.
            if (javaFiles.length == 0) {
                return result;
            }

            result.record(javaFiles);

            final int max = javaFiles.length;
            IWorkspaceRoot root = myProject.getWorkspace().getRoot();
            for (int i = 0; i < max; i++) {
                final String javaFile = javaFiles[i];
                try {
                    // getFileForLocation returns null for paths outside the workspace, and those
                    // files are skipped; refreshing makes the workspace see files the native
                    // compiler wrote.
                    final IFile file = root.getFileForLocation(new Path(javaFile));
                    if (file != null) {
                        file.refreshLocal(IResource.DEPTH_ZERO, null);
                    }
                } catch (CoreException coreException) {
                    CobolCore.log(coreException);
                }

                try {
                    // The ".smap" file next to each generated Java file is refreshed too, and
                    // failures here are ignored instead of logged.
                    final IFile file = root.getFileForLocation(new Path(javaFile + ".smap")); //$NON-NLS-1$
                    if (file != null) {
                        file.refreshLocal(IResource.DEPTH_ZERO, null);
                    }
                } catch (CoreException ignored) {
                }
            }
            return result;
        }

        return result;
    }
}
