/*
 * Maps the generic name/value barcode property interface onto a JBarcodeBean. The first
 * setProperty call creates the bean with white background and bar background. Each call then
 * matches the property name, converts the value with one of the get* helpers, and passes it to the
 * bean setter. Unknown names are ignored. getObject returns the bean, or null if setProperty has
 * never been called.
 */
package com.welbenex.ecs.exec;

import com.dragontechnology.barcode.BarcodeStrategy;
import com.dragontechnology.barcode.JBarcodeBean;
import com.welbenex.ecs.api.IGenericBarcode;

import java.awt.Color;

public class BarcodeDragon implements IGenericBarcode {

	private Class<?> defaultBarCodeClass;
	private JBarcodeBean barcodeBean;

	private String getString(Object value) {
		if (value == null) return null;
		return String.valueOf(value).trim();
	}

	/**
	 * Only the first character of the trimmed string counts: "yes", "True" and "1" give true,
	 * while "no", "" and null give false.
	 */
	private boolean getBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean)value;
		if (value instanceof Number) return ((Number)value).intValue()!=0;
		String valueString = getString(value);
		if (valueString != null && valueString.length() > 0) {
			switch (valueString.charAt(0)) {
			case '1':
			case 'J':
			case 'T':
			case 'Y':
			case 'j':
			case 't':
			case 'y':
				return true;
			}
		}
		return false;
	}

	/**
	 * For a Number, intValue truncates, so 7.9 gives 7. A string that does not parse, such as
	 * "12.5" or null, gives 0.
	 */
	private int getInt(Object value) {
		try {
			if (value instanceof Number) return ((Number)value).intValue();
			return Integer.parseInt(getString(value));
		} catch (Exception e) { /* EMPTY */ }
		return 0;
	}

	/**
	 * Double.valueOf(null) throws NullPointerException and a malformed string throws
	 * NumberFormatException; both are caught and give 0.0.
	 */
	private double getDouble(Object value) {
		try {
			if (value instanceof Number) return ((Number)value).doubleValue();
			return Double.valueOf(getString(value));
		} catch (Exception e) { /* EMPTY */ }
		return 0.0;
	}

	@Override
	public void setProperty(String property, Object value) {

		if (barcodeBean == null) {
			barcodeBean =  new JBarcodeBean();
			barcodeBean.setBackground(Color.white);
			barcodeBean.setBarcodeBackground(Color.white);
		}

		if ("TYPE".equals(property)) {
			String valueString = getString(value);
			if (valueString == null) return;

			// The value is the name of the class that implements the barcode;
			// '-' and ' ' are replaced with '_' to match class names such as 'UK_Plessey'.
			valueString = valueString.replace('-', '_').replace(' ', '_');
			try {
				// The named class must implement BarcodeStrategy and have a no-argument
				// constructor; otherwise the error is swallowed and the earlier code type stays in
				// place.
				defaultBarCodeClass = Class.forName("com.dragontechnology.barcode." + valueString);
				BarcodeStrategy barcodeStrategy = (BarcodeStrategy) defaultBarCodeClass.newInstance();
				barcodeBean.setCodeType(barcodeStrategy);
			} catch (Throwable e) {
				// an unknown barcode type is ignored
			} 
			return;
		} 

		if ("VALUE".equals(property) || "CODE".equals(property)) {
			// A null value is passed straight through to setCode.
			barcodeBean.setCode(getString(value));
			return;
		} 

		if ("CHECK_DIGIT_BOOL".equals(property)) {
			try {
				barcodeBean.setCheckDigit(getBoolean(value));
			} catch (Throwable e) { }
			return;
		} 

		if ("SHOW_TEXT_BOOL".equals(property)) {
			barcodeBean.setShowText(getBoolean(value));
			return;
		} 

		if ("NARROWEST_BAR_WIDTH_INT".equals(property)) {
			barcodeBean.setNarrowestBarWidth(getInt(value));
			return;
		}

		if ("ANGLE_DEGREES_DOUBLE".equals(property)) {
			barcodeBean.setAngleDegrees(getDouble(value));
			return;
		}

		if ("BARCODE_HEIGHT_INT".equals(property)) {
			barcodeBean.setBarcodeHeight(getInt(value));
			return;
		}

		if ("BACKGROUND_COLOR".equals(property)) {
			// A value that is not a Color throws ClassCastException to the caller; null passes
			// through.
			barcodeBean.setBackground((Color)value);
			return;
		}

		if ("BARCODE_BACKGROUND_COLOR".equals(property)) {
			barcodeBean.setBarcodeBackground((Color)value);
			return;
		}
	}

	@Override
	public Object getObject() {
		return barcodeBean;
	}
}
