function(doc) {
    if (doc.flowName && doc.status == 'Started') emit(doc.delegatedTo, doc);
}
