/*
 * Asks an update service over HTTP whether a newer build of the app exists, and reports the answer
 * once to a listener. The constructor fixes the app id, version, device id and channel. check()
 * builds a query URL from those values plus Android build and locale data, stores the listener and
 * sends a GET with a 10 second timeout. The response handler parses JSON on status 200 and treats
 * 204 as no update, passing results through notifyUpdate or notifyError, which clear the listener
 * afterwards. cancel() aborts requests and drops the listener, so later callbacks are ignored.
 */
package app.update;

import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import common.DeviceInfo;
import common.ServiceConfig;
import common.UrlBuilder;

import cz.msebera.android.httpclient.Header;

import app.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private, created through UpdateChecker.Builder; it holds a single listener field, so
 * starting a new check while one is in flight replaces the listener that the earlier response
 * would report to.
 */
class HttpUpdateChecker implements UpdateChecker {
    /**
     * Request parameters fixed at construction; versionCode is also the baseline that a server
     * version must exceed.
     */
    private int versionCode;
    private String appId;
    private String deviceId;
    private String channel;

    /**
     * One client reused for every check, which lets cancel() abort all of its requests at once.
     */
    private AsyncHttpClient httpClient;
    /**
     * Set per check and cleared after the first notification or by cancel(); while it is null,
     * results are dropped.
     */
    private UpdateCheckerListener listener = null;

    HttpUpdateChecker(String appId, int versionCode, String deviceId, String channel) {
        this.versionCode = versionCode;
        this.appId = appId;
        this.deviceId = deviceId;
        this.channel = channel;
        
        httpClient = new AsyncHttpClient();
    }

    /**
     * Uses the service base from ServiceConfig with appId in the path, then adds query parameters
     * for app version, OS, SDK level, ABIs, optional channel, device id, default locale and a
     * brand/model/device string. If encoding a parameter fails, the parameters added so far are
     * kept, the rest are skipped, and a URL is still returned.
     */
    private String buildUrl() {
        UrlBuilder builder = new UrlBuilder();
        String device = String.format("%s/%s/%s", Build.BRAND, Build.MODEL, Build.DEVICE);
        builder = builder
                .setBaseUrl(String.format("%s/updateservice/v1/apps/%s/update", getServiceUrl(), appId));
        try {
            builder.addIntParam("appver", versionCode);
            builder.addStringParam("os", "android");
            builder.addIntParam("osver", Build.VERSION.SDK_INT);
            builder.addListParam("abi", DeviceInfo.getSupportedAbis());
            // The channel parameter is sent only when the channel is non-null and non-empty.
            if (channel != null && channel.length() > 0) {
                builder.addStringParam("dc",channel);
            }
            builder.addStringParam("did", deviceId);
            builder.addStringParam("loc", Locale.getDefault().toString());
            builder.addStringParam("model", device);
        } catch (UnsupportedEncodingException encodingException) {
            encodingException.printStackTrace();
            Logger.error("BHUpdateChecker", "url encode error");

        }
        // URI.create throws IllegalArgumentException if the built string is not a valid URI, and
        // that exception leaves check() before any request starts.
        return URI.create(builder.build()).toString();
    }

    /**
     * Reports an error at most once, because the listener is cleared after the call and a second
     * callback for the same request finds it null.
     */
    private void notifyError(String message) {
        if (listener != null) {
            listener.onError(message);
            listener = null;
        }
    }
    /**
     * Null info means no update is available; the listener is cleared in the same way as in
     * notifyError.
     */
    private void notifyUpdate(UpdateInfo info) {
        if (listener != null) {
            listener.onUpdateAvailable(info);
            listener = null;
        }
    }
    @Override
    public void check(final UpdateCheckerListener listener_) {
        // Null is rejected because the notify methods read a null listener as "already reported"
        // and would silently drop the result.
        if (listener_ == null) {
            throw new IllegalArgumentException("UpdateCheckerListener can not be null");
        }
        String url = buildUrl();
        Logger.info("BHUpdateChecker", "check update at:" + url);
        // Stored only after the URL is built, so an exception from buildUrl leaves any earlier
        // listener in place.
        listener = listener_;
        // Value is in milliseconds: 10000 is 10 seconds.
        httpClient.setTimeout(10000);
        httpClient.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String message = extractMessage(errorResponse);
                Logger.error("BHUpdateChecker",
                        "AsyncHttpClient.onFailure" + throwable.getMessage() + ", server message:" + message);
                notifyError(throwable.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (throwable != null) {
                    Logger.error("BHUpdateChecker", String.format("AsyncHttpClient.onFailure:%s,receivedError:%s", throwable.getMessage(), responseString));
                    notifyError("AsyncHttpClient.onFailure:" + throwable.getMessage());
                }
            }

            // Returns null when the body is absent or has no readable "message" field.
            private String extractMessage(JSONObject errorResponse) {
                if (errorResponse == null) {
                    return null;
                }

                try {
                    return errorResponse.getString("message");
                } catch (JSONException e) {

                }
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.info("BHUpdateChecker", "mHttpClient:onSuccess:statusCode=" + statusCode);
                // Status codes other than 200 and 204 that arrive as success are turned into an
                // error.
                switch (statusCode) {
                    case 200:
                        // server returns updateinfo in body
                        UpdateInfo info = parseUpdateInfo(response);
                        // An update is reported only for matching app_id and a strictly higher
                        // version code; for example, with 41 installed, a server value of 42
                        // reports the info, while 41 or another app_id is logged and reported as
                        // no update (null).
                        if ((info != null) &&
                                info.getAppId().equals(appId) &&
                                info.getVersionCode() > versionCode) {
                            notifyUpdate(info);
                            return;
                        } else {
                            Logger.error("BHUpdateChecker", "HTTP status code ok but invalid update info");
                            notifyUpdate(null);
                        }
                        break;
                    case 204:
                        // no content, means no update
                        notifyUpdate(null);
                        return;
                    default:
                        Logger.error("BHUpdateChecker", "Unknown HTTP status code=" + statusCode);
                        notifyError(String.format("Request success but unknown HTTP status code %d.", statusCode));
                        break;
                }
            }

            // Fields from app_id through download_url, and release_date as a string, must all be
            // present, or the whole parse returns null. A missing file_size leaves 0, and an
            // unparsable date leaves releaseDate null.
            private UpdateInfo parseUpdateInfo(JSONObject response) {
                if (response == null) {
                    return null;
                }

                try {
                    UpdateInfo info = new UpdateInfo();
                    info.setAppId(response.getString("app_id"));
                    info.setAppName(response.getString("app_name"));
                    info.setVersionCode(response.getInt("version_code"));
                    info.setVersionName(response.getString("version_name"));
                    info.setDescription(response.getString("description"));
                    info.setDownloadUrl(response.getString("download_url"));
                    try {
                        info.setFileSize(response.getLong("file_size"));
                    } catch (JSONException e) { Logger.warn("BHUpdateChecker", "unable to get file size"); }
                    try {
                        info.setReleaseDate(DateParser.parse(response.getString("release_date")));
                    } catch (DateParser.DateParseException e) { e.printStackTrace(); }
                    return info;
                } catch (JSONException e) {
                    Logger.error("BHUpdateChecker", "mHttpClient:onSuccess:but JSON parse error" + e.getMessage());
                }
                return null;
            }

        });
        Logger.info("BHUpdateChecker", "UpdateChecker:start");
    }

    @Override
    public void cancel() {
        // Passing true lets requests already in progress be interrupted; clearing the listener
        // also discards any callback that still arrives.
        httpClient.cancelAllRequests(true);
        listener = null;
    }

    /**
     * Looked up from the ServiceConfig singleton each time a URL is built.
     */
    private static String getServiceUrl() {
        return ServiceConfig.getInstance().getServiceUrl(ServiceConfig.Service.UpdateService);
    }

}
