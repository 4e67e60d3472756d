/*
 * Names the three outcomes a job purge can report: no job name, nothing found, jobs purged.
 */
package com.welbenex.api.enums;

public enum PurgeJobEnum {
	JOB_NAME_NOTSPECIFIED,
	NO_JOBS_FOUND,
	JOBS_PURGED
}
