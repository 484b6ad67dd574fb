package net.lantavik.android.preference;

public final class R {

    public static final class layout {
        public static final int slider_preference_dialog = 2131558575;

        private layout() {
        }
    }

    public static final class id {
        public static final int slider_preference_layout = 2131362429;
        public static final int slider_preference_seekbar = 2131362430;

        private id() {
        }
    }

    public static final class styleable {
        public static final int SliderPreference_android_summary = 0;
        public static final int[] SliderPreference = {16843241};

        private styleable() {
        }
    }

    private R() {
    }
}
