/*
 * This test HTTP server lets the app's real OkHttp calls reach a local MockWebServer. The
 * constructor binds the port from a URL resource, serve registers a body for each path, and
 * dispatch records every request under its path before answering.
 */
package com.ym.stats;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.robolectric.RuntimeEnvironment;

/** MockWebServer on the port of a URL setting; answers by path (others 404) and keeps each path's last request. */
final class PathServer extends Dispatcher implements Closeable {
    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    /**
     * A concurrent map, because dispatch runs on server threads while the test reads it.
     */
    final Map<String, RecordedRequest> last = new ConcurrentHashMap<>();

    PathServer(int urlSetting) throws IOException {
        server.setDispatcher(this);
        // Starting on the configured port means the app's URLs reach this server without any
        // change.
        server.start(HttpUrl.get(RuntimeEnvironment.getApplication().getString(urlSetting)).port());
    }

    PathServer serve(String path, String body) {
        responses.put(path, new MockResponse().setBody(body));
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // encodedPath leaves out the query, so /api/export?m=12 is stored under /api/export.
        String path = request.getRequestUrl().encodedPath();
        last.put(path, request);
        return responses.getOrDefault(path, new MockResponse().setResponseCode(404));
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
