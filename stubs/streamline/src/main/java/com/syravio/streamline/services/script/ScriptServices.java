/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.script;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import com.syravio.streamline.services.error.StreamLineException;

/**
 * JavaScript through javax.script (the engine registered on the class path, e.g. Rhino's).
 */
public class ScriptServices {

    private static final String[] ENGINE_NAMES = { "JavaScript", "javascript", "js", "rhino", "nashorn" };

    /**
     * A new JavaScript engine; fails when none is registered.
     */
    public static ScriptEngine createScriptEngine() {
        ScriptEngineManager manager = new ScriptEngineManager();
        for (String name : ENGINE_NAMES) {
            ScriptEngine engine = manager.getEngineByName(name);
            if (engine != null) {
                return engine;
            }
        }
        throw new IllegalStateException("No JavaScript engine is registered.");
    }

    /**
     * The engine's own context, so that values put into the engine, evaluated scripts and calls share
     * one scope.
     */
    public static ScriptContext createScriptContext(ScriptEngine e) {
        return e.getContext();
    }

    public static Object eval(ScriptEngine e, ScriptContext c, String script) throws StreamLineException {
        try {
            return e.eval(script, c);
        } catch (ScriptException ex) {
            throw new StreamLineException(ex);
        }
    }

    /**
     * Calls the script function named function with args.
     */
    public static Object call(ScriptEngine e, ScriptContext c, String function, Object[] args) throws StreamLineException {
        try {
            if (e.getContext() != c) {
                e.setContext(c);
            }
            return ((Invocable) e).invokeFunction(function, args);
        } catch (ScriptException | NoSuchMethodException ex) {
            throw new StreamLineException(ex);
        }
    }
}
