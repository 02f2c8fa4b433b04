/*
 * Stand-in for JACOB's ActiveXComponent: a Dispatch created from a ProgID, served by the
 * stand-ins' registry (standin.ComObject.create).
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import standin.ComObject;

/**
 * A COM application or object with property and method helpers.
 */
public class ActiveXComponent extends Dispatch {

  /**
   * Creates the object, or attaches to the running one.
   *
   * @param programId the ProgID, e.g. "Word.Application".
   */
  public ActiveXComponent(String programId) {
    super(ComObject.create(programId));
  }

  /**
   * @param dispatchToCopy a handle on the same object.
   */
  public ActiveXComponent(Dispatch dispatchToCopy) {
    super(dispatchToCopy);
  }

  /**
   * @return this object's Dispatch.
   */
  public Dispatch getObject() {
    return this;
  }

  /**
   * @param propertyName the property.
   * @return its value.
   */
  public Variant getProperty(String propertyName) {
    return Dispatch.get(this, propertyName);
  }

  /**
   * @param propertyName the property.
   * @return its value as a component.
   */
  public ActiveXComponent getPropertyAsComponent(String propertyName) {
    return new ActiveXComponent(getProperty(propertyName).toDispatch());
  }

  /**
   * @param propertyName the property.
   * @return its int value.
   */
  public int getPropertyAsInt(String propertyName) {
    return getProperty(propertyName).getInt();
  }

  /**
   * @param propertyName the property.
   * @return its String value.
   */
  public String getPropertyAsString(String propertyName) {
    return getProperty(propertyName).getString();
  }

  /**
   * @param propertyName the property.
   * @param propertyValue its new value.
   */
  public void setProperty(String propertyName, String propertyValue) {
    Dispatch.put(this, propertyName, propertyValue);
  }

  /**
   * @param propertyName the property.
   * @param propertyValue its new value.
   */
  public void setProperty(String propertyName, int propertyValue) {
    Dispatch.put(this, propertyName, propertyValue);
  }

  /**
   * @param propertyName the property.
   * @param propertyValue its new value.
   */
  public void setProperty(String propertyName, boolean propertyValue) {
    Dispatch.put(this, propertyName, propertyValue);
  }

  /**
   * @param propertyName the property.
   * @param propertyValue its new value.
   */
  public void setProperty(String propertyName, Variant propertyValue) {
    Dispatch.put(this, propertyName, propertyValue);
  }

  /**
   * @param callAction the method.
   * @return its result.
   */
  public Variant invoke(String callAction) {
    return Dispatch.call(this, callAction);
  }

  /**
   * @param callAction the method.
   * @param parameter its argument.
   * @return its result.
   */
  public Variant invoke(String callAction, String parameter) {
    return Dispatch.call(this, callAction, parameter);
  }

  /**
   * @param callAction the method.
   * @param parameters its arguments.
   * @return its result.
   */
  public Variant invoke(String callAction, Variant... parameters) {
    return Dispatch.call(this, callAction, (Object[]) parameters);
  }

  /**
   * @param callAction the method.
   * @return its result as a component.
   */
  public ActiveXComponent invokeGetComponent(String callAction) {
    return new ActiveXComponent(invoke(callAction).toDispatch());
  }

  /**
   * @param callAction the method.
   * @param parameters its arguments.
   * @return its result as a component.
   */
  public ActiveXComponent invokeGetComponent(String callAction, Variant... parameters) {
    return new ActiveXComponent(invoke(callAction, parameters).toDispatch());
  }
}
