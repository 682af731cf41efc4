/*
 * Empty classes that act only as distinct types, so a receiver tells one signal from another by
 * class alone. Welcome is the one that carries data: a name and an avatar string, fixed at
 * construction.
 */
package com.torderio.android.core;

public class TordeRioEvent {
    public static class FinishTordeRioActivity {
    }

    public static class HideSDKButton {
    }

    public static class ShowSDKButton {
    }

    public static class DismissLogin {
    }

    public static class InviteUserPlayGame {
    }

    public static class CreateNewClan {
    }

    public static class Welcome {
        private final String name;
        private final String avatar;

        public Welcome(String name, String avatar) {
            this.name = name;
            this.avatar = avatar;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
