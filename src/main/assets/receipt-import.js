// Reads a receipt photo (a data URL) through the app's OCR and shows the recognised text.
window.importReceipt = function (dataUrl) {
  showStatus('Bon wordt gelezen…');
  ObtanoBridge.recognizeReceipt(dataUrl);
};

window.onReceiptText = function (text) {
  document.getElementById('receipt-text').textContent = text;
  document.getElementById('receipt-result').hidden = false;
  showStatus('Bon gelezen.');
};

window.onReceiptError = function (message) {
  showStatus(message);
};
