/*
 * Runs one Word editing session for a browser page: openDocument decodes a Base64 document and XML
 * template from page textareas, writes the document to a file, opens it in Word, fills merge
 * fields and keeps the template's bookmark text. Word and browser events then call back into the
 * handle methods, which coordinate through flags held by the services object (document open,
 * saving, closing, returning, window closing) and through the bookmarks map kept in this object.
 * Saving rereads the file, Base64-encodes it and submits it through JavaScript, setting the saving
 * flag so that handleMainAppPageLoaded treats the next page load as the result. Closing an unsaved
 * document saves it, returns its bytes through returnToApp and quits Word.
 */
package norvora.util.tools.fileedit;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the event logic for Word integration
 */
public class WordIntegrationLogicImpl implements WordIntegrationLogic {
    /**
     * Used both to turn the textarea Base64 text into bytes before decoding and to turn encoded
     * bytes back into a String for submission.
     */
    private static final String UTF_8_CHARSET = "UTF-8"; //$NON-NLS-1$
    /**
     * Prefix that handleNavigation accepts; it is read once in the constructor, so a later change
     * on the JavaScript side is not seen here.
     */
    private final String allowedURL;
    /**
     * Filled by readTemplate during openDocument, with keys taken from BOOKMARK NAME attributes,
     * and handed to WordDocumentBookmarksUpdater before each save of the edited document. Nothing
     * in this class clears it, so a later template overwrites same-named entries and leaves the
     * others in place.
     */
    private final Map<String, String> bookmarks = new HashMap<>();

    /**
     * Construct logic implementation
     * 
     * @param javascript utility object for running JavaScript commands
     */
    public WordIntegrationLogicImpl(final WordFileEditJavaScript javascript) {
        // Only the allowed URL is kept; the JavaScript object is passed again to each handler that
        // needs it.
        allowedURL = javascript.getAllowedUrl();
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#openDocument(norvora.util.tools.fileedit.WordFile,
     *      norvora.util.tools.fileedit.Word,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript,
     *      norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WindowUtils)
     */
    @Override
    public void openDocument(
            final WordFile wordFile,
            final Word word,
            final WordFileEditJavaScript javascript,
            final WordFileEditServices services,
            final WindowUtils windows) {
        services.trace(services.getParameter("Message.Opening.Word")); //$NON-NLS-1$
        windows.stripControlsFromAppletWindow();

        windows.showmainApplicationWindow();

        javascript.setStatusTextWordFileEditWindow(services
                .getParameter("wfectl.1")); //$NON-NLS-1$

        // Name of the parent-page textarea that holds the document; the save and return paths read
        // the same parameter to write the edited bytes back.
        final String documentFieldName = services.getParameter("document-field"); //$NON-NLS-1$

        // Get document bytes encoded in BASE64 from textarea.
        final String documentDataBase64 = javascript
                .getWordFileEditParentTextareaValue(documentFieldName);

        // Get XML template encoded in BASE64 from textarea.
        final String xmlTemplateDataBase64 = javascript
                .getWordFileEditParentTextareaValue(services
                        .getParameter("details-field")); //$NON-NLS-1$

        // One decoder instance serves both the document and the template.
        final Base64 base64 = new Base64();
        try {
            // Text becomes UTF-8 bytes and then Base64-decoded bytes; for example the text "SGk="
            // decodes to the two bytes of "Hi".
            final byte[] wordDocBytes = base64.decode(documentDataBase64
                    .getBytes(UTF_8_CHARSET));

            // The bytes must be on disk before Word opens the file, and passing this object lets
            // Word send its save, close and quit events back to these handlers.
            wordFile.writeBytes(wordDocBytes);
            word.openDocument(wordFile, windows, this);

        } catch (final IOException e) {
            // A failure here happens before the document-open flag is set, so the quit handlers
            // may still quit Word when it has no documents.
            services.error(e);
            return;
        }
        // Set only after a successful open; handleMainApplicationQuit and handleAppletWindowQuit
        // both test it before quitting Word.
        services.setDocumentOpen(true);
        word.setActiveDocumentCaption(services
                .getParameter("wfectl.docname_existing")); //$NON-NLS-1$
        word.setVisible(true);
        word.activate();
        word.displayStatusBar(true);

        // Stays empty when the template is empty or fails to parse, so the field update below
        // still runs, just with no pairs.
        final Map<String, String> nameValuePairs = new HashMap<>();
        try {
            // Get bytes contained in XML template.
            final byte[] xmlTemplateBytes = base64
                    .decode(xmlTemplateDataBase64.getBytes(UTF_8_CHARSET));

            // An empty textarea decodes to zero bytes; the user is alerted and neither fields nor
            // bookmarks are read.
            if (xmlTemplateBytes.length == 0) {
                services.alert(services
                        .getParameter("wfectl.empty.details")); //$NON-NLS-1$
            } else {
                // Fills the local field map and the bookmarks field in one parse.
                readTemplate(xmlTemplateBytes, nameValuePairs, bookmarks);
            }
        } catch (final SAXException e) {
            // Template errors are reported but do not stop the session; the document stays open
            // and the steps below still run.
            services.error(e);
        } catch (final ParserConfigurationException e) {
            services.error(e);
        } catch (final IOException e) {
            services.error(e);
        }
        word.updateFieldsInActiveDocument(nameValuePairs);

        javascript.setStatusTextWordFileEditWindow(services
                .getParameter("wfectl.loaded")); //$NON-NLS-1$
        word.maximizeActiveWindow();
        windows.hideAppletWindow();

        // Saves straight after loading; a ComFailException here is traced under a message key
        // rather than passed to services.error.
        try {
            word.saveActiveDocument();
        } catch (final ComFailException e) {
            services.trace(services
                    .getParameter("Message.Expected.Save.Failure")); //$NON-NLS-1$
        }
        // Clears the status bar text that earlier steps set.
        word.setStatusMessage(""); //$NON-NLS-1$
    }

    /**
     * Read the XML template and extract fields and bookmarks
     * 
     * @param xmlTemplateBytes XML template file
     * @param nameValuePairs Output pairs of merge field name-value
     * @param bookmarks Output pairs of bookmark name and value
     * @throws SAXException Error parsing the XML template
     * @throws IOException Error reading the XML template
     * @throws ParserConfigurationException Error configuring the parser
     */
    private void readTemplate(
            final byte[] xmlTemplateBytes,
            final Map<String, String> nameValuePairs,
            final Map<String, String> bookmarks)
            throws SAXException, IOException, ParserConfigurationException {
        // Parses the template with SAX: each FIELD element adds its NAME and VALUE attributes to
        // nameValuePairs, and text inside a BOOKMARK element is stored under that element's NAME.
        // For example, a FIELD with NAME "a" and VALUE "1" adds a→1, and a BOOKMARK named "b"
        // containing "text" adds b→text.
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // Do not resolve external entities from the template.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$

        // The features are set on the factory before the parser is created, so this parser is
        // built with them.
        final SAXParser parser = factory.newSAXParser();
        parser.parse(new InputSource(new ByteArrayInputStream(xmlTemplateBytes)),
                new DefaultHandler() {
                    // The most recently started element, kept so characters() can tell whether its
                    // text belongs to a BOOKMARK.
                    private String currentElement;
                    private Attributes attributes;

                    @Override
                    public void startElement(final String uri,
                            final String localName, final String qName,
                            final Attributes attributes)
                            throws SAXException {
                        // Matching uses qName, so element names are compared as written, including
                        // any prefix.
                        currentElement = qName;
                        this.attributes = attributes;
                        if ("FIELD".equals(qName)) { //$NON-NLS-1$
                            // A later FIELD with the same NAME replaces the earlier value; a
                            // missing attribute yields a null key or value, which HashMap accepts.
                            nameValuePairs.put(attributes.getValue("NAME"), //$NON-NLS-1$
                                    attributes.getValue("VALUE")); //$NON-NLS-1$
                        }
                    }

                    @Override
                    public void characters(final char[] ch, final int start,
                            final int length) throws SAXException {
                        if ("BOOKMARK".equals(currentElement)) { //$NON-NLS-1$
                            // Only the length characters starting at start belong to this element,
                            // so that range is copied out of the parser's buffer.
                            final char[] newData = new char[length];
                            System.arraycopy(ch, start, newData, 0, length);
                            final String data = new String(newData);
                            bookmarks.put(attributes.getValue("NAME"), data); //$NON-NLS-1$
                        }
                    }

                    @Override
                    public void endElement(final String uri,
                            final String localName, final String qName)
                            throws SAXException {
                        // Any end tag clears the current element, so text that follows a closing
                        // tag is not stored as bookmark text.
                        if (currentElement != null) {
                            currentElement = null;
                        }
                    }

                });

    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleMainAppPageLoaded(java.lang.String,
     *      norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript,
     *      norvora.util.tools.fileedit.WindowUtils,
     *      norvora.util.tools.fileedit.Word)
     */
    @Override
    public void handleMainAppPageLoaded(final String url,
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript, final WindowUtils win,
            final Word word) {
        // The saving flag, set by handleWordDocumentSave or returnToApp, marks this load as the
        // page that answers a submit; it is reset at once so only that one load is treated this
        // way.
        if (services.isDocumentSaving()) {
            services.setDocumentSaving(false);

            if (services.isDocumentClosing()) {
                services.trace(services.getParameter("Message.Closing.Word")); //$NON-NLS-1$

                // The thread waits two seconds and then closes the applet window; because the
                // close sits in finally, it also runs when the sleep is interrupted, after the
                // error is reported.
                final Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(2000);
                                } catch (final InterruptedException e) {
                                    services.error(e);
                                    return;
                                } finally {
                                    services.trace(services
                                            .getParameter("Message.Closing.Control.Win")); //$NON-NLS-1$
                                    javascript.closeAppletWindow();
                                }
                            }
                        });
                // start() returns at once, so the main window is shown before the delayed close
                // happens.
                t.start();

                win.showmainApplicationWindow();
            } else {
                // A save without a close leaves the control window open and shows a saved message
                // in Word.
                word.setStatusMessage(services
                        .getParameter("wfectl.saved")); //$NON-NLS-1$
                services.trace(services
                        .getParameter("Message.Leave.Control.Win.Open")); //$NON-NLS-1$
            }

        } else {
            // Any other page load is only traced together with its URL.
            services.trace(services
                    .getParameter("Message.Skip.Page"), url); //$NON-NLS-1$
        }
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleNavigation(java.lang.String,
     *      norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript)
     */
    @Override
    public boolean handleNavigation(final String url,
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript) {
        // Is navigation allowed?

        if (url.startsWith(allowedURL) || // Browser window
                url.startsWith("res://") || // Load error page
                services.isReturningAfterError()) {
            return true;
        }

        // Not allowed: Why not?
        if (url.equals("about:blank")) { //$NON-NLS-1$
            // A denied about:blank is only traced; any other denied URL alerts the user.
            services.trace(services
                    .getParameter("Message.Cancel.Navigation")); //$NON-NLS-1$
        } else {
            services.alert(services.getParameter("wfectl.3")); //$NON-NLS-1$
        }

        // false cancels the navigation.
        return false;
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleNewBrowserWindow(norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript)
     */
    @Override
    public boolean handleNewBrowserWindow(final WordFileEditServices services,
            final WordFileEditJavaScript javascript) {
        // Every new browser window is refused, with the same alert as a blocked navigation.
        services.alert(services.getParameter("wfectl.3")); //$NON-NLS-1$
        return false;
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleMainApplicationQuit(norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript,
     *      norvora.util.tools.fileedit.Word, norvora.util.tools.fileedit.WindowUtils)
     */
    @Override
    public void handleMainApplicationQuit(
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript,
            final Word word,
            final WindowUtils windows) {

        // The alert is shown only when neither window is already closing and a document is open.
        if (!services.isMainApplicationWindowClosing() &&
                !services.isAppletWindowClosing() && services.isDocumentOpen()) {
            services.alert(services
                    .getParameter("wfectl.20")); //$NON-NLS-1$
        }

        // Set before the applet flag is checked; while it is set, handleWordDocumentClose skips
        // its save path and just marks the document saved.
        services.setMainApplicationWindowClosing(true);

        // A set applet flag means a shutdown already began from the applet side, so the window is
        // not closed a second time.
        if (services.isAppletWindowClosing()) {
            return;
        }

        services.setAppletWindowClosing(true);

        windows.closeAppletWindow();

        // Word is quit only when no document was opened in this session and Word reports no open
        // documents.
        if (services.isDocumentOpen() == false) {
            if (word.getDocCount() == 0) {
                word.quit();
            }
        }
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleWordDocumentSave(com.jacob.com.Dispatch,
     *      norvora.util.tools.fileedit.WordFile,
     *      norvora.util.tools.fileedit.Word,
     *      norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript)
     */
    @Override
    public boolean handleWordDocumentSave(
            final Dispatch document,
            final WordFile wordFile,
            final Word word,
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript) {
        // FullName is compared with the edited file's path while ignoring case; any other document
        // skips to the cancel trace at the end.
        final String documentName = Dispatch
                .get(document, "FullName").getString(); //$NON-NLS-1$

        // Only handle the document being edited.
        if (wordFile.getFullPath().equalsIgnoreCase(documentName)) {

            // While a close is under way the document is only saved to disk and nothing is
            // submitted.
            if (services.isDocumentClosing()) {
                services.trace(services
                        .getParameter("Message.Close.To.Save.Doc")); //$NON-NLS-1$
                Dispatch.call(document, "Save"); //$NON-NLS-1$
                return true;
            }
            services.trace(services
                    .getParameter("Message.Save.Send.Server")); //$NON-NLS-1$

            // Bookmarks are updated before Save so that the file read below contains them.
            new WordDocumentBookmarksUpdater(bookmarks, document).updateBookmarksIfChanged();
            Dispatch.call(document, "Save"); //$NON-NLS-1$

            word.setStatusMessage(services
                    .getParameter("wfectl.4")); //$NON-NLS-1$

            try {
                // After Save the file is reread, Base64-encoded and submitted; the saving flag is
                // set before the submit so the resulting page load is recognized.
                final byte[] rawData = wordFile.readBytes();
                final byte[] dataInBase64 = new Base64().encode(rawData);
                final String docFieldName = services
                        .getParameter("document-field"); //$NON-NLS-1$

                services.trace(services
                        .getParameter("Message.Loading.Into.Textarea"), //$NON-NLS-1$
                        docFieldName);

                // Flag handleMainAppPageLoaded() that the next page is the new
                // page.
                services.setDocumentSaving(true);
                javascript.submitSaveWordFileEdit(docFieldName, new String(
                        dataInBase64, UTF_8_CHARSET));
            } catch (final IOException e) {
                services.error(e);
            }

        }

        // Both the submitted case and documents other than the edited one reach this point and
        // return false.
        services.trace(services.getParameter("Message.Cancel.Save")); //$NON-NLS-1$
        return false;
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleWordDocumentClose(com.jacob.com.Dispatch,
     *      norvora.util.tools.fileedit.WordFile,
     *      norvora.util.tools.fileedit.Word,
     *      norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript,
     *      norvora.util.tools.fileedit.WindowUtils)
     */
    @Override
    public boolean handleWordDocumentClose(
            final Dispatch document,
            final WordFile wordFile,
            final Word word,
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript,
            final WindowUtils windows) {
        // The save-and-return logic runs only when neither window is closing; otherwise the
        // document is marked Saved and true is returned, so Word closes it without asking to save.
        if (!services.isMainApplicationWindowClosing() &&
                !services.isAppletWindowClosing()) {
            // avoid reentrant behaviour
            boolean canEventContinue = true;
            // canEventContinue becomes false wherever this handler quits Word itself.
            final String documentName = Dispatch
                    .get(document, "FullName").getString(); //$NON-NLS-1$

            // Only handle the document being edited.
            if (wordFile.getFullPath().equalsIgnoreCase(documentName)) {

                // 1. Has Word saved the document ok?
                final boolean saved = Dispatch.get(document, "Saved") //$NON-NLS-1$
                        .getBoolean();

                // 2. If saved, continue the close sequence.
                if (saved) {

                    // On the first close of a saved document the closing flag is set and Word is
                    // quit; a later close with the flag already set returns to the application
                    // with no data.
                    services.trace(services
                            .getParameter("Message.Doc.Already.Saved")); //$NON-NLS-1$

                    if (services.isDocumentClosing() == false) {
                        // Mark that the close sequence has been initiated
                        services.setDocumentClosing(true);
                        services.trace(services
                                .getParameter("Message.Cancel.Quit.Word")); //$NON-NLS-1$
                        canEventContinue = false;
                        word.markTemplateAsSaved();
                        word.quit();

                    } else {
                        services.trace(services
                                .getParameter("Message.Return.To.Application")); //$NON-NLS-1$
                        returnToApp(
                                null,
                                services, javascript, windows, word);
                    }

                } else { // Not saved.

                    // The closing flag is set before Save, so handleWordDocumentSave, if it runs
                    // for this document during the close, takes its save-only branch and submits
                    // nothing.
                    services.trace(services
                            .getParameter("Message.Unsaved.Doc")); //$NON-NLS-1$
                    services.setDocumentClosing(true);

                    services.trace(services
                            .getParameter("Message.Save.To.Disk")); //$NON-NLS-1$

                    // Save.
                    new WordDocumentBookmarksUpdater(bookmarks, document).updateBookmarksIfChanged();
                    Dispatch.call(document, "Save"); //$NON-NLS-1$

                    // Flag UI that the document is saving.
                    word.setStatusMessage(services
                            .getParameter("wfectl.4")); //$NON-NLS-1$

                    // Prepare document bytes for submission to Application
                    // server.

                    try {
                        // The file is reread after Save, and its Base64 bytes go to returnToApp
                        // before Word is quit.
                        final byte[] rawData = wordFile.readBytes();
                        final byte[] dataInBase64 = new Base64().encode(rawData);
                        // Pass document to return to application page.
                        services.trace(services
                                .getParameter("Message.Return.Save.Server")); //$NON-NLS-1$

                        returnToApp(
                                dataInBase64,
                                services, javascript, windows, word);

                        services.trace(services
                                .getParameter("Message.Cancel.Close.Event")); //$NON-NLS-1$

                        canEventContinue = false;
                        services.trace(services.getParameter("Message.Quit.Word")); //$NON-NLS-1$

                        word.markTemplateAsSaved();
                        word.quit();

                    } catch (final IOException e) {
                        // If the file cannot be read, the application is still returned to, with
                        // the no-data page.
                        services.error(e);

                        returnToApp(null, services, javascript, windows, word);
                    }
                }
            }
            // Stays true for documents other than the edited one.
            return canEventContinue;
        }
        services.trace(services.getParameter("Message.Skip.Saving")); //$NON-NLS-1$
        Dispatch.put(document, "Saved", true); //$NON-NLS-1$
        return true;
    }

    /**
     * Return to the main application
     * @param dataInBase64 Data to return
     * @param services Services Interface
     * @param javascript JavaScript manager
     * @param windows Windows Manager
     * @param word Word Interface
     */
    private void returnToApp(
            final byte[] dataInBase64,
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript,
            final WindowUtils windows,
            final Word word) {

        // Traces whether data is present, then runs at most once: the returning flag, which
        // nothing in this class resets, makes later calls only trace and return.
        services.trace(services
                .getParameter("Message.Return.App"), dataInBase64 != null); //$NON-NLS-1$

        // Return already been called?
        if (services.isReturningToApplication()) {
            services.trace(services
                    .getParameter("Message.Already.Return.App")); //$NON-NLS-1$
            return;
        }
        services.setReturningToApplication(true);

        // The saving flag is set before the JavaScript finish call, so handleMainAppPageLoaded
        // handles the page load that follows.
        word.restoreAutosaveInterval();
        windows.hideMainApplicationWindow();

        // Flag handleMainAppPageLoaded() that the next page is the destination
        // page.
        services.setDocumentSaving(true);
        final String docFieldName = services
                .getParameter("document-field"); //$NON-NLS-1$
        // Without data only the finish text is passed; with data the Base64 string is also passed
        // and the applet window is closed.
        if (dataInBase64 == null) {

            final String returnText = "<center></p>&nbsp;</p>&nbsp;</p>&nbsp;</p>" + services.getParameter("wfectl.18") + "</center>"; //$NON-NLS-1$ //$NON-NLS-2$

            javascript.finishedWordFileEditWindow(
                    returnText,
                    docFieldName);

        } else {
            services.trace(services
                    .getParameter("Message.Loading.Word.Textarea"), docFieldName); //$NON-NLS-1$
            final String returnText = "<center></p>&nbsp;</p>&nbsp;</p>&nbsp;</p>" + services.getParameter("wfectl.18") + "</center>"; //$NON-NLS-1$ //$NON-NLS-2$

            try {
                javascript.finishedWordFileEditWindow(
                        returnText,
                        docFieldName,
                        new String(dataInBase64, UTF_8_CHARSET));
                // Close the applet window.
                javascript.closeAppletWindow();
            } catch (final UnsupportedEncodingException e) {
                services.error(e); // Unlikely.
            }
        }

        // Runs in both cases, after the main window was hidden above.
        windows.showmainApplicationWindow();
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleWordQuit(norvora.util.tools.fileedit.Word)
     */
    @Override
    public void handleWordQuit(final Word word) {
        // Takes the same autosave restore step that returnToApp takes.
        word.restoreAutosaveInterval();
    }

    /**
     * @return false
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleAppletWindowNavigation()
     */
    @Override
    public boolean handleAppletWindowNavigation() {
        return false; // Prevent user of Control from navigation
    }

    /**
     * @see norvora.util.tools.fileedit.WordIntegrationLogic#handleAppletWindowQuit(norvora.util.tools.fileedit.Word,
     *      norvora.util.tools.fileedit.WordFileEditServices,
     *      norvora.util.tools.fileedit.WordFileEditJavaScript,
     *      norvora.util.tools.fileedit.WindowUtils)
     */
    @Override
    public void handleAppletWindowQuit(
            final Word word,
            final WordFileEditServices services,
            final WordFileEditJavaScript javascript,
            final WindowUtils windows) {

        services.trace(services
                .getParameter("Message.Applet.IE.OnQuit")); //$NON-NLS-1$

        // The main window is shown before any flag check, so it is visible even when the method
        // returns early.
        windows.showmainApplicationWindow();

        // Nothing more to do if a close sequence is already under way.
        if (services.isMainApplicationWindowClosing()
                || services.isDocumentClosing()) {
            return;
        }

        // Set before the main window is closed; if that close reaches handleMainApplicationQuit,
        // it finds this flag set and returns after setting its own flag.
        services.setAppletWindowClosing(true);

        if (!services.isMainApplicationWindowClosing()
                && !services.isDocumentClosing()) {
            // Uses the same alert key as handleMainApplicationQuit.
            services.alert(services
                    .getParameter("wfectl.20")); //$NON-NLS-1$
        }

        services.trace(services
                .getParameter("Message.Closing.Down.Applet")); //$NON-NLS-1$

        if (!services.isMainApplicationWindowClosing()
                && !services.isDocumentClosing()) {
            windows.closeMainApplicationWindow();
        }

        // As in handleMainApplicationQuit, Word is quit only when no document was opened in this
        // session and Word reports none open.
        if (!services.isDocumentOpen() && word.getDocCount() == 0) {
            word.quit();
        }
    }
}
