'use strict';
// The page's side of the Branono bridge: every op is answered by a "result" event with its id.
const $ = id => document.getElementById(id);
const waiting = {};
let sequence = 0, attachments = [], currentImage = '';
let messages = [], conversationId = newId(), reply = null;

function newId() {
  const bytes = new Uint8Array(16);
  crypto.getRandomValues(bytes);
  return Array.from(bytes, b => b.toString(16).padStart(2, '0')).join('');
}

function call(op, data) {
  return new Promise((resolve, reject) => {
    const id = 'p' + ++sequence;
    waiting[id] = { resolve, reject };
    window.Branono.call(id, op, JSON.stringify(data || {}));
  });
}

function say(text, error) {
  $('status').textContent = text;
  $('status').className = error ? 'error' : '';
}

function run(op, data) {
  return call(op, data).catch(error => { say(error.message, true); throw error; });
}

function element(tag, text, className) {
  const item = document.createElement(tag);
  if (text !== undefined) item.textContent = text;
  if (className) item.className = className;
  return item;
}

function button(text, action, className) {
  const item = element('button', text, className);
  item.addEventListener('click', action);
  return item;
}

function thumbnail(item, src) {
  if (!src) return;
  const image = element('img', undefined, 'thumb');
  image.src = src;
  image.alt = '';
  item.append(image);
}

function size(bytes) {
  return bytes >= 1048576 ? (bytes / 1048576).toFixed(1) + ' MB' : bytes >= 1024 ? Math.round(bytes / 1024) + ' KB' : bytes + ' B';
}

function show(name) {
  document.querySelectorAll('section').forEach(section => { section.hidden = section.id !== name; });
}

function idsOf(scope) {
  return attachments.filter(file => file.scope === scope).map(file => file.id);
}

const events = {
  'result': payload => {
    const entry = waiting[payload.id];
    if (!entry) return;
    delete waiting[payload.id];
    if (payload.error) entry.reject(new Error(payload.error)); else entry.resolve(payload.data);
  },
  'media-error': payload => say(payload.message, true),
  'scan': payload => { $('qr').value = payload.text; pair(); },
  'scanError': payload => { $('pc-info').textContent = payload.message; },
  'attachments': payload => { attachments = payload.files; renderAttachments(); },
  'file-progress': payload => { $('file-progress').textContent = payload.name + ': ' + size(payload.bytes) + (payload.total > 0 ? ' de ' + size(payload.total) : ''); },
  'file-upload': payload => { $('upload').textContent = payload.name + ' ' + size(payload.bytes) + ' de ' + size(payload.total); say('Enviando ' + payload.name); },
  'file-upload-done': () => { $('upload').textContent = 'Anexos enviados.'; },
  'delta': payload => { if (reply) reply.textContent = payload.text; },
  'cloud-download': payload => { $('download').textContent = 'Baixando ' + size(payload.bytes) + ' de ' + size(payload.total); },
  'cloud-saved': () => say('Arquivo salvo.'),
  'image-download': payload => { $('image-info').textContent = 'Baixando imagem ' + size(payload.bytes); },
  'saved': () => say('Imagem salva.'),
};

window.nativeEvent = (name, payload) => {
  if (events[name]) events[name](payload); else say(name + ': ' + JSON.stringify(payload));
};
window.mobileBack = () => show('account');

// Account
function session() {
  return call('session').then(data => {
    $('account-info').textContent = data.signedIn ? 'Conectado como ' + data.email : 'Você não entrou.';
  }, error => say(error.message, true));
}
$('login').addEventListener('click', () => run('login', { email: $('email').value, password: $('password').value })
  .then(() => { $('password').value = ''; say('Conectado.'); session(); }, () => {}));
$('account-status').addEventListener('click', () => run('status').then(data => say(data.email + ' · ' + data.label), () => {}));
$('logout').addEventListener('click', () => run('logout').then(() => { say('Você saiu.'); session(); }, () => {}));

// PC link
function pair() {
  const match = /[?&]ticket=([^&\s]+)/.exec($('qr').value.trim());
  if (!match) { $('pc-info').textContent = 'Conteúdo do QR Code inválido.'; return; }
  const ticket = match[1], until = Date.now() + 120000;
  const poll = () => run('pair-poll', { ticket }).then(data => {
    if (data.email) { $('pc-info').textContent = 'Pareado com ' + data.email; session(); }
    else if (Date.now() > until) $('pc-info').textContent = 'Tempo esgotado. Gere outro código no PC.';
    else setTimeout(poll, 2000);
  }, error => { $('pc-info').textContent = error.message; });
  $('pc-info').textContent = 'Pareando…';
  run('pair-claim', { ticket }).then(poll, error => { $('pc-info').textContent = error.message; });
}
let taskId = '';
$('scan').addEventListener('click', () => run('scan').catch(() => {}));
$('pair').addEventListener('click', pair);
$('job-create').addEventListener('click', () => run('job-create', { prompt: $('task').value })
  .then(data => { taskId = data.id; $('task-info').textContent = 'Tarefa ' + data.status; }, () => {}));
$('job-status').addEventListener('click', () => run('job-status', { id: taskId })
  .then(data => { $('task-info').textContent = data.status + (data.output ? '\n' + data.output : ''); }, () => {}));

// Attachments and cloud files
function renderAttachments() {
  const list = $('attachments');
  list.textContent = '';
  attachments.forEach(file => {
    const item = element('li');
    thumbnail(item, file.thumbnail);
    item.append(file.name + ' · ' + size(file.size) + (file.uploaded ? ' · enviado' : '') + (file.scope === 'images' ? ' · imagem' : '') + ' ');
    item.append(button('Remover', () => run('remove-file', { id: file.id }).catch(() => {}), 'danger'));
    list.append(item);
  });
  const names = scope => attachments.filter(file => file.scope === scope).map(file => file.name).join(', ');
  $('chat-files').textContent = names('chat') ? 'Anexos: ' + names('chat') : '';
  $('image-files').textContent = names('images') ? 'Imagens: ' + names('images') : '';
}
const pick = scope => () => run('pick-files', { scope }).catch(() => {});
$('pick-chat').addEventListener('click', pick('chat'));
$('pick-images').addEventListener('click', pick('images'));
$('pick-image-inputs').addEventListener('click', pick('images'));
function listFiles() {
  run('file-list').then(data => {
    const list = $('cloud-files');
    list.textContent = '';
    data.files.forEach(file => {
      const item = element('li', file.name + ' · ' + size(file.size) + ' ');
      item.append(button('Excluir', () => run('file-delete', { id: file.id }).then(listFiles, () => {}), 'danger'));
      list.append(item);
    });
  }, () => {});
}
$('file-list').addEventListener('click', listFiles);

// Edit jobs
function renderJob(job, container) {
  const box = element('div', undefined, 'job');
  const files = element('div');
  box.append(element('p', (job.prompt || 'Edição') + ' · ' + job.status));
  box.append(button('Ver status', () => run('work-status', { id: job.id }).then(data => {
    files.textContent = '';
    box.firstChild.textContent = (data.prompt || 'Edição') + ' · ' + data.status;
    (data.files || []).forEach(file => {
      const line = element('p', file.name + ' · ' + size(file.size) + ' ');
      line.append(button('Salvar', () => run('work-save', { id: job.id, index: file.index, name: file.name }).catch(() => {})));
      files.append(line);
    });
  }, () => {})));
  box.append(files);
  container.append(box);
}
$('work-start').addEventListener('click', () => run('work-start', { id: newId(), prompt: $('work-prompt').value, attachments: idsOf('chat') })
  .then(job => renderJob(Object.assign({ prompt: $('work-prompt').value }, job), $('job-list')), () => {}));
$('work-list').addEventListener('click', () => run('work-list').then(data => {
  $('job-list').textContent = '';
  data.jobs.forEach(job => renderJob(job, $('job-list')));
}, () => {}));

// Chat
$('send').addEventListener('click', () => {
  const text = $('message').value.trim();
  if (!text) return;
  messages.push({ role: 'user', content: text, _key: newId() });
  $('conversation').append(element('p', text, 'user'));
  reply = element('p', '…', 'assistant');
  $('conversation').append(reply);
  $('message').value = '';
  run('cloud-chat', { messages, reasoning_effort: $('effort').value, attachments: idsOf('chat'), conversationId }).then(data => {
    reply.textContent = data.text;
    messages.push({ role: 'assistant', content: data.text });
    const usage = data.usage || {};
    $('usage').textContent = 'Tokens: ' + (usage.prompt_tokens || 0) + ' de entrada, ' + (usage.completion_tokens || 0) + ' de saída';
    if (data.cloudJob) renderJob(data.cloudJob, $('conversation'));
  }, error => { reply.textContent = error.message; reply.className = 'error'; messages.pop(); });
});
$('new-chat').addEventListener('click', () => {
  const old = conversationId;
  conversationId = newId();
  messages = [];
  $('conversation').textContent = '';
  $('usage').textContent = '';
  run('conversation-delete', { conversationId: old }).catch(() => {});
});

// Images
function openImage(id) {
  currentImage = id;
  return run('image-load', { id }).then(data => {
    $('image').src = data.image;
    $('image').hidden = false;
    $('image-info').textContent = 'Custo: ' + data.cost;
  });
}
function waitImage(id) {
  run('image-status', { id }).then(data => {
    if (data.status === 'succeeded') openImage(id).catch(() => {});
    else if (data.status === 'failed') say('A imagem falhou.', true);
    else { $('image-info').textContent = 'Gerando…'; setTimeout(() => waitImage(id), 2000); }
  }, () => {});
}
$('image-start').addEventListener('click', () => run('image-start', { prompt: $('image-prompt').value, attachments: idsOf('images') })
  .then(data => waitImage(data.id), () => {}));
$('image-save').addEventListener('click', () => run('image-save', { id: currentImage }).catch(() => {}));
$('image-delete').addEventListener('click', () => run('image-delete', { id: currentImage }).then(() => {
  $('image').hidden = true;
  say('Imagem excluída.');
  history();
}, () => {}));
function history() {
  run('image-history').then(data => {
    const list = $('history');
    list.textContent = '';
    data.jobs.forEach(job => {
      const item = element('div', undefined, 'job');
      thumbnail(item, job.thumbnail);
      item.append((job.prompt || 'Imagem') + ' · ' + job.status + ' ');
      item.append(button('Abrir', () => openImage(job.id).catch(() => {})));
      list.append(item);
    });
  }, () => {});
}
$('image-history').addEventListener('click', history);

document.querySelectorAll('nav button').forEach(item => item.addEventListener('click', () => show(item.dataset.show)));
session();
