package com.syravio.brillien.core.management.component.structure;

import org.svenson.JSONTypeHint;

import java.util.LinkedList;
import java.util.List;

/**
 * The activate part of the component's JSON descriptor: the activator class, whose static
 * premain/main PresenceLoader runs, and the presences to activate.
 */
public class Activate {
    private String activator;
    private List<PresenceDef> presences = new LinkedList<PresenceDef>();

    public String getActivator() {
        return activator;
    }

    public void setActivator(String activator) {
        this.activator = activator;
    }

    public List<PresenceDef> getPresences() {
        return presences;
    }

    @JSONTypeHint(PresenceDef.class)
    public void setPresences(List<PresenceDef> presences) {
        this.presences = presences == null ? new LinkedList<PresenceDef>() : presences;
    }
}
