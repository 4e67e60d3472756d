/*
 * Holds localized UI strings for the plug-in's handlers and dialogs as public static fields that
 * the Eclipse NLS mechanism fills from the messages properties bundle. Callers read the fields
 * directly, for example LocaleMessages.BMS_ErrorTitle. The static initializer runs on first use of
 * the class, so every field is assigned before it can be read.
 */
package com.welbenex.ecd.core;

import org.eclipse.osgi.util.NLS;

public class LocaleMessages extends NLS {
	/**
	 * Base name of the properties bundle, looked up on the class path under this package.
	 */
	private static final String BUNDLE_NAME = "com.welbenex.ecd.core.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle exactly; a field renamed without its key gets
	 * an NLS missing-message text instead of its translation.
	 */
	public static String CobolToolBarWizardHandler_New;
	public static String BuildAllMultiProcess_Building;
	public static String AddToMonitorHandler_AddToMonitorView;
	

	public static String BMS_BlockModeTitle;
	public static String BMS_BlockUnsupported;
	public static String BMS_ErrorTitle;
	public static String BMS_Overwrite;
	public static String BMS_OverwriteTitle;
	public static String BMS_ParseError;
	public static String BMS_Processing;

	public static String XFD_ErrorTitle;
	public static String XFD_Overwrite;
	public static String XFD_OverwriteTitle;
	public static String XFD_ParseError;
	public static String XFD_Processing;
	

	public static String Refactor_ErrorTitle;
	public static String Refactor_Overwrite;
	public static String Refactor_OverwriteTitle;
	public static String Refactor_ParseError;
	public static String Refactor_Processing;
	

	public static String Facade_ErrorTitle;
	public static String Facade_Overwrite;
	public static String Facade_OverwriteTitle;
	public static String Facade_ParseError;
	public static String Facade_Processing;

	public static String CobolBreakpointHitCountHandler_EnableHitCount;
	public static String CobolBreakpointHitCountHandler_HitCountTitle;
	public static String CobolBreakpointHitCountHandler_IntegerNeeded;
	public static String CobolBreakpointHitCountHandler_NewHitCount;
	

	public static String CobolBreakpointSuspendPolicyHandler_BreakpointConfig;

	public static String CobolBreakpointSuspendPolicyHandler_BreakpointExceptions;
	public static String CobolBreakpointSuspendPolicyHandler_SuspendThread;
	public static String CobolBreakpointSuspendPolicyHandler_SuspendVM;
	

	public static String CobolEditorRulerBreakPointHandler_AddBreakpoint;
	public static String CobolEditorRulerBreakPointHandler_ErrorAddBreakpoint;
	public static String CobolEditorRulerBreakPointHandler_ErrorRemoveBreakpoint;
	public static String CobolEditorRulerBreakPointHandler_RemoveBreakpoint;
	

	public static String CobolEditorRulerBreakPointToggleHandler_Toggle_Breakpoints;

	public static String CobolEditorRulerBreakPointToggleHandler_Breakpoint_Exceptions;
	public static String CobolEditorRulerBreakPointToggleHandler_Enable_Breakpoint;
	public static String CobolEditorRulerBreakPointToggleHandler_DisableBreakpoint;

	static {
		// NLS assigns each public static String field above from the bundle entry of the same
		// name.
		NLS.initializeMessages(BUNDLE_NAME, LocaleMessages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private LocaleMessages() {
		
	}
}
