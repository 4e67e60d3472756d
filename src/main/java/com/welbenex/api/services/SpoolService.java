/*
 * Declares creating a spool file from a stream and its listing attributes, which returns an int,
 * and finding a spool file path by job name, queue type and message class.
 */
package com.welbenex.api.services;

import com.welbenex.jcl.QueueCard;

import java.io.InputStream;
import java.sql.SQLException;

public interface SpoolService {

	int createSpoolFile(InputStream inputStream, String user, String destination, String lstclass, String lstfno,
			String lstdisp, String lstjobName) throws IllegalArgumentException;

	String findSpoolFilePath(String jobName, QueueCard.QueueType type, String msgClass)
			throws IllegalArgumentException, SQLException;
}
