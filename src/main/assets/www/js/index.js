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
    items.forEach(function (it) {
        var li = document.createElement('li');
        li.textContent = it.name + ' (' + it.fullmodelno + ') ' + it.state;
        $('items').appendChild(li);
    });
}

document.addEventListener('deviceready', function () {
    show('status', 'Ready');
}, false);
