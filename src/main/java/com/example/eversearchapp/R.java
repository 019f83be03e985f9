package com.example.eversearchapp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165271;
        private drawable() {}
    }
    
    public static final class id {
        public static int loadingMessage   = 2131230901; // 내부 코드 @+id/loadingMessage
        public static int loadingProgressBar = 2131230902; // 내부 코드 @+id/loadingProgressBar
        public static int logoImageView    = 2131230903; // 내부 코드 @+id/logoImageView
        public static int lottieAnimationView = 2131230904; // 내부 코드 @+id/lottieAnimationView
        public static int networkErrorMessage = 2131230912; // 내부 코드 @+id/networkErrorMessage
        public static int networkMessage     = 2131230913; // 내부 코드 @+id/networkMessage
        public static int retryButton        = 2131230943; // 내부 코드 @+id/retryButton
        public static int swipeRefresh       = 2131230996; // 내부 코드 @+id/swipeRefresh
        public static int webView            = 2131231037; // 내부 코드 @+id/webView

        private id() {}
    }

    public static final class layout {
        public static int activity_main   = 2131427356; // 내부 코드 @layout/activity_main
        public static int activity_splash = 2131427357; // 내부 코드 @layout/activity_splash

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher        = 2131492864; // 내부 코드 @mipmap/ic_launcher
        public static int ic_launcher_foreground = 2131492865; // 내부 코드 @mipmap/ic_launcher_foreground
        public static int ic_launcher_round    = 2131492866; // 내부 코드 @mipmap/ic_launcher_round
        public static int logo               = 2131492867; // 내부 코드 @mipmap/logo

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428; // 내부 코드 @string/app_name
        private string() {}
    }
}
