// The script of the page that hosts FileEditApplet, run by the browser stand-in; `browser` is the
// stand-in's host object.
var messages = {
  'Msg.Init.Word': 'Starting Microsoft Word...',
  'Msg.Word.Found': 'Microsoft Word is running.',
  'Msg.Doc.Init.Success': 'The document details are ready.',
  'Msg.No.Word': 'Microsoft Word is not installed.',
  'Msg.Generic.Error': 'Something went wrong.',
  'Msg.Cannot.Proceed': 'The document cannot be edited.',
  'Msg.Please.Close': 'Please close this window.',
  'Msg.Local.Save': 'The document was saved on this computer.',
  'Msg.Save.Success': 'The document was saved in the application.',
  'Msg.Wait.Commit': 'Sending the document to the application...',
  'Msg.End.Sesssion': 'The editing session has ended.',
  'Log.IO.Error': 'The Jacob library could not be installed.',
  'Log.UnsatisfiedLink.Error': 'The Jacob library could not be loaded.',
  'Log.Save.failed': 'The document could not be saved in the application.',
  'Word.Status.Init.Notification': 'Edit the document, then save it.',
  'Word.Status.Save.Notification': 'Saved on this computer.',
  'Window.WFE.Doc.Title': 'Order DOC-7'
};

var config = {
  'fileedit.log.on': 'true',
  'fileedit.taskbar.messages': 'true'
};

function getMessage(key) {
  return messages.hasOwnProperty(key) ? messages[key] : null;
}

function getConfig(key) {
  return config.hasOwnProperty(key) ? config[key] : null;
}

var dojo = {
  publish: function (topic) {
    browser.print('page: publish ' + topic);
  }
};

function readAndCommitDoc(isFinal) {
  browser.print('page: commits the document' + (isFinal ? ', final' : ''));
  return true;
}

function getChomreFileParams() {
  return browser.chromeFileParams();
}
