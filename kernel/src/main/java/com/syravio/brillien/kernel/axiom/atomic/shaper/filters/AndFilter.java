/*
 * Combines a list of Filter objects into one Filter that matches only when every member matches.
 * The class is itself a LinkedList, so members keep insertion order, duplicates are kept, and the
 * inherited list methods edit it directly.
 */
package com.syravio.brillien.kernel.axiom.atomic.shaper.filters;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.shaper.Filter;

import java.util.Collection;
import java.util.LinkedList;

public class AndFilter extends LinkedList<Filter> implements Filter {

    public AndFilter() {
    }

    public AndFilter(Filter... filters) {
        for (Filter f : filters) {
            add(f);
        }
    }

    public AndFilter(Collection<Filter> filters) {
        for (Filter f : filters) {
            add(f);
        }
    }

    public void addFilter(Filter... filters) {
        for (Filter f : filters) {
            add(f);
        }
    }

    public void removeFilter(Filter... filters) {
        for (Filter f : filters) {
            // For each argument, only the first equal entry is removed, so a filter added twice
            // stays in the list once.
            remove(f);
        }
    }

    public void clean() {
        super.clear();
    }


    @Override
    public boolean interestedIn(BrillienException be) {
        // Members are checked in list order, stopping at the first refusal; an empty list matches
        // every exception.
        for (Filter filter : this) {
            if (!filter.interestedIn(be))
                return false;
        }
        return true;
    }
}
