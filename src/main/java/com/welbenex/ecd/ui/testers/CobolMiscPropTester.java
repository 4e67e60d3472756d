/*
 * Answers the isCobolLaunch property: true only when the tested element is a Launch whose
 * configuration type's name equals "COBOL Application", ignoring case.
 */
package com.welbenex.ecd.ui.testers;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.Launch;

/**
 * This class implements property testers for the COBOL Product
 */

public class CobolMiscPropTester extends PropertyTester {
	public static final String PROPERTY_IS_COBOLLAUNCH = "isCobolLaunch";

	/* (non-Javadoc)
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
	 */
	public boolean test(Object element, String propertyName, Object[] args,
			Object expectedValue) {
		if (propertyName.equalsIgnoreCase(PROPERTY_IS_COBOLLAUNCH) && element instanceof Launch) {
			Launch launch = (Launch) element;
			ILaunchConfiguration launchConfig;
			try {
				launchConfig = launch.getLaunchConfiguration();
				ILaunchConfigurationType type = launchConfig.getType();
				// The check goes by the type's name rather than its identifier, so a configuration
				// type with a different name never counts.
				if(type.getName().equalsIgnoreCase("COBOL Application"))
					return true;
			} catch (CoreException e) {
				// A CoreException while reading the configuration or its type is printed, and the
				// test then falls through to false.
				e.printStackTrace();
			}
		}
	   return false;
	}

}
