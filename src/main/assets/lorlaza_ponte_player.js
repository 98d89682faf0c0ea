// Ponte do player externo, instalada pelo app no início de todo documento, em toda origem.
// Num quadro que não é o topo, informa ao topo (postMessage) o estado do <video> do quadro e
// obedece aos pedidos de play, pause e seek que o topo lhe envia. No topo não faz nada.
(function () {
  try {
    if (window.top === window) return;
  } catch (e) {
    return;
  }

  function informar(video) {
    try {
      window.top.postMessage({
        lorlazaPlayer: video.ended ? 'ended' : video.paused ? 'paused' : 'playing',
        tempo: video.currentTime,
        duracao: video.duration
      }, '*');
    } catch (e) {}
  }

  // Eventos de mídia não sobem: são ouvidos na captura, no documento.
  ['play', 'playing', 'pause', 'ended', 'timeupdate', 'durationchange'].forEach(function (tipo) {
    document.addEventListener(tipo, function (evento) {
      if (evento.target && evento.target.tagName === 'VIDEO') informar(evento.target);
    }, true);
  });

  // Pedidos do topo: {lorlazaComando: 'play' | 'pause' | 'seek', tempo: segundos}.
  window.addEventListener('message', function (evento) {
    try {
      var pedido = evento.data && evento.data.lorlazaComando;
      var video = document.querySelector('video');
      if (evento.source !== window.top || !pedido || !video) return;
      if (pedido === 'play') {
        var promessa = video.play();
        if (promessa && promessa.catch) promessa.catch(function () {});
      } else if (pedido === 'pause') {
        video.pause();
      } else if (pedido === 'seek' && isFinite(evento.data.tempo)) {
        video.currentTime = evento.data.tempo;
      }
    } catch (e) {}
  });
})();
