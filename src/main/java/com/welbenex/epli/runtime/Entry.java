/*
 * Holds a target object and one of its public methods, found by name, and calls that method
 * reflectively through invoke after checking the argument count and the types of reference
 * arguments. Reflection failures become Condition values, while an exception thrown by the called
 * method reaches the caller unwrapped. An entry built with no arguments cannot be called until
 * assign copies another entry into it.
 */
package com.welbenex.epli.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

public class Entry {
  Object base = null;
  String name = null;
  boolean isEntryVariable = true;
  Method method = null;
  
  public Entry() {
    
  }
  
  public Entry(Object base, String name) {
    this.base = base;
    this.name = name;
    this.isEntryVariable = false;
    Class<?> klass = base.getClass();
    // The first public method whose name matches wins, inherited ones included; with overloads,
    // which one that is depends on the order getMethods returns.
    for (Method aMethod: klass.getMethods()) {
      if (aMethod.getName().equals(name)) {
        method = aMethod;
        break;
      }
    }
    if (method==null) {
      throw new Condition(CONDITION.NAME, MessagesAndCodes.NOTENTRY, null, name);
    }
  }

  public void assign(Entry cpy) {
    this.base = cpy.base;
    this.name = cpy.name;
    this.isEntryVariable = true;
    this.method = cpy.method;
  }

  public Object invoke(Object ...actuals) throws Throwable {
    if (base==null||method==null) {
      throw new Condition(CONDITION.NAME, MessagesAndCodes.NOTENTRY, null, name);
    }
    Parameter[] formals = method.getParameters();
    Class<?>[]  types   = method.getParameterTypes();
    
    if (actuals.length!=formals.length) {
      throw new Condition(CONDITION.NAME, MessagesAndCodes.ENTRYPARMCOUNT, null, name);
    }
    for (int i = 0; i < types.length; i++) {
      // Primitive formals are skipped because actuals arrive boxed, and null actuals pass; a
      // String formal given an Integer raises ENTRYPARMMISMATCH.
      if (actuals[i]!=null && !types[i].isPrimitive() && !types[i].isInstance(actuals[i])) {
        throw new Condition(CONDITION.NAME, MessagesAndCodes.ENTRYPARMMISMATCH, null, name);
      }
    }
    try {
      return method.invoke(base, actuals);
    } catch (IllegalAccessException e) {
      throw new Condition(CONDITION.ERROR, MessagesAndCodes.ENTRYINVOCATION, null, name, e.getMessage());
    } catch (IllegalArgumentException e) {
      throw new Condition(CONDITION.ERROR, MessagesAndCodes.ENTRYINVOCATION, null, name, e.getMessage());
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

}
