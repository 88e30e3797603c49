package com.pelrevex.plugin.besall;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_notification = 2131165375;

        private drawable() {
        }
    }

    public static final class string {
        public static int ota_error_choose_side = 2131624275;
        public static int ota_error_config_before_start = 2131624276;
        public static int ota_error_config_begin_start = 2131624277;
        public static int ota_error_get_user_timeout = 2131624278;
        public static int ota_error_get_version_timeout = 2131624279;
        public static int ota_error_percent_crc = 2131624280;
        public static int ota_error_set_user = 2131624281;
        public static int ota_error_whole_crc = 2131624282;
        public static int ota_error_whole_image = 2131624283;

        private string() {
        }
    }
}
