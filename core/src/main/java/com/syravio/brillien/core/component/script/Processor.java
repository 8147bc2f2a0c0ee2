/*
 * Handles messages for a presence with JavaScript that is supplied at run time. assumed builds a
 * new script engine and context and evaluates the script in them. It records the assignment's
 * name, version and source only if evaluation succeeds. After that, invokeMessageProcessor looks
 * up the message subject as a function in that context. A matching function gets the message
 * parameters, and any other subject goes to the inherited handler.
 */
package com.syravio.brillien.core.component.script;

import com.syravio.brillien.core.component.SuperPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.script.ScriptServices;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

@PresenceService(logLevel = "CONFIG")
@Resident
public class Processor<R> extends SuperPresence<R> {

    /**
     * Both stay null until the first assume or assumed call, and invokeMessageProcessor skips
     * scripting while the context is null.
     */
    protected ScriptEngine engine;
    protected ScriptContext context;
    
    protected String assignmentName;
    protected float assignmentVersion;
    protected String scriptedAssignment;

    /**
     * Each call replaces the engine and context, so functions from an earlier script are lost.
     * This happens before evaluation, so a failing script still discards the earlier ones.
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
    

    public String assume(@P(name = "scriptedAssignment") String scriptedAssignment) throws BrillienException {
        return assumed("", 1.0f, scriptedAssignment);
    }

    public String assumed(
            @P(name = "assignmentName") String assignmentName,
            @P(name = "assignmentVersion") float assignmentVersion,
            @P(name = "scriptedAssignment") String scriptedAssignment
    ) throws BrillienException {

        initScripting();
        log("Evaluating script:" + scriptedAssignment);
        try {
            ScriptServices.eval(engine, context, scriptedAssignment);
        } catch (StreamLineException e) {
            throw new BrillienException(e);
        }
        // Reached only when evaluation succeeds, so after a failure these fields still describe
        // the earlier script.
        this.assignmentName = assignmentName;
        this.assignmentVersion = assignmentVersion;
        this.scriptedAssignment = scriptedAssignment;
        return BrillienServices.DEFAULT_ANSWER;
    }

    @Override
    protected Object invokeMessageProcessor(BrillienCommunication message) throws BrillienException {
        if (context != null) {
            try {
                String msg = getSubject(message);
                Object function = context.getAttribute(msg);
                // Only a Rhino Function bound under the subject name is called; another value, or
                // none, falls through to the inherited handler.
                if (function != null && function != Scriptable.NOT_FOUND && function instanceof Function) {
                    log("Invoking javascript code... ");
                   return  ScriptServices.call(engine, context, msg, new Object[]{message.getParameters()});
                }
            } catch (Throwable t) {
                // Any Throwable from the lookup or the script call is logged and wrapped, so the
                // inherited handler is not tried after a failure.
                exceptionLog(Processor.class.getName(), "invokeMessageProcessor", t);
                throw new BrillienException(t);
            }
        }
        return super.invokeMessageProcessor(message);
    }
}
