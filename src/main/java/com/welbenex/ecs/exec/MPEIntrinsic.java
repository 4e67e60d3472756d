/*
 * Wraps one named system intrinsic as a callable program: the constructor loads its definition
 * once, and each call copies the caller's parameters in, runs it, copies by-reference parameters
 * back and turns its return value into a COBOL-side object. Definitions come from a jar (the
 * default jar unless a source ending in .jar is given) or from a definition file, whose opened
 * handles are cached by path in a table shared by all instances. A static block reads the trace
 * switch and default jar name once, when the class is first used, and tracing writes each step of
 * a call to standard output.
 */
package com.welbenex.ecs.exec;

import com.hp.mpe.IntrinsicFile;

import java.util.Hashtable;

/**
 * A failed load does not stop construction; the error is kept and raised on the first call
 * instead.
 */
public class MPEIntrinsic implements ICallableProgramGiving {

	/**
	 * Opened definition files keyed by the source string exactly as passed, so two spellings of
	 * one path open the file twice.
	 */
	private static Hashtable<String, IntrinsicFile> intrinsicFiles = new Hashtable<String, IntrinsicFile>();

	/**
	 * Used when no source is given; replaced by the INTRINSICSJAR global parameter when that is
	 * set.
	 */
	private static String defaultJar = "sysintr.jar";

	/**
	 * Set from the MPETRACE global parameter; shared by every instance and also pushed into each
	 * loaded intrinsic.
	 */
	private static boolean traceMode = false;

	static {
		setupIntrinsics();
	}

	/**
	 * Any failure reading either parameter is ignored and the defaults above stay, so the class
	 * still loads without a usable runtime environment.
	 */
	private static void setupIntrinsics() {
		try {
			traceMode = RuntimeEnvironment.isGlobalParameter("MPETRACE");
		} catch (Throwable ex) {
		}

		try {
			String value = RuntimeEnvironment
					.getGlobalParameter("INTRINSICSJAR");
			if (value != null) {
				defaultJar = value;
			}
		} catch (Throwable ex) {
		}
	}

	private com.hp.mpe.Intrinsic intrinsic;

	/**
	 * The name as the caller gave it, kept for messages even though loading uses converted
	 * spellings.
	 */
	private String name;

	/**
	 * Holds the exception from the latest attempt that threw; an attempt that simply finds nothing
	 * leaves it as it was.
	 */
	private Throwable loadError;

	public MPEIntrinsic(String name) {
		this(name, null);
	}

	/**
	 * Apostrophes become the letter t, e.g. "A'B" is looked up as "AtB".
	 */
	private String convertName(String name) {
		return name.replace('\'', 't');
	}

	public MPEIntrinsic(String name, String source) {

		this.name = name;

		IntrinsicFile ifile = null;

		name = convertName(name);

		// Up to three lookups: the converted name, then lower case, then upper case, e.g. "Fopen"
		// is tried as Fopen, fopen, FOPEN; a lookup that throws or returns null moves on to the
		// next spelling.
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				if (source != null) {
					if (source.endsWith(".jar")) {
						intrinsic = com.hp.mpe.Intrinsic.loadFromJar(source, name);
					} else {
						if (intrinsicFiles != null) {
							ifile = intrinsicFiles.get(source);
						}

						// A new definition file is put in the cache only after open() returns
						// without throwing.
						if (ifile == null) {
							ifile = new IntrinsicFile(source);
							if (ifile != null) {
								ifile.open();
								intrinsicFiles.put(source, ifile);
							}
						}

						if (ifile != null) {
							intrinsic = ifile.loadDefinition(name);
						}
					}
				} else {
					intrinsic = com.hp.mpe.Intrinsic.loadFromJar(defaultJar, name);
				}
			} catch (Throwable ex) {
				loadError = ex;
			}

			if (intrinsic != null) {
				break;
			}

			switch (attempt) {
			case 0:
				name = name.toLowerCase();
				break;
			case 1:
				name = name.toUpperCase();
				break;
			}
		}

		if (intrinsic != null) {
			// The intrinsic's own tracing follows the shared switch.
			intrinsic.setTrace(traceMode);
		}

	}

	/**
	 * Parameter and return classes are matched against these by identity, so only these exact
	 * wrapper classes and byte[] carry values; any other class is skipped on input and output and
	 * gives a null return.
	 */
	private static final Class<Character> characterClass = Character.class;
	private static final Class<Boolean> booleanClass = Boolean.class;
	private static final Class<Short> shortClass = Short.class;
	private static final Class<Integer> integerClass = Integer.class;
	private static final Class<Long> longClass = Long.class;
	private static final Class<Float> floatClass = Float.class;
	private static final Class<Double> doubleClass = Double.class;
	private static final Class<Void> voidClass = Void.class;
	private static final Class<byte[]> bytesClass = byte[].class;

	/**
	 * Returns Numeric for short, int, boolean and void results, a Variable holding one character
	 * for char, Comp1 for float, Comp2 for double, a Long for long and a String for byte[].
	 */
	public Object callGiving(parameterList param) {

		try {

			// An intrinsic that failed to load is reported as an error.
			if (intrinsic == null) {
				// Carries the saved load exception, if any, as the cause.
				throw new IPCException(loadError, "Intrinsic '" + name + "' could not be loaded");
			}

			if (traceMode) {
				System.out.println("");
				System.out.println("Elastic COBOL MPE Intrinsic Call: '" + name
						+ "'");
			}

			if (traceMode) {
				if (param != null) {
					System.out.println(" Elastic COBOL: " + param.size()
							+ " parameters.");
				} else {
					System.out.println(" Elastic COBOL: no parameters");
				}
			}

			// do we have parameters?
			if (param != null) {

				for (int i = 0; i < param.size(); i++) {

					// Omitted parameters are skipped, so nothing is set for that position.
					if (!param.isOmitted(i)) {

						// The intrinsic's declared class for position i picks the typed getter, so
						// the caller's data is read in the form the intrinsic expects.
						Class<?> operand = intrinsic.getParameterClass(i);

						if (traceMode)
							System.out
									.println(" Elastic COBOL: IN param expected: "
											+ operand);

						if (operand == shortClass) {
							
							short value = param.getShort(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param short '"
												+ value + "'");
											
							intrinsic.setParameter(i, value);
											

						} else if (operand == characterClass) {
							
							char value = param.getChar(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param char '"
												+ (int) value  + "'");
							
							intrinsic.setParameter(i, value);

						} else if (operand == booleanClass) {
							
							boolean value = param.getBoolean(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param boolean '"
												+ value + "'");
									
							intrinsic.setParameter(i, value);
							
						} else if (operand == integerClass) {
							
							int value = param.getInt(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param int '"
												+ value + "'");
							
							intrinsic.setParameter(i, value);

						} else if (operand == floatClass) {
							
							float value = param.getFloat(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param float '"
												+ value + "'");
										
							intrinsic.setParameter(i, value);
										

						} else if (operand == doubleClass) {
							
							double value = param.getDouble(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param double '"
												+ value + "'");
											
							intrinsic.setParameter(i, value);
											
						} else if (operand == longClass) {
							
							long value = param.getLong(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param long '"
												+ value + "'");
											
							intrinsic.setParameter(i, value);
											

						} else if (operand == voidClass) {

						} else if (operand == bytesClass) {
							
							byte[] value = param.getArgument(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: IN param bytes '"
												+ value + "'");
										
							intrinsic.setParameter(i, value);

						}

					}

				}
			}

			// Runs only after every non-omitted parameter has been set.
			Object invokeResult = intrinsic.invoke();

			if (param != null) {

				if (traceMode)
					System.out.println(" Elastic COBOL: Intrinsic Finished, result=" + invokeResult);

				for (int i = 0; i < param.size(); i++) {

					// A failure copying one parameter back, such as a cast mismatch or a null
					// value, is dropped and the loop goes on, leaving that parameter unchanged.
					try {

						// Only by-reference parameters are written back; by-value ones keep their
						// values whatever the intrinsic did.
						if (param.isByReference(i)) {
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: OUT convention="
												+ intrinsic.getParameter(i)
														.getHowPassed());

							Object result = intrinsic.getParameter(i)
									.getParmValue();

							Class<?> operand = intrinsic.getParameterClass(i);
							
							if (traceMode)
								System.out
										.println(" Elastic COBOL: OUT class="
												+ operand + ", data='" + result + "'");

							if (operand == shortClass) {
								
								Short value2 = (Short) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param short="
													+ value2);

								param.setParameter(i, value2.shortValue());

							} else if (operand == characterClass) {
								
								Character value2 = (Character) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param char="
													+ (int) value2.charValue());

								param.setParameter(i, value2.charValue());
								

							} else if (operand == booleanClass) {
								
								Boolean value2 = (Boolean) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param boolean="
													+ value2);

								param.setParameter(i, value2.booleanValue());
											

							} else if (operand == integerClass) {
								
								Integer value2 = (Integer) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param int="
													+ value2);
								
									param.setParameter(i, value2.intValue());

							} else if (operand == floatClass) {
								
								Float value2 = (Float) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param float="
													+ value2);

								param.setParameter(i, value2.floatValue());
								

							} else if (operand == doubleClass) {
								
								Double value2 = (Double) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param double="
													+ value2);
								
								param.setParameter(i, value2.doubleValue());
													

							} else if (operand == longClass) {
								
								Long value2 = (Long) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param long="
													+ value2);
								
								param.setParameter(i, value2.longValue());
								

							} else if (operand == voidClass) {

							} else if (operand == bytesClass) {
								
								byte[] value2 = (byte[]) result;
								
								if (traceMode)
									System.out
											.println(" Elastic COBOL: OUT param bytes='"
													+ new String(value2) + "'");
													
								// Byte results replace the argument's storage through
								// setArgumentValue rather than a typed setter.
								param.setArgumentValue(i, value2);
									
							}

						}

					} catch (Throwable ex) {
					}

				}

			}
			
			// If result is null, we are void
			if (invokeResult == null) {
				// A null result is reported as zero before the return class is looked at.
				return new Numeric(0);
			}

			Class<?> operand = intrinsic.getReturnClass();
			
			if (traceMode) {
				System.out.println(" Elastic COBOL: return type class=" + operand);
				if (invokeResult != null) {
					System.out.println(" Elastic COBOL: invokeResult.getClass()=" + String.valueOf(invokeResult.getClass()));
				}
			}
			
			// check for null, which is indicative of a VOID return type
			if (operand == null) {
				
				return new Numeric(0);
				
			} else if (operand == shortClass) {
				
				Short i = (Short) invokeResult;
				return new Numeric(i.shortValue());
				
			} else if (operand == characterClass) {
				
				Character i = (Character) invokeResult;
				return new Variable(String
						.valueOf(i.charValue()));
						
			} else if (operand == booleanClass) {
				
				Boolean i = (Boolean) invokeResult;
				// true becomes 1 and false becomes 0.
				return new Numeric(i.booleanValue() ? 1 : 0);
				
			} else if (operand == integerClass) {
				
				Integer i = (Integer) invokeResult;
				return new Numeric(i.intValue());
								
			} else if (operand == floatClass) {
				
				Float i = (Float) invokeResult;
				return new Comp1(i.floatValue());
				
			} else if (operand == doubleClass) {
				
				Double i = (Double) invokeResult;
				return new Comp2(i.doubleValue());
				
			} else if (operand == longClass) {
				
				Long i = (Long) invokeResult;
				// Long results are returned as a plain Long, not a Numeric.
				return new Long(i.longValue());
				
			} else if (operand == voidClass) {
				
				return new Numeric(0);
				
			} else if (operand == bytesClass) {
				
				// Bytes are decoded with the platform default charset.
				return new String((byte[]) invokeResult);
				
			}

			// A return class not listed above gives null to the caller.
			return null;
			
		} catch (RuntimeException ex) {
			// Unchecked exceptions and errors pass through unchanged; checked ones are wrapped in
			// a RuntimeException so callGiving need not declare them.
			throw ex;
		} catch (Error ex) {
			throw ex;
		} catch (Throwable ex) {
			// Any other exception during the call is passed on to the caller.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Runs with no parameters, so only the load check, the invocation and the return conversion
	 * apply.
	 */
	public Object callGiving() {
		return callGiving(null);
	}

	public void call() {
		callGiving((parameterList) null);
	}

	/**
	 * The result is discarded, but by-reference parameters are still written back.
	 */
	public void call(parameterList param) {
		callGiving(param);
	}

	/**
	 * Does nothing; the loaded intrinsic and the cached files stay in place.
	 */
	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}

}
