/*
 * Holds one component's descriptor as a mutable bean: a numeric description version, the
 * application name and version, a Vendor and an Activate section, each read and written through
 * plain getters and setters.
 */
package com.syravio.brillien.core.management.component.structure;

import com.syravio.streamline.services.json.converters.DoubleConverter;

import org.svenson.converter.JSONConverter;

public class Configuration {
    private Double descriptionVersion;
    private String applicationName;
    private String applicationVersion;
    private Vendor vendor;
    private Activate activate;

    /**
     * Svenson applies DoubleConverter when this property is converted to or from JSON, so the
     * value passes through that converter.
     */
    @JSONConverter(type= DoubleConverter.class)
    public Double getDescriptionVersion() {
        return descriptionVersion;
    }

    public void setDescriptionVersion(Double descriptionVersion) {
        this.descriptionVersion = descriptionVersion;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public Activate getActivate() {
        return activate;
    }

    public void setActivate(Activate activate) {
        this.activate = activate;
    }

    /**
     * Only the description version, vendor and activate section appear in the text; the
     * application name and version are left out.
     */
    @Override
    public String toString() {
        return "Configuration{" +
                "descriptionVersion=" + descriptionVersion +
                ", vendor=" + vendor +
                ", activate=" + activate +
                '}';
    }
}
