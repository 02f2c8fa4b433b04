/*
 * Stand-in for JACOB's Dispatch: a handle on an in-process stand-in COM object (standin.ComObject)
 * whose public methods are its members, matched without regard to case as COM does. A property is
 * read through the method of its name and written through "set" and its name.
 */
package com.jacob.com;

import standin.ComObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A COM object's IDispatch.
 */
public class Dispatch {

  final ComObject target;

  /**
   * @param target the stand-in COM object.
   */
  public Dispatch(ComObject target) {
    this.target = target;
  }

  /**
   * @param dispatchToCopy a handle on the same object.
   */
  protected Dispatch(Dispatch dispatchToCopy) {
    this(dispatchToCopy.target);
  }

  /**
   * Calls a method, or reads a property with arguments.
   *
   * @param dispatchTarget the object.
   * @param name the member's name.
   * @param attributes Java values or Variants.
   * @return the result.
   */
  public static Variant call(Dispatch dispatchTarget, String name, Object... attributes) {
    return new Variant(dispatchTarget.invoke(name, attributes));
  }

  /**
   * @param dispatchTarget the object.
   * @param name the property's name.
   * @return the property's value.
   */
  public static Variant get(Dispatch dispatchTarget, String name) {
    return call(dispatchTarget, name);
  }

  /**
   * @param dispatchTarget the object.
   * @param name the property's name.
   * @param value a Java value or Variant.
   */
  public static void put(Dispatch dispatchTarget, String name, Object value) {
    dispatchTarget.invoke("set" + name, value);
  }

  /**
   * @param dispatchTarget the object.
   * @return 1 once the application behind the object has quit or closed, else 0.
   */
  public static int hasExited(Dispatch dispatchTarget) {
    return dispatchTarget.target.exited() ? 1 : 0;
  }

  private Object invoke(String name, Object... attributes) {
    if (target.exited()) {
      throw new ComFailException("The RPC server is unavailable: " + name);
    }
    Object[] args = new Object[attributes.length];
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equalsIgnoreCase(name) && fit(method.getParameterTypes(), attributes, args)) {
        try {
          method.setAccessible(true);
          return method.invoke(target, args);
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
          }
          throw new ComFailException(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
          throw new ComFailException(e.toString());
        }
      }
    }
    throw new ComFailException("Can't map name to dispid: " + name);
  }

  /** Converts the arguments to the parameter types into args, or answers false. */
  private static boolean fit(Class<?>[] types, Object[] attributes, Object[] args) {
    if (types.length != attributes.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      Object arg = attributes[i] instanceof Variant ? ((Variant) attributes[i]).toJavaObject() : attributes[i];
      if (arg instanceof Dispatch && types[i].isInstance(((Dispatch) arg).target)) {
        arg = ((Dispatch) arg).target;
      }
      Class<?> type = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
      if (arg == null ? types[i].isPrimitive() : !type.isInstance(arg)) {
        return false;
      }
      args[i] = arg;
    }
    return true;
  }
}
