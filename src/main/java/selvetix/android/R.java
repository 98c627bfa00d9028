package selvetix.android;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */

public final class R {
    public static final class anim {
        public static final int slide_down=0x7f040000;
        public static final int slide_up=0x7f040001;
    }
    public static final class array {
        public static final int device_defaultValues_Messoa=0x7f080002;
        public static final int device_defaultValues_Messoa_=0x7f080004;
        public static final int device_defaultValues_NVR=0x7f080001;
        public static final int device_defaultValues_NVR_=0x7f080003;
        public static final int device_tittles=0x7f080000;
        public static final int device_brand=0x7f080005;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background_haver=0x7f05000e;
        public static final int black=0x7f050002;
        public static final int darkgray=0x7f050000;
        public static final int fb_blue=0x7f050005;
        public static final int green=0x7f050007;
        public static final int grey=0x7f050009;
        public static final int half_transparent=0x7f050004;
        public static final int item_1=0x7f05000b;
        public static final int item_2=0x7f05000c;
        public static final int item_common=0x7f05000a;
        public static final int lite_blue=0x7f050008;
        public static final int orange=0x7f05000d;
        public static final int transparent=0x7f050003;
        public static final int tw_blue=0x7f050006;
        public static final int white=0x7f050001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background_dvr_info=0x7f020001;
        public static final int background_item1=0x7f020002;
        public static final int background_item2=0x7f020003;
        public static final int background_number_button_d=0x7f020004;
        public static final int background_number_button_n=0x7f020005;
        public static final int background_number_button_s=0x7f020006;
        public static final int bg=0x7f020007;
        public static final int black=0x7f020049;
        public static final int bt1=0x7f020008;
        public static final int bt1d=0x7f020009;
        public static final int bt2=0x7f02000a;
        public static final int bt2d=0x7f02000b;
        public static final int bt3=0x7f02000c;
        public static final int bt3d=0x7f02000d;
        public static final int bt4=0x7f02000e;
        public static final int bt4d=0x7f02000f;
        public static final int bt4p=0x7f020010;
        public static final int bt4pd=0x7f020011;
        public static final int bt5=0x7f020012;
        public static final int bt5d=0x7f020013;
        public static final int bt6=0x7f020014;
        public static final int bt6d=0x7f020015;
        public static final int bt7=0x7f020016;
        public static final int bt7d=0x7f020017;
        public static final int bt8=0x7f020018;
        public static final int bt8d=0x7f020019;
        public static final int button=0x7f02001a;
        public static final int button_pressed=0x7f02001b;
        public static final int camera_disabled=0x7f02001c;
        public static final int cell=0x7f02001d;
        public static final int channel_d=0x7f02001e;
        public static final int channel_n=0x7f02001f;
        public static final int expander_ic_minimized=0x7f020020;
        public static final int four_cut=0x7f020021;
        public static final int four_cut_selected=0x7f020022;
        public static final int ic_camera=0x7f020023;
        public static final int ic_delete=0x7f020024;
        public static final int ic_launcher=0x7f020025;
        public static final int ic_menu_refresh=0x7f020026;
        public static final int ic_suggestions_delete=0x7f020027;
        public static final int icon=0x7f020028;
        public static final int one_cut=0x7f020029;
        public static final int one_cut_selected=0x7f02002a;
        public static final int playback_btn1=0x7f02002b;
        public static final int playback_btn2=0x7f02002c;
        public static final int playback_btn3=0x7f02002d;
        public static final int playback_btn4=0x7f02002e;
        public static final int playback_btn4p=0x7f02002f;
        public static final int playback_btn5=0x7f020030;
        public static final int playback_btn6=0x7f020031;
        public static final int playback_btn7=0x7f020032;
        public static final int playback_btn8=0x7f020033;
        public static final int playback_progress_style=0x7f020034;
        public static final int ptz_d=0x7f020035;
        public static final int ptz_down=0x7f020036;
        public static final int ptz_left=0x7f020037;
        public static final int ptz_leftdown=0x7f020038;
        public static final int ptz_leftup=0x7f020039;
        public static final int ptz_n=0x7f02003a;
        public static final int ptz_right=0x7f02003b;
        public static final int ptz_rightdown=0x7f02003c;
        public static final int ptz_rightup=0x7f02003d;
        public static final int ptz_up=0x7f02003e;
        public static final int ptz_zoomin_=0x7f02003f;
        public static final int ptz_zoomout=0x7f020040;
        public static final int snapshot_d=0x7f020041;
        public static final int snapshot_n=0x7f020042;
        public static final int sound_d=0x7f020043;
        public static final int sound_n=0x7f020044;
        public static final int white=0x7f020048;
        public static final int zoom_d=0x7f020045;
        public static final int zoom_n=0x7f020046;
        public static final int zoomout_d=0x7f020047;
    }
    public static final class id {
        public static final int button1=0x7f070083;
        public static final int dvr_camera_button=0x7f070074;
        public static final int dvr_channel_01_button=0x7f070060;
        public static final int dvr_channel_02_button=0x7f070061;
        public static final int dvr_channel_03_button=0x7f070062;
        public static final int dvr_channel_04_button=0x7f070063;
        public static final int dvr_channel_05_button=0x7f070064;
        public static final int dvr_channel_06_button=0x7f070065;
        public static final int dvr_channel_07_button=0x7f070066;
        public static final int dvr_channel_08_button=0x7f070067;
        public static final int dvr_channel_09_button=0x7f070068;
        public static final int dvr_channel_10_button=0x7f070069;
        public static final int dvr_channel_11_button=0x7f07006a;
        public static final int dvr_channel_12_button=0x7f07006b;
        public static final int dvr_channel_13_button=0x7f07006c;
        public static final int dvr_channel_14_button=0x7f07006d;
        public static final int dvr_channel_15_button=0x7f07006e;
        public static final int dvr_channel_16_button=0x7f07006f;
        public static final int dvr_channel_button=0x7f070070;
        public static final int dvr_channel_four_cut_image_button=0x7f07005b;
        public static final int dvr_channel_one_cut_image_button=0x7f07005a;
        public static final int dvr_functions_linearlayout=0x7f07002b;
        public static final int dvr_info_add_button=0x7f070003;
        public static final int dvr_info_edit_button=0x7f070004;
        public static final int dvr_info_functions_linearlayout=0x7f070002;
        public static final int dvr_info_no_button=0x7f070007;
        public static final int dvr_info_row_host=0x7f07000a;
        public static final int dvr_info_row_image=0x7f07000b;
        public static final int dvr_info_row_name=0x7f070009;
        public static final int dvr_info_yes_button=0x7f070006;
        public static final int dvr_info_yes_no_linearlayout=0x7f070005;
        public static final int dvr_playback_camera_button=0x7f070056;
        public static final int dvr_playback_channel_01_button=0x7f07003f;
        public static final int dvr_playback_channel_02_button=0x7f070040;
        public static final int dvr_playback_channel_03_button=0x7f070041;
        public static final int dvr_playback_channel_04_button=0x7f070042;
        public static final int dvr_playback_channel_05_button=0x7f070043;
        public static final int dvr_playback_channel_06_button=0x7f070044;
        public static final int dvr_playback_channel_07_button=0x7f070045;
        public static final int dvr_playback_channel_08_button=0x7f070046;
        public static final int dvr_playback_channel_09_button=0x7f070047;
        public static final int dvr_playback_channel_10_button=0x7f070048;
        public static final int dvr_playback_channel_11_button=0x7f070049;
        public static final int dvr_playback_channel_12_button=0x7f07004a;
        public static final int dvr_playback_channel_13_button=0x7f07004b;
        public static final int dvr_playback_channel_14_button=0x7f07004c;
        public static final int dvr_playback_channel_15_button=0x7f07004d;
        public static final int dvr_playback_channel_16_button=0x7f07004e;
        public static final int dvr_playback_channel_button=0x7f070052;
        public static final int dvr_playback_channel_four_cut_image_button=0x7f070039;
        public static final int dvr_playback_channel_one_cut_image_button=0x7f070038;
        public static final int dvr_playback_ptz_button=0x7f070053;
        public static final int dvr_playback_ptz_control=0x7f07003c;
        public static final int dvr_playback_sound_button=0x7f070054;
        public static final int dvr_playback_zoom_button=0x7f070055;
        public static final int dvr_ptz_button=0x7f070071;
        public static final int dvr_ptz_control=0x7f07005e;
        public static final int dvr_sound_button=0x7f070072;
        public static final int dvr_videoviews_framelayout=0x7f070032;
        public static final int dvr_zoom_button=0x7f070073;
        public static final int flaa=0x7f07008f;
        public static final int fna=0x7f070090;
        public static final int fnb=0x7f070091;
        public static final int fnc=0x7f070092;
        public static final int fnd=0x7f070093;
        public static final int fne=0x7f070094;
        public static final int fnf=0x7f070095;
        public static final int input_dvr_info_add_button=0x7f07000d;
        public static final int input_dvr_info_dvr_text=0x7f07000c;
        public static final int input_dvr_info_row_image=0x7f070026;
        public static final int input_dvr_info_row_text=0x7f070024;
        public static final int input_dvr_info_row_value=0x7f070025;
        public static final int input_info_radioGroup_brand=0x7f07000e;
        public static final int input_info_radioGroup_model=0x7f070011;
        public static final int input_info_radioGroup_stream=0x7f070020;
        public static final int input_info_radio_select_ipcam=0x7f070010;
        public static final int input_info_radio_select_nvr=0x7f07000f;
        public static final int linearLayout1=0x7f07003e;
        public static final int message=0x7f070031;
        public static final int messoa_bottomMarginText=0x7f07002a;
        public static final int messoa_camera_button=0x7f070030;
        public static final int messoa_channel_button=0x7f07002c;
        public static final int messoa_ptz_button=0x7f07002d;
        public static final int messoa_sound_button=0x7f07002e;
        public static final int messoa_topMarginText=0x7f070028;
        public static final int messoa_videoview=0x7f070029;
        public static final int messoa_videoview_framelayout=0x7f070027;
        public static final int messoa_zoom_button=0x7f07002f;
        public static final int nvr_bottomMarginText=0x7f07005d;
        public static final int nvr_channelCut_layout=0x7f070059;
        public static final int nvr_channel_selection=0x7f07005f;
        public static final int nvr_division_view=0x7f07005c;
        public static final int nvr_playback_bottomMarginText=0x7f07003b;
        public static final int nvr_playback_channelCut_layout=0x7f070037;
        public static final int nvr_playback_channel_selection=0x7f07003d;
        public static final int nvr_playback_division_view=0x7f07003a;
        public static final int nvr_playback_topMarginLayout=0x7f070036;
        public static final int nvr_topMarginLayout=0x7f070058;
        public static final int nvr_top_layout=0x7f070034;
        public static final int playback_btn1=0x7f070076;
        public static final int playback_btn2=0x7f070077;
        public static final int playback_btn3=0x7f070078;
        public static final int playback_btn4=0x7f070079;
        public static final int playback_btn5=0x7f07007a;
        public static final int playback_btn6=0x7f07007b;
        public static final int playback_btn7=0x7f07007c;
        public static final int playback_btn8=0x7f07007d;
        public static final int playback_controller=0x7f070051;
        public static final int playback_datePicker=0x7f070081;
        public static final int playback_group=0x7f070075;
        public static final int playback_progress_controller=0x7f070050;
        public static final int playback_record_type_switch=0x7f070035;
        public static final int playback_speed_indicator=0x7f070033;
        public static final int playback_status_layout=0x7f07004f;
        public static final int playback_timePicker=0x7f070082;
        public static final int progress_count=0x7f07007e;
        public static final int progress_count_down=0x7f070080;
        public static final int progress_seek_bar=0x7f07007f;
        public static final int ptz_group=0x7f070084;
        public static final int ptz_overlay_Down=0x7f07008c;
        public static final int ptz_overlay_Left=0x7f070086;
        public static final int ptz_overlay_LeftDown=0x7f070087;
        public static final int ptz_overlay_LeftUp=0x7f070085;
        public static final int ptz_overlay_Right=0x7f070089;
        public static final int ptz_overlay_RightDown=0x7f07008b;
        public static final int ptz_overlay_RightUp=0x7f07008a;
        public static final int ptz_overlay_Up=0x7f070088;
        public static final int ptz_overlay_ZoomIN=0x7f07008d;
        public static final int ptz_overlay_ZoomOut=0x7f07008e;
        public static final int radio_select_NCB855PRO=0x7f070018;
        public static final int radio_select_NCB858=0x7f07001e;
        public static final int radio_select_NCC800=0x7f070017;
        public static final int radio_select_NCR870=0x7f070016;
        public static final int radio_select_NCR875PRO=0x7f07001d;
        public static final int radio_select_NCR878=0x7f07001f;
        public static final int radio_select_NDF820=0x7f070012;
        public static final int radio_select_NDF820PRO=0x7f070019;
        public static final int radio_select_NDF821=0x7f070013;
        public static final int radio_select_NDF821PRO=0x7f07001a;
        public static final int radio_select_NDF831=0x7f070014;
        public static final int radio_select_NDF831PRO=0x7f07001b;
        public static final int radio_select_NDR891=0x7f070015;
        public static final int radio_select_NDR891PRO=0x7f07001c;
        public static final int radio_stream_primary=0x7f070021;
        public static final int radio_stream_secondary=0x7f070022;
        public static final int radio_stream_third=0x7f070023;
        public static final int record_type_switch=0x7f070057;
        public static final int tag_isenable=0x7f070001;
        public static final int tag_position=0x7f070000;
        public static final int vw1=0x7f070008;
    }
    public static final class layout {
        public static final int device_info=0x7f030000;
        public static final int device_info_row=0x7f030001;
        public static final int input_info=0x7f030002;
        public static final int input_info_radio_brand=0x7f030003;
        public static final int input_info_radio_model=0x7f030004;
        public static final int input_info_radio_stream2=0x7f030005;
        public static final int input_info_radio_stream3=0x7f030006;
        public static final int input_info_row=0x7f030007;
        public static final int messoa_view=0x7f030008;
        public static final int mtoast=0x7f030009;
        public static final int nvr_playback_view=0x7f03000a;
        public static final int nvr_view=0x7f03000b;
        public static final int playback_control=0x7f03000c;
        public static final int playback_progress=0x7f03000d;
        public static final int playback_time_picker=0x7f03000e;
        public static final int ptz_control=0x7f03000f;
        public static final int title_bar=0x7f030010;
    }
    public static final class string {
        public static final int Authorization=0x7f060029;
        public static final int app_name=0x7f060000;
        public static final int cam_number1=0x7f060009;
        public static final int cam_number10=0x7f060012;
        public static final int cam_number11=0x7f060013;
        public static final int cam_number12=0x7f060014;
        public static final int cam_number13=0x7f060015;
        public static final int cam_number14=0x7f060016;
        public static final int cam_number15=0x7f060017;
        public static final int cam_number16=0x7f060018;
        public static final int cam_number2=0x7f06000a;
        public static final int cam_number3=0x7f06000b;
        public static final int cam_number4=0x7f06000c;
        public static final int cam_number5=0x7f06000d;
        public static final int cam_number6=0x7f06000e;
        public static final int cam_number7=0x7f06000f;
        public static final int cam_number8=0x7f060010;
        public static final int cam_number9=0x7f060011;
        public static final int camera_functionDesc=0x7f060006;
        public static final int channel_functionDesc=0x7f060002;
        public static final int codecPrefix=0x7f06002b;
        public static final int device_brand_cam=0x7f06001a;
        public static final int device_brand_nvr=0x7f060019;
        public static final int device_info=0x7f06001b;
        public static final int four_cut_Desc=0x7f060008;
        public static final int get=0x7f060028;
        public static final int http=0x7f060027;
        public static final int image_dir_ezi=0x7f06001c;
        public static final int image_dir_vs=0x7f06001d;
        public static final int onConfigurationChanged=0x7f060026;
        public static final int onCreate=0x7f06001f;
        public static final int onDestroy=0x7f060025;
        public static final int onPause=0x7f060021;
        public static final int onRestart=0x7f060022;
        public static final int onResume=0x7f060020;
        public static final int onStart=0x7f060024;
        public static final int onStop=0x7f060023;
        public static final int one_cut_Desc=0x7f060007;
        public static final int playback_picked_date_time=0x7f06002f;
        public static final int playback_progress_count=0x7f060030;
        public static final int playback_progress_count_down=0x7f060031;
        public static final int ptz_functionDesc=0x7f060003;
        public static final int record_type_switch_live=0x7f06002d;
        public static final int record_type_switch_playback=0x7f06002e;
        public static final int sound_functionDesc=0x7f060004;
        public static final int tag_key=0x7f06001e;
        public static final int url_codec=0x7f06002a;
        public static final int url_rtsp_port=0x7f06002c;
        public static final int version=0x7f060001;
        public static final int zoom_functionDesc=0x7f060005;
    }
    public static final class style {
        public static final int WindowTitleBackground=0x7f090000;
        public static final int customTheme=0x7f090001;
    }
    public static final class styleable {
        /** Attributes that can be used with a AlbumGallery.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AlbumGallery_android_galleryItemBackground android:galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #AlbumGallery_android_galleryItemBackground
         */
        public static final int[] AlbumGallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #AlbumGallery} array.
           */
        public static final int AlbumGallery_android_galleryItemBackground = 0;
    }
}
