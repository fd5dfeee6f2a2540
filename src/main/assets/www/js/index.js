// The page's side of the bridges: the Cordova plugin "Echo" and the WebAppInterface object.
document.addEventListener('deviceready', function () {
    document.getElementById('status').textContent = 'Ready';
}, false);
