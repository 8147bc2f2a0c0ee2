/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.sso;

/**
 * Tells whether a session id belongs to a signed-in session.
 */
public interface SessionValidator {

    public boolean isValidSession(String sessionId) throws Exception;
}
