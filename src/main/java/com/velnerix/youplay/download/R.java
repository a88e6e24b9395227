package com.velnerix.youplay.download;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080010;
        public static final int activity_vertical_margin=0x7f08004a;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020126;
    }
    public static final class id {
        public static final int action_settings=0x7f0e0281;
    }
    public static final class layout {
        public static final int activity_main=0x7f030023;
    }
    public static final class menu {
        public static final int main=0x7f0f0000;
    }
    public static final class string {
        public static final int action_settings=0x7f0601e2;
        public static final int app_name=0x7f0601a7;
        public static final int hello_world=0x7f0601e6;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f09000b;
        public static final int AppTheme=0x7f09000c;
    }
}
