/*
 * Holds one record count for a JSON response, which Jackson writes under the field name
 * numberOfRecords.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NumberOfRecordsDTO {

	@JsonProperty("numberOfRecords")
	private Integer numberOfRecords;

	public Integer getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setNumberOfRecords(Integer numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}
	
	
}
