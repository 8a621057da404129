package com.wellato.mapper.javascript;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.script.ScriptEngineManager;

/**
 * Factory that creates {@link NSJavaScriptEngineWrapper Nashorn Sandboxed} JavaScript engine or simply
 * {@link CoreJavaScriptEngineWrapper Nashorn}.
 * */
public final class JavaScriptEngineWrapperFactory {

    private static final String SCRIPT_ENGINE_NASHORN = "nashorn";

    /**
     * One manager is shared by all callers, while each factory call asks it for its own engine.
     */
    private static final ScriptEngineManager SCRIPT_ENGINE_MANAGER = new ScriptEngineManager();

    /**
     * Returns an instance of a JavaScript engine which interacts with Nashorn
     * by means of delegating calls.
     *
     * @return an instance of a JavaScript engine which interacts with Nashorn
     * */
    public static JavaScriptEngineWrapper getCoreJavaScriptEngineWrapper() {
        // getEngineByName returns null when no engine named nashorn is registered. The wrapper is
        // still created and fails on first use.
        return new CoreJavaScriptEngineWrapper(SCRIPT_ENGINE_MANAGER.getEngineByName(SCRIPT_ENGINE_NASHORN));
    }

    /**
     * Returns an instance of a JavaScript engine which interacts with Nashorn by
     * means of delegating calls. This JavaScript engine is sandboxed.
     *
     * @param maxCPUTime the number of milliseconds limiting the script's CPU time allocation
     * @param maxMemory the bytes limiting the script's memory allocation
     * @param allowedClassTypes {@link Class Classes} and interfaces to be white-listed to the sandbox
     * @param executorService {@link ExecutorService} to be used under the hood
     * @return an instance of a JavaScript engine which interacts with Nashorn
     * */
    public static JavaScriptEngineWrapper getNSJavaScriptEngineWrapper(final int maxCPUTime, final int maxMemory,
            final List<Class<?>> allowedClassTypes, final ExecutorService executorService) {
        // Every call builds a separate sandbox. allowedClassTypes must not be null, but it may be
        // empty to allow no extra classes.
        return new NSJavaScriptEngineWrapper(maxCPUTime, maxMemory, allowedClassTypes, executorService);
    }

    /**
     * Prevent instantiation of this class.
     * */
    private JavaScriptEngineWrapperFactory() {
        // Only static factory methods are meant to be used.
        super();
    }

}
