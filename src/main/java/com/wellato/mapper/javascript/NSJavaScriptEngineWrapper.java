package com.wellato.mapper.javascript;

import delight.nashornsandbox.NashornSandbox;
import delight.nashornsandbox.NashornSandboxes;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptException;

/**
 * {@link JavaScriptEngineWrapper} implementation that interacts with {@linkplain NashornSandbox Nashorn Sandboxed}
 * javascript engine by delegating to the native calls.
 * */
class NSJavaScriptEngineWrapper extends AbstractJavaScriptEngineWrapper {

    /**
     * Instance of Nashorn Sandboxed JavaScript engine.
     * */
    private final NashornSandbox nashornSandbox;

    /**
     * Constructs a new {@link JavaScriptEngineWrapper} which interacts with the underlying current
     * JavaScript engine implementation and allow javascript engine to restrict classes and resources for
     * abstract execution purpose
     *
     * @param maxCPUTime
     *            the number of milliseconds that is allocated to the thread that is executing the script
     * @param maxMemory
     *            the amount of "quota units" assigned to the script, this unit is a weird approximation but
     *            closely related to the amount of bytes used by the script
     * @param allowedClassTypes
     *            the list of {@link Class} that are white-listed to the sandbox
     * @param executorService
     *            pass the {@link ExecutorService} to be used by the nashorn
     */
    NSJavaScriptEngineWrapper(final int maxCPUTime, final int maxMemory, final List<Class<?>> allowedClassTypes,
            final ExecutorService executorService) {
        // All limits and allowed classes are set here, before the sandbox can evaluate anything.
        nashornSandbox = NashornSandboxes.create();
        // Brace-less blocks are rejected rather than run, since the sandbox places its CPU-time
        // checks inside braced blocks.
        nashornSandbox.allowNoBraces(false);
        // maxCPUTime is in milliseconds. The sandbox enforces this limit and the memory limit
        // through the executor set below, so executorService must not be null.
        nashornSandbox.setMaxCPUTime(maxCPUTime);
        nashornSandbox.setMaxMemory(maxMemory);
        // The executor stays owned by the caller. Nothing here shuts it down.
        nashornSandbox.setExecutor(executorService);
        // A null list throws NullPointerException. Classes not listed stay inaccessible to
        // scripts.
        for (final Class<?> clazz : allowedClassTypes) {
            nashornSandbox.allow(clazz);
        }
    }

    @Override
    public Bindings createBindings() {
        return nashornSandbox.createBindings();
    }

    @Override
    public Invocable getInvocable() {
        return nashornSandbox.getSandboxedInvocable();
    }

    @Override
    protected Object eval(final String script, final ScriptContext context) throws ScriptException {
        return nashornSandbox.eval(script, context);
    }

}
