package com.welbenex.etp.presentation.controller.dds;

/**
 * A class that defines the status of an operation that occurred at the
 * "DDS level" of code.  This might include status codes that relate to
 * some aspect of DDS (e.g., &quot;record does not exist&quot;).
 */
@SuppressWarnings("UnusedDeclaration")
public class DDSStatus
	implements Cloneable
{
	///////////////////////////////////////////////////////////////////////////
	//                                                                       //
	//                          Status Code Constants                        //
	//                                                                       //
	///////////////////////////////////////////////////////////////////////////

	/** No errors or warnings exist  */
	public static final int ERROR_OK													= 0x00000000;

	//
	// Warnings raised by WRITE subfile
	//


	/** Warning:  Subfile write to maximum number of records reached */
	public static final int WARNING_WRITE_SUBFILE_MAX_RECORDS_REACHED					= 0x00000001;
	/** Warning:  Subfile write data will overflow past the number of records the subfile supports */ 
	public static final int WARNING_WRITE_SUBFILE_MAX_RECORDS_OVERFLOW					= 0x00000002;

	//
	// Errors (high bit set)
	//


	/** Unknown error occurred (no reason described) */
	public static final int ERROR_MISC													= 0x80000000;
	/** Subfile read error that occurs when application tries to read a nonexistent record number */
	public static final int ERROR_READ_SUBFILE_RECORD_DOES_NOT_EXIST					= 0x80000001; // Nonexistent record number read
	/** Subfile read next modified error that occurs when no such record exists */
	public static final int ERROR_READ_NEXT_SUBFILE_RECORD_DOES_NOT_EXIST				= 0x80000002; // Nonexistent record read
	/** Subfile write error occurs when application tries to write a subfile record number that already exists */
	public static final int ERROR_WRITE_SUBFILE_RECORD_ALREADY_EXISTS					= 0x80000003; // Record already exists
	/** Subfile rewrite error occurs when application tries to rewrite a nonexistent subfile record number */
	public static final int ERROR_REWRITE_SUBFILE_RECORD_DOES_NOT_EXIST				= 0x80000004; // Record does not exist

	/** Pre-canned error descriptions */
	private static final String[] errorDescription										=
	{
		"An error occurred (no description).",
		"Subfile read error:  Record does not exist.",
		"Subfile read next modified error:  Record does not exist.",
		"Subfile write error:  Record already exists.",
		"Subfile rewrite error:  Record does not exist.",
	};

	/** Pre-canned information descriptions */
	private static final String[] infoDescription										=
	{
		"No errors or warnings exist.",
		"Subfile write warning:  Maximum subfile records reached.",
		"Subfile write warning:  Maximum subfile records overflow.",
	};

	/** The status code */
	private int statusCode;


	/**
	 * Constructs a DDSStatus object with a status code.
	 *
	 * @param statusCode The DDS status code
	 */
	public DDSStatus(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Updates the DDS status code.
	 *
	 * @param statusCode The DDS status code
	 */
	public void updateStatus(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Retrieve the DDS status code.
	 *
	 * @return The DDS status code
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Returns whether or not the DDS status code represents a warning.
	 * 
	 * @return True if the DDS status code represents a warning, else false
	 */
	public boolean isWarning()
	{
		// A warning is any nonzero code with the high bit clear; for example, 0x00000002 is a
		// warning and 0x80000002 is an error.
		return (statusCode != ERROR_OK && (statusCode & ERROR_MISC) == 0);
	}

	/**
	 * Returns whether or not the DDS status code represents an error.
	 *
	 * @return True if the DDS status code represents an error, else false
	 */
	public boolean isError()
	{
		return (statusCode != ERROR_OK && !isWarning());
	}

	/**
	 * Returns a default textual description of the associated error message.
	 *
	 * @return A default textual description of the associated error message.
	 */
	public String getStatusCodeAsText()
	{
		if( isError() )
		{
			// Masking the high bit gives the table index; for example, 0x80000003 maps to entry 3,
			// "Subfile write error: Record already exists."
			return errorDescription[statusCode&0x7FFFFFFF];
		}
		try
		{
			// Warning and OK codes index the info table directly; a code past its end makes the
			// method return null.
			return infoDescription[statusCode];
		}
		catch( Exception e )
		{
			return null;
		}
	}

	/**
	 * Returns the status as a text message containing the status code with
	 * the default description of that status.
	 *
	 * @return The status as a text message.
	 */
	@Override
	public String toString()
	{
		String text = "STATUS CODE=" + statusCode;
		String respText = getStatusCodeAsText();
		if( respText != null )
		{
			text += "  ("+respText+")";
		}
		return text;
	}

	/**
	 * Clones the DDSStatus object, and returns a new instance having the same data.
	 *
	 * @return A clone of this DDSStatus object.
	 */
	@Override
	public Object clone()
	{
		try
		{
			// No objects to clone
			return super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			// DDSStatus implements Cloneable, so this branch is not reached in practice.
			return null; // Shouldn't happen
		}
	}
}
