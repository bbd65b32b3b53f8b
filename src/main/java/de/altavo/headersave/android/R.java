package de.altavo.headersave.android;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int img_default=0x7f020001;
        public static final int img_digger=0x7f020002;
    }
    public static final class id {
        public static final int action_help=0x7f080004;
        public static final int action_stop=0x7f080003;
        public static final int localfile=0x7f080002;
        public static final int preview=0x7f080001;
        public static final int programList=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int image_info=0x7f030001;
    }
    public static final class menu {
        public static final int actions=0x7f070000;
    }
    public static final class string {
        public static final int action_help=0x7f050004;
        public static final int action_search=0x7f050002;
        public static final int action_settings=0x7f050001;
        public static final int action_stop=0x7f050003;
        public static final int app_name=0x7f050000;
        public static final int help_text=0x7f050005;
        public static final int mgs_sdcard_folder_empty=0x7f050006;
        public static final int preview_icon=0x7f050007;
    }
}
