/*
 * Builds the property page for a COBOL breakpoint out of JFace field editors bound to the page's
 * preference store. createFieldEditors first adds read-only label rows for the type, member and
 * line number. It then copies the breakpoint's enabled, trigger, hit count, suspend policy and
 * condition attributes into the store under fixed keys, before adding the editors that load those
 * keys. initialize runs once the editors exist and hooks the two enable checkboxes, so toggling
 * one enables its text control and revalidates both the hit count and condition editors. The
 * nested editor subclasses skip validation and storing while their text control is disabled, so a
 * switched-off hit count or condition neither blocks the page nor overwrites its stored value.
 */
package com.welbenex.ecd.internal.debug.ui.actions;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.internal.debug.ui.BreakpointUtils;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Breakpoint preferences for a COBOL line breakpoint.
 */
@SuppressWarnings("restriction")
public class CobolBreakpointPreferencePage extends FieldEditorPreferencePage {
  /**
   * Stored values of the SUSPEND_POLICY radio group; createFieldEditors writes one of them and
   * createSuspendPolicyEditor maps each to its choice.
   */
  protected static final String VM_SUSPEND_POLICY = "VM"; // $NON-NLS-1$
  protected static final String THREAD_SUSPEND_POLICY = "THREAD"; // $NON-NLS-1$

  /** The COBOL breakpoint being edited * */
  private ICobolBreakpoint fBreakpoint;

  /**
   * Text widget of fHitCount, kept so the enable-checkbox listener in initialize can switch it on
   * and off directly.
   */
  private Text fHitCountTextControl;

  /** The check box controlling if the hit count is enabled. */
  private BooleanFieldEditor fHitCountEnabler;

  /**
   * Null until createHitCountEditor runs, which happens inside createFieldEditors, before
   * initialize attaches the listeners that use it.
   */
  private BreakpointIntegerFieldEditor fHitCount;

  /** The condition text control. */
  private Text fConditionTextControl;

  /** The check box controlling if the condition is enabled. */
  private BooleanFieldEditor fConditionEnabler;

  /**
   * The multi-line text editor for the condition. This editor must be disabled when the condition
   * is not enabled
   */
  private BreakpointStringFieldEditor fCondition;

  /**
   * Formats the Java member of a line breakpoint for the read-only Member row.
   */
  protected JavaElementLabelProvider fJavaLabelProvider =
      new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);

  /**
   * A field editor that renders a title and a non-editable value.
   */
  class LabelFieldEditor extends FieldEditor {

    /** The composite holding the title and value labels * */
    private Composite fBasicComposite;

    /**
     * Text for the value label; it has to be assigned before createControl, because doFillIntoGrid
     * reads it.
     */
    private String fValue;

    private String fTitle;

    private Label fTitleLabel;

    private Label fValueLabel;

    /**
     * Construct a label and value FieldEditor.
     *
     * @param parent the parent widget
     * @param title the title of the editor
     * @param value the value that can not be edited
     */
    public LabelFieldEditor(Composite parent, String title, String value) {
      // The no-argument super constructor builds no widgets, so the fields below can be set before
      // any control exists.
      super();

      fValue = value;
      fTitle = title;

      // createControl calls doFillIntoGrid, so fTitle and fValue must already be assigned or the
      // labels would get no text.
      createControl(parent);
    }

    /** Adjust the number of columns * */
    @Override
    protected void adjustForNumColumns(int numColumns) {
      // Stretches the nested composite across every page column, relying on doFillIntoGrid having
      // set its GridData first.
      GridData gd = (GridData) fBasicComposite.getLayoutData();

      gd.horizontalSpan = numColumns;
    }

    /** Fill the composite with the widgets and data * */
    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
      // A nested two-column composite keeps the title and value side by side, whatever column
      // count the page grid uses.
      fBasicComposite = new Composite(parent, SWT.NONE);

      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.numColumns = 2;
      fBasicComposite.setLayout(layout);

      GridData gd = new GridData();
      gd.verticalAlignment = GridData.FILL;
      gd.horizontalAlignment = GridData.FILL;
      fBasicComposite.setLayoutData(gd);

      fTitleLabel = new Label(fBasicComposite, SWT.NONE);
      fTitleLabel.setText(fTitle);
      gd = new GridData();
      // Top-aligned so the title stays on the first line when a long value wraps.
      gd.verticalAlignment = SWT.TOP;
      fTitleLabel.setLayoutData(gd);

      // SWT.WRAP lets a long value break across several lines instead of widening the page.
      fValueLabel = new Label(fBasicComposite, SWT.WRAP);
      fValueLabel.setText(fValue);
      gd = new GridData();
      fValueLabel.setLayoutData(gd);
    }

    /** Do nothing. The value is never edited * */
    @Override
    protected void doLoad() {}

    /** Do nothing. The value is not edited * */
    @Override
    protected void doLoadDefault() {}

    /** Do nothing. The value can not be edited * */
    @Override
    protected void doStore() {}

    /** The receiver occupies a single row * */
    @Override
    public int getNumberOfControls() {
      // The nested composite counts as one control when the page works out its column count.
      return 1;
    }
  }

  /**
   * A field editor for a breakpoint integer type preference that is not stored while disabled.
   */
  class BreakpointIntegerFieldEditor extends IntegerFieldEditor {

    /**
     * Constructor for BreakpointIntegerFieldEditor.
     */
    public BreakpointIntegerFieldEditor(String name, String labelText, Composite parent) {
      super(name, labelText, parent);
      // Replaces the default integer error text; it is shown when the text is not an integer
      // within the range set by setValidRange.
      setErrorMessage(ActionMessages.getString(
          "BreakpointHitCountAction.Value_must_be_positive_integer")); // $NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.StringFieldEditor#checkState()
     */
    @Override
    protected boolean checkState() {
      // A disabled field always passes, and only its own error is cleared, so a switched-off hit
      // count never blocks the page.
      if (!getTextControl().isEnabled()) {
        clearErrorMessage();
        return true;
      }
      return super.checkState();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#refreshValidState()
     */
    @Override
    protected void refreshValidState() {
      super.refreshValidState();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.StringFieldEditor#doStore()
     */
    @Override
    protected void doStore() {
      // While disabled, nothing is written, so HIT_COUNT keeps the value it held before the page
      // was applied.
      if (getTextControl().isEnabled()) {
        super.doStore();
      }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.StringFieldEditor#clearErrorMessage()
     */
    @Override
    protected void clearErrorMessage() {
      // Clears the page error only when there is none or it is this editor's own message, so an
      // error reported by another editor stays visible; with no page set there is nothing to
      // clear.
      if (getPage() != null) {
        String errormsg = getPage().getErrorMessage();
        if (errormsg != null) {
          if (getErrorMessage().equals(errormsg)) {
            super.clearErrorMessage();
          }
        } else {
          super.clearErrorMessage();
        }
      }
    }
  }

  /**
   * A field editor for a breakpoint string type preference that is not stored while disabled.
   */
  class BreakpointStringFieldEditor extends MultiLineTextFieldEditor {

    /**
     * Constructor for BreakpointStringFieldEditor.
     */
    public BreakpointStringFieldEditor(String name, String labelText, Composite parent) {
      // The error text for this editor is set afterwards by createConditionEditor.
      super(name, labelText, parent);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.StringFieldEditor#checkState()
     */
    @Override
    protected boolean checkState() {
      // Same rule as the hit count editor: empty text is disallowed, but while the condition is
      // switched off, an empty condition must not fail the page.
      if (!getTextControl().isEnabled()) {
        clearErrorMessage();
        return true;
      }

      return super.checkState();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.StringFieldEditor#doStore()
     */
    @Override
    protected void doStore() {
      // Leaves CONDITION in the store untouched while the condition is switched off.
      if (getTextControl().isEnabled()) {
        super.doStore();
      }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#refreshValidState()
     */
    @Override
    protected void refreshValidState() {
      super.refreshValidState();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.StringFieldEditor#clearErrorMessage()
     */
    @Override
    protected void clearErrorMessage() {
      // Same ownership check as the integer editor: only this editor's own error message is
      // cleared from the page.
      if (getPage() != null) {
        String errormsg = getPage().getErrorMessage();
        if (errormsg != null) {
          if (getErrorMessage().equals(errormsg)) {
            super.clearErrorMessage();
          }
        } else {
          super.clearErrorMessage();
        }
      }
    }
  }

  /**
   * Creates a preference page for editing attributes of the given breakpoint.
   *
   * @param breakpoint the COBOL breakpoint being edited
   */
  protected CobolBreakpointPreferencePage(ICobolBreakpoint breakpoint) {
    // Style 1 is FieldEditorPreferencePage.GRID, which lays all editors out in one shared grid.
    super(1);
    setBreakpoint(breakpoint);
  }

  /** Returns the breakpoint being edited * */
  protected ICobolBreakpoint getBreakpoint() {
    return fBreakpoint;
  }

  /** Sets the breakpoint being edited * */
  protected void setBreakpoint(ICobolBreakpoint breakpoint) {
    fBreakpoint = breakpoint;
  }

  /**
   * @see FieldEditorPreferencePage#initialize()
   */
  @Override
  protected void initialize() {
    // super.initialize binds each added editor to this page and the store and loads its value,
    // with the page as listener; the listeners set below then replace the page as listener for the
    // two enablers.
    super.initialize();
    // hit count
    fHitCountEnabler.setPropertyChangeListener(new IPropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent event) {
        // The hit count is revalidated first; the condition is rechecked only when the hit count
        // is valid, so its own error can surface, and checkState then recomputes the page's valid
        // flag.
        boolean enable = fHitCountEnabler.getBooleanValue();
        fHitCountTextControl.setEnabled(enable);
        fHitCount.refreshValidState();
        if (fHitCount.isValid() && fCondition != null) {
          fCondition.refreshValidState();
        }
        checkState();
      }
    });

    // The condition editors exist only for line breakpoints that support conditions; without them,
    // only the hit count listener is needed.
    if (fConditionEnabler == null) {
      return;
    }
    fConditionEnabler.setPropertyChangeListener(new IPropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent event) {
        // Mirror of the hit count handler, with the two editors' roles swapped.
        boolean enabled = fConditionEnabler.getBooleanValue();
        fConditionTextControl.setEnabled(enabled);
        fCondition.refreshValidState();
        if (fCondition.isValid() && fHitCount != null) {
          fHitCount.refreshValidState();
        }
        checkState();
      }
    });
  }

  /**
   * Creates the field editors of this preference page.
   */
  @Override
  protected void createFieldEditors() {
    ICobolBreakpoint breakpoint = getBreakpoint();
    try {
      // A CoreException while reading the type or member skips the remaining label rows, but the
      // editable fields below are still built.
      String typeName = breakpoint.getTypeName();
      if (typeName != null) {
        addField(createLabelEditor(getFieldEditorParent(),
            ActionMessages.getString("CobolBreakpointPreferencePage.Type___4"), //$NON-NLS-1$
            typeName));
      }

      createTypeSpecificLabelFieldEditors(breakpoint);
    } catch (CoreException e) {
      CDIDebugUIPlugin.log(e);
    }

    if (breakpoint instanceof ILineBreakpoint) {
      // The line number row appears only for a positive number; zero, a negative value or a failed
      // read leaves the buffer empty, and the row is omitted.
      StringBuffer buffer = new StringBuffer(4);
      try {
        int lineNumber = ((ILineBreakpoint) breakpoint).getLineNumber();
        if (lineNumber > 0) {
          buffer.append(lineNumber);
        }
      } catch (CoreException e) {
        CDIDebugUIPlugin.log(e);
      }
      if (buffer.length() > 0) {
        addField(createLabelEditor(getFieldEditorParent(),
            ActionMessages.getString("CobolBreakpointPreferencePage.Line_Number___5"),
            buffer.toString()));
      }
    }

    // The store is seeded before the editors are added, because initialize, which runs after this
    // method, loads each editor's value from these keys.
    IPreferenceStore store = getPreferenceStore();
    ICobolBreakpoint bp = breakpoint;
    try {
      store.setValue("ENABLED", bp.isEnabled());
      store.setValue("TRIGGER_POINT", bp.isTriggerPoint());
      // A count of 0 or less means no hit count: the checkbox loads unchecked, and HIT_COUNT keeps
      // whatever the store already held.
      int count = bp.getHitCount();
      if (count > 0) {
        store.setValue("HIT_COUNT", count);
        store.setValue("HIT_COUNT_ENABLED", true);
      } else {
        store.setValue("HIT_COUNT_ENABLED", false);
      }
      String suspendPolicy = ""; //$NON-NLS-1$
      // Only policy value 2 maps to THREAD; any other value, for example 1, is shown as VM.
      switch (bp.getSuspendPolicy()) {
        case 2: // suspend thread
          suspendPolicy = THREAD_SUSPEND_POLICY;
          break;
        default:
          suspendPolicy = VM_SUSPEND_POLICY;
          break;
      }
      store.setValue("SUSPEND_POLICY", suspendPolicy);
      // Add the field editors to the preference page
      Bundle plat = Platform.getBundle("org.eclipse.platform");
      Version vers = plat.getVersion();
      if (vers.compareTo(Version.parseVersion("4.7.0")) >= 0) {
        addField(createTriggerEditor(getFieldEditorParent()));
      }
      addField(createEnabledEditor(getFieldEditorParent()));
      // Adds its two editors itself, because their fields and text control are kept for the
      // listeners in initialize.
      createHitCountEditor(getFieldEditorParent());
      addField(createSuspendPolicyEditor(getFieldEditorParent()));
      // Adds the condition editors and sets the title; a CoreException from it also skips the
      // thread filter viewer, which shares this try block.
      createTypeSpecificFieldEditors();
      addField(createThreadFilterViewer(getFieldEditorParent()));
    } catch (CoreException e) {
      CDIDebugUIPlugin.log(e);
    }
  }

  /** Creates the type specific label field editors */
  protected void createTypeSpecificLabelFieldEditors(ICobolBreakpoint breakpoint)
      throws CoreException {
    // Breakpoints other than line breakpoints get no extra rows, and neither does a line
    // breakpoint whose Java member cannot be resolved.
    if (breakpoint instanceof ICobolLineBreakpoint) {
      // Line breakpoint field editors
      IMember member = BreakpointUtils.getMember(
          ((ICobolLineBreakpoint) breakpoint).getJavaLineBreakpoint());
      if (member == null) {
        return;
      }
      String title = ActionMessages.getString("CobolBreakpointPreferencePage.Member"); // $NON-NLS-1$
      String labelText = fJavaLabelProvider.getText(member);

      addField(createLabelEditor(getFieldEditorParent(), title, labelText));
    }
  }

  /**
   * Create the thread filter viewer for the preference page.
   *
   * @param parent the parent composite.
   * @return the field editor.
   */
  protected FieldEditor createThreadFilterViewer(Composite parent) {
    return new ThreadFilterViewer(parent, getBreakpoint());
  }

  /**
   * Called only from createFieldEditors, after the hit count and suspend policy editors, so the
   * condition editors come after them on the page.
   */
  protected void createTypeSpecificFieldEditors() throws CoreException {
    ICobolBreakpoint breakpoint = getBreakpoint();
    IPreferenceStore store = getPreferenceStore();
    if (breakpoint instanceof ICobolLineBreakpoint) {
      // Line breakpoint field editors
      ICobolLineBreakpoint bp = (ICobolLineBreakpoint) breakpoint;
      // When conditions are not supported, the condition editors are never created, and
      // fConditionEnabler stays null, so initialize stops after the hit count listener.
      if (bp.supportsCondition()) {
        createConditionEditor(getFieldEditorParent());
        String condition = bp.getCondition();
        // A null condition is stored as an empty string; since empty strings are disallowed,
        // enabling the condition then reports an error until some text is entered.
        if (condition == null) {
          condition = ""; // $NON-NLS-1$
        }
        store.setValue("CONDITION", condition);
        if (bp.isConditionEnabled()) {
          store.setValue("CONDITION_ENABLED", true);
        } else {
          store.setValue("CONDITION_ENABLED", false);
        }
        setTitle(ActionMessages
            .getString("CobolBreakpointPreferencePage.Cobol_Line_Breakpoint_Properties_16")); //$NON-NLS-1$
      } else {
        setTitle(ActionMessages.getString(
            "CobolBreakpointPreferencePage.Cobol_Line_Breakpoint_Properties_16")); //$NON-NLS-1$
      }
    }
  }

  @Override
  public void createControl(Composite parent) {
    // createContents creates the field editor parent and then runs createFieldEditors, initialize
    // and checkState, so the whole page is set up by this call.
    super.createContents(parent);
    setControl(getFieldEditorParent());
  }

  protected FieldEditor createAccessEditor(Composite parent) {
    return new BooleanFieldEditor("ACCESS", ActionMessages
        .getString("CobolBreakpointPreferencePage.Access_18"), parent); //$NON-NLS-1$
  }

  protected void createHitCountEditor(Composite parent) {
    fHitCountEnabler = new BooleanFieldEditor("HIT_COUNT_ENABLED", ActionMessages
        .getString("CobolBreakpointPreferencePage.Enable_&Hit_Count_19"), parent); //$NON-NLS-1$
    addField(fHitCountEnabler);
    fHitCount = new BreakpointIntegerFieldEditor("HIT_COUNT",
        ActionMessages.getString("CobolBreakpointPreferencePage.H&it_Count__20"), parent); //$NON-NLS-1$
    // Accepts 1 through Integer.MAX_VALUE; a 0 or a negative value fails validation with the
    // message set in the constructor.
    fHitCount.setValidRange(1, Integer.MAX_VALUE);
    fHitCountTextControl = fHitCount.getTextControl(parent);
    try {
      // The field starts enabled only if the breakpoint already has a positive hit count; if
      // reading the count fails, the widget keeps its default enabled state.
      fHitCountTextControl.setEnabled(getBreakpoint().getHitCount() > 0);
    } catch (CoreException ce) {
      CDIDebugUIPlugin.log(ce);
    }
    addField(fHitCount);
  }

  protected void createConditionEditor(Composite parent) {
    fConditionEnabler = new BooleanFieldEditor("CONDITION_ENABLED", ActionMessages
        .getString("CobolBreakpointPreferencePage.Enable_condition_1"), parent); //$NON-NLS-1$
    addField(fConditionEnabler);
    fCondition = new BreakpointStringFieldEditor("CONDITION",
        ActionMessages.getString("CobolBreakpointPreferencePage.Condition_2"), parent); //$NON-NLS-1$
    fConditionTextControl = fCondition.getTextControl(parent);
    try {
      // Starts enabled only if the breakpoint's condition is enabled; the cast holds because
      // createTypeSpecificFieldEditors calls this method only for line breakpoints.
      fConditionTextControl
          .setEnabled(((ICobolLineBreakpoint) getBreakpoint()).isConditionEnabled());
    } catch (CoreException ce) {
    }
    // An enabled condition must contain some text, while a disabled one is let through by
    // checkState.
    fCondition.setEmptyStringAllowed(false);
    fCondition.setErrorMessage(ActionMessages
        .getString("CobolBreakpointPreferencePage.Invalid_condition")); //$NON-NLS-1$
    addField(fCondition);
  }

  /** Creates a label field editor displaying the given value. The title is not editable. */
  protected FieldEditor createLabelEditor(Composite parent, String fieldTitle, String fieldValue) {
    return new LabelFieldEditor(parent, fieldTitle, fieldValue);
  }

  protected FieldEditor createCaughtEditor(Composite parent) {
    return new BooleanFieldEditor("CAUGHT",
        ActionMessages.getString("CobolBreakpointPreferencePage.&Caught_21"), //$NON-NLS-1$
        parent);
  }

  protected FieldEditor createEnabledEditor(Composite parent) {
    return new BooleanFieldEditor("ENABLED",
        ActionMessages.getString("CobolBreakpointPreferencePage.&Enabled_22"), //$NON-NLS-1$
        parent);
  }

  protected FieldEditor createTriggerEditor(Composite parent) {
    return new BooleanFieldEditor("TRIGGER_POINT",
        ActionMessages.getString("CobolBreakpointPreferencePage.Trigger_33"), //$NON-NLS-1$
        parent);
  }

  protected FieldEditor createMethodEntryEditor(Composite parent) {
    return new BooleanFieldEditor("METHOD_ENTRY",
        ActionMessages.getString("CobolBreakpointPreferencePage.E&ntry_25"), //$NON-NLS-1$
        parent);
  }

  protected FieldEditor createMethodExitEditor(Composite parent) {
    return new BooleanFieldEditor("METHOD_EXIT",
        ActionMessages.getString("CobolBreakpointPreferencePage.E&xit_26"), //$NON-NLS-1$
        parent);
  }

  protected FieldEditor createModificationEditor(Composite parent) {
    return new BooleanFieldEditor("MODIFICATION",
        ActionMessages.getString("CobolBreakpointPreferencePage.&Modification_27"), //$NON-NLS-1$
        parent);
  }

  protected FieldEditor createSuspendPolicyEditor(Composite parent) {
    return new RadioGroupFieldEditor("SUSPEND_POLICY",
        ActionMessages.getString("CobolBreakpointPreferencePage.Suspend_Policy_29"), //$NON-NLS-1$
        1,
        new String[][] {
            {ActionMessages
                .getString("CobolBreakpointPreferencePage.Suspend_&Thread_30"), THREAD_SUSPEND_POLICY}, //$NON-NLS-1$
            {ActionMessages.getString("CobolBreakpointPreferencePage.Suspend_&VM_31"), //$NON-NLS-1$
                VM_SUSPEND_POLICY}},
        parent);
  }

  protected FieldEditor createUncaughtEditor(Composite parent) {
    return new BooleanFieldEditor("UNCAUGHT",
        ActionMessages.getString("CobolBreakpointPreferencePage.&Uncaught_32"), //$NON-NLS-1$
        parent);
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Valid-state changes are handled here, so that one editor becoming valid rechecks the others;
    // every other event goes to the default handling.
    if (event.getProperty().equals(FieldEditor.IS_VALID)) {
      // Revalidating each other editor lets a remaining error reappear, or clears a stale one,
      // before checkState recomputes the page's valid flag.
      if (((Boolean) event.getNewValue()).booleanValue()) {
        // Now that one field editor is in a valid state, check for other invalid field editors
        // to turn off error message originating from this page.
        if (fHitCount != null && event.getSource() != fHitCount) {
          fHitCount.refreshValidState();
        }
        if (fCondition != null && event.getSource() != fCondition) {
          fCondition.refreshValidState();
        }
        checkState();
      } else {
        // An editor turning invalid takes the default path, which marks the page as invalid.
        super.propertyChange(event);
      }
    } else {
      super.propertyChange(event);
    }
  }
}
