/*
 * The remote intro/outro skip-rule service as MoreSettingsDialog uses it: whether a shared rule
 * exists for an episode, the rule itself, the user's submission awaiting review, submitting a
 * manual rule and withdrawing it. AvServiceLocator hands out the implementation (the backend's
 * user-center skip-rule endpoints). Payloads are maps of the answer's data, integers as Integer
 * or Long; callbacks may arrive on any thread.
 */
package cn.calsavel.av.play;

import java.util.Map;

public interface SkipBackend {
    /** Result of one call: the data on success, else the backend's code and message. */
    interface Callback<T> {
        void onSuccess(T result);

        void onError(int code, String errorMsg);
    }

    /** Keys has_rule (Boolean) and rule_type (shared/default/none...). */
    void hasRule(int vodId, String nid, String source, Integer durationSec, Callback<Map<String, Object>> cb);

    /** Keys intro_start, intro_end, outro_start, outro_end, confidence. */
    void getRule(int vodId, String nid, String source, Integer durationSec, Callback<Map<String, Object>> cb);

    /** Keys has_pending (Boolean) and id. */
    void getPendingSubmission(int vodId, String nid, String source, Callback<Map<String, Object>> cb);

    /** Submits a rule for review; the result is the submission id. */
    void uploadShared(int vodId, String nid, String source, int introStart, int introEnd, int outroStart,
                      int outroEnd, Integer durationSec, Callback<Integer> cb);

    void cancelPending(int submissionId, Callback<Void> cb);
}
