package com.welbenex.ecs.exec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * OO.
 * 
 * Provides a facility to execute a dynamically referenced object in order to 
 * emulate Object-Oriented COBOL functionality.
 * 
 */
public class OO {

	/**
	 * Wrapper classes used to map argument types onto their primitive forms when looking for an
	 * exact method match.
	 */
	private static final Class<Integer> Integer_class = Integer.class;
	private static final Class<Byte> Byte_class = Byte.class;
	private static final Class<Short> Short_class = Short.class;
	private static final Class<Long> Long_class = Long.class;
	private static final Class<Character> Character_class = Character.class;
	private static final Class<Float> Float_class = Float.class;
	private static final Class<Double> Double_class = Double.class;
	private static final Class<Boolean> Boolean_class = Boolean.class;

	/**
	 * Replaces Variable and Index elements in place with plain values, so the caller's array is
	 * changed.
	 */
	private static Object[] convertCobolArgs(Object[] args) {

		if (args == null)
			return null;

		final int length = args.length;

		for (int i = 0; i < length; i++) {
			if (args[i] instanceof Variable)
				args[i] = ((Variable) args[i]).getObjectParameter();
			else if (args[i] instanceof Index)
				args[i] = ((Index) args[i]).toInt();
		}

		return args;

	}
	
	/**
	 * Invokes a Method on an Object and returns the result as a String.
	 * @param target is the EJB/Object that you would like to access the method
	 * @param methodName is the String name of the Method inside the object you would like to call
	 * @return a String representation of the result
	 * @throws {@link Throwable}
	 */
	public static String invoke(Object target, String methodName) throws Throwable {
		return invoke(target, methodName, null);
	}	

	/**
	 * Invokes a Method on an Object and returns the result as a String.
	 * @param target is the EJB/Object that you would like to access the method
	 * @param methodName is the String name of the Method inside the object you would like to call
	 * @param args is the array of Objects passed to "methodName" as arguments
	 * @return a String representation of the result
	 * @throws {@link Throwable}
	 */
	public static String invoke(Object target, String methodName, Object[] args) throws Throwable {

		Object result = invokeObject(target, methodName, args);
		
		// A null or void result becomes the empty string.
		return result != null ? String.valueOf(result) : "";
	
	}

	/**
	 * Invokes a Method on an Object and returns the result
	 * @param target is the EJB/Object that you would like to access the method
	 * @param methodName is the String name of the Method inside the object you would like to call
	 * @return an Object containing the result of the call
	 * @throws {@link Throwable}
	 */
	public static Object invokeObject(Object target, String methodName) throws Throwable {
		return invokeObject(target, methodName, null);		
	}


	/**
	 * Invokes a Method on an Object and returns the result
	 * @param target is the EJB/Object that you would like to access the method
	 * @param methodName is the String name of the Method inside the object you would like to call
	 * @param args is the array of Objects passed to "methodName" as arguments
	 * @return an Object containing the result of the call
	 * @throws {@link Throwable}
	 */
	public static Object invokeObject(Object target, String methodName, Object[] args)
			throws Throwable {

		if (methodName == null)
			throw new NoSuchMethodException("Cannot invoke NULL method.");

		methodName = methodName.trim();
		
		// Throws NullPointerException when target is null.
		Class<?> cls = target.getClass(), super_class;
		Class<?>[] parameters;

		if (args == null) {
			args = new Object[0];
			parameters = new Class[0];
		} else {
			parameters = new Class[args.length];

			args = convertCobolArgs(args);

			for (int i = 0; i < args.length; i++) {
				// Throws NullPointerException for a null argument, because its class is needed for
				// the method lookup.
				Class<?> temp = args[i].getClass();
				try {
					// Boxed arguments are changed to primitive classes, so an exact lookup finds a
					// method declared with an int parameter when given an Integer. A method
					// declared with Integer is then found only by the looser search below.
					if (temp == Integer_class)
						temp = int.class;
					else if (temp == Byte_class)
						temp = byte.class;
					else if (temp == Short_class)
						temp = short.class;
					else if (temp == Long_class)
						temp = long.class;
					else if (temp == Character_class)
						temp = char.class;
					else if (temp == Float_class)
						temp = float.class;
					else if (temp == Double_class)
						temp = double.class;
					else if (temp == Boolean_class)
						temp = boolean.class;
				} catch (Throwable ex) {
				}
				parameters[i] = temp;
			}

		
		}
		
		Method method = null;

		// Check for good old fashioned statics.
		if (target instanceof Class) {
			cls = (Class<?>) target;
			target = null;
		}

		Class<?> originalClass = cls;
		boolean notfound;

		// Exact-signature lookup, going up the superclasses until a match is found or Object has
		// been checked.
		do {
			notfound = false;

			try {
				method = cls.getDeclaredMethod(methodName, parameters);
			} catch (Throwable ex) {
				if ((super_class = cls.getSuperclass()) != null) {
					notfound = true;
					cls = super_class;
				}
			}

		} while (notfound);
		
		StringBuilder reasonForFailure = null;

		// No exact match: look for a method whose parameters the arguments can be converted to
		if (method == null) {

			// The looser search starts again from the original class and goes up the superclasses.
			cls = originalClass;

			for (;;) {

				boolean okay = false;
				Method[] methods = cls.getDeclaredMethods();
								
				for (int i = 0; i < methods.length; i++) {

					if (methods[i].getName().equals(methodName)) {

						Class<?>[] paramTypes = methods[i].getParameterTypes();						

						if (paramTypes.length == args.length) {

							okay = true;
							Object[] original = args.clone();

							try {
							for (int j = 0; j < args.length; j++) {

								// Where an argument does not fit a parameter directly, it is first
								// tried boxed, then rebuilt from its string form into the
								// parameter type. A NumberFormatException, for example for "12a"
								// going to int, rejects this candidate and the search goes on to
								// the next one.
								if (!paramTypes[j].isAssignableFrom(parameters[j])) {

									boolean nowOkay = false;

									if (parameters[j].isPrimitive()) {
										Class<?> temp = parameters[j];
										if (temp == int.class)
											temp = Integer_class;
										else if (temp == byte.class)
											temp = Byte_class;
										else if (temp == short.class)
											temp = Short_class;
										else if (temp == long.class)
											temp = Long_class;
										else if (temp == char.class)
											temp = Character_class;
										else if (temp == float.class)
											temp = Float_class;
										else if (temp == double.class)
											temp = Double_class;
										else if (temp == boolean.class)
											temp = Boolean_class;

										if (paramTypes[j].isAssignableFrom(temp)) {
											nowOkay = true;
										}
									}

									if (!nowOkay) {

										Class<?> paramClass = paramTypes[j];																				

										if (paramClass == char[].class) {
											String result = String.valueOf(args[j]);
											char[] charParam = new char[result.length()];
											result.getChars(0, result.length(),
													charParam, 0);
											// Arguments are changed in place while a candidate is
											// checked, and are put back as they were when the
											// candidate is rejected, before the candidates after
											// it.
											args[j] = charParam;
										} else if (paramClass == byte[].class) {
											args[j] = String.valueOf(args[j])
													.getBytes();
										} else if (paramClass == StringBuilder.class) {
											args[j] = new StringBuilder(String
													.valueOf(args[j]).trim());
										} else if (paramClass == Integer.class
												|| paramClass == int.class) {
											if (parameters[j] != int.class)
												args[j] = Integer
														.valueOf(String
																.valueOf(
																		args[j])
																.trim());
										} else if (paramClass == Byte.class
												|| paramClass == byte.class) {
											if (parameters[j] != byte.class)
												args[j] = Byte
														.valueOf(String
																.valueOf(
																		args[j])
																.trim());
										} else if (paramClass == Short.class
												|| paramClass == short.class) {
											if (parameters[j] != short.class)
												args[j] = Short
														.valueOf(String
																.valueOf(
																		args[j])
																.trim());
										} else if (paramClass == Long.class
												|| paramClass == long.class) {
											if (parameters[j] != long.class)
												args[j] = Long
														.valueOf(String
																.valueOf(
																		args[j])
																.trim());
										} else if (paramClass == Character.class
												|| paramClass == char.class) {
											if (parameters[j] != char.class)
												args[j] = String.valueOf(
														args[j]).charAt(0);
										} else if (paramClass == Float.class
												|| paramClass == float.class) {
											if (parameters[j] != float.class)
												args[j] = Float
														.valueOf(String
																.valueOf(
																		args[j])
																.trim());
										} else if (paramClass == Double.class
												|| paramClass == double.class) {
											if (parameters[j] != double.class)
												args[j] = Double
														.valueOf(String
																.valueOf(
																		args[j])
																.trim());
										} else if (paramClass == Boolean.class
												|| paramClass == boolean.class) {											
											if (parameters[j] != boolean.class) {
												String result = String.valueOf(args[j]).trim();
												boolean value = true;
												// Only a first character of '0', 'N' or 'n' gives
												// false; anything else, including an empty string,
												// gives true.
												if (result != null && result.length() > 0) {
													switch (result.charAt(0)) {
													case '0':
													case 'N':
													case 'n':
														value = false;
														break;
													}
												}
												args[j] = value;
											}
										} else if (paramClass == BigInteger.class) {											
											args[j] = new BigInteger(String
													.valueOf(args[j]).trim());
										} else if (paramClass == BigDecimal.class) {
											args[j] = new BigDecimal(String
													.valueOf(args[j]).trim());
										} else if (paramClass == Date.class) {
											// The date conversions read the argument's text as a
											// date, whether it is still a Variable or the plain
											// value convertCobolArgs put in its place.
											Date d = new Variable(String.valueOf(args[j]))
													.getDate();											
											args[j] = d;
										} else if (paramClass == java.sql.Date.class) {
											Date d = new Variable(String.valueOf(args[j]))
													.getDate();
											args[j] = new java.sql.Date(d.getTime());
										} else if (paramClass == Calendar.class) {
											Date d = new Variable(String.valueOf(args[j]))
													.getDate();
											GregorianCalendar cal = new GregorianCalendar();
											cal.setTime(d);
											args[j] = cal;
										} else if (paramClass == GregorianCalendar.class) {
											Date d = new Variable(String.valueOf(args[j]))
													.getDate();
											GregorianCalendar cal = new GregorianCalendar();
											cal.setTime(d);
											args[j] = cal;
										} else if (paramClass == Reader.class
												|| paramClass == StringReader.class) {
											args[j] = new StringReader(String
													.valueOf(args[j]));
										} else if (paramClass == InputStream.class
												|| paramClass == ByteArrayInputStream.class) {
											args[j] = new ByteArrayInputStream(
													String.valueOf(args[j])
															.getBytes());
										} else if (paramClass == URL.class) {
											args[j] = new URL(String.valueOf(
													args[j]).trim());
										} else {
											if (paramClass == String.class) {
												args[j] = String.valueOf(args[j]);
											} else {											
												okay = false;
												
												if (reasonForFailure == null) {
													reasonForFailure = new StringBuilder("parameter ");
													reasonForFailure.append(j+1).append(" has invalid conversion from " + paramTypes[j].getName() + " to " + parameters[j].getName());
												} else {
													reasonForFailure.append(", parameter ");
													reasonForFailure.append(j+1).append(" has invalid conversion from " + paramTypes[j].getName() + " to " + parameters[j].getName());
												}
												
												// Stops checking this candidate; the failure text
												// lists each rejected parameter, numbered from 1.
												break;
											}											

										}
									}
								}

							}
							} catch (NumberFormatException ex) {
								okay = false;
							}

							if (okay) {
								method = methods[i];
								break;
							}
							System.arraycopy(original, 0, args, 0, args.length);

						}

					}

				}

				if (!okay) {
					cls = cls.getSuperclass();
				}

				if (cls == null || okay) {
					break;
				}

			}

		}

		// Both null means the search went past Object without a match; the failure reasons, if
		// any, go into the message.
		if (cls == null && method == null) {
		
			if (reasonForFailure != null) {
				throw new Exception("Could not find method for invoke in class or superclass ("+reasonForFailure.toString()+").");
			} else {
				throw new Exception("Could not find method for invoke in class or superclass.");
			}
			
		}
		
		try {

			return method.invoke(target, args);

		} catch (InvocationTargetException ex) {

			// Rethrows the exception the invoked method threw, not the reflection wrapper.
			Throwable t = ex.getTargetException();

			if (t != null)
				throw t;
			else
				throw ex;

		}

	}

}
