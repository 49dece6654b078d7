document.addEventListener('deviceready', function () {
    var scan = document.getElementById('scan');
    var status = document.getElementById('status');
    scan.disabled = false;
    scan.addEventListener('click', function () {
        status.textContent = '';
        cordova.exec(function () {}, function (error) {
            status.textContent = error;
        }, 'Scanner', 'scan', []);
    });
}, false);
