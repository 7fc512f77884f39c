package com.calvonia.infoapp.m.library;

public final class R {
    public static final class style {
        public static final int infoapp_theme=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_short_name=0x7f050001;
        public static final int app_root_url=0x7f050002;
        public static final int gcm_sender_id=0x7f050003;
        public static final int gcm_app_id=0x7f050004;
        public static final int connection_error_message=0x7f050005;
    }
    public static final class raw {
        public static final int notification=0x7f040000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class integer {
        public static final int app_cache_size_mb=0x7f060000;
    }
    public static final class id {
        public static final int content=0x7f080000;
        public static final int error=0x7f080001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int img_connection_error=0x7f020001;
    }
}
