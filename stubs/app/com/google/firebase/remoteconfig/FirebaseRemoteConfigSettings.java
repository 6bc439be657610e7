// Stand-in for the settings of Firebase Remote Config (com.google.firebase:firebase-config), not
// served here in the API the code calls. There is no config server, so the settings change nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
