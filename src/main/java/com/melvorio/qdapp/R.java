package com.melvorio.qdapp;

public final class R {
    private R() {}
    public static final class bool {
        private bool() {}
        public static int allow_cleartext = 0x7f040002;
    }
    public static final class color {
        private color() {}
        public static int particle_link = 0x7f050047;
        public static int brand_primary = 0x7f050024;
        public static int brand_blue_grey = 0x7f050022;
        public static int brand_green = 0x7f050023;
        public static int black = 0x7f050021;
        public static int white = 0x7f05005e;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070066;
        public static int btn_primary = 0x7f070056;
        public static int edit_bg = 0x7f07005e;
        public static int ks = 0x7f070069;
        public static int pdd = 0x7f070078;
        public static int tb = 0x7f07007b;
        public static int mt = 0x7f07006a;
        public static int dy = 0x7f07005c;
        public static int bdsk = 0x7f070051;
        public static int baidu = 0x7f070050;
        public static int gpthb = 0x7f07005f;
        public static int clipclaps = 0x7f07005b;
        public static int aiduan = 0x7f07004f;
        public static int swagbucks = 0x7f07007a;
        public static int dz = 0x7f07005d;
        public static int tiktok = 0x7f07007d;
        public static int inboxdollars = 0x7f070067;
        public static int jd = 0x7f070068;
        public static int zfb = 0x7f070084;
        public static int wx = 0x7f070082;
        public static int ptgg = 0x7f070079;
        public static int ye = 0x7f070083;
        public static int tz = 0x7f070080;
        public static int usdt = 0x7f070081;
      }

    public static final class id {
        private id() {}
        public static int btnLogin = 0x7f080041;
        public static int checkRememberPassword = 0x7f080045;
        public static int imageCaptcha = 0x7f080061;
        public static int inputCaptcha = 0x7f080063;
        public static int inputUsername = 0x7f080066;
        public static int linkGotoRegister = 0x7f08006b;
        public static int inputConfirm = 0x7f080064;
        public static int inputPassword = 0x7f080065;
        public static int linkGotoLogin = 0x7f08006a;
        public static int btnRegister = 0x7f080042;

    }
    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0b001c;
        public static int activity_register = 0x7f0b001d;

    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
    public static final class style {
        private style() {}
        public static int Theme_QDApp = 0x7f0e010a;
    }
}
