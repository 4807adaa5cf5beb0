package com.example.gbemu;

public final class R {
    private R() {
    }

    public static final class color {
        public static int royal_gold = 0x7f0502fe;
        public static int royal_gold_light = 0x7f0502ff;
        public static int velvet_purple = 0x7f05030e;
        public static int accent_purple = 0x7f05001c;
        public static int accent_blue = 0x7f050019;
        public static int midnight_blue = 0x7f0502ba;
        public static int bg_dark = 0x7f050023;
        public static int text_primary = 0x7f05030a;
        public static int text_secondary = 0x7f05030b;
        public static int charcoal = 0x7f050032;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_background = 0x7f070079;
        public static int screen_frame = 0x7f0700e8;
        public static int shoulder_button = 0x7f0700e9;
        public static int control_button = 0x7f070086;
        public static int brand_header_clean = 0x7f07007c;
        public static int start_select_button = 0x7f0700eb;
        public static int status_card = 0x7f0700ec;
        public static int action_button = 0x7f070077;
        public static int royal_background = 0x7f0700e7;
        public static int version_badge = 0x7f0700f0;
        public static int button_primary = 0x7f070085;
        public static int shoulder_button_static = 0x7f0700ea;
        public static int action_button_v09 = 0x7f070078;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int volumeSeek = 0x7f0801eb;
        public static int diagnoseButton = 0x7f08008b;
        public static int xButton = 0x7f0801f1;
        public static int coverTitle = 0x7f08007b;
        public static int frameStepButton = 0x7f0800ba;
        public static int secondStepButton = 0x7f080186;
        public static int bButton = 0x7f080052;
        public static int lButton = 0x7f0800e8;
        public static int startButton = 0x7f0801a2;
        public static int fullscreenAButton = 0x7f0800bb;
        public static int coverMeta = 0x7f080079;
        public static int fullscreenLButton = 0x7f0800c0;
        public static int fullscreenDpadView = 0x7f0800be;
        public static int copyLogButton = 0x7f080073;
        public static int runPauseButton = 0x7f08016f;
        public static int aButton = 0x7f08000e;
        public static int volumeLabel = 0x7f0801ea;
        public static int runtimeStatus = 0x7f080170;
        public static int rButton = 0x7f080162;
        public static int selectButton = 0x7f080187;
        public static int fullscreenScreen = 0x7f0800c4;
        public static int headerRow = 0x7f0800d2;
        public static int coverCard = 0x7f080077;
        public static int coverSource = 0x7f08007a;
        public static int fullscreenOverlay = 0x7f0800c1;
        public static int dpadView = 0x7f080093;
        public static int fullscreenBButton = 0x7f0800bc;
        public static int fullscreenExitButton = 0x7f0800bf;
        public static int gamepadStatus = 0x7f0800ca;
        public static int coverImage = 0x7f080078;
        public static int openRomButton = 0x7f080140;
        public static int screenContainer = 0x7f080176;
        public static int statusText = 0x7f0801a8;
        public static int mainScroll = 0x7f0800f4;
        public static int fullscreenStartButton = 0x7f0800c6;
        public static int fullscreenSelectButton = 0x7f0800c5;
        public static int screen = 0x7f080175;
        public static int fullscreenRButton = 0x7f0800c3;
        public static int fullscreenXButton = 0x7f0800c7;
        public static int fullscreenYButton = 0x7f0800c8;
        public static int fullscreenPauseButton = 0x7f0800c2;
        public static int yButton = 0x7f0801f2;
        public static int infoButton = 0x7f0800e1;
        public static int muteButton = 0x7f08012f;
        public static int copyrightText = 0x7f080074;
        public static int resetButton = 0x7f080167;
        public static int fullscreenButton = 0x7f0800bd;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_GBEmu = 0x7f100227;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {
        }
    }
}
