/*
 * Combines a list of Filter objects into one Filter that matches when at least one member matches.
 * As a LinkedList itself, it keeps insertion order and can be edited through the list methods.
 */
package com.syravio.brillien.kernel.axiom.atomic.shaper.filters;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.shaper.Filter;

import java.util.Collection;
import java.util.LinkedList;

public class OrFilter extends LinkedList<Filter> implements Filter {

    public OrFilter() {
    }

    public OrFilter(Filter... filters) {
        for (Filter f : filters) {
            add(f);
        }
    }

    public OrFilter(Collection<Filter> filters) {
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
            // Each call drops only the first equal entry.
            remove(f);
        }
    }

    public void clean() {
        super.clear();
    }


    @Override
    public boolean interestedIn(BrillienException be) {
        // Stops at the first member that matches; an empty list matches nothing.
        for (Filter f : this) {
            if (f.interestedIn(be))
                return true;
        }
        return false;
    }
}
