/*
 * Relays log entries sent by other presences to the shared main logger. invokeMessageProcessor
 * routes each message by its subject: result messages yield null, presenceLog messages go to
 * presenceLog with the sender and flow ID put before the parameters, and all others go to
 * processMessage with the subject and parameters.
 */
package com.syravio.brillien.core.component.io;

import com.syravio.brillien.core.component.AbstractPresence;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

@PresenceService
@Resident
public class Logger<R> extends AbstractPresence<R> {

    @Override
    public void reset() {
        super.reset();
        // needToLog is cleared and log and systemlog below are empty, so this presence writes
        // nothing of its own while relaying others' entries.
        needToLog = false;
    }

    /**
     * Holds the mainLogger reference read when the instance is built.
     */
    protected java.util.logging.Logger loggerInstance = BrillienContext.mainLogger;

    @Override
    protected Object invokeMessageProcessor(BrillienCommunication message) throws BrillienException {
        try {
            Object result;
            String msg = getSubject(message);
            // The method named by the subject is looked up first, and its signature then decides
            // how acquireParameters converts the message parameters in both invoking branches.
            Method m = ReflectionServices.getMethod(this.getClass(), msg);
            if (message.getMessageType() == Communication.TYPE_RESULT) {
                result = null;
            } else if (message.getSubject().equals("presenceLog")) {
                result = ReflectionServices.invokeMethod(m,
                        this, new InnerList(message.getSender(), message.getFlowID(), message.acquireParameters(m)).asArray());
            } else {
                Object args[] = {msg, message.acquireParameters(m)};
                result = ReflectionServices.invokeMethod("processMessage", this, new InnerList(args).asArray());

            }

            return result;
        } catch (Exception e) {
            // Any exception raised while routing or invoking is wrapped in a BrillienException.
            throw new BrillienException(e);
        }
    }

    /**
     * Expects params[0] as the text and params[1] as a level name or number Level.parse accepts,
     * e.g. "WARNING" or "900"; the sender and flow ID become the record's source class and method,
     * and the whole params array its parameters.
     */
    public void presenceLog(String sender, String flowID, Object... params) {
        String msg = params[0].toString();
        Level logLevel = Level.parse(params[1].toString());
        if (interestedIn(logLevel)) {
            loggerInstance.logp(logLevel, sender, flowID, msg, params);
        }
    }

    @Override
    protected void log(String message, List parameters) {
    }

    @Override
    protected void systemlog(String message, List parameters) {
    }
    
    public boolean interestedIn(Level level) {       
        // Compares numeric levels: with the logger at INFO (800), WARNING (900) passes and FINE
        // (500) does not.
        if (level.intValue() >= loggerInstance.getLevel().intValue()) {

            return true;
        }
        return false;
    }
}
