// Equalizer for YouTube pages and embeds, added by MainActivity at document start. Each audio and
// video element, present or added later, is routed once through one AudioContext and a chain of
// peaking filters, one band for each frequency below. The app page sets the gains in dB by posting
// this frame {type: 'pf-eq', gains: [...]}, one gain a band; other messages are ignored.
(function () {
  if (window.__pfEq) return;
  window.__pfEq = true;
  var FREQUENCIES = [60, 170, 310, 600, 1000, 3000, 6000, 12000, 14000, 16000];
  var gains = FREQUENCIES.map(function () { return 0; });
  var context = null;
  var chains = [];

  function route(media) {
    if (media.__pfEq) return;
    media.__pfEq = true;
    try {
      context = context || new (window.AudioContext || window.webkitAudioContext)();
      var node = context.createMediaElementSource(media);
      var bands = FREQUENCIES.map(function (frequency, i) {
        var band = context.createBiquadFilter();
        band.type = 'peaking';
        band.frequency.value = frequency;
        band.gain.value = gains[i];
        node.connect(band);
        node = band;
        return band;
      });
      node.connect(context.destination);
      chains.push(bands);
      if (context.state === 'suspended') context.resume();
    } catch (e) {}
  }

  function scan(node) {
    if (node.nodeName === 'AUDIO' || node.nodeName === 'VIDEO') route(node);
    if (node.querySelectorAll) Array.prototype.forEach.call(node.querySelectorAll('audio,video'), route);
  }

  new MutationObserver(function (records) {
    records.forEach(function (record) { Array.prototype.forEach.call(record.addedNodes, scan); });
  }).observe(document, { childList: true, subtree: true });
  scan(document);

  window.addEventListener('message', function (event) {
    var data = event.data;
    if (!data || data.type !== 'pf-eq' || !Array.isArray(data.gains)) return;
    gains = FREQUENCIES.map(function (f, i) { return Number(data.gains[i]) || 0; });
    chains.forEach(function (bands) {
      bands.forEach(function (band, i) { band.gain.value = gains[i]; });
    });
  });
})();
