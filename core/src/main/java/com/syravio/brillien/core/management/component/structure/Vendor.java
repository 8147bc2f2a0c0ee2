/*
 * Plain holder whose three fields MetaServices returns through getVendorName, getVendorHomePage
 * and getVendorDescription. Unlike Activate and PresenceDef, its setters store null as given, so
 * an unset field reads back as null.
 */
package com.syravio.brillien.core.management.component.structure;

/**
 * The vendor part of the component's JSON descriptor.
 */
public class Vendor {
    private String name;
    private String homePage;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
