package com.syravio.brillien.core.component.sso;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.sso.SubjectService;
import com.syravio.streamline.annotation.P;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core presence interface to manage user management and information sharing
 * with other presenes
 */
@PresenceService(logLevel = "CONFIG")
@Resident
public abstract class SubjectPresence<R> extends SuperPresence<R> implements SubjectService {

    /**
     * Starts empty. setConfiguration replaces this map object instead of copying entries into it.
     */
    protected HashMap<String, String> configuration = new HashMap<>();

    /**
     * Users logged in through this presence, by session id.
     */
    protected ConcurrentHashMap<String, Object> loggedUsers = new ConcurrentHashMap<>();

    @Override
    public <T> void loginUser(String sessionId, T user) throws BrillienException {
        loggedUsers.put(sessionId, user);
    }

    /**
     * The user logged in for the session, or null.
     */
    public <T> T getLoggedUser(String sessionId) throws BrillienException {
        return (T) loggedUsers.get(sessionId);
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#getConfiguration()
     */
    @Override
    public HashMap<String, String> getConfiguration() {
        // The live map is returned. Changes made through it take effect without initiate being run
        // again.
        return configuration;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#setConfiguration(java.util.HashMap)
     */
    @Override
    public void setConfiguration(HashMap<String, String> configuration) throws BrillienException {
        // The map is stored before initiate runs, so implementations read the new values there. If
        // initiate throws, the new map remains in place.
        this.configuration = configuration;
        initiate();
    }

    /**
     * Initialisation method
     *
     * @throws BrillienException if anything goes wrong
     */
    protected abstract void initiate() throws BrillienException ;

    /**
     * Authenticates the given subject
     *
     * @param username   username of the subject
     * @param principal  secrete key of the subject
     * @return           Session associated to the given user & principal
     * @throws BrillienException if anything goes wrong
     */
    protected abstract Session innerAuthenticate(String username, String principal) throws BrillienException;

    /**
     * function to end session
     *
     * @param session the current session to handle
     * @throws BrillienException if anything goes wrong
     */
    protected abstract void innerLogout(Session session) throws BrillienException;

    /**
     * check whether the given session belongs to an authenticated user
     *
     * @param session the current session to handle
     * @return whether given session belongs to an authenticated user
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerIsAuthenticated(Session session) throws BrillienException;

    /**
     * check whether the given session actor has the given role
     *
     * @param session        the current session to handle
     * @param roleIdentifier role to check for
     * @return whether the given session actor has the given role
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerHasRole(Session session, String roleIdentifier) throws BrillienException;

    /**
     * check whether the given session actor has at least one role among the
     * given roles
     *
     * @param session         current session to handle
     * @param roleIdentifiers list of roles to investigate
     * @return whether given session actor has at least one role among the given
     * roles
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerHasARole(Session session, List<String> roleIdentifiers) throws BrillienException;

    /**
     * check whether the given session actor has all roles among the given roles
     *
     * @param session         current session to handle
     * @param roleIdentifiers list of roles to investigate
     * @return whether given session actor has all roles among the given roles
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerHasRoles(Session session, List<String> roleIdentifiers) throws BrillienException;

    /**
     * Check whether the given session actor has a permission
     *
     * @param session     current session to handle
     * @param permission  the permission to check for
     * @return whether the given session actor has a permission
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerHasPermission(Session session, String permission) throws BrillienException;

    /**
     * Check whether the given session actor has at least one permission among
     * given permissions
     *
     * @param session     current session to handle
     * @param permissions permissions to investigate
     * @return whether the given session actor has a at least one permission
     * among given permissions
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerHasAPermission(Session session, List<String> permissions) throws BrillienException;

    /**
     * Check whether the given session actor has got all given permissions
     *
     * @param session     current session to handle
     * @param permissions permissions to investigate
     * @return whether the given session actor has got all given permissions
     * @throws BrillienException if anything goes wrong
     */
    protected abstract boolean innerHasPermissions(Session session, List<String> permissions) throws BrillienException;

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#authenticate(java.lang.String, java.lang.String)
     */
    @Override
    public Session authenticate(
     @P(name = "username") String username, 
     @P(name = "principal") String principal) 
             throws BrillienException {
	Session s=innerAuthenticate(username, principal);
	// Only the session and the username are logged. The principal is kept out of the log.
	log(s + " session built up for: "+username);
	return s;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#logout(com.syravio.brillien.kernel.axiom.sso.Session)
     */
    @Override
    public void logout(
        @P(name = "session")  Session session) 
            throws BrillienException {
	// The logout is logged only after innerLogout returns. If it throws, nothing is logged.
	innerLogout(session);
	log(session + " logged out.");
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#isAuthenticated(com.syravio.brillien.kernel.axiom.sso.Session)
     */
    @Override
    public boolean isAuthenticated(
        @P(name = "session")  Session session) 
            throws BrillienException {
	// The outcome is logged either way. Every role and permission check below calls this method
	// too, so each check writes two log lines.
	boolean b=innerIsAuthenticated(session);
	log(session + " authenticated "+(b?"Successfully":"Unsuccessfully"));
	return b;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#hasRole(com.syravio.brillien.kernel.axiom.sso.Session, java.lang.String)
     */
    @Override
    public boolean hasRole(
        @P(name = "session")  Session session, 
        @P(name = "roleIdentifier") String roleIdentifier) 
            throws BrillienException {
	// Every role and permission check first requires an authenticated session. The inner check is
	// skipped when authentication fails, so implementations only ever see authenticated sessions.
	boolean b=isAuthenticated(session) && innerHasRole(session, roleIdentifier);
	log((b?"Successful":"Unsuccessful") + " role checking for: "+session+":"+roleIdentifier);
	return b;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#hasARole(com.syravio.brillien.kernel.axiom.sso.Session, java.util.List)
     */
    @Override
    public boolean hasARole(
        @P(name = "session") Session session, 
        @P(name = "roleIdentifiers") List<String> roleIdentifiers) 
            throws BrillienException {
	// Same authentication gate as above. What an empty list means is left entirely to
	// innerHasARole.
	boolean b=isAuthenticated(session) && innerHasARole(session, roleIdentifiers);
	log((b?"Successful":"Unsuccessful") + " role checking for: "+session+":"+roleIdentifiers);
	return b;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#hasRoles(com.syravio.brillien.kernel.axiom.sso.Session, java.util.List)
     */
    @Override
    public boolean hasRoles(
        @P(name = "session")  Session session, 
        @P(name = "roleIdentifiers") List<String> roleIdentifiers) 
            throws BrillienException {
	// Same authentication gate as above. What an empty list means is left to innerHasRoles.
	boolean b=isAuthenticated(session) && innerHasRoles(session, roleIdentifiers);
	log((b?"Successful":"Unsuccessful") + " role checking for: "+session+":"+roleIdentifiers);
	return b;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#hasPermission(com.syravio.brillien.kernel.axiom.sso.Session, java.lang.String)
     */
    @Override
    public boolean hasPermission(
        @P(name = "session")  Session session, 
        @P(name = "permission") String permission) 
            throws BrillienException {
	// isAuthenticated is called through this instance, so an override of it also governs
	// permission checks.
	boolean b=isAuthenticated(session) && innerHasPermission(session, permission);
	log((b?"Successful":"Unsuccessful") + " permission checking for: "+session+":"+permission);
	return b;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#hasAPermission(com.syravio.brillien.kernel.axiom.sso.Session, java.util.List)
     */
    @Override
    public boolean hasAPermission(
        @P(name = "session")  Session session, 
        @P(name = "permissions") List<String> permissions) 
            throws BrillienException {
	// Same authentication gate as above. What an empty list means is left to innerHasAPermission.
	boolean b=isAuthenticated(session) && innerHasAPermission(session, permissions);
	log((b?"Successful":"Unsuccessful") + " permission checking for: "+session+":"+permissions);
	return b;
    }

    /* (non-Javadoc)
     * @see com.syravio.brillien.kernel.axiom.sso.SubjectService#hasPermissions(com.syravio.brillien.kernel.axiom.sso.Session, java.util.List)
     */
    @Override
    public boolean hasPermissions(
        @P(name = "session")  Session session, 
        @P(name = "permissions") List<String> permissions) 
                throws BrillienException {
	// Same authentication gate as above. What an empty list means is left to innerHasPermissions.
	boolean b=isAuthenticated(session) && innerHasPermissions(session, permissions);
	log((b?"Successful":"Unsuccessful") + " permission checking for: "+session+":"+permissions);
	return b;
    }

}
