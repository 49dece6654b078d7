// The document this page shows: the PDF that SAFragmentPdfReader downloads beside the page.
var PDF_FILE = 'tmp.pdf';

// pdf.js reads the document in a worker made from this script, also beside the page.
PDFJS.workerSrc = 'pdf.worker.js';
