/*
 * Deploys a packaged archive to a cloud instance as a runnable that reports progress. Host, port
 * and archive path come from package-private fields of the shared ArchivePackage, so those fields
 * must be filled in before run is called. It reads the project's deploy settings, calls
 * Services.deployToInstance, and then deletes the local archive file.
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

	public CloudETPDeployOperation(ArchivePackage archPackagePage, String string) {
		fArchivePackage = archPackagePage;
	}

	@Override
	public void run(IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
		// The File is built from the same path passed to deployToInstance, so that path is the
		// file deleted afterwards; a failed delete only returns false and is not checked.
		File tempfile = new File(fArchivePackage.cloudDeployWarLocation);
		
		// The monitor may be null; each progress call is guarded, but the same possibly-null
		// monitor is still handed to deployToInstance.
		if(progressMonitor != null){
			progressMonitor.beginTask("Deploying to Cloud", 100);
		}
		IProject projectETP = fArchivePackage.getArchiveETPProject();
		// deploy.properties takes precedence over project.etp_deploy_settings. If neither exists,
		// resourcedeploy is null and no properties are loaded.
		IResource resourcedeploy =projectETP.findMember("deploy.properties");
		if (resourcedeploy == null){
			resourcedeploy = projectETP.findMember("project.etp_deploy_settings");
		}
		Properties deployProperties = new Properties();
		
		// A missing or unreadable settings file only prints a stack trace, and deployment goes on
		// with whatever properties were read.
		try {
			if (resourcedeploy != null) {
				deployProperties.load(new FileInputStream(resourcedeploy.getLocation().toFile()));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//call a method to deploy
		Services.deployToInstance(fArchivePackage.cloudDeployDNS,fArchivePackage.cloudDeployPort,fArchivePackage.cloudDeployWarLocation, progressMonitor);

		
		//delete temp file
		tempfile.delete();
		
		// done is called only after the temporary file is deleted, so the task stays open through
		// cleanup.
		if(progressMonitor != null){
			progressMonitor.done();
		}
	}

}
