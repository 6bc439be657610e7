// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), whose old API the code
// calls (setConfigSettings, fetch, activateFetched) no registry here serves. There is no config
// server: a fetch always fails and no value is ever fetched.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new Exception("Remote Config is not available"));
    }

    public String getString(String key) {
        return "";
    }

    public boolean activateFetched() {
        return false;
    }
}
