/*
 * Stand-in for JACOB's InvocationProxy: the sink that COM events are delivered to.
 */
package com.jacob.com;

/**
 * Receives the events of a COM object connected through {@link DispatchEvents}.
 */
public abstract class InvocationProxy {

  /**
   * @param methodName the event's name.
   * @param targetParameters the event's arguments, in their declared order.
   * @return the event's result.
   */
  public abstract Variant invoke(String methodName, Variant[] targetParameters);
}
