package com.welbenex.isam;

/**
 * Constants shared by the ISAM wrapper classes (ISAM, ISAMFile, ISAMKey, ISAMDictInfo implement
 * it); they declare the values they use themselves.
 */
public interface ISAMConstants {
}
