function(doc) {
    if (doc.flowName && doc.status == 'Suspended') emit(doc._id, doc);
}
