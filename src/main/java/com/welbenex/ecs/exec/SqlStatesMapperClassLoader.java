/*
 * Creates a SqlStatesMapper by class name through its no-argument constructor; failures propagate
 * to the caller.
 */
package com.welbenex.ecs.exec;

public class SqlStatesMapperClassLoader {

	protected static SqlStatesMapper loadClassInstance(String name) throws Exception{
		Class<?> clazz=Class.forName(name);
		return  (SqlStatesMapper) clazz.getDeclaredConstructor().newInstance();
	}
	
}
