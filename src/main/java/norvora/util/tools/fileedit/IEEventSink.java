/*
 * Declares the four IE event handlers, each receiving the raw COM argument array of its event.
 */
package norvora.util.tools.fileedit;

import com.jacob.com.Variant;

public interface IEEventSink {

  public abstract void eventNewWindow2(Variant[] args);

  public abstract void eventBeforeNavigate2(Variant[] args);

  public abstract void eventDocumentComplete(Variant[] args);

  public abstract void eventOnQuit(Variant[] args);
}
