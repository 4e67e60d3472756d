/*
 * Runs as a progress-reporting runnable that deploys the archive package's cloud WAR to the host
 * and port held in that package, then deletes the local WAR file. Before deploying it reads
 * deploy.properties, or else project.etp_deploy_settings, from the package's project into a
 * Properties object. Read failures are printed and do not stop the deployment.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ecc.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CloudETPDeployOperation implements IRunnableWithProgress {
	private ArchivePackage fArchivePackage;

	public CloudETPDeployOperation(ArchivePackage archivePackage, String mvsIP) {
		this.fArchivePackage = archivePackage;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		String etpWAR = fArchivePackage.cloudDeployWarLocation;
		File f = new File(etpWAR);
		if (monitor != null) {
			monitor.beginTask("Deploying to Cloud", 100);
		}

		IProject prj = fArchivePackage.getArchiveETPProject();
		// deploy.properties takes precedence; the second name is looked up only when the first is
		// absent.
		IResource deployPropsResource = prj.findMember("deploy.properties");
		if (deployPropsResource == null) {
			deployPropsResource = prj.findMember("project.etp_deploy_settings");
		}
		Properties deployProps = new Properties();
		FileInputStream fis = null;
		try {
			// If neither member exists, deployPropsResource is null here and no properties are
			// loaded.
			if (deployPropsResource != null) {
				fis = new FileInputStream(deployPropsResource.getLocation().toFile());
				deployProps.load(fis);
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Closing is a separate step so the stream is closed even when load failed; fis stays null
		// if opening the file failed, so nothing is closed then.
		try {
			if (fis != null) {
				fis.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		Services.deployToInstance(fArchivePackage.cloudDeployDNS, fArchivePackage.cloudDeployPort, etpWAR, monitor);
		f.delete();

		if (monitor != null) {
			monitor.done();
		}
	}

}
