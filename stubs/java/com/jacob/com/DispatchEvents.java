/*
 * Stand-in for JACOB's DispatchEvents: connects a sink to the events of an in-process stand-in
 * COM object.
 */
package com.jacob.com;

/**
 * A connection between a COM object's events and a sink.
 */
public class DispatchEvents {

  private final Dispatch source;

  private final InvocationProxy sink;

  /**
   * @param sourceOfEvent the object that raises the events.
   * @param eventSink an {@link InvocationProxy}.
   */
  public DispatchEvents(Dispatch sourceOfEvent, Object eventSink) {
    this(sourceOfEvent, eventSink, null);
  }

  /**
   * @param sourceOfEvent the object that raises the events.
   * @param eventSink an {@link InvocationProxy}.
   * @param progId the ProgID whose type library names the events.
   */
  public DispatchEvents(Dispatch sourceOfEvent, Object eventSink, String progId) {
    source = sourceOfEvent;
    sink = (InvocationProxy) eventSink;
    source.target.connect(sink);
  }

  /**
   * Disconnects the sink.
   */
  public void safeRelease() {
    source.target.disconnect(sink);
  }
}
