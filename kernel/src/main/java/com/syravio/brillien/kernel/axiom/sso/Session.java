package com.syravio.brillien.kernel.axiom.sso;

import java.io.Serializable;

/**
 * Session token of a signed-in subject, identified by its id. A bean, so it travels inside a
 * communication.
 */
public class Session implements Serializable {

    protected String id;

    public Session() {
    }

    public Session(String id) {
        this.id = id;
    }

    /**
     * A session carrying the given id; a null id gives a session without id.
     */
    public static Session createSession(String id) {
        return new Session(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
