// Injected into our own pages. The app's download listener calls window.__oaSaveUrl(url, name) for
// blob: and data: links: it reads the data and hands it to the bridge as base64 with its MIME type.
window.__oaSaveUrl = function (url, name) {
  fetch(url).then(function (r) { return r.blob(); }).then(function (b) {
    var fr = new FileReader();
    fr.onload = function () {
      var s = String(fr.result);
      OAApp.saveFile(s.slice(s.indexOf(',') + 1), name, b.type || 'application/octet-stream');
    };
    fr.readAsDataURL(b);
  });
};
