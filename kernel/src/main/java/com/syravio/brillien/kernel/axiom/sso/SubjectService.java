/*
 * Declares a sign-on service whose configuration is read and set as a String-to-String map.
 * authenticate turns a username and password into a Session, and the remaining calls take that
 * Session to log out or to ask about authentication, roles and permissions.
 */
package com.syravio.brillien.kernel.axiom.sso;

import com.syravio.brillien.kernel.BrillienException;

import java.util.HashMap;
import java.util.List;

public interface SubjectService {

    /**
     * Settings of the service (the SSO parameters of the server); setting them initialises it.
     */
    public HashMap<String, String> getConfiguration();

    /**
     * Declared to throw BrillienException, so callers must handle failure when setting the
     * configuration.
     */
    public void setConfiguration(HashMap<String, String> configuration) throws BrillienException;

    public Session authenticate(String username, String password) throws BrillienException;

    void logout(Session session) throws BrillienException;

    boolean isAuthenticated(Session session) throws BrillienException;

    boolean hasRole(Session session, String role) throws BrillienException;

    boolean hasARole(Session session, List<String> roles) throws BrillienException;

    boolean hasRoles(Session session, List<String> roles) throws BrillienException;

    boolean hasPermission(Session session, String permission) throws BrillienException;

    boolean hasAPermission(Session session, List<String> permissions) throws BrillienException;

    boolean hasPermissions(Session session, List<String> permissions) throws BrillienException;
}
