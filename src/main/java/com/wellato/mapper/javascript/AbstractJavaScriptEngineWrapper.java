/*
 * Stores JavaScript snippets grouped by namespace and evaluates scripts through the subclass's
 * eval, returning the result cast to the caller's chosen type. Two helper function definitions are
 * prepended to every non-blank script before evaluation. The namespace overload first evaluates
 * all stored scripts of that namespace, in insertion order and in the same context, so their
 * definitions are visible to the main script.
 */
package com.wellato.mapper.javascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractJavaScriptEngineWrapper implements JavaScriptEngineWrapper {

    /**
     * The helper reads the script variable result when called, so the context must define it by
     * then; the companion helper also needs serviceInternalUseOnly.
     */
    private static final String RESULT_TO_JSON_FUNCTION = "function resultToJSON(){"
            + "return JSON.parse(com.solvavo.middleware.dataobject.ResultToJSON.convert(result));" + "}";

    private static final String JSON_TO_RESULT_FUNCTION = "function jsonToResult(jsonResult) {"
            + "com.solvavo.middleware.js.JSONToResult.getResult(result, serviceInternalUseOnly, JSON.stringify(jsonResult));"
            + "}";

    private final Map<String, List<String>> namespaceFilesMap = new HashMap<>();

    @Override
    public void addScriptByNamespace(final String namespace, final String script) {
        // A null namespace or null script is silently ignored rather than stored.
        if (!(namespace == null || script == null)) {
            if (!this.namespaceFilesMap.containsKey(namespace)) {
                this.namespaceFilesMap.put(namespace, new ArrayList<>());
            }

            // Duplicates are kept, so the same snippet is evaluated once per addition.
            this.namespaceFilesMap.get(namespace).add(script);
        }
    }

    @Override
    public void removeScriptsByNamespace(final String namespace) {
        this.namespaceFilesMap.remove(namespace);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T evalScript(final String script, final ScriptContext context) throws ScriptException {
        return getTypeCastedValue(eval(prependDefaultScript(script), context));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T evalScript(final String script, final ScriptContext context, final String namespace)
            throws ScriptException {
        executeAvailableScriptsWithNamespace(namespace, context);

        return getTypeCastedValue(eval(prependDefaultScript(script), context));
    }

    protected abstract Object eval(final String script, final ScriptContext context) throws ScriptException;

    private void executeAvailableScriptsWithNamespace(final String namespace, final ScriptContext context)
            throws ScriptException {
        final List<String> scriptsList = this.namespaceFilesMap.get(namespace);

        if (scriptsList != null) {
            for (final String script : scriptsList) {
                // Each stored snippet also gets the helpers prepended and its result is discarded;
                // a ScriptException stops the remaining snippets and the main script.
                evalScript(script, context);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getTypeCastedValue(final Object value) {
        // The cast is unchecked, so a type mismatch only appears as a ClassCastException where the
        // caller assigns the result.
        return (T) value;
    }

    // Makes the resultToJSON/jsonToResult helper functions available to every non-blank script.
    private static String prependDefaultScript(final String script) {
        return StringUtils.isNotBlank(script) ? RESULT_TO_JSON_FUNCTION + JSON_TO_RESULT_FUNCTION + script : script;
    }
}
