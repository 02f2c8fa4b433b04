package norvora.util.tools.fileedit;

import com.jacob.com.InvocationProxy;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract adapter for COM event handlers. Events received through Jacob's
 * {@link com.jacob.com.InvocationProxy} are dispatched reflectively to the
 * public methods named "event" followed by the event name.
 * <p/>
 * Any Java exception raised while handling an event is caught and reported
 * through the services, so it's clear what's going wrong.
 */
public abstract class AbstractCOMEventSink extends InvocationProxy {

  private static final String EVENT_METHOD_PREFIX = "event";
  private final Map<String, Method> eventHandlerMethods;
  private final WordFileEditServices services;

  /**
   * Scans the public methods of type, inherited ones included, so a handler must be public and
   * named "event" plus the exact COM event name, e.g. eventBeforeNavigate2 handles
   * "BeforeNavigate2".
   */
  protected AbstractCOMEventSink(Class<? extends AbstractCOMEventSink> type, WordFileEditServices services) {
    this.services = services;
    eventHandlerMethods = new HashMap<String, Method>();

    Method[] methods = type.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];

      String name = method.getName();

      if (name.startsWith(EVENT_METHOD_PREFIX)) {
        String eventName = name.substring(EVENT_METHOD_PREFIX.length());
        eventHandlerMethods.put(eventName, method);
      }
    }
  }

  @Override
  public Variant invoke(String methodName, Variant[] targetParameters) {
    // Events without a matching handler are ignored without tracing.
    Method handler = eventHandlerMethods.get(methodName);

    if (handler != null) {
      outputEventTrace(methodName, targetParameters);
      try {
        if (targetParameters == null) {
          throw new IllegalArgumentException(services.getParameter("Message.Missing.Param"));
        }
        // The whole parameter array is passed as the single argument, so every handler must take
        // one Variant[].
        handler.invoke(this, new Object[] { targetParameters });
      } catch (IllegalArgumentException e) {
        services.error(e);
      } catch (IllegalAccessException e) {
        services.error(e);
      } catch (InvocationTargetException e) {
        // Reports the handler's own exception rather than the reflection wrapper.
        services.error(e.getCause());
      }
    }
    // Always null: no handler result is passed back to COM.
    return null;
  }

  private void outputEventTrace(String eventName, Variant[] args) {
    StringBuilder arguments = new StringBuilder();

    for (int i = 0; args != null && i < args.length; i++) {

      if (i > 0) {
        arguments.append(", ");
      }
      Variant arg = args[i];

      // Variant.toString() erroneously throws an exception if the variant
      // holds a JacobSafeArray which is a different container type to
      // Variant.SafeArray.
      if (arg.toJavaObject() instanceof SafeArray) {
        // Arrays are traced only as a placeholder, e.g. "2:[..]".
        arguments.append(i).append(":[..]");
      } else {
        try {
          Object argValue = (arg.isNull() ? "null" : arg.toString());
          arguments.append(i).append(":").append(argValue);
        } catch (Exception e) {
          arguments.append(i).append(":").append("value-not-available");
        }
      }
    }
    services.trace(services.getParameter("Message.COM.Event"), eventName, arguments.toString(), this.getClass().getName());
  }
}
