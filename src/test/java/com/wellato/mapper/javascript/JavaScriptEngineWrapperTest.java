/*
 * Tests build engines through JavaScriptEngineWrapperFactory, in plain and sandboxed form, give
 * each evaluation a fresh ScriptContext whose engine-scope bindings come from that engine, bind
 * variables, evaluate, and check the returned value or the thrown exception. The sandboxes share
 * one thread pool, which is stopped after all tests have run.
 */
package com.wellato.mapper.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.js.JSONToResult;

import delight.nashornsandbox.exceptions.BracesException;
import delight.nashornsandbox.exceptions.ScriptCPUAbuseException;
import delight.nashornsandbox.exceptions.ScriptMemoryAbuseException;

class JavaScriptEngineWrapperTest {

    /**
     * One pool serves every sandbox the tests create, so it lives for the whole class.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    @AfterAll
    static void shutDown() {
        // shutdownNow drops queued tasks and interrupts running ones rather than waiting for them.
        EXECUTOR.shutdownNow();
    }

    // The first run also compiles the script, so the limits leave room for that.
    private static JavaScriptEngineWrapper sandbox(final List<Class<?>> allowedClassTypes) {
        // Each call builds a new sandbox with the same limits and executor; only the allowed
        // classes differ.
        return JavaScriptEngineWrapperFactory.getNSJavaScriptEngineWrapper(3000, 50_000_000, allowedClassTypes,
                EXECUTOR);
    }

    private static ScriptContext context(final JavaScriptEngineWrapper engine) {
        final ScriptContext context = new SimpleScriptContext();
        // A new context per evaluation keeps variables from one evaluation out of the next, as the
        // undefined log in the namespace test shows.
        context.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
        return context;
    }

    @Test
    void plainEngineEvaluatesWithBoundVariable() throws ScriptException {
        final JavaScriptEngineWrapper engine = JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper();
        final ScriptContext context = context(engine);
        context.setAttribute("x", 20, ScriptContext.ENGINE_SCOPE);

        // 20 * 2 + 2 gives 42; the cast to Number is needed because the engine may return an
        // Integer or a Double.
        assertEquals(42, ((Number) engine.evalScript("x * 2 + 2", context)).intValue());
    }

    @Test
    void namespaceScriptsRunFirstInOrderAdded() throws ScriptException {
        final JavaScriptEngineWrapper engine = JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper();
        engine.addScriptByNamespace("ns", "var log = 'a';");
        engine.addScriptByNamespace("ns", "log += 'b';");
        // The expected "abc" shows that neither this null-namespace script nor the null script
        // below joins "ns".
        engine.addScriptByNamespace(null, "log += 'x';");
        engine.addScriptByNamespace("ns", null);

        // The "ns" scripts run first, in the order added, so log is "a", then "ab", and the main
        // script returns "abc".
        assertEquals("abc", engine.evalScript("log + 'c'", context(engine), "ns"));
        assertEquals("undefined", engine.evalScript("typeof log", context(engine), "other"));
        // A blank script returns null.
        assertNull(engine.evalScript(" ", context(engine), "ns"));

        // After removal, "ns" has no scripts left to run, so log is undefined again.
        engine.removeScriptsByNamespace("ns");
        assertEquals("undefined", engine.evalScript("typeof log", context(engine), "ns"));
    }

    @Test
    void invocableCallsMethodOfReturnedObject() throws Exception {
        for (final JavaScriptEngineWrapper engine : List.of(
                JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper(), sandbox(List.of()))) {
            // The parentheses make the object literal an expression rather than a block.
            final Object calculator = engine.evalScript("({ add: function (a, b) { return a + b; } })",
                    context(engine));

            // The same object is called back through the Invocable view: 2 + 3 gives 5.
            assertEquals(5, ((Number) engine.getInvocable().invokeMethod(calculator, "add", 2, 3)).intValue());
        }
    }

    @Test
    void sandboxEvaluatesAndEnforcesItsLimits() throws ScriptException {
        final JavaScriptEngineWrapper engine = sandbox(List.of());

        assertEquals(6, ((Number) engine.evalScript("[1, 2, 3].reduce(function (a, b) { return a + b; })",
                context(engine))).intValue());
        // The endless loop runs past the 3000 CPU limit.
        assertThrows(ScriptCPUAbuseException.class, () -> engine.evalScript("while (true) { }", context(engine)));
        assertThrows(ScriptMemoryAbuseException.class, () -> engine.evalScript(
                "var a = []; while (true) { a.push(new Array(1000).join('x') + a.length); }", context(engine)));
        // A loop body without braces is rejected.
        assertThrows(BracesException.class, () -> engine.evalScript("while (true) x = 1;", context(engine)));
        // The sandbox's class filter makes a class that is not allowed look missing.
        assertInstanceOf(ClassNotFoundException.class, assertThrows(RuntimeException.class,
                () -> engine.evalScript("Java.type('java.io.File')", context(engine))).getCause());
    }

    @Test
    void helpersReadAndWriteTheResult() throws ScriptException {
        for (final JavaScriptEngineWrapper engine : List.of(
                JavaScriptEngineWrapperFactory.getCoreJavaScriptEngineWrapper(),
                sandbox(List.of(ResultToJSON.class, JSONToResult.class)))) {
            // A mutable map is needed because jsonToResult clears the result and refills it.
            final Map<String, Object> result = new HashMap<>(Map.of("name", "old"));
            final ScriptContext context = context(engine);
            context.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
            context.setAttribute("serviceInternalUseOnly", false, ScriptContext.ENGINE_SCOPE);

            engine.evalScript("var r = resultToJSON(); r.name = 'new'; r.total = 42; jsonToResult(r);", context);

            // The helpers replace the map's content, so name is overwritten and total is added.
            assertEquals(Map.of("name", "new", "total", 42), result);
        }
    }
}
