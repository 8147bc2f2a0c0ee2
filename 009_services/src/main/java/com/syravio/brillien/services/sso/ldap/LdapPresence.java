package com.syravio.brillien.services.sso.ldap;

import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.sso.Session;

import java.util.List;

@PresenceService
@Resident
public class LdapPresence<R> extends SubjectPresence<R>
{
	@Override
	protected void initiate() throws BrillienException
	{
		
	}

	@Override
	protected Session innerAuthenticate(String username, String principal) throws BrillienException
	{
		return null;
	}

	@Override
	protected void innerLogout(Session session) throws BrillienException
	{
		
	}

	@Override
	protected boolean innerIsAuthenticated(Session session) throws BrillienException
	{
		return false;
	}

	@Override
	protected boolean innerHasRole(Session session, String roleIdentifier) throws BrillienException
	{
		return false;
	}

	@Override
	protected boolean innerHasARole(Session session, List<String> roleIdentifiers) throws BrillienException
	{
		return false;
	}

	@Override
	protected boolean innerHasRoles(Session session, List<String> roleIdentifiers) throws BrillienException
	{
		return false;
	}

	@Override
	protected boolean innerHasPermission(Session session, String permission) throws BrillienException
	{
		return false;
	}

	@Override
	protected boolean innerHasAPermission(Session session, List<String> permissions) throws BrillienException
	{
		return false;
	}

	@Override
	protected boolean innerHasPermissions(Session session, List<String> permissions) throws BrillienException
	{
		return false;
	}
}
