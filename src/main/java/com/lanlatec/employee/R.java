package com.lanlatec.employee;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int web = 0x7f0801d5;
        public static int toolbar = 0x7f0801ba;
        public static int custom_url = 0x7f080080;
        public static int action_setup = 0x7f080041;
        public static int action_checklists = 0x7f080037;
        public static int action_sms = 0x7f080042;
        public static int tab_today = 0x7f080196;
        public static int tab_alerts = 0x7f080193;
        public static int tab_talk = 0x7f080195;
        public static int tab_myday = 0x7f080194;
        public static int call_title = 0x7f080062;
        public static int call_subtitle = 0x7f080061;
        public static int btn_save = 0x7f08005e;
        public static int btn_cloud = 0x7f08005c;
        public static int btn_decline = 0x7f08005d;
        public static int progress = 0x7f08014a;
        public static int btn_answer = 0x7f08005b;
        public static int btn_send = 0x7f08005f;
        public static int sms_body = 0x7f080176;
        public static int sms_status = 0x7f080178;
        public static int sms_owner = 0x7f080177;
        public static int tabs = 0x7f080197;
    }

    public static final class layout {
        private layout() {}
        public static int activity_incoming_call = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_send_text = 0x7f0b001e;
        public static int activity_setup = 0x7f0b001f;
    }

    public static final class string {
        private string() {}
        public static int answer_call = 0x7f10001c;
        public static int custom_hint = 0x7f100031;
        public static int setup_copy = 0x7f1000b1;
        public static int send_text = 0x7f1000b0;
        public static int sms_sending = 0x7f1000bf;
        public static int decline_call = 0x7f100032;
        public static int sms_copy = 0x7f1000b9;
        public static int sms_review = 0x7f1000be;
        public static int checklists = 0x7f10002f;
        public static int use_cloud = 0x7f1000c6;
        public static int app_name = 0x7f10001d;
        public static int sms_body_hint = 0x7f1000b4;
        public static int open_floor = 0x7f1000a6;
        public static int hang_up = 0x7f100038;
        public static int on_call_subtitle = 0x7f1000a4;
        public static int sms_need_body = 0x7f1000bc;
        public static int sms_parent = 0x7f1000bd;
        public static int tab_talk = 0x7f1000c4;
        public static int sms_cancel = 0x7f1000b5;
        public static int kennel_url = 0x7f10003e;
        public static int incoming_call_from = 0x7f10003b;
        public static int lan_hint = 0x7f10003f;
        public static int sms_confirm_body = 0x7f1000b6;
        public static int sms_message = 0x7f1000bb;
        public static int sms_failed = 0x7f1000ba;
        public static int tab_today = 0x7f1000c5;
        public static int on_call_title = 0x7f1000a5;
        public static int sms_confirm_send = 0x7f1000b7;
        public static int sms_sent = 0x7f1000c0;
        public static int tab_myday = 0x7f1000c3;
        public static int sms_confirm_title = 0x7f1000b8;
        public static int tab_alerts = 0x7f1000c2;
        public static int incoming_call_title = 0x7f10003c;
    }

    public static final class style {
        private style() {}
        public static int Theme_LanlaTec = 0x7f110274;
    }

    public static final class menu {
        private menu() {}
        public static int main = 0x7f0d0000;
        public static int tabs = 0x7f0d0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_runs = 0x7f07009c;
        public static int ic_alerts = 0x7f070086;
        public static int ic_pets = 0x7f07009b;
        public static int ic_incidents = 0x7f070092;
        public static int ic_behavior = 0x7f070088;
        public static int ic_chat = 0x7f07008f;
        public static int ic_tasks = 0x7f07009f;
        public static int ic_shift = 0x7f07009e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class color {
        private color() {}
        public static int cream = 0x7f05002f;
        public static int paper_warm = 0x7f0502f3;
        public static int nav_color = 0x7f0502ef;
        public static int ink = 0x7f050060;
        public static int orange = 0x7f0502f2;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130001;
        public static int file_paths = 0x7f130000;
    }
}
