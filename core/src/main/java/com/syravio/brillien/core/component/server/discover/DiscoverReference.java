/*
 * Carries one entry of a discovery listing, either a presence with its class name or a service
 * with its return type name, plus whether SSO and API key protection apply to it; Discover builds
 * these through the four-argument constructor.
 */
package com.syravio.brillien.core.component.server.discover;

public class DiscoverReference {

    private String name;
    private String type;
    /**
     * Both flags default to true, so a reference built empty and only named reads as protected.
     */
    private boolean ssoProtected=true;
    private boolean apiKeyProtected=true;

    public DiscoverReference(){}

    public DiscoverReference(String name, String type, boolean ssoProtected, boolean apiKeyProtected) {
        this.name = name;
        this.type = type;
        this.ssoProtected = ssoProtected;
        this.apiKeyProtected = apiKeyProtected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSsoProtected() {
        return ssoProtected;
    }

    public void setSsoProtected(boolean ssoProtected) {
        this.ssoProtected = ssoProtected;
    }

    public boolean isApiKeyProtected() {
        return apiKeyProtected;
    }

    public void setApiKeyProtected(boolean apiKeyProtected) {
        this.apiKeyProtected = apiKeyProtected;
    }

    @Override
    public String toString() {
        return "DiscoverReference{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", ssoProtected=" + ssoProtected +
                ", apiKeyProtected=" + apiKeyProtected +
                '}';
    }
}
