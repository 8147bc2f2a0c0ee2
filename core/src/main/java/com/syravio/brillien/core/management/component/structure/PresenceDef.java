package com.syravio.brillien.core.management.component.structure;

import java.util.HashMap;
import java.util.Map;

/**
 * One presence entry of the component's JSON descriptor: either a class to activate with its
 * parameters, or a clone of an already named presence.
 */
public class PresenceDef {
    private String className;
    private String cloneName;
    private String originalName;
    private Map<String, Object> parameters = new HashMap<String, Object>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getCloneName() {
        return cloneName;
    }

    public void setCloneName(String cloneName) {
        this.cloneName = cloneName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters == null ? new HashMap<String, Object>() : parameters;
    }
}
