package com.welbenex.ecs.api;

/**
 * A barcode driver: properties are set by name, then the barcode object (an image or component)
 * is fetched.
 */
public interface IGenericBarcode {
    void setProperty(String property, Object value);

    /**
     * Set the properties first. The result is a plain Object that callers must cast.
     */
    Object getObject();
}
