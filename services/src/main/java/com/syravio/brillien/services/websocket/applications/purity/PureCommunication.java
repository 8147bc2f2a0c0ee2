/*
 * JSON request message type, inheriting all fields and behavior from its parent.
 */
package com.syravio.brillien.services.websocket.applications.purity;

import com.syravio.brillien.ignition.transport.BrillienCommunication;

public class PureCommunication extends BrillienCommunication {

}
