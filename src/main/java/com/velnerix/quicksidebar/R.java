package com.velnerix.quicksidebar;

public final class R {

    public static final class array {
        public static final int quickSideBarLetters = 2131427341;
    }

    public static final class attr {
        public static final int sidebarBackgroundColor = 2130772245;
        public static final int sidebarItemHeight = 2130772249;
        public static final int sidebarTextColor = 2130772244;
        public static final int sidebarTextColorChoose = 2130772246;
        public static final int sidebarTextSize = 2130772247;
        public static final int sidebarTextSizeChoose = 2130772248;
    }

    public static final class dimen {
        public static final int height_quicksidebaritem = 2131230816;
        public static final int textSize_quicksidebar = 2131230841;
        public static final int textSize_quicksidebar_choose = 2131230842;
    }

    public static final class styleable {
        public static final int[] QuickSideBarView = {2130772244, 2130772245, 2130772246, 2130772247, 2130772248, 2130772249};
        public static final int QuickSideBarView_sidebarBackgroundColor = 1;
        public static final int QuickSideBarView_sidebarItemHeight = 5;
        public static final int QuickSideBarView_sidebarTextColor = 0;
        public static final int QuickSideBarView_sidebarTextColorChoose = 2;
        public static final int QuickSideBarView_sidebarTextSize = 3;
        public static final int QuickSideBarView_sidebarTextSizeChoose = 4;
    }
}
