/*
 * One task as the portal describes it: a pipeline item of a claim, or the page's view-task
 * context. rawJson keeps the exact text it was built from, which also serves as the task's version
 * when a menu press is checked against the shown task. actions maps action codes ("1", "2", ...)
 * to the labels this task offers.
 */
package online.ellabex.label.companion;

import org.json.JSONException;
import org.json.JSONObject;

final class TaskItem {
    final String id;
    final String rawJson;
    final String productName;
    final String merchantName;
    final String specification;
    final boolean returnEvidenceOnly;
    private final JSONObject actions;

    private TaskItem(JSONObject json) {
        rawJson = json.toString();
        id = json.optString("id");
        productName = json.optString("productName");
        merchantName = json.optString("merchantName");
        specification = json.optString("specification");
        returnEvidenceOnly = json.optBoolean("returnEvidenceOnly");
        JSONObject offered = json.optJSONObject("actions");
        actions = offered != null ? offered : new JSONObject();
    }

    /**
     * Throws when the object has no id, since every flow keys tasks by it.
     */
    static TaskItem from(JSONObject json) throws JSONException {
        json.getString("id");
        return new TaskItem(json);
    }

    boolean supports(int action) {
        return actions.has(String.valueOf(action));
    }

    String labelFor(int action, String fallback) {
        return actions.optString(String.valueOf(action), fallback);
    }

    /**
     * A fresh copy each call, so a caller may change it without touching this task.
     */
    JSONObject json() {
        try {
            return new JSONObject(rawJson);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
