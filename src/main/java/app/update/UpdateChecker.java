/*
 * Declares the contract for an asynchronous update check, plus a builder that creates the HTTP
 * implementation. check() starts a check that reports to a listener, and cancel() stops it.
 */
package app.update;

public interface UpdateChecker {
    class Builder {
        /**
         * -1 marks an unset version and build() rejects it, so a real version code of -1 cannot be
         * used.
         */
        private int versionCode = -1;
        /**
         * Only an explicit setAppId(null) fails the check in build(); the empty default passes.
         */
        private String appId = "";
        private String deviceId = "";
        /**
         * When null, no channel parameter is sent with the request.
         */
        private String channel = null;

        public Builder() {

        }

        public UpdateChecker build() {
            if (versionCode == -1) {
                throw new IllegalArgumentException("version not set");
            }
            if (appId == null) {
                throw new IllegalArgumentException("appid not set");
            }

            return new HttpUpdateChecker(appId, versionCode, deviceId, channel);
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }
        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

    }
    void check(UpdateCheckerListener listener);
    void cancel();
}
