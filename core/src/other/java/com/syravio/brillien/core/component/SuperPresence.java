/*
 * Presence base that adds logging and JDBC connection handling. log first runs the inherited
 * logging and then, unless logging is turned off, sends the message to the main logger presence
 * when one exists, or to the system log otherwise. Either way it uses the manager's log level, or
 * a default when there is no manager. A connection comes from the enclosing SuperFlow when the
 * manager's management type is 1, and from the named DataSource presence otherwise;
 * retrieveConnection commits and returns only connections of the second kind.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.component.db.DataSource;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.structures.collections.InnerList;

import java.sql.Connection;
import java.sql.SQLException;

public class SuperPresence<R> extends AbstractPresence<R>
{    
    protected void nativeLog(String message, String... parameters)
    {
        // The logger receives the full name and flow ID, then one array holding the message and
        // the level, followed by the caller's parameters.
        BrillienServices.mainLoggerPresence.presenceLog(
            getFullName(),
            getFlowID(),
            new InnerList
            (
                message,
                getPresenceManager() == null ? BrillienContext.DEFAULT_LEVEL : getPresenceManager().getLogLevel()
            )
            .add(parameters).asArray()
        );
    }

    @Override
    protected void log(String message, String... parameters)
    {
        super.log(message, parameters);

        // log type 0 disables logging for this presence
        if (!needToLog || getPresenceManager() != null && getPresenceManager().getLogType() == 0)
            return;

        if (BrillienServices.mainLoggerPresence != null)
            nativeLog(message, parameters);
        else
            BrillienContext.systemLog(getPresenceManager() == null ? BrillienContext.DEFAULT_LEVEL:getPresenceManager().getLogLevel(), message, parameters);
    }

    protected String getToStringPrefix()
    {
        // Returns the direct superclass's simple name, not the runtime class's name; for a direct
        // subclass of this class that is SuperPresence.
        return this.getClass().getSuperclass().getSimpleName();
    }

    protected Connection getConnection(String dataSourceName) throws BrillienException
    {
        // Both shorter overloads fill in BrillienContext defaults and end in the three-argument
        // version.
        return getConnection(dataSourceName, BrillienContext.DEFAULT_AUTOCOMMIT, BrillienContext.DEFAULT_ISOLATION);
    }

    protected Connection getConnection(String dataSourceName, boolean autocommit) throws BrillienException
    {
        return getConnection(dataSourceName, autocommit, BrillienContext.DEFAULT_ISOLATION);
    }

    protected Connection getConnection(String dataSourceName, boolean autocommit, int isolation) throws BrillienException
    {
        Connection c = null;
        
        // management type 1: connections are handled by the enclosing flow
        if (getPresenceManager().getManagementType() == 1)
        {
            // The cast requires the enclosing flow to be a SuperFlow, which then supplies a
            // connection tied to that flow.
            c = ((SuperFlow) flow).getConnection(dataSourceName, autocommit, isolation);
        }
        else
        {
            // Otherwise the data source is looked up by name as a presence and hands out the
            // connection itself.
            DataSource ds = BrillienServices.getPresenceByName(this, dataSourceName);
            c = ds.getConnection(autocommit, isolation);
        }
        
        return c;
    }
    
    protected void retrieveConnection(String dataSourceName, Connection c) throws BrillienException
    {
        try
        {
            // Null arguments make this a no-op. Flow-managed connections (type 1) are left to the
            // flow. Otherwise the connection is committed and then returned; a failed commit
            // still returns it, then throws.
            if (dataSourceName != null && c != null && getPresenceManager().getManagementType() != 1)
            {
                DataSource ds = BrillienServices.getPresenceByName(this, dataSourceName);
                try
                {
                    c.commit();
                }
                finally
                {
                    ds.retrieveConnection(c);
                }
            }
        } 
        catch (SQLException e)
        {
            throw new BrillienException(e);
        }
    }    
}
