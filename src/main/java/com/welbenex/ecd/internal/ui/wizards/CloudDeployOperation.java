package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecc.Services;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Deploys the exported archive to the cloud instance (host and port) that the archive package
 * names.
 */
public class CloudDeployOperation implements IRunnableWithProgress
{
	private final ArchivePackage pkg;

	public CloudDeployOperation(ArchivePackage pkg)
	{
		this.pkg = pkg;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		// The host, port and archive location are read from the package only when run is called,
		// and the archive is handed over as an OS path string.
		Services.deployToInstance(pkg.cloudDeployDNS, pkg.cloudDeployPort, pkg.getArchiveLocation().toOSString(), monitor);
	}
}
