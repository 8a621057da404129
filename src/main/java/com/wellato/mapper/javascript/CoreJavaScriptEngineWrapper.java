package com.wellato.mapper.javascript;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * {@link JavaScriptEngineWrapper} implementation that interacts with native JavaScript engine by simply delegating
 * to the native calls.
 * */
class CoreJavaScriptEngineWrapper extends AbstractJavaScriptEngineWrapper {

    /**
     * An instance of JavaScript engine.
     */
    private final ScriptEngine scriptEngine;

    /**
     * Constructs a new {@link JavaScriptEngineWrapper} which interacts with given engine and delegates
     * javascript constructs to it.
     *
     * @param scriptEngine the engine to delegate to
     */
    CoreJavaScriptEngineWrapper(final ScriptEngine scriptEngine) {
        // No null check. A missing engine shows up as a NullPointerException on first use.
        this.scriptEngine = scriptEngine;
    }

    @Override
    public Bindings createBindings() {
        return scriptEngine.createBindings();
    }

    @Override
    public Invocable getInvocable() {
        // Throws ClassCastException if the engine does not implement Invocable.
        return (Invocable) scriptEngine;
    }

    @Override
    protected Object eval(final String script, final ScriptContext context) throws ScriptException {
        // Uses only the given context. Bindings from other contexts are not visible.
        return scriptEngine.eval(script, context);
    }

}
