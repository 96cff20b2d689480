/* Stand-in for the avatar's renderer (the real drawing engine can't be had here): it draws one solid
   shape for the mascot and, through Bravi.Mente, says a line built from each event's data. */
(function () {
  var COLORES = { muneca: '#EC5499', muneco: '#5B6CD9' };
  function Bravi(el, o) {
    var c = COLORES[o.especie] || COLORES.muneca;
    el.innerHTML = '<svg viewBox="0 0 100 140" xmlns="http://www.w3.org/2000/svg"><ellipse cx="50" cy="70" rx="44" ry="66" fill="' + c + '"/></svg>';
  }
  Bravi.VERSION = 'stand-in-1';
  Bravi.Mente = function (bravi, o) {
    var saludo = o.nombre ? ', ' + o.nombre : '';
    this.evento = function (nombre, d) {
      d = d || {};
      var t;
      if (nombre === 'inicio') t = (d.hora < 12 ? 'Buenos días' : d.hora < 19 ? 'Buenas tardes' : 'Buenas noches') + saludo + '. Hoy llevas ' + d.citas + ' y ' + d.atendidas + ' atendidas.';
      else if (nombre === 'cobro') t = (d.primeroDelDia ? '¡Primer cobro del día! ' : '¡Cobrado! ') + d.total + '. Hoy van ' + d.hoy + '.';
      else if (nombre === 'cita_nueva') t = 'Agendé a ' + d.clienta + ': ' + d.servicio + ' a las ' + d.hora_cita + '.';
      else t = nombre;
      o.onDice(t);
    };
  };
  window.Bravi = Bravi;
})();
