/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.db.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A JTA transaction over XA resources and plain JDBC connections. Each XA resource gets a branch
 * of its own under the transaction's id; the resources commit in two phases (one when there is only
 * one). Plain connections are committed or rolled back after them and then closed; one whose commit
 * fails is rolled back.
 */
public class BrillienTransaction implements Transaction {

    private final FXID xid;
    private final List<XAResource> resources = new ArrayList<XAResource>();
    private final List<Xid> branches = new ArrayList<Xid>();
    private final List<Boolean> ended = new ArrayList<Boolean>();
    private final List<Connection> connections = new ArrayList<Connection>();
    private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
    private int status = Status.STATUS_ACTIVE;

    public BrillienTransaction(FXID xid) {
        this.xid = xid;
    }

    public synchronized boolean enlistResource(XAResource r) throws RollbackException, IllegalStateException, SystemException {
        checkActive();
        if (resources.contains(r)) {
            return true;
        }
        Xid branch = FXID.fill(xid.getGlobalId(), xid.getBranch() + "#" + (resources.size() + 1));
        try {
            r.start(branch, XAResource.TMNOFLAGS);
        } catch (XAException e) {
            throw systemException(e);
        }
        resources.add(r);
        branches.add(branch);
        ended.add(Boolean.FALSE);
        return true;
    }

    public synchronized boolean delistResource(XAResource r, int flag) throws IllegalStateException, SystemException {
        int i = resources.indexOf(r);
        if (i < 0) {
            return false;
        }
        try {
            r.end(branches.get(i), flag);
        } catch (XAException e) {
            throw systemException(e);
        }
        ended.set(i, Boolean.TRUE);
        if (flag == XAResource.TMFAIL) {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
        return true;
    }

    /**
     * Takes a plain (non-XA) JDBC connection into the transaction.
     */
    public synchronized void enlistConnection(Connection c) {
        connections.add(c);
    }

    public synchronized void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            rollback();
            throw new RollbackException("The transaction was marked for rollback.");
        }
        if (status != Status.STATUS_ACTIVE) {
            throw new IllegalStateException("The transaction is not active.");
        }
        for (Synchronization s : synchronizations) {
            s.beforeCompletion();
        }
        status = Status.STATUS_PREPARING;
        try {
            endAll(XAResource.TMSUCCESS);
            List<Integer> prepared = new ArrayList<Integer>();
            if (resources.size() > 1) {
                for (int i = 0; i < resources.size(); i++) {
                    if (resources.get(i).prepare(branches.get(i)) == XAResource.XA_OK) {
                        prepared.add(i);
                    }
                }
            }
            status = Status.STATUS_COMMITTING;
            if (resources.size() == 1) {
                resources.get(0).commit(branches.get(0), true);
            } else {
                for (int i : prepared) {
                    resources.get(i).commit(branches.get(i), false);
                }
            }
        } catch (XAException e) {
            rollback();
            RollbackException re = new RollbackException(e.getMessage());
            re.initCause(e);
            throw re;
        }
        SQLException failure = null;
        for (Connection c : connections) {
            try {
                if (!c.getAutoCommit()) {
                    c.commit();
                }
            } catch (SQLException e) {
                failure = e;
                try {
                    c.rollback();
                } catch (SQLException closed) {
                    // the connection is closed below either way
                }
            }
        }
        closeConnections();
        status = failure == null ? Status.STATUS_COMMITTED : Status.STATUS_UNKNOWN;
        afterCompletion();
        if (failure != null) {
            HeuristicMixedException he = new HeuristicMixedException(failure.getMessage());
            he.initCause(failure);
            throw he;
        }
    }

    public synchronized void rollback() throws IllegalStateException, SystemException {
        status = Status.STATUS_ROLLING_BACK;
        XAException xaFailure = null;
        SQLException sqlFailure = null;
        endAll(XAResource.TMSUCCESS);
        for (int i = 0; i < resources.size(); i++) {
            try {
                resources.get(i).rollback(branches.get(i));
            } catch (XAException e) {
                xaFailure = e;
            }
        }
        for (Connection c : connections) {
            try {
                if (!c.getAutoCommit()) {
                    c.rollback();
                }
            } catch (SQLException e) {
                sqlFailure = e;
            }
        }
        closeConnections();
        status = Status.STATUS_ROLLEDBACK;
        afterCompletion();
        if (xaFailure != null) {
            throw systemException(xaFailure);
        }
        if (sqlFailure != null) {
            SystemException se = new SystemException(sqlFailure.getMessage());
            se.initCause(sqlFailure);
            throw se;
        }
    }

    public synchronized int getStatus() throws SystemException {
        return status;
    }

    public synchronized void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException,
            SystemException {
        checkActive();
        synchronizations.add(sync);
    }

    public synchronized void setRollbackOnly() throws IllegalStateException, SystemException {
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
            throw new IllegalStateException("The transaction is not active.");
        }
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    @Override
    public String toString() {
        return "BrillienTransaction[" + xid + "]";
    }

    private void checkActive() throws RollbackException {
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            throw new RollbackException("The transaction is marked for rollback.");
        }
        if (status != Status.STATUS_ACTIVE) {
            throw new IllegalStateException("The transaction is not active.");
        }
    }

    /**
     * Ends the branches not yet ended; failures are left to the following prepare, commit or rollback.
     */
    private void endAll(int flag) {
        for (int i = 0; i < resources.size(); i++) {
            if (!ended.get(i)) {
                try {
                    resources.get(i).end(branches.get(i), flag);
                } catch (XAException e) {
                    // the branch may have been ended by its resource already
                }
                ended.set(i, Boolean.TRUE);
            }
        }
    }

    private void closeConnections() {
        for (Connection c : connections) {
            try {
                c.close();
            } catch (SQLException e) {
                // the connection is given up either way
            }
        }
        connections.clear();
    }

    private void afterCompletion() {
        for (Synchronization s : synchronizations) {
            s.afterCompletion(status);
        }
    }

    private static SystemException systemException(XAException e) {
        SystemException se = new SystemException(e.getMessage() + " (XA error " + e.errorCode + ")");
        se.initCause(e);
        return se;
    }
}
