package im.getsocial.sdk.communication;

import im.getsocial.sdk.observers.CommunicationObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP exchange per run(). The observer is told once per run: onComplete for any HTTP answer,
 * error statuses included, onFailure only when no answer came. The answer stays readable after
 * completion, as often as needed.
 */
public abstract class Communication implements Runnable {
    private CommunicationObserver observer;
    private String requestBody;
    protected int responseCode = -1;
    protected byte[] responseBody;
    protected Exception exception;

    public void setObserver(CommunicationObserver observer) {
        this.observer = observer;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * The HTTP status of the last answer; -1 without one.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The body of the last answer as UTF-8 text; "" without one.
     */
    public String getResponseBody() {
        try {
            return responseBody == null ? "" : new String(responseBody, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getResponseBodyAsJSONObject() throws JSONException {
        return new JSONObject(getResponseBody());
    }

    /**
     * Runs the exchange again against the server when the last answer came from a cache, and
     * then returns true; otherwise returns false.
     */
    public boolean forceRefresh() {
        return false;
    }

    /**
     * Opens the connection with URL, method and headers set, body not yet written.
     */
    protected abstract HttpURLConnection openConnection() throws IOException;

    @Override
    public void run() {
        complete(exchange());
    }

    /**
     * Sends the request and keeps status and body. Returns false when no HTTP answer came; the
     * exception is then kept.
     */
    protected boolean exchange() {
        responseCode = -1;
        responseBody = null;
        exception = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection();
            if (requestBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(requestBody.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = in == null ? new byte[0] : readAll(in);
            responseCode = code;
            return true;
        } catch (Exception e) {
            exception = e;
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void complete(boolean answered) {
        if (observer != null) {
            if (answered) {
                observer.callOnComplete(this);
            } else {
                observer.callOnFailure(this);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
