// The page's side of the bridges: the Cordova plugin "Echo" and the WebAppInterface object.
function $(id) { return document.getElementById(id); }
function show(id, text) { $(id).textContent = text; }
function echo(action, arg, done) {
    cordova.exec(function (r) { if (done) done(r); }, function (e) { show('reply', action + ': ' + e); },
        'Echo', action, arg === undefined ? [] : [arg]);
}
function gatewayArg() { return JSON.stringify({did: $('did').value, password: $('password').value}); }
function addGateway() { echo('addgateway', gatewayArg()); }
function connectGateway() { echo('connect_gateway', gatewayArg()); }
function logout() { echo('logout', '{}'); }
function exitApp() { echo('exit', '{}'); }
function deviceTree() { echo('devicejsontree', undefined, function (r) { onDeviceTree(JSON.stringify(r)); }); }
function command() { echo('command', $('command').value, function (r) { onCommandReply(JSON.stringify(r)); }); }
function unlock() { echo('gestrure_unlock', $('gesture').value); }

// Called by WHS.
function onGatewayState(state, detail) { show('gateway', state + (detail ? ' ' + detail : '')); }
function onCommandReply(text) { show('reply', text); }
function onFirmware(text) { show('firmware', text); }
function onAlarm(text) { var li = document.createElement('li'); li.textContent = text; $('alarms').appendChild(li); }
function onItemStatus(text) { onAlarm(text); }
function onDeviceTree(text) {
    var items = (JSON.parse(text).items || []);
    $('items').innerHTML = '';
    $('cameras').innerHTML = '';
    items.forEach(function (it) {
        var li = document.createElement('li');
        li.textContent = it.name + ' (' + it.fullmodelno + ') ' + it.state;
        $('items').appendChild(li);
        if (it.password) $('cameras').appendChild(cameraRow(it));
    });
}

// A camera of the gateway: its live view, its latest recording, its settings.
function cameraRow(cam) {
    var li = document.createElement('li'), camera = JSON.stringify({did: cam.did, passwd: cam.password});
    li.textContent = cam.name + ' ';
    [['Live', function () { echo('opencamera', camera); }],
     ['Playback', function () { echo('opencamerarecord', JSON.stringify({did: cam.did, time: Date.now() - 60000})); }],
     ['Settings', function () { echo('enter_advanced_setting', JSON.stringify({did: cam.did})); }]].forEach(function (b) {
        var button = document.createElement('button');
        button.textContent = b[0];
        button.onclick = b[1];
        li.appendChild(button);
    });
    return li;
}

// The status page: the gateway's device states, fresh; WHS opens it again on return from the live view.
function showStatusPage() { app('enterStatusPage'); deviceTree(); }

// The PIN lock: set here, switched on through the plugin; WHS shows it when the app comes back to the front.
function setupPin() { localStorage.pin = $('pin').value; echo('PinlockSetup'); }
function showPinlock() { $('lock').hidden = false; }
function unlockPin() {
    if ($('unlockPin').value == localStorage.pin) $('lock').hidden = true;
}

// The other bridge: WHS adds WebAppInterface as window.WHSInterface; each control shows what its call answers.
function app(name) {
    var bridge = window.WHSInterface, r = bridge[name].apply(bridge, [].slice.call(arguments, 1));
    show('answer', name + ': ' + r);
    return r;
}
function secs(id) { return String(Math.floor((Date.parse($(id).value) || Date.now()) / 1000)); }
function connCamera() {
    echo('conncamera', JSON.stringify({did: $('did').value, password: $('camPassword').value, name: $('did').value}));
}
function list(id, text, label, tap) {
    $(id).innerHTML = '';
    JSON.parse(text).forEach(function (x) {
        var li = document.createElement('li');
        li.textContent = label(x);
        if (tap) li.onclick = function () { tap(x); };
        $(id).appendChild(li);
    });
}
var eventId = '';

// Called by WHS.
function onSearchResult(kind, text) {
    list('found', text, function (did) { return kind + ' ' + did; }, function (did) { $('did').value = did; });
}
function onCameraEventList(text) {
    list('events', text, function (e) { return e.name + ' ' + new Date(e.time * 1000).toLocaleString() + ' type ' + e.type; },
        function (e) { eventId = e.eventid; app('saveCameraEvent', $('file').value, e.eventid, new Date(e.time * 1000).toISOString()); });
    // each event's recording: its playback (type 2) and its download (type 3) into the camera's storage
    JSON.parse(text).forEach(function (e, i) {
        [['Playback', 2], ['Download', 3]].forEach(function (b) {
            var button = document.createElement('button');
            button.textContent = b[0];
            button.onclick = function (ev) { ev.stopPropagation(); echo('opencamerarecord', JSON.stringify({did: e.did, time: e.time * 1000, type: b[1]})); };
            $('events').children[i].appendChild(button);
        });
    });
}
function onEventDeleted(id) { show('info', 'deleted ' + (id || 'all')); }
function onDialog(answer) { show('info', 'dialog: ' + answer); }

document.addEventListener('deviceready', function () {
    show('status', 'Ready ' + window.WHSInterface.getApkVersion() + ' ' + window.WHSInterface.getLanguage()
        + (window.WHSInterface.getDeviceTypeIsTablet() ? ' tablet' : '') + ' ' + window.WHSInterface.getCustomerID()
        + ' simple ' + window.WHSInterface.getSimpleMode());
    $('reset').hidden = !window.WHSInterface.showResetButton();
}, false);
