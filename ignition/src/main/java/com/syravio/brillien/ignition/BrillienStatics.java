package com.syravio.brillien.ignition;

import com.syravio.streamline.services.MathServices;

/**
 * Constants shared by the server and by client programs.
 */
public class BrillienStatics {

    /**
     * Identifier of this process, made once at class initialization; it prefixes flow and message
     * ids.
     */
    public static final String SYSTEM_ID = MathServices.newAlnumId();

    /**
     * Name of the application descriptor (JSON) at the root of an application jar.
     */
    public static final String PRESENCE_CONFIG_FILE = "presence.json";

    /**
     * Folder of the CouchDB view files, relative to the working directory (also usable as a class
     * path resource name).
     */
    public static final String COUCH_DESIGN_DIR = "couchdb";
}
