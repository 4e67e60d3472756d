package com.welbenex.epli.runtime;

/**
 * A PL/I COMPLEX value (real and imaginary part).
 */
public class Complex {
	private final double real;
	private final double imaginary;

	public Complex(double real, double imaginary) {
		this.real = real;
		this.imaginary = imaginary;
	}

	@Override
	public String toString() {
		// A negative imaginary part brings its own '-' sign, so (1, -2) prints "1.0-2.0I".
		return real + (imaginary < 0 ? "" : "+") + imaginary + "I";
	}
}
