/*
 * Collects analytics events and HTTP or socket request timings, formats each as a JSON object
 * string, hands it to PrineRelPreferences to keep, and sends the kept events to the server in
 * batches on a Timer. Every stored event ends in scheduleEventsSender, which arms a timer only if
 * none is pending. When the timer fires, sendEvents reads the kept batch, posts it as one JSON
 * payload and asks the store to remove event data only on a response with a Success key. Failed
 * sends raise sendingErrorCount, which lengthens the next delay. The alreadyScheduled and
 * sendingEvents flags are shared by caller threads, timer threads and response callbacks; they
 * block a new timer while one is pending and defer a send while a request is in flight.
 */
package prinerel.sdk.base;

import prinerel.sdk.base.request.PrineRelGenericRequest;
import prinerel.sdk.listener.PrinerelResponseListener;
import prinerel.sdk.model.PrineRelEventData;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrineRelEventManager {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PrineRelEventManager instance = null;

    private static final Object lock = new Object();

    /**
     * Template for one event object: timestamp as a long, name and currency already quoted by the
     * caller, type placed raw between quotes, value as %f, and a suffix that is either empty or a
     * ,"properties":{...} fragment.
     */
    private static final String EVENTS_DATA_FORMAT = "{\"time_stamp\":%d,\"name\":%s,\"type\":\"%s\",\"value\":%f,\"currency\":%s%s}";

    /**
     * Wall-clock milliseconds of the last send that had events; scheduleEventsSender subtracts the
     * time since then from the delay.
     */
    private long latestSendingTime;
    /**
     * Base wait between sends, 15 s; each counted error adds errorCountFactor (10 s) on top.
     */
    private long eventsSendPeriod = 15000;
    private final long errorCountFactor = 10000;
    /**
     * Count of failed sends, capped at 15 by onResponseError and reset to 0 by a Success response.
     */
    private int sendingErrorCount = 0;
    /**
     * True while a send request is being built or awaits its callback; a timer that fires
     * meanwhile re-arms instead of sending.
     */
    private volatile boolean sendingEvents;
    /**
     * True from arming a timer until it fires; schedule calls in between do nothing, so events
     * tracked in a burst share one send.
     */
    private volatile boolean alreadyScheduled;
    /**
     * Host suffixes to track; null means every host except PrineRel's.
     */
    private volatile List<String> httpTrackingIncludedDomains = null;

    private PrineRelEventManager() {

    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from building two.
     */
    public static PrineRelEventManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new PrineRelEventManager();
            }
        }
        return instance;
    }

    // PrineRel's own hosts are never tracked; without an include list every other host is.
    private boolean isTrackedHost(String hostName) {
        if (hostName.equals("prinerel.com") || hostName.endsWith(".prinerel.com")) {
            return false;
        }

        // Read once into a local so a concurrent setHTTPTrackingIncludedDomains cannot swap the
        // list mid-loop.
        List<String> includedDomains = httpTrackingIncludedDomains;
        if (includedDomains == null) {
            return true;
        }

        for (String includedDomain : includedDomains) {
            // The "." prefix matches subdomains only at a label boundary: with example.com
            // included, api.example.com is tracked but myexample.com is not.
            if (hostName.equals(includedDomain) || hostName.endsWith("." + includedDomain)) {
                return true;
            }
        }

        return false;
    }

    private void onResponseError() {
        // The cap bounds the backoff term at 15 × 10000 = 150000 ms.
        sendingErrorCount = Math.min(15, sendingErrorCount + 1);
        scheduleEventsSender();
    }

    private synchronized void scheduleEventsSender() {
        if (alreadyScheduled) return;
        alreadyScheduled = true;
        // Period plus backoff minus time since the last send, floored at 1 s. Example: 2 errors
        // and a last send 5000 ms ago give 15000 + 20000 - 5000 = 30000 ms; no errors and 20000 ms
        // passed give -5000, raised to 1000.
        long delay = Math.max(1000, eventsSendPeriod + sendingErrorCount * errorCountFactor - (System.currentTimeMillis() - latestSendingTime));

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One task per Timer: cancelling it ends its thread after this run.
                timer.cancel();
                // Cleared before sending so that a failed send or a newly tracked event can arm
                // the next timer.
                alreadyScheduled = false;
                // With a request still in flight, this firing only re-arms a timer and leaves the
                // events for a later batch.
                if (!sendingEvents)
                    sendEvents();
                else
                    scheduleEventsSender();
            }
        }, delay);
    }

    private void sendEvents() {
        try {
            sendingEvents = true;
            final JSONArray eventsArray = PrineRelPreferences.getInstance().getEventsDataForSending();
            final StringBuilder eventsData = new StringBuilder();
            if (eventsArray != null && eventsArray.length() > 0) {
                // Stamped only when there is something to send, so an empty check does not push
                // back the next delay.
                latestSendingTime = System.currentTimeMillis();
                // Each kept entry is already a JSON object string; they are joined with commas and
                // the trailing comma is cut when the payload is built.
                for (int i = 0; i < eventsArray.length(); i++) eventsData.append(eventsArray.getString(i)).append(",");
            } else {
                // With nothing to send, no timer is re-armed until the next tracked event.
                PrineRelPreferences.getInstance().removeEventsData();
                sendingEvents = false;
                return;
            }

            // Wraps the joined events in an array next to the app id, user id and app version.
            final String data = String.format("{\"app_id\":\"%s\",\"user_id\":\"%s\",\"app_version\":\"%s\",\"events\":[%s]}", PrineRel.getInstance().getAppId(), PrineRelAnalyticsManager.getInstance().getUserId(), PrineRelUtil.appVersion(PrineRel.getInstance().getContext(), true), eventsData.length() > 0 ? eventsData.substring(0, eventsData.length() - 1) : "");
            PrineRelLog.i("sendEvents Data : " + data);
            new PrineRelGenericRequest<JSONObject>(PrineRelGenericRequest.RequestType.SEND_EVENTS, "", new PrinerelResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    PrineRelLog.i("sendEvents onResponse : " + jsonObject.toString());
                    try {
                        // Only a response with a Success key counts as delivered; then the backoff
                        // resets and the store is asked to remove event data, otherwise the events
                        // stay for a retry.
                        if (jsonObject.has("Success")) {
                            sendingErrorCount = 0;
                            PrineRelPreferences.getInstance().removeEventsData();
                        } else {
                            PrineRelLog.e("sendEvents Response Fail: ", new Exception("sendEvents response : " + jsonObject.toString() + " data : " + data), true);
                            onResponseError();
                        }
                    } catch (Exception ex) {
                        PrineRelLog.e("sendEvents Response Exception: ", ex, true);
                        onResponseError();
                    }
                    // Cleared after the error path has already armed a retry timer; that timer
                    // checks the flag only when it fires.
                    sendingEvents = false;
                }

                @Override
                public void onError(String s, Exception ex) {
                    PrineRelLog.w("sendEvents request onError : " + s);
                    sendingEvents = false;
                    onResponseError();
                }
            }).go(data);
        } catch (IllegalStateException e) {
            // If building or starting the request throws, the flag is cleared and a retry timer is
            // armed so kept events get another attempt.
            sendingEvents = false;
            scheduleEventsSender();
        } catch (Exception e) {
            e.printStackTrace();
            sendingEvents = false;
            scheduleEventsSender();
        }
    }

    private void trackEventInternal(PrineRelEventData prineRelEventData, long timeStampSeconds) {
        // Events are dropped, not queued, while there is no configuration or events are off.
        if (PrineRel.getInstance().getConfiguration() == null || !PrineRel.getInstance().getConfiguration().eventsActive()) {
            PrineRelLog.w("Event system is disabled ..! " + (prineRelEventData != null ? prineRelEventData.EventName : ""));
            return;
        }

        // Initialisation must have started, and the event name, app id and user id must all be
        // non-empty; otherwise the event is logged and discarded.
        if (!PrineRel.getInstance().isInitStarted()
                || prineRelEventData == null
                || prineRelEventData.EventName == null
                || prineRelEventData.EventName.isEmpty()
                || PrineRel.getInstance().getAppId() == null
                || PrineRel.getInstance().getAppId().isEmpty()
                || PrineRelAnalyticsManager.getInstance().getUserId() == null
                || PrineRelAnalyticsManager.getInstance().getUserId().isEmpty()) {
            PrineRelLog.w("Event could not be stored ..! " + (prineRelEventData != null ? prineRelEventData.EventName : ""));
            return;
        }

        try {
            // A positive session index is added to the properties, creating them if absent; any
            // failure here is ignored so the event is still stored.
            int sessionIndex = AMRLifecycleEventsManager.getInstance().getSessionIndex();
            if (sessionIndex > 0) {
                if (prineRelEventData.Properties == null)
                    prineRelEventData.Properties = new JSONObject();

                prineRelEventData.Properties.put("session_index", sessionIndex);
            }

        } catch (Exception e) {
        }

        // A timestamp of 0 or below means now, taken in milliseconds from the server-adjusted
        // clock and divided to seconds; trackEvent always passes -1.
        final String timeStamp = String.valueOf(timeStampSeconds <= 0 ? (PrineRelAnalyticsManager.getInstance().getCurrentTimeFromServer() / 1000) : timeStampSeconds);
        // Properties become a suffix inside the event object, or nothing when absent.
        final String fitProps = prineRelEventData.Properties != null ? ",\"properties\":" + prineRelEventData.Properties.toString() : "";

        // Locale.ENGLISH keeps '.' as the decimal mark for %f, so Value stays a JSON number, e.g.
        // 1.5 becomes 1.500000. Name and currency are quoted and escaped by JSONObject.quote; a
        // null currency becomes "".
        String eventData = String.format(Locale.ENGLISH, EVENTS_DATA_FORMAT, Long.parseLong(timeStamp), JSONObject.quote(prineRelEventData.EventName), prineRelEventData.EventType, prineRelEventData.Value, JSONObject.quote(prineRelEventData.Currency != null ? prineRelEventData.Currency : ""), fitProps);
        // Kept before scheduling so the batch read by the next send includes this event.
        PrineRelPreferences.getInstance().keepEventsData(eventData);
        scheduleEventsSender();
    }

    /**
     * Turns one request timing into an event named after the host, of type eventType and value 0;
     * untracked hosts yield nothing and unparsable URLs are only logged.
     */
    private void trackRequest(String url, String method, double startTimeSeconds, double durationSeconds, int http_status_code, long request_size_bytes, long response_size_bytes, Exception error, String eventType) {
        if (PrineRel.getInstance().getConfiguration() == null || !PrineRel.getInstance().getConfiguration().eventsActive()) {
            PrineRelLog.w("Prinerel not initialized yet od event system is disabled ..! " + eventType);
            return;
        }

        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (host != null && !host.isEmpty() && isTrackedHost(host)) {
                String path = parsedUrl.getPath();
                // An empty path, as in a bare host URL, is recorded as /.
                path = path == null || path.isEmpty() ? "/" : path;
                method = method == null || method.isEmpty() ? "GET" : method;
                // Seconds become whole milliseconds, e.g. 0.2346 s rounds to 235 ms.
                long durationMs = Math.round(durationSeconds * 1000.0);

                JSONObject properties = new JSONObject();
                properties.put("duration_ms", durationMs);
                properties.put("host", host);
                properties.put("method", method);
                properties.put("path", path);
                properties.put("status_code", http_status_code);
                properties.put("url", url);

                // Negative sizes leave the byte keys out.
                if (response_size_bytes >= 0) properties.put("response_bytes", response_size_bytes);
                if (request_size_bytes >= 0) properties.put("request_bytes", request_size_bytes);

                PrineRelEventData eventData = new PrineRelEventData();
                eventData.EventName = host;
                eventData.EventType = eventType;
                eventData.Value = 0;
                eventData.Properties = properties;
                // Goes through trackEvent, so the same enablement and identity checks apply and
                // the timestamp is the current server time.
                trackEvent(eventData);
            }
        } catch (Exception e) {
            PrineRelLog.w(eventType + " failed: " + e.getMessage());
        }
    }

    public void setHTTPTrackingIncludedDomains(List<String> domains) {
        // An empty list acts like null, so every host except PrineRel's is tracked.
        httpTrackingIncludedDomains = domains == null || domains.isEmpty() ? null : domains;
    }

    /**
     * Returns a trace only for tracked hosts; null when events are off, the URL is malformed or
     * the host is excluded, so callers must handle null.
     */
    public AMRHTTPRequestTrace startHTTPRequestTrace(String url, String method) {
        if (PrineRel.getInstance().getConfiguration() == null || !PrineRel.getInstance().getConfiguration().eventsActive()) {
            PrineRelLog.w("Event system is disabled ..! (startHTTPRequestTrace)");
            return null;
        }

        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            if (host != null && !host.isEmpty() && isTrackedHost(host)) {
                // A missing method defaults to GET, as in trackRequest.
                method = method == null || method.isEmpty() ? "GET" : method;
                return new AMRHTTPRequestTrace(url, method);
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public void trackEvent(PrineRelEventData prineRelEventData) {
        trackEventInternal(prineRelEventData, -1);
    }

    /**
     * Package-private entry for callers with their own time in seconds; 0 or less still falls back
     * to the current time.
     */
    void trackEventWithTimestamp(PrineRelEventData prineRelEventData, long timeStampSeconds) {
        trackEventInternal(prineRelEventData, timeStampSeconds);
    }

    /**
     * The two public request trackers differ only in the event type string they record.
     */
    public void trackHTTPRequest(String url, String method, double startTimeSeconds, double durationSeconds, int http_status_code, long request_size_bytes, long response_size_bytes, Exception error) {
        trackRequest(url, method, startTimeSeconds, durationSeconds, http_status_code, request_size_bytes, response_size_bytes, error, "http_request");
    }

    public void trackSocketRequest(String url, String method, double startTimeSeconds, double durationSeconds, int status_code, long request_size_bytes, long response_size_bytes, Exception error) {
        trackRequest(url, method, startTimeSeconds, durationSeconds, status_code, request_size_bytes, response_size_bytes, error, "socket_request");
    }
}
