package com.galvedex.easyivrmanagerlite;

public final class R {

    public static final class bool {
        public static int ga_autoActivityTracking = 2130968581;
        public static int ga_reportUncaughtExceptions = 2130968582;

        private bool() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034215;

        private color() {
        }
    }

    public static final class drawable {
        public static int gcmeasyvoicemail = 2131165292;
        public static int ic_launcher = 2131165295;
        public static int message = 2131165296;
        public static int timer1 = 2131165310;
        public static int upload = 2131165313;
        public static int user = 2131165314;
        public static int voicemail = 2131165315;

        private drawable() {
        }
    }

    public static final class id {
        public static int adView = 2131230778;
        public static int button1 = 2131230794;
        public static int button2 = 2131230795;
        public static int editText1 = 2131230811;
        public static int editText2 = 2131230812;
        public static int mainListView = 2131230835;
        public static int relativeLayout = 2131230851;
        public static int relativeLayout_allowskydrive = 2131230852;
        public static int relativeLayout_allowskydriveGreeting = 2131230853;
        public static int relativeLayout_allowskydriveMSG = 2131230854;
        public static int relativeLayout_listview = 2131230855;
        public static int relativeLayout_recordtime = 2131230856;
        public static int relativeLayout_ringtime = 2131230857;
        public static int scroll = 2131230861;
        public static int skydrivetext = 2131230880;
        public static int skydrivetextGreeting = 2131230881;
        public static int skydrivetextMSG = 2131230882;
        public static int skydrivetoggle = 2131230883;
        public static int skydrivetoggleGreeting = 2131230884;
        public static int skydrivetoggleMSG = 2131230885;
        public static int skydriveview111 = 2131230886;
        public static int skydriveview111Greeting = 2131230887;
        public static int skydriveview111MSG = 2131230888;
        public static int textView1 = 2131230916;
        public static int textView2 = 2131230917;
        public static int view6 = 2131230928;
        public static int view66 = 2131230929;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_easy_ivr = 2131427356;
        public static int activity_license_check = 2131427357;

        private layout() {
        }
    }

    public static final class raw {
        public static int greeting = 2131492865;
        public static int welcome = 2131492866;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int default_web_client_id = 2131558448;
        public static int easyvoicemail_welcome_popup_negativebutton = 2131558449;
        public static int easyvoicemail_welcome_popup_positivebutton = 2131558450;
        public static int facebook_app_id = 2131558451;
        public static int facebook_client_token = 2131558452;
        public static int fb_app_id = 2131558456;
        public static int fb_login_protocol_scheme = 2131558457;
        public static int firebase_database_url = 2131558458;
        public static int ga_trackingId = 2131558459;
        public static int gcm_defaultSenderId = 2131558460;
        public static int google_api_key = 2131558461;
        public static int google_app_id = 2131558462;
        public static int google_crash_reporting_api_key = 2131558463;
        public static int google_storage_bucket = 2131558464;
        public static int hello_world = 2131558465;
        public static int project_id = 2131558479;
        public static int title_activity_license_check = 2131558489;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131623941;
        public static int AppTheme = 2131623942;
        public static int AppTheme_Invisible = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }

    private R() {
    }
}
