package com.wellato.mapper.javascript.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.js.JSONToResult;
import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.wellato.mapper.javascript.JavaScriptEngineWrapperFactory;

/**
 * Evaluates the script given on the command line in the plain and in the sandboxed engine, and prints what
 * each returns and the result that the script leaves behind.
 */
public final class Example {

    /**
     * Runs the example.
     *
     * @param args the script, whose words are joined by spaces
     */
    public static void main(final String[] args) {
        final String script = String.join(" ", args);
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            run("core", JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper(), script);
            // 5 s of CPU time and 50 MB leave room for the first run, which also compiles the script.
            run("sandbox", JavaScriptEngineWrapperFactory.getNSJavaScriptEngineWrapper(5000, 50_000_000,
                    List.of(ResultToJSON.class, JSONToResult.class), executor), script);
        } finally {
            executor.shutdown();
        }
    }

    private static void run(final String name, final JavaScriptEngineWrapper engine, final String script) {
        final ScriptContext context = new SimpleScriptContext();
        context.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
        // The resultToJSON() and jsonToResult() helpers read these two variables.
        final Map<String, Object> result = new HashMap<>();
        context.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("serviceInternalUseOnly", false, ScriptContext.ENGINE_SCOPE);
        try {
            System.out.println(name + ": " + engine.evalScript(script, context));
        } catch (final Exception e) {
            System.out.println(name + " failed: " + e.getMessage());
        }
        System.out.println(name + " result: " + result);
    }

    private Example() {
        // Only main is meant to be used.
    }
}
