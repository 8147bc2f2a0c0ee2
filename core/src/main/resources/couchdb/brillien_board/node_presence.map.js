function(doc) {
    if (doc.serverName && doc.lastReport) emit(doc.serverName, doc);
}
