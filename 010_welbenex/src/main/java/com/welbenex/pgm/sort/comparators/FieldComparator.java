/*
 * Compares two raw sort-key fields according to a field format, with each constant supplying its
 * own compareFields. The character constants decode both arrays with the given charset and compare
 * the strings directly, through the EBCDIC collator, or through precomputed collation keys. The
 * numeric constants validate the bytes, decode them into BigDecimal through a BignumType declared
 * over the whole array, and compare the values. BI and FI compare the raw bytes, and each constant
 * ignores the arguments it does not use.
 */
package com.welbenex.pgm.sort.comparators;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Map;

public enum FieldComparator {
	CH(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			String str1 = new String(b1, cs);
			String str2 = new String(b2, cs);
			// String.compareTo orders by the UTF-16 code units of the decoded text, so the result
			// follows the charset mapping rather than the raw byte values.
			return str1.compareTo(str2);
		}
	}, COLLATING() {
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			String str1 = new String(b1, cs);
			String str2 = new String(b2, cs);
			// The collator is fetched on each call from the expression format, so ef decides the
			// ordering rules.
			return EBCDICCollator.getInstance(ef).compare(str1, str2);
		}
	}, COLLATING_WITH_KEYS(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String,CollationKey> collMap, ExpressionFormat ef) {
			String str1 = new String(b1, cs);
			String str2 = new String(b2, cs);
			// Both decoded strings need an entry in collMap already, since a missing entry gives a
			// null key that cannot be compared.
			CollationKey k1 = collMap.get(str1);
			CollationKey k2 = collMap.get(str2);
			return k1.compareTo(k2);
		}
	},  BI(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			return compareBI(b1, b2);   //unsigned byte compare
		}		
	}, ZD(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			// If either field fails zoned-decimal validation, the comparison stops with
			// IllegalArgumentException.
			if(!SortUtils.isValidZonedDecimal(b1) || !SortUtils.isValidZonedDecimal(b2)){
				throw new IllegalArgumentException("Error: Data is not in the correct format!");
			}	
			BignumType bNum1  ;
			BignumType bNum2 ;
			// The global sign-flag setting picks the display type that decodes the sign, and both
			// sides use the same type so their values are comparable.
			if(HSORT.isSignFlagASCII()){
				bNum1= new DisplayP();
				bNum2= new DisplayP();
			}else{
				bNum1 = new DisplayH();
				bNum2 = new DisplayH();
			}
			java.math.BigDecimal bd1 = FieldComparator.toBigDecimal(bNum1, b1);
			java.math.BigDecimal bd2 = FieldComparator.toBigDecimal(bNum2, b2);
			return bd1.compareTo(bd2);
		}		
	},  PD(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			if(!SortUtils.isValidPackedDecimal(b1) || !SortUtils.isValidPackedDecimal(b2)){
				throw new IllegalArgumentException("Error: Data is not in the correct format!");
			}	
			BignumType bNum1 = new PackedDecimalI();
			BignumType bNum2  = new PackedDecimalI();
			java.math.BigDecimal bd1 = FieldComparator.toBigDecimal(bNum1, b1);
			java.math.BigDecimal bd2 = FieldComparator.toBigDecimal(bNum2, b2);
			return bd1.compareTo(bd2);
		}		
	}, Y2C(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			if(!SortUtils.isValidZonedDecimal(b1) || !SortUtils.isValidZonedDecimal(b2)){
				throw new IllegalArgumentException("Error: Data is not in the correct format!");
			}	
			BignumType bNum1  ;
			BignumType bNum2 ;
			if(HSORT.isSignFlagASCII()){
				bNum1= new DisplayP();
				bNum2= new DisplayP();
			}else{
				bNum1 = new DisplayH();
				bNum2 = new DisplayH();
			}
			// Both values are windowed to full years before comparing, so a two-digit 99 can sort
			// before 05 when 05 maps into the later century.
			java.math.BigDecimal bd1 = FieldComparator.windowYear(FieldComparator.toBigDecimal(bNum1, b1));
			java.math.BigDecimal bd2 = FieldComparator.windowYear(FieldComparator.toBigDecimal(bNum2, b2));
			return bd1.compareTo(bd2);
		}		
	}, FI(){
		@Override
		public int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef) {
			return compareFI(b1, b2);
		}
	};
	
	
	/**
	 * Returns a negative, zero or positive result in the manner of Comparator.compare.
	 */
	public abstract int compareFields(byte[] b1, byte[] b2, Charset cs, Map<String, CollationKey> collMap, ExpressionFormat ef);
	
	
	public static BigDecimal toBigDecimal(BignumType b, byte[] data) {
		// The BignumType is bound to a Memory that wraps the whole array from offset 0, so the
		// full field is decoded, and the remaining arguments are passed empty.
		b.declare(new Memory(data), 0, data.length, null, null, null, null, null, null, 0);
		return b.toBigDecimal();
	}

	/**
	 * The full year of a two-digit year: in this century, or in the one before when that would be
	 * more than 20 years after the current year. In 2024, 30 gives 2030 and 75 gives 1975.
	 */
	private static BigDecimal windowYear(BigDecimal year) {
		int maxYear = java.time.Year.now().getValue() + 20;
		int fullYear = maxYear / 100 * 100 + year.intValue();
		return BigDecimal.valueOf(fullYear > maxYear ? fullYear - 100 : fullYear);
	}

	private static int compareBI(final byte[] b1, final byte[] b2){
		if(b1 == b2)
			return 0;
		if(b1 == null){
			return -1;
		}
		if(b2 == null){
			return 1;
		}
		// Bytes are compared from the start as unsigned values from 0 to 255, looping over the
		// shorter array; for example, {0x01,0xFF} against {0x01,0x02} gives 1 because 255 > 2.
		int indexB2 = 0;
		if(b1.length < b2.length){
			for(byte b : b1){
				byte secondByte = b2[indexB2];
				long f = Byte.toUnsignedLong(b); 
				long s = Byte.toUnsignedLong(secondByte);
				if(f == s)
					indexB2++;
				else if (f < s) {
					return -1;
				}else
					return 1;
			}
			// Reaching this point means b1 is a strict prefix of b2, so the shorter field sorts
			// first.
			return -1;
		}else{
			for(byte b : b2){
				byte secondByte = b1[indexB2];
				long f = Byte.toUnsignedLong(secondByte); //b1
				long s = Byte.toUnsignedLong(b); //b2
				if(f == s)
					indexB2++;
				else if (f < s) {
					return -1;
				}else
					return 1;
			}
			// All of b2 has matched, so extra bytes left in b1 make it greater, and equal lengths
			// give 0.
			if(indexB2 < b1.length)
				return 1;
			return 0;
		}
	}

	private static int compareFI(byte[] b1, byte[] b2){
		if(b1 == b2)
			return 0;
		if(b1 == null)
			return -1;
		if(b2 == null)
			return 1;

		
		// BigInteger reads each array as a big-endian two's-complement number, so {0xFF,0xFE} is
		// -2, and longValue keeps only the low 64 bits.
		BigInteger bi1 = new BigInteger(b1); 
		BigInteger bi2 = new BigInteger(b2);
        long longVal1 = bi1.longValue();
        long longVal2 = bi2.longValue();
        
        if (longVal1 > longVal2) {
            return 1;
        }else if (longVal1 == longVal2) {
            return 0;
        } else { 
            return -1;
        }
    }


	
	
}
