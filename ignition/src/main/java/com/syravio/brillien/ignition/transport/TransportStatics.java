package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.streamline.services.MathServices;

/**
 * Various transport specific constants used throughout transport implementation.
 *
 *
 */
public class TransportStatics {

    /**
     * Mime type used for transport of Brillien communication implementations.
     */
    public static final String TRANSPORT_MIME_TYPE = "application/brillien";

    /**
     * Polling interval.
     */
    public static final int POLLING_INTERVAL = 5000;

    /**
     * Constant, which defines non persistent delivery of data.
     *
     */
    public static final int MESSAGE_DELIVERY_NON_PERSISTENT = 1;

    /**
     * Constant, which defines persistent delivery of data.
     *
     */
    public static final int MESSAGE_DELIVERY_PERSISTENT = 2;

    /**
     * Returns a new message identifier made of the system id, '_' and a random alphanumeric id.
     *
     * @return the new message identifier
     */
    public static String newMessageId(){
        // Ids from different systems differ by their prefix; within one system, uniqueness rests
        // on the random part alone.
        return BrillienStatics.SYSTEM_ID+"_"+MathServices.newAlnumId();
    }
}
