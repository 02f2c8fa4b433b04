/*
 * Stand-in for JACOB's Variant: a COM value holding null, a Boolean, an Integer, a String or a
 * Dispatch, or a by-reference boolean.
 */
package com.jacob.com;

import standin.ComObject;

/**
 * A COM value.
 */
public class Variant {

  private Object value;

  private final boolean byRef;

  /**
   * @param value a boolean.
   */
  public Variant(boolean value) {
    this(Boolean.valueOf(value));
  }

  /**
   * @param value an int.
   */
  public Variant(int value) {
    this(Integer.valueOf(value));
  }

  /**
   * @param value a String.
   */
  public Variant(String value) {
    this((Object) value);
  }

  /**
   * @param value null, a Boolean, an Integer, a String, a Dispatch or a stand-in COM object.
   */
  public Variant(Object value) {
    this(value, false);
  }

  /**
   * @param value as {@link #Variant(Object)}.
   * @param byRef true for a value that the receiver may write back.
   */
  public Variant(Object value, boolean byRef) {
    this.value = value instanceof ComObject ? new Dispatch((ComObject) value) : value;
    this.byRef = byRef;
  }

  private <T> T typed(Class<T> type, boolean reference) {
    if (reference != byRef || !type.isInstance(value)) {
      throw new IllegalStateException("getXXX() only legal on Variants of type " + type.getSimpleName()
        + (reference ? " by reference" : "") + ", not " + this);
    }
    return type.cast(value);
  }

  /**
   * @return the by-reference boolean.
   */
  public boolean getBooleanRef() {
    return typed(Boolean.class, true);
  }

  /**
   * @param value the new value of the by-reference boolean.
   */
  public void putBooleanRef(boolean value) {
    typed(Boolean.class, true);
    this.value = Boolean.valueOf(value);
  }

  /**
   * @return the Dispatch held.
   */
  public Dispatch toDispatch() {
    return typed(Dispatch.class, false);
  }

  /**
   * @return the Dispatch held.
   */
  public Dispatch getDispatch() {
    return toDispatch();
  }

  /**
   * @return the String held.
   */
  public String getString() {
    return typed(String.class, false);
  }

  /**
   * @return the int held.
   */
  public int getInt() {
    return typed(Integer.class, false);
  }

  /**
   * @return the boolean held.
   */
  public boolean getBoolean() {
    return typed(Boolean.class, false);
  }

  /**
   * @return true when no value is held.
   */
  public boolean isNull() {
    return value == null;
  }

  /**
   * @return the value held.
   */
  public Object toJavaObject() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
