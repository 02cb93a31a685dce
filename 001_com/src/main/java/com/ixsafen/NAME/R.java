package com.ixsafen.NAME;

public final class R {
    public static final class drawable {
        public static final int app_banner=0x7f070053;
        public static final int app_icon=0x7f070054;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090004;
    }
    public static final class string {
        public static final int app_name=0x7f0c0020;
        public static final int facebook_app_id=0x7f0c006d;
        public static final int fb_login_protocol_scheme=0x7f0c006e;
    }
    public static final class style {
        public static final int UnityThemeSelector=0x7f0d013a;
    }
}
