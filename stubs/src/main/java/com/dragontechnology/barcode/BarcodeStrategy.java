// Stand-in for com.dragontechnology.barcode.BarcodeStrategy of the JBarcodeBean library (not on
// Maven Central): the kind of barcode (Code 39, Code 128 ...) a bean draws.
package com.dragontechnology.barcode;

public interface BarcodeStrategy {
}
