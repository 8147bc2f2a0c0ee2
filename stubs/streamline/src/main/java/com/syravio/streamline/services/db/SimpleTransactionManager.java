/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.db;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import com.syravio.streamline.services.MathServices;
import com.syravio.streamline.services.db.transaction.BrillienTransaction;
import com.syravio.streamline.services.db.transaction.FXID;

/**
 * A JTA transaction manager keeping one current transaction per thread. Transaction timeouts are
 * not applied.
 */
public class SimpleTransactionManager implements TransactionManager {

    private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException("Nested transactions are not supported.");
        }
        current.set(new BrillienTransaction(FXID.fill(MathServices.newAlnumId(), "1")));
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
            IllegalStateException, SystemException {
        try {
            require().commit();
        } finally {
            current.remove();
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        try {
            require().rollback();
        } finally {
            current.remove();
        }
    }

    public int getStatus() throws SystemException {
        Transaction t = current.get();
        return t == null ? Status.STATUS_NO_TRANSACTION : t.getStatus();
    }

    public Transaction getTransaction() throws SystemException {
        return current.get();
    }

    public void resume(Transaction t) throws InvalidTransactionException, IllegalStateException, SystemException {
        if (current.get() != null) {
            throw new IllegalStateException("The thread already has a transaction.");
        }
        if (t == null) {
            throw new InvalidTransactionException("No transaction to resume.");
        }
        current.set(t);
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        require().setRollbackOnly();
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
    }

    public Transaction suspend() throws SystemException {
        Transaction t = current.get();
        current.remove();
        return t;
    }

    private Transaction require() {
        Transaction t = current.get();
        if (t == null) {
            throw new IllegalStateException("The thread has no transaction.");
        }
        return t;
    }
}
