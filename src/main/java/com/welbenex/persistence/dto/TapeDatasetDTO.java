/*
 * Holds a dataset name and its retention rule (rule type, day count, fixed expiration date), and
 * turns that rule into a "yyyy-MM-dd HH:mm:ss" expiration string. The no-argument calculate
 * overload passes a null last-modified date, so LDATE rules give null through it. The static
 * helper computes now plus a number of days without using any instance state.
 */
package com.welbenex.persistence.dto;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *<pre>
 *            <p>DTO for TAPEDATASETS table</p>
 *            
 *            Tracks what datasets are on each piece of tape
 *            
 *            <p>Can also be used as a specification for a dataset
 *</pre>
 */
public class TapeDatasetDTO {
	private String datasetName;
	private RetentionType retentionType;
	/**
	 * Read only by the RETPD and LDATE rules; when it is null, those rules return null.
	 */
	private Integer retentionDays;
	/**
	 * Read only by the EXPDT_DATE rule, and formatted with the same pattern as the computed dates.
	 */
	private Date expirationDate;
	
	public TapeDatasetDTO() {
		
	}
	
	public TapeDatasetDTO(String datasetName, RetentionType retentionType, Integer retentionDays, Date expirationDate) {
		this.datasetName = datasetName;
		this.retentionType = retentionType;
		this.retentionDays = retentionDays;
		this.expirationDate = expirationDate;
	}
	
	public String getDatasetName() {
		return datasetName;
	}
	
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}
	
	public RetentionType getRetentionType() {
		return retentionType;
	}
	
	public void setRetentionType(RetentionType retentionType) {
		this.retentionType = retentionType;
	}
	
	public Integer getRetentionDays() {
		return retentionDays;
	}
	
	public void setRetentionDays(Integer retentionDays) {
		this.retentionDays = retentionDays;
	}
	
	public Date getExpirationDate() {
		return expirationDate;
	}
	
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public String calculateExpirationDateString() {
		return calculateExpirationDateString(null);
	}
	
	/**
	 * The current moment plus the given days, at today's time of day; a negative count gives a
	 * past time.
	 */
	public static String getExpirationDateFromToday(int days) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return formatter.format(c.getTime());		
	}
	
	public String calculateExpirationDateString(java.util.Date fileLastModified) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		// retentionType must be set, because a switch on a null enum throws NullPointerException.
		switch(retentionType) {
			case RETPD:
				if(retentionDays != null) {
					// Counts from now, e.g. 30 days moves today's timestamp forward 30 calendar
					// days.
					c.add(Calendar.DATE, retentionDays.intValue());
					return formatter.format(c.getTime());
				}
				break;
			case LDATE:
				if(retentionDays != null && fileLastModified != null) {
					// Counts from the file's last-modified time instead of now, so both inputs are
					// required.
					c.setTime(fileLastModified);
					c.add(Calendar.DATE, retentionDays.intValue());
					return formatter.format(c.getTime());
				}		
				break;
			case EXPDT_DATE:
				if(expirationDate != null) {
					return formatter.format(expirationDate);
				}		
				break;
			case PERM:
			case CATLG:
			// PERM, CATLG and any other type yield no computed expiration, so the method returns
			// null.
			default:
				break;
		}
		
		return null;
	}
}
