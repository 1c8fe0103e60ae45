package com.zendelio.bluetooth.dun;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int title_height=0x7f040000;
        public static final int title_marginTop=0x7f040001;
        public static final int title_TotalHeight=0x7f040002;
        public static final int title_TextSize=0x7f040003;
        public static final int title_TextPaddingLeft=0x7f040004;
        public static final int normal_TextSize=0x7f040005;
        public static final int normal_TextDistance=0x7f040006;
        public static final int normal_TextPadding_Horizontal=0x7f040007;
        public static final int normal_Button_PaddingTop=0x7f040008;
        public static final int normal_Button_PaddingBottom=0x7f040009;
        public static final int normal_Button_PaddingLeft=0x7f04000a;
        public static final int normal_Button_PaddingRight=0x7f04000b;
        public static final int normal_Charge_ButtonWidth=0x7f04000c;
        public static final int smile_size=0x7f04000d;
        public static final int disntance_of_button=0x7f04000e;
    }
    public static final class drawable {
        public static final int back_gradiend=0x7f020000;
        public static final int btn1x1=0x7f020001;
        public static final int btn_check=0x7f020002;
        public static final int btn_check_label_background=0x7f020003;
        public static final int btn_check_off=0x7f020004;
        public static final int btn_check_off_disable=0x7f020005;
        public static final int btn_check_off_disable_focused=0x7f020006;
        public static final int btn_check_off_pressed=0x7f020007;
        public static final int btn_check_off_selected=0x7f020008;
        public static final int btn_check_on=0x7f020009;
        public static final int btn_check_on_disable=0x7f02000a;
        public static final int btn_check_on_disable_focused=0x7f02000b;
        public static final int btn_check_on_pressed=0x7f02000c;
        public static final int btn_check_on_selected=0x7f02000d;
        public static final int btn_default=0x7f02000e;
        public static final int btn_default_normal=0x7f02000f;
        public static final int btn_default_normal_disable=0x7f020010;
        public static final int btn_default_normal_disable_focused=0x7f020011;
        public static final int btn_default_pressed=0x7f020012;
        public static final int btn_default_selected=0x7f020013;
        public static final int btn_normal=0x7f020014;
        public static final int gbook=0x7f020015;
        public static final int ic_dialog_info=0x7f020016;
        public static final int icon=0x7f020017;
        public static final int icon1ok=0x7f020018;
        public static final int service_icon=0x7f020019;
        public static final int toast_frame=0x7f02001a;
        public static final int white=0x7f02001b;
        public static final int blue_start=0x7f02001c;
        public static final int blue_end=0x7f02001d;
    }
    public static final class id {
        public static final int backgroundicon=0x7f070000;
        public static final int backgroundtext=0x7f070001;
        public static final int main=0x7f070002;
        public static final int notice_layout=0x7f070003;
        public static final int never_checkbox=0x7f070004;
        public static final int notice_Yes=0x7f070005;
        public static final int notice_No=0x7f070006;
        public static final int prepare_layout=0x7f070007;
        public static final int prepare_state_textview=0x7f070008;
        public static final int prepare_start_button=0x7f070009;
        public static final int prepare_url_button=0x7f07000a;
        public static final int wait_layout=0x7f07000b;
        public static final int wait_textview=0x7f07000c;
        public static final int connecting_layout=0x7f07000d;
        public static final int connecting_textview=0x7f07000e;
        public static final int connecting_logo=0x7f07000f;
        public static final int connecting_datametertextview=0x7f070010;
        public static final int toast_layout_root=0x7f070011;
        public static final int toast_layout_root2=0x7f070012;
        public static final int image=0x7f070013;
        public static final int text=0x7f070014;
        public static final int text2=0x7f070015;
    }
    public static final class layout {
        public static final int backgroundlayout=0x7f030000;
        public static final int main=0x7f030001;
        public static final int window=0x7f030002;
    }
    public static final class string {
        public static final int gbook=0x7f050000;
        public static final int startforegroundtitle=0x7f050001;
        public static final int startforegrounddetails=0x7f050002;
        public static final int IP_baidu=0x7f050003;
        public static final int app_name=0x7f050004;
        public static final int notice_title=0x7f050005;
        public static final int notice_body=0x7f050006;
        public static final int notice_never=0x7f050007;
        public static final int notice_Yes=0x7f050008;
        public static final int notice_No=0x7f050009;
        public static final int prepare_tilte=0x7f05000a;
        public static final int prepare_start_button=0x7f05000b;
        public static final int prepare_url_button=0x7f05000c;
        public static final int prepare_welcome=0x7f05000d;
        public static final int prepare_BT_error=0x7f05000e;
        public static final int prepare_Internet_error=0x7f05000f;
        public static final int wait_confirm=0x7f050010;
        public static final int wait_wait=0x7f050011;
        public static final int connecting_text=0x7f050012;
        public static final int BT_error_title=0x7f050013;
        public static final int BT_error_body=0x7f050014;
        public static final int Internet_error_title=0x7f050015;
        public static final int Internet_error_body=0x7f050016;
        public static final int connection_back=0x7f050017;
        public static final int connection_back_confirm=0x7f050018;
        public static final int connection_back_cancel=0x7f050019;
        public static final int connection_data_meter=0x7f05001a;
    }
    public static final class style {
        public static final int DunButton=0x7f060000;
    }
}
