const $ = id => document.getElementById(id), say = text => $('status').textContent = text;
$('start').onclick = () => Tactical.arpaStart($('host').value.trim(), $('key').value.trim());
$('stop').onclick = () => Tactical.arpaStop();
$('open').onclick = () => Tactical.loadArpaReport();
const show = (header, rows) => {
  $('targets').replaceChildren();
  for (const [tag, cells] of [['th', header], ...rows.map(r => ['td', r])]) {
    const tr = $('targets').insertRow();
    for (const c of cells) tr.appendChild(document.createElement(tag)).textContent = c ?? '';
  }
};
window.onArpa = (json, error) => {
  if (error) return say(error);
  const targets = JSON.parse(json).targets ?? [], keys = Object.keys(targets[0] ?? {});
  show(keys, targets.map(t => keys.map(k => t[k])));
  say(`표적 ${targets.length}개 · ${new Date().toLocaleTimeString()}`);
};
window.onArpaImport = csv => {
  const lines = csv.trim().split(/\r?\n/).map(l => l.split(','));
  show(lines[0], lines.slice(1));
  say(`CSV ${lines.length - 1}행`);
};
window.onExperimentExport = say;
