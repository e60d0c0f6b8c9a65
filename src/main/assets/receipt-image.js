// The receipt photo from the phone: MainActivity calls these when the page's file input was used.
window.onNativePhotoLoading = function () {
  showStatus('Foto wordt geladen…');
};

window.onNativePhotoSelected = function (dataUrl, fileName) {
  var photo = document.getElementById('receipt-photo');
  photo.src = dataUrl;
  photo.title = fileName;
  document.getElementById('receipt-text').textContent = '';
  document.getElementById('receipt-result').hidden = false;
  importReceipt(dataUrl);
};

window.onNativePhotoError = function (message) {
  showStatus(message);
};
