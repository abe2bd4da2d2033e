/*
 * Holds integer resource IDs in nested holder classes, one per resource kind (color, drawable, id,
 * mipmap, layout, raw, string, style), so Java code can pass them to Android APIs that take a
 * resource ID. SelfManagedTelecomManager does this with string.app_name through Context.getString.
 * The outer class and every holder class have only a private constructor, so none can be created
 * and the IDs are reached only through static field access. Each value must match a resource
 * packaged with the app; if it does not, a lookup such as getString throws
 * Resources.NotFoundException or returns a different resource.
 */
package com.garteto.garteto_mobile;

public final class AppResources {

    /**
     * The private constructor, repeated in each holder below, keeps these classes as namespaces of
     * static values that cannot be instantiated.
     */
    private AppResources() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099724;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ai_plus_badge = 2131230799;
        public static int call_floating_bg = 2131230808;
        public static int call_floating_hangup_bg = 2131230809;
        public static int call_floating_hangup_btn_bg = 2131230810;
        public static int call_floating_mic_toggle_bg = 2131230811;
        public static int call_floating_preview_bg = 2131230812;
        public static int ic_call_end_04 = 2131230850;
        public static int ic_call_end_line = 2131230851;
        public static int ic_launcher_foreground = 2131230852;
        public static int ic_mic_line = 2131230854;
        public static int ic_mic_off_line = 2131230855;
        public static int ic_stat_garteto = 2131230859;
        public static int launch_background = 2131230861;
        public static int notification_call_action_accept_bg = 2131230874;
        public static int notification_call_action_decline_bg = 2131230875;
        public static int notification_call_card_bg = 2131230876;
        public static int garteto_launcher_foreground = 2131230884;
        public static int garteto_splash_icon = 2131230885;
        public static int garteto_touming = 2131230886;
        public static int splash_branding = 2131230887;
        public static int splash_mark = 2131230888;
        public static int transparent_splash_icon = 2131230892;
    }

    public static final class id {
        private id() {
        }

        public static int call_action_left = 2131296342;
        public static int call_action_right = 2131296343;
        public static int call_body = 2131296344;
        public static int call_floating_avatar = 2131296345;
        public static int call_floating_container = 2131296346;
        public static int call_floating_duration = 2131296347;
        public static int call_floating_fallback_name = 2131296348;
        public static int call_floating_hangup_btn = 2131296349;
        public static int call_floating_hangup_label = 2131296350;
        public static int call_floating_mic_toggle = 2131296351;
        public static int call_floating_preview = 2131296352;
        public static int call_floating_preview_snapshot = 2131296353;
        public static int call_floating_video_renderer = 2131296354;
        public static int call_title = 2131296355;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class layout {
        private layout() {
        }

        public static int call_floating_view = 2131492895;
        public static int notification_call_actions = 2131492908;
    }

    public static final class raw {
        private raw() {
        }

        public static int garteto_call_incoming = 2131689473;
    }

    public static final class string {
        private string() {
        }

        /**
         * Read by SelfManagedTelecomManager.ensureRegistered and used as the label of the
         * self-managed phone account it registers with telecom.
         */
        public static int app_name = 2131755049;
        /**
         * These fields hold only the IDs of the string resources; the configuration text itself is
         * resolved at runtime from the packaged resources, so changing an ID here does not change
         * the text.
         */
        public static int gcm_defaultSenderId = 2131755101;
        public static int google_api_key = 2131755105;
        public static int google_app_id = 2131755106;
        public static int google_crash_reporting_api_key = 2131755107;
        public static int google_storage_bucket = 2131755108;
        public static int project_id = 2131755116;
    }

    public static final class style {
        private style() {
        }

        /**
         * Style entries are theme IDs, passed wherever an API expects a style resource rather than
         * a string or drawable.
         */
        public static int LaunchTheme = 2131820716;
        public static int NativeCameraTheme = 2131820717;
        public static int NormalTheme = 2131820718;
    }
}
