/*
 * Stand-in for a COM object and for COM's registry of ProgIDs: the JACOB stand-in (com.jacob)
 * reaches the stand-in applications through this class, in process.
 */
package standin;

import com.jacob.com.ComFailException;
import com.jacob.com.InvocationProxy;
import com.jacob.com.Variant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in COM object: its public methods are its COM members, and it raises its events to the
 * sinks connected to it.
 */
public class ComObject {

  private final List<InvocationProxy> sinks = new CopyOnWriteArrayList<InvocationProxy>();

  /**
   * Creates the object that a ProgID names, or attaches to the running one.
   *
   * @param progId the ProgID.
   * @return the object.
   */
  public static ComObject create(String progId) {
    switch (progId) {
      case "Word.Application":
        return Word.attach();
      case "Shell.Application":
        return Browser.shell();
      default:
        throw new ComFailException("Can't get object clsid from progid " + progId);
    }
  }

  /**
   * @param sink a sink to raise this object's events to.
   */
  public void connect(InvocationProxy sink) {
    sinks.add(sink);
  }

  /**
   * @param sink a connected sink.
   */
  public void disconnect(InvocationProxy sink) {
    sinks.remove(sink);
  }

  /**
   * @return true once the application behind this object has quit or closed.
   */
  public boolean exited() {
    return false;
  }

  /**
   * Raises an event to every connected sink.
   *
   * @param event the event's name.
   * @param args its arguments, in their declared order.
   */
  protected void raise(String event, Variant... args) {
    for (InvocationProxy sink : sinks) {
      sink.invoke(event, args);
    }
  }
}
