// Draws one page of PDF_FILE at a time, as wide as the window. SAFragmentPdfReader turns the
// browser's backward and forward into goPrevious() and goNext(), and each page change is reported
// to it through SAPdfReader.onPageChanged(total, current).
var pdfDocument = null;
var currentPage = 1;
var rendering = false;
var pendingPage = null;

function renderPage(number) {
    rendering = true;

    var done = function () {
        rendering = false;

        // A page asked for while another was drawing is drawn next.
        if (pendingPage !== null) {
            var next = pendingPage;
            pendingPage = null;
            renderPage(next);
        }
    };

    pdfDocument.getPage(number).then(function (page) {
        var canvas = document.getElementById('pdf-canvas');
        var ratio = window.devicePixelRatio || 1;
        var width = document.documentElement.clientWidth;
        var viewport = page.getViewport(width / page.getViewport(1).width * ratio);

        // The canvas has device pixels, shown at the window's width in CSS pixels.
        canvas.width = viewport.width;
        canvas.height = viewport.height;
        canvas.style.width = (viewport.width / ratio) + 'px';
        canvas.style.height = (viewport.height / ratio) + 'px';

        return page.render({ canvasContext: canvas.getContext('2d'), viewport: viewport }).promise;
    }).then(done, done);
}

function showPage(number) {
    currentPage = number;

    if (rendering) {
        pendingPage = number;
    } else {
        renderPage(number);
    }

    window.scrollTo(0, 0);

    // The bridge takes Java Strings. A desktop browser has no bridge.
    if (typeof SAPdfReader !== 'undefined') {
        SAPdfReader.onPageChanged(String(pdfDocument.numPages), String(number));
    }
}

function goPrevious() {
    if (pdfDocument !== null && currentPage > 1) {
        showPage(currentPage - 1);
    }
}

function goNext() {
    if (pdfDocument !== null && currentPage < pdfDocument.numPages) {
        showPage(currentPage + 1);
    }
}

window.addEventListener('load', function () {
    PDFJS.getDocument(PDF_FILE).then(function (pdf) {
        pdfDocument = pdf;
        showPage(1);
    });
});
