package com.solvolio.headunit;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int screen = 2131034877;
        public static int panel = 2131034866;
        public static int accent = 2131034137;
        public static int ink = 2131034208;
        public static int muted = 2131034863;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2131165336;
        public static int ic_launcher = 2131165328;
    }

    public static final class id {
        private id() {}
        public static int onceButton = 2131231017;
        public static int pairButton = 2131231035;
        public static int surface = 2131231124;
        public static int drivingSwitch = 2131230868;
        public static int passwordInput = 2131231041;
        public static int exitButton = 2131230883;
        public static int alwaysButton = 2131230792;
        public static int ssidInput = 2131231111;
        public static int ignoreButton = 2131230920;
        public static int usbFallbackSwitch = 2131231186;
        public static int updateStatus = 2131231183;
        public static int updateTitle = 2131231184;
        public static int masterSwitch = 2131230944;
        public static int diagnosticsText = 2131230853;
        public static int updatePercent = 2131231181;
        public static int usbButton = 2131231185;
        public static int prompt = 2131231054;
        public static int updateDetails = 2131231179;
        public static int updateAction = 2131231178;
        public static int deviceList = 2131230852;
        public static int statusText = 2131231119;
        public static int saveHotspot = 2131231066;
        public static int checkUpdateButton = 2131230818;
        public static int updateLater = 2131231180;
        public static int permissionList = 2131231047;
        public static int updateProgress = 2131231182;
        public static int diagnosticsToggle = 2131230854;
    }

    public static final class layout {
        private layout() {}
        public static int activity_projection = 2131427357;
        public static int activity_trust = 2131427358;
        public static int activity_main = 2131427356;
        public static int activity_update = 2131427359;
    }

    public static final class string {
        private string() {}
        public static int status_listening = 2131624130;
        public static int permission_runtime = 2131624115;
        public static int open_once = 2131624104;
        public static int hotspot_saved = 2131623998;
        public static int saved_hotspot_help = 2131624121;
        public static int enable_bluetooth_aa = 2131623989;
        public static int unknown_phone = 2131624133;
        public static int projection_waiting = 2131624117;
        public static int notification_title = 2131624103;
        public static int app_name = 2131623966;
        public static int update_from_to = 2131624139;
        public static int permissions = 2131624116;
        public static int password_hint = 2131624107;
        public static int diagnostics = 2131623987;
        public static int always_open_action = 2131623964;
        public static int update_progress_of = 2131624143;
        public static int driving_restrictions = 2131623988;
        public static int exit_projection = 2131623992;
        public static int saved_devices = 2131624119;
        public static int usb_fallback = 2131624146;
        public static int update_meta = 2131624142;
        public static int trust_prompt = 2131624132;
        public static int ssid_hint = 2131624128;
        public static int status_off = 2131624131;
        public static int connect_usb = 2131623986;
        public static int pair_phone = 2131624106;
        public static int save_hotspot = 2131624118;
        public static int update_ready = 2131624144;
        public static int update_failed = 2131624138;
        public static int update_available = 2131624135;
        public static int update_download = 2131624136;
        public static int update_retry = 2131624145;
        public static int update_install = 2131624140;
        public static int update_later = 2131624141;
        public static int always_open = 2131623963;
        public static int saved_hotspot = 2131624120;
        public static int update_downloading = 2131624137;
        public static int update_allow_install = 2131624134;
        public static int open_projection = 2131624105;
        public static int ignore = 2131624000;
        public static int permission_battery = 2131624113;
        public static int permission_overlay = 2131624114;
        public static int check_updates = 2131623984;
        public static int grant = 2131623996;
        public static int no_devices = 2131624102;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolvoLio_Trust = 2131690103;
        public static int CarButton_Secondary = 2131689760;
        public static int CarButton = 2131689759;
        public static int Theme_SolvoLio = 2131690102;
    }

    public static final class xml {
        private xml() {}
        public static int usb_device_filter = 2131820545;
        public static int file_paths = 2131820544;
    }
}
