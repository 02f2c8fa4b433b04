// The script of the page that hosts WordIntegrationApplet, run by the browser stand-in; `browser`
// is the stand-in's host object.
var norvora = { util: { WordFileEdit: {
  getWordFileEditParentTextareaValue: function (name) {
    return browser.textarea(name);
  },
  submitSaveWordFileEdit: function (name, data) {
    browser.print('page: submit');
    browser.store(name, data);
  },
  setStatusTextWordFileEditWindow: function (text) {
    browser.print('page: status ' + text);
  },
  finishedWordFileEditWindow: function (html, name, data) {
    browser.print('page: finished ' + html);
    if (data !== undefined) {
      browser.store(name, data);
    }
  },
  getUrls: function () {
    return [browser.value('url'), browser.value('allowed')];
  },
  getTitle: function () {
    return browser.title();
  },
  setTitle: function (title) {
    browser.setTitle(title);
  }
} } };

var self = { close: function () { browser.closeAppletWindow(); } };

var dojo = {};
if (browser.value('ie') == 'true') {
  dojo.isIE = 11;
}
