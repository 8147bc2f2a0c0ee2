/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.reflection;

/**
 * A call of a method (service) of an entity (presence).
 */
public class Invocation {

    private String entity;
    private String method;

    public Invocation(String entity, String method) {
        this.entity = entity;
        this.method = method;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMethod() {
        return method;
    }
}
