/*
 * Orders records by a list of sort fields. Each field is cut from both records by its start and
 * length, then compared with the FieldComparator and collation-key map at the same list position.
 * The first field that differs decides the order, with its sign flipped for descending fields, and
 * 0 means every field is equal.
 */
package com.welbenex.pgm;

import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HSortComparator implements Comparator<byte[]> {
	private final List<UtilsParser.SortFieldSpec> sortFields;
	private final List<FieldComparator> comparators;
	private final Charset charset;
	private final List<? extends Map<String, CollationKey>> collationKeys;

	public HSortComparator(List<UtilsParser.SortFieldSpec> sortFields, 
			List<FieldComparator> comparators, Charset charset, 
			List<? extends Map<String, CollationKey>> collationKeys) {
		this.sortFields = sortFields;
		this.charset = charset;
		this.comparators = comparators;
		this.collationKeys = collationKeys;
	}

	public int compare(byte[] o1, byte[] o2) {
		int num = 0, i = 0;
		for (UtilsParser.SortFieldSpec sf : sortFields) {

			// Start is one-based: start 5 with length 3 copies array bytes 4 to 6 of each record.
			byte[] cpo1 = Arrays.copyOfRange(o1, sf.start - 1, 
					sf.start + sf.length - 1);
			byte[] cpo2 = Arrays.copyOfRange(o2, sf.start - 1, 
					sf.start + sf.length - 1);

			FieldComparator fc = comparators.get(i++);
			Map<String, CollationKey> map = collationKeys.get(i -1 );
			num = fc.compareFields(cpo1, cpo2, charset, map, sf.format);
			if (num != 0) {
				return sf.ascending ? num : -num;
			}
		}
		return num;
	}
}
