package com.zennobex.madmaks;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int CameraView=0x7f050001;
        public static final int Cancel=0x7f050003;
        public static final int Capture=0x7f050002;
        public static final int ImageListView=0x7f050004;
        public static final int input_edit=0x7f050005;
        public static final int input_title=0x7f050000;
    }
    public static final class layout {
        public static final int alert_dialog=0x7f030000;
        public static final int camera_dialog=0x7f030001;
        public static final int imagelist_dialog=0x7f030002;
        public static final int input_dialog=0x7f030003;
        public static final int passwd_dialog=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
