package app.common;

import profile.ProfileUpdater;

public class SessionManager {
    /** After a login the profile is fetched again into AppConfig.userInfo. */
    public static void onLoginSuccess() {
        new ProfileUpdater(ContextHolder.getContext(), null).update();
    }
}
