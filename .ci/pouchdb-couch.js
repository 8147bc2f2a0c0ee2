// Loaded into pouchdb-server through NODE_OPTIONS="--require <this file>", so that it takes jcouchdb's
// requests as CouchDB does: jcouchdb sends its JSON bodies with "Content-Encoding: UTF-8" (a charset,
// not a content coding; pouchdb-server refuses it), and posts new documents to "/<db>/" (pouchdb-server
// takes "/<db>" only).
const http = require('http');
const emit = http.Server.prototype.emit;
http.Server.prototype.emit = function (event, request) {
    if (event === 'request') {
        if (/^utf-8$/i.test(request.headers['content-encoding'] || ''))
            delete request.headers['content-encoding'];
        if (request.method === 'POST')
            request.url = request.url.replace(/^(\/[^\/?]+)\/(\?|$)/, '$1$2');
    }
    return emit.apply(this, arguments);
};
