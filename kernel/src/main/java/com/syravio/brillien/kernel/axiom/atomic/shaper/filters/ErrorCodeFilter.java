/*
 * Matches a BrillienException by its error code, either against one bound under a comparison mode
 * or against an inclusive range. The range test is used whenever codeUB differs from
 * Integer.MIN_VALUE; otherwise innerInterest applies mode to codeLB.
 */
package com.syravio.brillien.kernel.axiom.atomic.shaper.filters;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.shaper.Filter;

public class ErrorCodeFilter implements Filter {

    public static final byte MODE_EQUAL = 0;
    public static final byte MODE_NOT_EQUAL = 1;
    public static final byte MODE_LESS_OR_EQUAL = 2;
    public static final byte MODE_LESS_THAN = 3;
    public static final byte MODE_GREATER_OR_EQUAL = 4;
    public static final byte MODE_GREATER_THAN = 5;

    protected int codeLB = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE here means no upper bound is set, so a range ending at Integer.MIN_VALUE
     * cannot be expressed and falls back to mode matching.
     */
    protected int codeUB = Integer.MIN_VALUE;
    /**
     * Only the single-bound path reads mode; the range constructor leaves it at MODE_EQUAL.
     */
    protected byte mode = MODE_EQUAL;

    public ErrorCodeFilter(int codeLB) {
        this.codeLB = codeLB;
    }

    public ErrorCodeFilter(int codeLB, byte mode) {
        this.codeLB = codeLB;
        this.mode = mode;
    }

    public ErrorCodeFilter(int codeLB, int codeUB) {
        this.codeLB = codeLB;
        this.codeUB = codeUB;
    }

    protected boolean innerInterest(BrillienException be) {
        switch (mode) {
            case MODE_EQUAL:
                return be.getErrorCode() == codeLB;
            case MODE_NOT_EQUAL:
                return be.getErrorCode() != codeLB;
            case MODE_LESS_OR_EQUAL:
                return be.getErrorCode() <= codeLB;
            case MODE_LESS_THAN:
                return be.getErrorCode() < codeLB;
            case MODE_GREATER_OR_EQUAL:
                return be.getErrorCode() >= codeLB;
            case MODE_GREATER_THAN:
                return be.getErrorCode() > codeLB;
            // A mode byte outside 0 to 5 matches no code at all.
            default:
                return false;
        }
    }

    @Override
    public boolean interestedIn(BrillienException be) {
        // Example: new ErrorCodeFilter(100, 200) accepts codes 100 and 200 and rejects 201; new
        // ErrorCodeFilter(100, MODE_LESS_THAN) accepts 99 but not 100.
        return (codeUB == Integer.MIN_VALUE) ? innerInterest(be) : (be.getErrorCode() >= codeLB) && (be.getErrorCode() <= codeUB);
    }

    @Override
    public String toString() {
        return "ErrorCodeFilter{" +
                "codeLB=" + codeLB +
                ", codeUB=" + codeUB +
                ", mode=" + mode +
                '}';
    }
}
