package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * Debug variable implementation for Java programs with COBOL augmentations.
 */
public interface ICobolVariable extends IJavaVariable {

	// Masks for determining the COBOL data type and attributes
	public static final int TYPE_INVALID				= -1;

	/**
	 * Type codes pack several fields into one int, and each field is read with its mask. Sign uses
	 * bits 0-2, JUST uses bit 3, the numeric flag is bit 4, class uses bits 4-6, and variant uses
	 * bits 7-9. Example: 80 & TYPE_CLASS_MASK = 80 (packed decimal), and 80 & TYPE_NUMERIC_MASK =
	 * 16 (numeric).
	 */
	public static final int TYPE_SIGN_MASK				= 7;
	public static final int TYPE_JUST_MASK				= 8;
	public static final int TYPE_NUMERIC_MASK			= 16;
	public static final int TYPE_CLASS_MASK				= 112;
	public static final int TYPE_VARIANT_MASK			= 896;

	// COBOL Variable Sign
	public static final int TYPE_SIGN_NONE				= 0;
	/**
	 * Sign values 0-4 all fit within TYPE_SIGN_MASK (7).
	 */
	public static final int TYPE_SIGN_LEAD				= 1;
	public static final int TYPE_SIGN_TRAIL				= 2;
	public static final int TYPE_SIGN_LEAD_SEP			= 3;
	public static final int TYPE_SIGN_TRAIL_SEP			= 4;

	// COBOL Variable JUST Attribute
	public static final int TYPE_JUST_LEFT				= 0;
	/**
	 * This equals TYPE_JUST_MASK, so the JUST field is a single bit.
	 */
	public static final int TYPE_JUST_RIGHT				= 8;

	// Is the Variable Numeric?
	public static final int TYPE_NUMERIC				= 16;
	/**
	 * The numeric flag is bit 4, which the class mask also covers.
	 */
	public static final int TYPE_NON_NUMERIC			= 0;

	// COBOL Variable Class
	public static final int TYPE_CLASS_ZONED			= 16;
	/**
	 * Numeric classes (zoned, binary, packed decimal, float) all have bit 4 set. Text, group and
	 * table have it clear, so the class value implies the numeric flag.
	 */
	public static final int TYPE_CLASS_BINARY			= 48;
	public static final int TYPE_CLASS_PACKED_DECIMAL	= 80;
	public static final int TYPE_CLASS_FLOAT			= 112;
	public static final int TYPE_CLASS_TEXT				= 0;
	public static final int TYPE_CLASS_GROUP			= 32;
	public static final int TYPE_CLASS_TABLE			= 64;
	
	// COBOL Variable Variant
	public static final int TYPE_VARIANT_0				= 0;
	/**
	 * Variants are the multiples of 128 from 0 to 7*128, all within TYPE_VARIANT_MASK (896).
	 */
	public static final int TYPE_VARIANT_1				= 128;
	public static final int TYPE_VARIANT_2				= 256;
	public static final int TYPE_VARIANT_3				= 384;
	public static final int TYPE_VARIANT_4				= 512;
	public static final int TYPE_VARIANT_5				= 640;
	public static final int TYPE_VARIANT_6				= 768;
	public static final int TYPE_VARIANT_7				= 896;

	/**
	 * Returns the underlying Java variable.
	 * 
	 * @return the underlying JavaVariable object.
	 */
	public IJavaVariable getJavaVariable();
	
	/**
	 * Returns true if this variable is a COBOL Pic or Like setion variable.
	 * 
	 * @return true if this variable is a COBOL Pic or Like setion variable.
	 * @exception DebugException
	 */
	public boolean isCobolSection()throws DebugException;
	
	/**
	 * Returns the COBOL Pic or Like setion variable name if it is a COBOL Pic or Like setion variable.
	 * 
	 * @return The COBOL Pic or Like setion variable name
	 * @exception DebugException
	 */
	public String getCobolSectionName()throws DebugException;
	
	/**
	 * get the value of this variable
	 *  
	 * @return ICobolValue
	 */
	public ICobolValue getCobolValue();
	
	/**
	 * get the stackframe of this variable
	 *  
	 * @return ICobolStackFrame
	 */
	public ICobolStackFrame getCobolStackFrame();

	/**
	 * Returns JavaValue as a CobolValue
	 *  
	 * @return ICobolValue
	 */
	public ICobolValue createCobolValue(IJavaValue value);

	/**
	 * Get the value of this variable
	 * 
	 * @param verbose true if  extended meta data is requested
	 * 
	 * @return String
	 * @exception DebugException
	 */
	public String getCobolValueString(boolean verbose) throws DebugException;

	/**
	 * Returns <code>true</code> if this value represents an instance of the COBOL
	 * package declared class.
	 * 
	 * @return boolean
	 * @exception DebugException if this method fails.  Reasons include:
	 * <ul>
	 * <li>Failure communicating with the VM.  The DebugException's
	 * status code contains the underlying exception responsible for
	 * the failure.</li>
	 * <li>This value is the null value.  Thus does not represent a class.</li>
	 * </ul>
	 */
	public boolean isCobolPackage() throws DebugException;
}
