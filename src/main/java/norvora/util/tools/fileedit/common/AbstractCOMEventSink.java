package norvora.util.tools.fileedit.common;

import com.jacob.com.InvocationProxy;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * COM event sink base class which forwards callbacks to external COM for Office
 * applications.
 */

@SuppressWarnings("ALL")
public abstract class AbstractCOMEventSink extends InvocationProxy {

  /**
   * Handler methods are public methods named with this prefix; the rest of the name is the COM
   * event name, e.g. "eventQuit" handles "Quit".
   */
  private static final String kEventMethodPrefix = "event";             //$NON-NLS-1$

  /**
   * List of event handlers.
   */
  private final Map<String, Method> eventHandlerMethods =
    new HashMap<String, Method>();

  /**
   * The front end API.
   */
  private final FileEditFrontEndAPI frontEnd;

  /**
   * Initializes an event sink so that it will listen for and process events
   * @param type The class containing the methods to be invoked
   * @param frontEnd The front end API
   */
  protected AbstractCOMEventSink(
    Class<? extends AbstractCOMEventSink> type,
    FileEditFrontEndAPI frontEnd) {

    // Event names are case-sensitive map keys, so a handler's suffix must match the name JACOB
    // passes exactly.
    this.frontEnd = frontEnd;

    // discover which methods of this class are event handler methods
    Method[] methods = type.getMethods();

    // getMethods returns only public methods, including inherited ones, so non-public handlers are
    // never registered.
    for(int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      String name = method.getName();

      if(name.startsWith(kEventMethodPrefix)) {
        // store event method against name stripped of prefix
        // The method called back by JACOB will always be "invoke", so we
        // have to use introspection to find matching methods
        String eventName = name.substring(kEventMethodPrefix.length());

        // Overloads that share a name leave only one entry, and which one wins depends on
        // reflection order.
        eventHandlerMethods.put(eventName, method);
      }
    }
  }

  /**
   * Called back by JACOB framework as required by JACOB when a registered event
   * handler is invoked.
   *
   * @param methodName Method name to use (event name)
   * @param targetParameters parameters to use (Variant array)
   * @return nothing
   */
  @SuppressWarnings("boxing")
  @Override
  public Variant invoke(String methodName,
      Variant[] targetParameters) {

    // Events with no matching handler are ignored silently and produce no trace.
    Method handler = eventHandlerMethods.get(methodName);

    if(handler != null){
      outputEventTrace(methodName, targetParameters);
      try {
        //we expect the event handler to be taking in 1 parameter only
        //that being the list of parameters passed to the "sink" in
        //Variant form
        if(targetParameters == null) {
          // This exception is caught just below and logged again, so it never reaches JACOB.
          frontEnd.logError("AbstractCOMEventSink: missing Variant parameters"); //$NON-NLS-1$
          throw new IllegalArgumentException(
            "AbstractCOMEventSink: missing Variant parameters"); //$NON-NLS-1$
        }
        // The whole Variant array is passed as one argument, so every handler must take exactly
        // one Variant[] parameter. Any other signature ends in the IllegalArgumentException
        // branch.
        handler.invoke(this, new Object[] { targetParameters });
      } catch(IllegalArgumentException e) {
        frontEnd.logError("Word event handler - illegal argument!"); //$NON-NLS-1$
        frontEnd.logError(e);
      } catch(IllegalAccessException e) {
        frontEnd.logError("Word event handler - illegal access!"); //$NON-NLS-1$
        frontEnd.logError(e);
      } catch(InvocationTargetException e) {
        // Exceptions thrown inside a handler arrive wrapped here and are logged, never rethrown to
        // the COM caller.
        frontEnd.logError("Word event handler " + e.getCause()); //$NON-NLS-1$
        frontEnd.logError(e);
      }
    }
    // Always null, so no event ever returns a value to the COM source.
    return null;
  }

  /**
   * Outputs a log entry for a callback to this event handler
   *
   * @param eventName callback method
   * @param args arguments supplied
   */
  private void outputEventTrace(String eventName,
      Variant[] args) {
    // Builds "index:value" pairs separated by ", ", e.g. "0:[..], 1:true" for a SafeArray followed
    // by a boolean.
    StringBuilder arguments = new StringBuilder();

    for(int i=0; args != null && i<args.length; i++) {
      if( i >0 ) arguments.append(", "); //$NON-NLS-1$
      Variant arg = args[i];

      try {
        // SafeArrays are shown only as "[..]" so that array contents are not expanded into the log.
        if(arg.toJavaObject() instanceof SafeArray) {
          arguments.append( i ).append(":[..]"); //$NON-NLS-1$
        } else {
          Object argValue = arg.isNull() ? "null" : arg.toString(); //$NON-NLS-1$
          arguments.append(i).append(":").append(argValue); //$NON-NLS-1$
        }
      } // can happen if the caller does not know the parameter type
      catch(Exception e) {
        // A failed conversion records a placeholder, so the trace line is still written.
        arguments.append(i).append(":").append("value-not-available"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    frontEnd.logMessage("COM Event " + eventName+","+arguments.toString()+",class:"+this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
  }

}
