/*
 * Runs a presence's message handling through a script engine. assumed() builds a fresh engine and
 * context, exposes this object to scripts as "presence", evaluates the script and records its
 * name, version and source. invokeMessageProcessor then tries, for each message, a script function
 * named after the message subject, and falls back to the inherited handling when there is none.
 * Until a script has been assumed the context is null, so every message takes the inherited path.
 */
package com.syravio.brillien.core.component.script;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.script.ScriptServices;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import sun.org.mozilla.javascript.internal.Function;
import sun.org.mozilla.javascript.internal.Scriptable;

@Resident
@PresenceService(logLevel = "CONFIG")
public class Processor<R> extends SuperPresence<R> {

    private ScriptEngine engine;
    private ScriptContext context;
    private String assignmentName;
    private float assignmentVersion;
    private String scriptedAssignment;

    /**
     * Each call replaces the engine and context, so functions defined by an earlier script no
     * longer take part in message handling.
     */
    protected void initScripting() {
        log("Initiating scriptengine..."); 
        engine = ScriptServices.createScriptEngine();
        context = ScriptServices.createScriptContext(engine);
        engine.put("presence", this);
    }

    public String getAssignmentName() {
        return assignmentName;
    }

    public float getAssignmentVersion() {
        return assignmentVersion;
    }

    public String getScriptedAssignment() {
        return scriptedAssignment;
    }

    /**
     * Shorthand for assumed() with an empty name and version 1.
     */
    public String assume(String scriptedAssignment) throws BrillienException {
        return assumed("", 1f, scriptedAssignment);
    }

    public String assumed(String assignmentName, float assignmentVersion, String scriptedAssignment) throws BrillienException {
        initScripting();
        log("Evaluating script:" + scriptedAssignment); 
        try {
            // A failed evaluation is rethrown as BrillienException. The new engine and context are
            // already in place, but the three assignment fields keep their earlier values.
            ScriptServices.eval(engine, context, scriptedAssignment);
        } catch (StreamLineException e) {
            throw new BrillienException(e);
        }
        this.assignmentName = assignmentName;
        this.assignmentVersion = assignmentVersion;
        this.scriptedAssignment = scriptedAssignment;
        return BrillienServices.DEFAULT_ANSWER;
    }

    @Override
    protected Object invokeMessageProcessor(BrillienCommunication message) throws BrillienException {
        if(context!=null)
            try{
                String msg = getSubject(message);
                // The subject is used as the name of a script-level attribute. For example, a
                // message with subject "ping" calls a script function named ping.
                Object function = context.getAttribute(msg);
                if (function != null && function != Scriptable.NOT_FOUND && function instanceof Function) {
                    log("Invoking javascript code... ");
                    // The message parameters are passed as a single argument to the script
                    // function.
                    return ScriptServices.call(engine, context, msg, new Object[]{message.getParameters()});
                }
            }catch(Throwable t){
                exceptionLog(Processor.class.getName(), "invokeMessageProcessor", t);
                throw new BrillienException(t);
            }
        return super.invokeMessageProcessor(message);
    }
}
