package com.norrelin.deacode;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int arcodesdk_button_fontsize=0x7f050002;
        public static final int arcodesdk_overlay_layout_padding=0x7f050003;
        public static final int arcodesdk_overlay_subview_text_fontsize=0x7f050004;
        public static final int arcodesdk_overlay_subview_text_fontsize_title=0x7f050005;
    }
    public static final class drawable {
        public static final int arcodesdk_circle=0x7f020000;
        public static final int arcodesdk_circle_big=0x7f020001;
        public static final int arcodesdk_circle_selectable=0x7f020002;
        public static final int arcodesdk_disambiguation_btn_download_background=0x7f020003;
        public static final int arcodesdk_disambiguation_btn_launch_background=0x7f020004;
        public static final int arcodesdk_disambiguation_btn_update_background=0x7f020005;
        public static final int arcodesdk_img_button_bg=0x7f020006;
        public static final int arcodesdk_img_scanner_fail=0x7f020007;
        public static final int arcodesdk_img_scanner_help=0x7f020008;
        public static final int arcodesdk_img_scanner_success=0x7f020009;
        public static final int btn_delete_active_res=0x7f02000a;
        public static final int btn_delete_inactive_res=0x7f02000b;
        public static final int btn_delete_stateful=0x7f02000c;
        public static final int btn_download_active_res=0x7f02000d;
        public static final int btn_download_inactive_res=0x7f02000e;
        public static final int btn_download_stateful=0x7f02000f;
        public static final int btn_editdone_stateful=0x7f020010;
        public static final int btn_information_privacy_res=0x7f020011;
        public static final int btn_navbar_left_back_res=0x7f020012;
        public static final int btn_navbar_left_back_selected_res=0x7f020013;
        public static final int btn_navbar_left_back_stateful=0x7f020014;
        public static final int btn_navbar_left_info_res=0x7f020015;
        public static final int btn_navbar_left_info_selected_res=0x7f020016;
        public static final int btn_navbar_left_info_stateful=0x7f020017;
        public static final int btn_navbar_right_cancel_res=0x7f020018;
        public static final int btn_navbar_right_done_res=0x7f020019;
        public static final int btn_navbar_right_edit_res=0x7f02001a;
        public static final int btn_navbar_right_help_res=0x7f02001b;
        public static final int btn_navbar_right_help_selected_res=0x7f02001c;
        public static final int btn_navbar_right_help_stateful=0x7f02001d;
        public static final int btn_navbar_right_share_res=0x7f02001e;
        public static final int btn_navbar_right_share_selected_res=0x7f02001f;
        public static final int btn_navbar_right_share_stateful=0x7f020020;
        public static final int btn_navbar_title_collection_res=0x7f020021;
        public static final int btn_navbar_title_details_res=0x7f020022;
        public static final int btn_navbar_title_downloads_res=0x7f020023;
        public static final int btn_navbar_title_information_res=0x7f020024;
        public static final int btn_safari_back_normal_res=0x7f020025;
        public static final int btn_safari_forward_normal_res=0x7f020026;
        public static final int btn_safari_normal_res=0x7f020027;
        public static final int btn_tabbar_collection_res=0x7f020028;
        public static final int btn_tabbar_downloads_res=0x7f020029;
        public static final int btn_tabbar_scan_normal_res=0x7f02002a;
        public static final int btn_tabbar_scan_selected_res=0x7f02002b;
        public static final int btn_tabbar_scan_stateful=0x7f02002c;
        public static final int delete_confirm_bg=0x7f02002d;
        public static final int deletor=0x7f02002e;
        public static final int deletor_compound=0x7f02002f;
        public static final int divider=0x7f020030;
        public static final int form_bg=0x7f020031;
        public static final int ic_launcher=0x7f020032;
        public static final int img_arrow_white_res=0x7f020033;
        public static final int img_information_logo_res=0x7f020034;
        public static final int img_information_logos_res=0x7f020035;
        public static final int img_listview_arrow_res=0x7f020036;
        public static final int img_navbar_bg_res=0x7f020037;
        public static final int img_navbar_logo_res=0x7f020038;
        public static final int img_placeholder_big_res=0x7f020039;
        public static final int img_placeholder_small_res=0x7f02003a;
        public static final int img_row_bg_stateful=0x7f02003b;
        public static final int img_scanner_logo_res=0x7f02003c;
        public static final int img_tabbar_bg_res=0x7f02003d;
        public static final int meno_tondo=0x7f02003e;
    }
    public static final class id {
        public static final int action_settings=0x7f06004c;
        public static final int arcodesdk_amb_camp_author=0x7f06002b;
        public static final int arcodesdk_amb_camp_button=0x7f06002c;
        public static final int arcodesdk_amb_camp_marker=0x7f06002d;
        public static final int arcodesdk_amb_camp_title=0x7f06002a;
        public static final int arcodesdk_central_fragment=0x7f060017;
        public static final int arcodesdk_dialog_webview=0x7f06001f;
        public static final int arcodesdk_disambiguation_outer=0x7f060027;
        public static final int arcodesdk_disambiguation_page_indicator=0x7f060029;
        public static final int arcodesdk_disambiguation_view_pager=0x7f060028;
        public static final int arcodesdk_gallery_close=0x7f060000;
        public static final int arcodesdk_gallery_next=0x7f060001;
        public static final int arcodesdk_gallery_prev=0x7f060002;
        public static final int arcodesdk_gallery_relative_layout=0x7f060025;
        public static final int arcodesdk_video_player=0x7f060024;
        public static final int arcodesdk_video_player_container=0x7f060023;
        public static final int arcodesdk_web_button_back=0x7f060020;
        public static final int arcodesdk_web_button_external=0x7f060022;
        public static final int arcodesdk_web_button_forward=0x7f060021;
        public static final int arrow_right=0x7f060035;
        public static final int btn_campaign_back=0x7f060037;
        public static final int btn_collection=0x7f06001c;
        public static final int btn_downloads=0x7f06001e;
        public static final int btn_downloads_back=0x7f060042;
        public static final int btn_downloads_edit=0x7f060049;
        public static final int btn_help_back=0x7f060006;
        public static final int btn_info=0x7f06001a;
        public static final int btn_info_back=0x7f060009;
        public static final int btn_info_help=0x7f06000a;
        public static final int btn_privacy=0x7f060011;
        public static final int btn_privacy_back=0x7f060013;
        public static final int btn_scan=0x7f06001d;
        public static final int btn_share=0x7f06001b;
        public static final int camp_footer=0x7f060038;
        public static final int camp_header=0x7f060036;
        public static final int campaign_banner=0x7f06003a;
        public static final int campaign_delete=0x7f06003f;
        public static final int campaign_description=0x7f06003c;
        public static final int campaign_download=0x7f06003e;
        public static final int campaign_size=0x7f06003d;
        public static final int campaign_title=0x7f06003b;
        public static final int collection_footer=0x7f060043;
        public static final int collection_frame=0x7f060004;
        public static final int collection_header=0x7f060041;
        public static final int collection_listview=0x7f060044;
        public static final int container=0x7f060016;
        public static final int downloads_footer=0x7f06004a;
        public static final int downloads_fragment_layout=0x7f060040;
        public static final int downloads_frame=0x7f060003;
        public static final int downloads_header=0x7f060048;
        public static final int downloads_listview=0x7f06004b;
        public static final int element_delete_confirm=0x7f060046;
        public static final int element_image=0x7f060033;
        public static final int element_image_container=0x7f060047;
        public static final int element_minus=0x7f060045;
        public static final int element_progress=0x7f060032;
        public static final int element_text=0x7f060034;
        public static final int help_footer=0x7f060007;
        public static final int help_header=0x7f060005;
        public static final int imageView1=0x7f06002e;
        public static final int info_copyrightline=0x7f06000d;
        public static final int info_creditsline=0x7f06000f;
        public static final int info_footer=0x7f06000b;
        public static final int info_header=0x7f060008;
        public static final int info_infologos=0x7f060010;
        public static final int info_logo=0x7f06000c;
        public static final int info_versionline=0x7f06000e;
        public static final int main_footer=0x7f060018;
        public static final int main_header=0x7f060019;
        public static final int overlay_layout_id=0x7f060026;
        public static final int overlay_subview_download_cancel_id=0x7f060031;
        public static final int overlay_subview_progress_id=0x7f060030;
        public static final int overlay_subview_progress_layout_id=0x7f06002f;
        public static final int priv_footer=0x7f060014;
        public static final int priv_header=0x7f060012;
        public static final int privacy_webview=0x7f060015;
        public static final int scrollView=0x7f060039;
    }
    public static final class layout {
        public static final int activity_ardownloads=0x7f030000;
        public static final int activity_collection=0x7f030001;
        public static final int activity_help=0x7f030002;
        public static final int activity_info=0x7f030003;
        public static final int activity_main=0x7f030004;
        public static final int activity_privacy=0x7f030005;
        public static final int arcodesdk_activity=0x7f030006;
        public static final int arcodesdk_activity_arweb=0x7f030007;
        public static final int arcodesdk_activity_video_player=0x7f030008;
        public static final int arcodesdk_gallery_layout=0x7f030009;
        public static final int arcodesdk_overlay_layout=0x7f03000a;
        public static final int arcodesdk_overlay_subview_disambiguation=0x7f03000b;
        public static final int arcodesdk_overlay_subview_disambiguation_page=0x7f03000c;
        public static final int arcodesdk_overlay_subview_found=0x7f03000d;
        public static final int arcodesdk_overlay_subview_layout=0x7f03000e;
        public static final int arcodesdk_overlay_subview_neterror=0x7f03000f;
        public static final int arcodesdk_overlay_subview_notfound=0x7f030010;
        public static final int arcodesdk_overlay_subview_progress=0x7f030011;
        public static final int arcodesdk_overlay_subview_start=0x7f030012;
        public static final int arcodesdk_page_indicator_element=0x7f030013;
        public static final int collection_element=0x7f030014;
        public static final int fragment_campaign_collection_element=0x7f030015;
        public static final int fragment_campaign_downloaded=0x7f030016;
        public static final int fragment_collection=0x7f030017;
        public static final int settings_downloads_element=0x7f030018;
        public static final int settings_downloads_element_viewmode=0x7f030019;
        public static final int settings_downloads_layout=0x7f03001a;
    }
    public static final class menu {
        public static final int par=0x7f090000;
        public static final int parcollection=0x7f090001;
        public static final int parhelp=0x7f090002;
        public static final int parinfo=0x7f090003;
        public static final int parprivacy=0x7f090004;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int copyright_line=0x7f070002;
        public static final int delete_confirm=0x7f070003;
        public static final int details_title=0x7f070004;
        public static final int downloads_title=0x7f070005;
        public static final int hello_world=0x7f070006;
        public static final int help_text=0x7f070007;
        public static final int info_line=0x7f070008;
        public static final int info_title=0x7f070009;
        public static final int title_activity_parcollection=0x7f07000a;
        public static final int title_activity_parhelp=0x7f07000b;
        public static final int title_activity_parinfo=0x7f07000c;
        public static final int title_activity_parprivacy=0x7f07000d;
        public static final int version_line=0x7f07000e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class xml {
        public static final int plugins=0x7f040000;
    }
}
