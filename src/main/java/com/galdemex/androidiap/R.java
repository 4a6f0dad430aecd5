package com.galdemex.androidiap;

public final class R {
    private R() {
    }

    public final static class id {
        private id() {
        }

        public final static int kaleiap_web;
        public final static int kaleiap_web_loading;

        static {
            kaleiap_web = 2131230982;
            kaleiap_web_loading = 2131230983;
        }
    }

    public final static class layout {
        private layout() {
        }

        public final static int iap_web;

        static {
            iap_web = 2131427376;
        }
    }
}
