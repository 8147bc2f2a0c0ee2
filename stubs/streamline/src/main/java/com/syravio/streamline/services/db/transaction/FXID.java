/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.db.transaction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An XA transaction id made of a global id and a branch qualifier given as text. Text longer than
 * XA allows (64 bytes in UTF-8) is replaced by its SHA-256 digest.
 */
public class FXID implements Xid {

    private static final int FORMAT_ID = 0x4658;

    private final String globalId;
    private final String branch;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    private FXID(String globalId, String branch) {
        this.globalId = globalId;
        this.branch = branch;
        this.globalTransactionId = toBytes(globalId, MAXGTRIDSIZE);
        this.branchQualifier = toBytes(branch, MAXBQUALSIZE);
    }

    public static FXID fill(String globalTransactionId, String branchQualifier) {
        return new FXID(globalTransactionId, branchQualifier);
    }

    String getGlobalId() {
        return globalId;
    }

    String getBranch() {
        return branch;
    }

    public int getFormatId() {
        return FORMAT_ID;
    }

    public byte[] getGlobalTransactionId() {
        return globalTransactionId.clone();
    }

    public byte[] getBranchQualifier() {
        return branchQualifier.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Xid)) {
            return false;
        }
        Xid x = (Xid) o;
        return x.getFormatId() == FORMAT_ID && Arrays.equals(x.getGlobalTransactionId(), globalTransactionId)
                && Arrays.equals(x.getBranchQualifier(), branchQualifier);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(globalTransactionId) + Arrays.hashCode(branchQualifier);
    }

    @Override
    public String toString() {
        return globalId + "/" + branch;
    }

    private static byte[] toBytes(String s, int max) {
        byte[] b = String.valueOf(s).getBytes(StandardCharsets.UTF_8);
        if (b.length <= max) {
            return b;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
