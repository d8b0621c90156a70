/*
 * Receives the result of one check: update info, null when there is no update, or an error
 * message.
 */
package app.update;

public interface UpdateCheckerListener {
    void onUpdateAvailable(UpdateInfo info);
    void onError(String message);
}
