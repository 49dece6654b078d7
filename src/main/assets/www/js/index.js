document.addEventListener('deviceready', function () {
    var scan = document.getElementById('scan');
    scan.disabled = false;
}, false);
