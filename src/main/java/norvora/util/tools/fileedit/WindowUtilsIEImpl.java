package norvora.util.tools.fileedit;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * IE implementation of WindowUtils. The windows of interest are located by
 * using COM itself to enumerate the shell windows, skipping any that are not
 * IE windows holding an HTML document.
 * <p/>
 * The main application window is recognized by a temporary identifying title,
 * and the applet window by checking the document.all collection against the
 * known applet id.
 */
public class WindowUtilsIEImpl implements WindowUtils {

  private final WordFileEditJavaScript javascript;
  private final WordFileEditServices services;

  // Only calculated if/when required
  private Dispatch mainApplicationIE;
  private Dispatch appletIE;

  public WindowUtilsIEImpl(WordFileEditJavaScript js, WordFileEditServices services) {
    this.javascript = js;
    this.services = services;
  }

  @Override
  public Dispatch getMainApplicationWindow() {
    // A window is cached only once found; while it is missing, each call repeats the full shell
    // enumeration, which also refreshes the other field.
    if (mainApplicationIE == null) {
      findWindows();
    }
    return mainApplicationIE;
  }

  @Override
  public Dispatch getAppletWindow() {
    if (appletIE == null) {
      findWindows();
    }
    return appletIE;
  }

  @Override
  public void showmainApplicationWindow() {
    services.trace("WindowUtilsIEImpl.showmainApplicationWindow() " + services.getParameter("Message.Not.Implemented"));
  }

  @Override
  public void hideMainApplicationWindow() {
    services.trace("WindowUtilsIEImpl.hideMainApplicationWindow() " + services.getParameter("Message.Not.Implemented"));
  }

  @Override
  public void stripControlsFromAppletWindow() {
    services.trace("WindowUtilsIEImpl.stripControlsFromAppletWindow() " + services.getParameter("Message.Not.Implemented"));
  }

  @Override
  public void hideAppletWindow() {
    services.trace("WindowUtilsIEImpl.hideAppletWindow() " + services.getParameter("Message.Not.Implemented"));
  }

  private void findWindows() {
    ActiveXComponent windows = getAllWindows();
    // The page title is swapped for a unique marker built from the id parameter so the main window
    // can be told apart from other IE windows, then restored after the scan.
    String origTitle = javascript.getTitle();
    String identString = "norvora_identify_" + services.getParameter("id");

    javascript.setTitle(identString);
    int windowCount = windows.getPropertyAsInt("Count");
    services.trace("windowCount=%s", Integer.toString(windowCount));

    for (int i = 0; i < windowCount; i++) {
      // Shell window indexes run from 0 to Count - 1.
      ActiveXComponent window = windows.invokeGetComponent("ITEM", new Variant[] { new Variant(i) });
      String locUrl = window.getPropertyAsString("LocationURL");
      String locName = window.getPropertyAsString("LocationName");
      String name = window.getPropertyAsString("name");
      String fullName = window.getPropertyAsString("FullName");
      services.trace("IE.LocationURL=%s", locUrl);
      services.trace("IE.LocationName=%s", locName);
      services.trace("IE.Name=%s", name);
      services.trace("IE.FullName=%s", fullName);
      // Only windows whose executable name ends in iexplore.exe, in any case, are examined; other
      // shell windows are skipped.
      if (!fullName.toLowerCase().endsWith("iexplore.exe")) {
        services.trace(services.getParameter("Message.Not.IE.Skipping.Win"));
        continue;
      }
      ActiveXComponent document = window.getPropertyAsComponent("document");
      if (isHTMLDocument(document)) {
        services.trace(services.getParameter("Message.Exam.Win"));
      } else {
        services.trace(services.getParameter("Message.Not.HML.Skipping.Win"));
        continue;
      }

      // startsWith lets the marker match even if the reported title carries text after it. Later
      // matches overwrite earlier ones.
      if (document.getPropertyAsString("Title").startsWith(identString)) {
        mainApplicationIE = window.getObject();
        services.trace(services.getParameter("Message.Parent.Win"));
      }

      // A window is the applet window when any applet tag on its page has an id equal to the id
      // parameter; the last matching window wins.
      ActiveXComponent applets = document.getPropertyAsComponent("all").invokeGetComponent("tags", new Variant[] { new Variant("applet") });
      int appletCount = applets.getPropertyAsInt("length");
      for (int j = 0; j < appletCount; j++) {
        Variant item = applets.invoke("ITEM", new Variant[] { new Variant(j) });
        String appletId = Dispatch.get(item.getDispatch(), "id").getString();
        if (appletId.equals(services.getParameter("id"))) {
          appletIE = window;
          services.trace(services.getParameter("Message.ActiveX.Win"));
        }
      }
    }
    javascript.setTitle(origTitle);
  }

  private ActiveXComponent getAllWindows() {
    ActiveXComponent shell = new ActiveXComponent("Shell.Application");
    return shell.invokeGetComponent("Windows");
  }

  // The only way to check if the document is HTML is to call a method that is
  // supported on HTML documents, we use the GetElementById as a 'probe' method,
  // it fails with an exception on non-HTML documents.
  private boolean isHTMLDocument(ActiveXComponent document) {
    try {
      // The probe's return value is ignored; only whether it throws matters.
      document.invoke("GetElementById", "dummyId");
      services.trace(services.getParameter("Message.Doc.HTML"));
      return true;
    } catch (Exception e) {
      services.trace(services.getParameter("Message.Doc.Not.HTML"));
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void closeMainApplicationWindow() {
    Dispatch.call(getMainApplicationWindow(), "Quit");
  }

  @Override
  public void closeAppletWindow() {
    Dispatch.call(getAppletWindow(), "Quit");
  }
}
