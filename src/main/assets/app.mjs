const $ = id => document.getElementById(id), rows = [], words = {connected: '연결됨', pause: '일시 중지됨'};
let heading = '-', distance = '-';
for (const a of ['host', 'scan', 'disconnect']) $(a).onclick = () => Tactical.command(a);
$('send').onclick = () => Tactical.send($('telemetry').value);
$('effect').onclick = () => Tactical.effect($('sound').checked, $('vibrate').checked);
$('save').onclick = () => Tactical.saveReport('time,type,data\n' + rows.join('\n'));
window.onExperimentExport = message => $('status').textContent = message;
window.onTactical = e => {
  const time = new Date().toISOString(), data = JSON.stringify(e);
  if (e.type === 'heading') heading = `${e.heading.toFixed(0)}°${e.flat ? ' 수평' : ''}`;
  else $('log').prepend(`${time} ${data}\n`), rows.push(`${time},${e.type},"${data.replaceAll('"', '""')}"`);
  if (e.distance !== undefined) distance = `${e.distance.toFixed(2)} m`;
  if (e.message || words[e.type]) $('status').textContent = e.message || words[e.type];
  if (e.type === 'device' && !$(e.address)) {
    const b = $('devices').appendChild(document.createElement('button'));
    b.id = e.address;
    b.textContent = `참가 ${e.code}`;
    b.onclick = () => Tactical.join(e.address);
  }
  $('readout').textContent = `방위 ${heading} · 거리 ${distance}`;
};
Tactical.ready();
