package com.syravio.brillien.services.sso.ldap;

import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.sso.Session;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Sign-in against an LDAP directory through JNDI. Its configuration (SSO_PARAMETERS):
 * url (e.g. ldap://localhost:389), baseDN (e.g. dc=example,dc=com), userDN (the user's entry
 * under baseDN, {0} standing for the username, e.g. uid={0},ou=people), and for roles and for
 * permissions alike roleBase/permissionBase (where they are searched, under baseDN, e.g. ou=groups),
 * roleFilter/permissionFilter (which entries belong to the user, {0} standing for the user's DN and
 * {1} for the username, e.g. (member={0})) and roleAttribute/permissionAttribute (the attribute
 * naming them, e.g. cn). A user signs in by binding with the password; the roles and permissions
 * are read then, in that bind, and kept with the session until logout.
 */
@PresenceService
@Resident
public class LdapPresence<R> extends SubjectPresence<R>
{
	protected ConcurrentHashMap<String, Set<String>> roles = new ConcurrentHashMap<>();
	protected ConcurrentHashMap<String, Set<String>> permissions = new ConcurrentHashMap<>();

	@Override
	protected void initiate() throws BrillienException
	{
		if (configuration == null || configuration.get("url") == null)
			throw new BrillienException("LdapPresence needs the url of the directory in its configuration.");
	}

	@Override
	protected Session innerAuthenticate(String username, String principal) throws BrillienException
	{
		// an empty password would make an anonymous bind
		if (username == null || principal == null || principal.isEmpty())
			throw new BrillienException("Wrong username or password.");

		String userDN = configuration.get("userDN").replace("{0}", Rdn.escapeValue(username)) + "," + configuration.get("baseDN");

		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, configuration.get("url"));
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, userDN);
		environment.put(Context.SECURITY_CREDENTIALS, principal);

		DirContext context = null;
		try
		{
			context = new InitialDirContext(environment);

			Session session = new Session(UUID.randomUUID().toString());
			roles.put(session.getId(), find(context, "role", userDN, username));
			permissions.put(session.getId(), find(context, "permission", userDN, username));
			return session;
		}
		catch (javax.naming.AuthenticationException e)
		{
			throw new BrillienException("Wrong username or password.");
		}
		catch (NamingException e)
		{
			throw new BrillienException("Directory error: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (context != null) context.close();
			}
			catch (NamingException e)
			{
			}
		}
	}

	/**
	 * The values of the kind's attribute ("role" or "permission") in the entries the kind's filter
	 * finds for the user; none if the kind is not configured.
	 */
	protected Set<String> find(DirContext context, String kind, String userDN, String username) throws NamingException
	{
		Set<String> found = new HashSet<>();
		String base = configuration.get(kind + "Base");
		String filter = configuration.get(kind + "Filter");
		String attribute = configuration.get(kind + "Attribute");
		if (base == null || filter == null || attribute == null)
			return found;

		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[]{attribute});

		NamingEnumeration<SearchResult> results = context.search(base + "," + configuration.get("baseDN"), filter, new Object[]{userDN, username}, controls);
		while (results.hasMore())
		{
			Attribute values = results.next().getAttributes().get(attribute);
			for (int i = 0; values != null && i < values.size(); i++)
				found.add(values.get(i).toString());
		}
		return found;
	}

	@Override
	protected void innerLogout(Session session) throws BrillienException
	{
		roles.remove(session.getId());
		permissions.remove(session.getId());
		loggedUsers.remove(session.getId());
	}

	@Override
	protected boolean innerIsAuthenticated(Session session) throws BrillienException
	{
		return session != null && session.getId() != null && roles.containsKey(session.getId());
	}

	@Override
	protected boolean innerHasRole(Session session, String roleIdentifier) throws BrillienException
	{
		return roles.getOrDefault(session.getId(), Set.of()).contains(roleIdentifier);
	}

	@Override
	protected boolean innerHasARole(Session session, List<String> roleIdentifiers) throws BrillienException
	{
		for (String role : roleIdentifiers)
			if (innerHasRole(session, role)) return true;
		return false;
	}

	@Override
	protected boolean innerHasRoles(Session session, List<String> roleIdentifiers) throws BrillienException
	{
		return roles.getOrDefault(session.getId(), Set.of()).containsAll(roleIdentifiers);
	}

	@Override
	protected boolean innerHasPermission(Session session, String permission) throws BrillienException
	{
		return permissions.getOrDefault(session.getId(), Set.of()).contains(permission);
	}

	@Override
	protected boolean innerHasAPermission(Session session, List<String> permissions) throws BrillienException
	{
		for (String permission : permissions)
			if (innerHasPermission(session, permission)) return true;
		return false;
	}

	@Override
	protected boolean innerHasPermissions(Session session, List<String> permissions) throws BrillienException
	{
		return this.permissions.getOrDefault(session.getId(), Set.of()).containsAll(permissions);
	}
}
