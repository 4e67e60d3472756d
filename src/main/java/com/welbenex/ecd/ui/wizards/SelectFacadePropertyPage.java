package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * First page of the facade wizard: the package the facade class goes to (chosen from the
 * project's source packages, the "pkgList" entry of the content map, or typed in) and the
 * facade class name. The page is complete while both are valid Java names.
 */
public class SelectFacadePropertyPage extends WizardPage {
    private Map<String, Object> content;
    private Combo comboFacadePackage;
    private Text textFacadeClassName;

    public SelectFacadePropertyPage(String pageName, Map<String, Object> c) {
        super(pageName);
        this.content = c;
        // The page starts incomplete. The validate() call at the end of createControl sets the
        // real state once both controls exist.
        setPageComplete(false);
        setTitle(CobolPlugin.getResourceString("SelectFacadePropertyPage.title"));
        setDescription(CobolPlugin.getResourceString("SelectFacadePropertyPage.desc"));
    }

    @Override
    public void createControl(Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        new Label(container, SWT.NONE).setText(CobolPlugin.getResourceString("SelectFacadePropertyPage.package"));
        comboFacadePackage = new Combo(container, SWT.DROP_DOWN);
        comboFacadePackage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // If the content map is missing, or "pkgList" is not a List, the combo stays empty. List
        // entries that are not IPackageFragment are skipped.
        Object pkgs = content == null ? null : content.get("pkgList");
        if (pkgs instanceof List) {
            for (Object p : (List<?>) pkgs) {
                if (p instanceof IPackageFragment)
                    comboFacadePackage.add(((IPackageFragment) p).getElementName());
            }
        }
        // When packages exist, the first one is preselected, so typing a class name is enough to
        // complete the page.
        if (comboFacadePackage.getItemCount() > 0)
            comboFacadePackage.select(0);

        new Label(container, SWT.NONE).setText(CobolPlugin.getResourceString("SelectFacadePropertyPage.class"));
        textFacadeClassName = new Text(container, SWT.BORDER);
        textFacadeClassName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // validate reads both controls, so the listeners are attached only after the text field
        // has been created.
        comboFacadePackage.addModifyListener(e -> validate());
        textFacadeClassName.addModifyListener(e -> validate());
        setControl(container);
        // Runs once so that the error message and completeness match the preselected package and
        // the empty class name.
        validate();
    }

    /**
     * Sets the page complete when the package (may be empty: default package) and the class name
     * are valid Java names; otherwise shows the reason as the page's error message.
     */
    private void validate() {
        // The workspace compiler source level is passed as both source and compliance level to
        // both checks.
        String level = JavaCore.getOption(JavaCore.COMPILER_SOURCE);
        IStatus pkg = comboFacadePackage.getText().isEmpty() ? null
                : JavaConventions.validatePackageName(comboFacadePackage.getText(), level, level);
        IStatus cls = JavaConventions.validateJavaTypeName(textFacadeClassName.getText(), level, level);
        String error = null;
        // A package error is reported before a class error. Warnings do not block completion.
        if (pkg != null && pkg.getSeverity() == IStatus.ERROR)
            error = pkg.getMessage();
        else if (cls.getSeverity() == IStatus.ERROR)
            error = cls.getMessage();
        setErrorMessage(error);
        setPageComplete(error == null);
    }

    public Combo getComboFacadePackage() {
        return comboFacadePackage;
    }

    public Text getTextFacadeClassName() {
        return textFacadeClassName;
    }
}
