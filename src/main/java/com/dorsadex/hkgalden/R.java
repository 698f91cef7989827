package com.dorsadex.hkgalden;

public final class R {
    public static final class anim {
        public static final int disappear=0x7f040000;
        public static final int grow_from_bottom=0x7f040001;
        public static final int grow_from_bottomleft_to_topright=0x7f040002;
        public static final int grow_from_bottomright_to_topleft=0x7f040003;
        public static final int grow_from_top=0x7f040004;
        public static final int grow_from_topleft_to_bottomright=0x7f040005;
        public static final int grow_from_topright_to_bottomleft=0x7f040006;
        public static final int pump_bottom=0x7f040007;
        public static final int pump_top=0x7f040008;
        public static final int shrink_from_bottom=0x7f040009;
        public static final int shrink_from_bottomleft_to_topright=0x7f04000a;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000b;
        public static final int shrink_from_top=0x7f04000c;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000d;
        public static final int shrink_from_topright_to_bottomleft=0x7f04000e;
        public static final int slide_in_from_bottom=0x7f04000f;
        public static final int slide_in_from_top=0x7f040010;
        public static final int slide_out_to_bottom=0x7f040011;
        public static final int slide_out_to_top=0x7f040012;
    }
    public static final class array {
        public static final int channelList=0x7f060000;
        public static final int channelValue=0x7f060001;
        public static final int setting_display_arr=0x7f060002;
        public static final int setting_display_val=0x7f060003;
        public static final int setting_favrefresh_arr=0x7f060004;
        public static final int setting_favrefresh_val=0x7f060005;
        public static final int setting_fontsize_arr=0x7f060006;
        public static final int setting_fontsize_val=0x7f060007;
        public static final int setting_gallerytype_arr=0x7f060008;
        public static final int setting_gallerytype_val=0x7f060009;
        public static final int setting_imgupload_arr=0x7f06000a;
        public static final int setting_imgupload_val=0x7f06000b;
        public static final int setting_listclick_arr=0x7f06000c;
        public static final int setting_listclick_val=0x7f06000d;
        public static final int setting_loadimage_arr=0x7f06000e;
        public static final int setting_loadimage_val=0x7f06000f;
    }
    public static final class attr {
        /**  Default background for the Adapter View 
     May be a color or drawable
         */
        public static final int ptrAdapterViewBackground=0x7f010000;
        /**  Default background for the Header 
         */
        public static final int ptrHeaderBackground=0x7f010001;
        /**  Default Text Color for Header 
         */
        public static final int ptrHeaderTextColor=0x7f010002;
        /**  Default Text Color for Last Updated string 
         */
        public static final int ptrHeaderSubTextColor=0x7f010003;
        /**  Default Mode 
         */
        public static final int ptrMode=0x7f010004;
        /**  Whether to always show the Indicator 
         */
        public static final int ptrShowIndicator=0x7f010005;
        /**  Default Drawable to use for the indicator 
         */
        public static final int ptrDrawable=0x7f010006;
    }
    public static final class dimen {
        /**  Radius of the Indicator arrow 
         */
        public static final int indicator_corner_radius=0x7f080000;
        /**  Padding at the top for arrows etc 
         */
        public static final int indicator_internal_padding=0x7f080001;
        /**  Amount to anchor the indicator arrow offset from the end of the box 
         */
        public static final int indicator_right_padding=0x7f080002;
    }
    public static final class drawable {
        public static final int action_item_btn=0x7f020000;
        public static final int action_item_selected=0x7f020001;
        public static final int arrow_down=0x7f020002;
        public static final int arrow_up=0x7f020003;
        public static final int default_ptr_drawable=0x7f020004;
        public static final int dialog_more=0x7f020005;
        public static final int header=0x7f020006;
        public static final int hkg_a=0x7f020007;
        public static final int hkg_a369=0x7f020008;
        public static final int hkg_adore=0x7f020009;
        public static final int hkg_agree=0x7f02000a;
        public static final int hkg_angel=0x7f02000b;
        public static final int hkg_angry=0x7f02000c;
        public static final int hkg_ass=0x7f02000d;
        public static final int hkg_banghead=0x7f02000e;
        public static final int hkg_biggrin=0x7f02000f;
        public static final int hkg_bomb=0x7f020010;
        public static final int hkg_bouncer=0x7f020011;
        public static final int hkg_bouncy=0x7f020012;
        public static final int hkg_bye=0x7f020013;
        public static final int hkg_censored=0x7f020014;
        public static final int hkg_chicken=0x7f020015;
        public static final int hkg_clown=0x7f020016;
        public static final int hkg_cry=0x7f020017;
        public static final int hkg_dead=0x7f020018;
        public static final int hkg_devil=0x7f020019;
        public static final int hkg_donno=0x7f02001a;
        public static final int hkg_fire=0x7f02001b;
        public static final int hkg_flowerface=0x7f02001c;
        public static final int hkg_frown=0x7f02001d;
        public static final int hkg_frozen_a=0x7f02001e;
        public static final int hkg_frozen_a369=0x7f02001f;
        public static final int hkg_frozen_adore=0x7f020020;
        public static final int hkg_frozen_agree=0x7f020021;
        public static final int hkg_frozen_angel=0x7f020022;
        public static final int hkg_frozen_angry=0x7f020023;
        public static final int hkg_frozen_ass=0x7f020024;
        public static final int hkg_frozen_banghead=0x7f020025;
        public static final int hkg_frozen_banghead2=0x7f020026;
        public static final int hkg_frozen_biggrin=0x7f020027;
        public static final int hkg_frozen_bomb=0x7f020028;
        public static final int hkg_frozen_bouncer=0x7f020029;
        public static final int hkg_frozen_bouncy=0x7f02002a;
        public static final int hkg_frozen_bye=0x7f02002b;
        public static final int hkg_frozen_censored=0x7f02002c;
        public static final int hkg_frozen_chicken=0x7f02002d;
        public static final int hkg_frozen_clown=0x7f02002e;
        public static final int hkg_frozen_cry=0x7f02002f;
        public static final int hkg_frozen_dead=0x7f020030;
        public static final int hkg_frozen_devil=0x7f020031;
        public static final int hkg_frozen_diu=0x7f020032;
        public static final int hkg_frozen_donno=0x7f020033;
        public static final int hkg_frozen_fire=0x7f020034;
        public static final int hkg_frozen_flowerface=0x7f020035;
        public static final int hkg_frozen_frown=0x7f020036;
        public static final int hkg_frozen_good=0x7f020037;
        public static final int hkg_frozen_hehe=0x7f020038;
        public static final int hkg_frozen_hoho=0x7f020039;
        public static final int hkg_frozen_kill=0x7f02003a;
        public static final int hkg_frozen_kill2=0x7f02003b;
        public static final int hkg_frozen_kiss=0x7f02003c;
        public static final int hkg_frozen_love=0x7f02003d;
        public static final int hkg_frozen_no=0x7f02003e;
        public static final int hkg_frozen_offtopic=0x7f02003f;
        public static final int hkg_frozen_oh=0x7f020040;
        public static final int hkg_frozen_photo=0x7f020041;
        public static final int hkg_frozen_shocking=0x7f020042;
        public static final int hkg_frozen_slick=0x7f020043;
        public static final int hkg_frozen_smile=0x7f020044;
        public static final int hkg_frozen_sosad=0x7f020045;
        public static final int hkg_frozen_surprise=0x7f020046;
        public static final int hkg_frozen_tongue=0x7f020047;
        public static final int hkg_frozen_wink=0x7f020048;
        public static final int hkg_frozen_wonder=0x7f020049;
        public static final int hkg_frozen_wonder2=0x7f02004a;
        public static final int hkg_frozen_yipes=0x7f02004b;
        public static final int hkg_frozen_z=0x7f02004c;
        public static final int hkg_fuck=0x7f02004d;
        public static final int hkg_good=0x7f02004e;
        public static final int hkg_hehe=0x7f02004f;
        public static final int hkg_hoho=0x7f020050;
        public static final int hkg_kill=0x7f020051;
        public static final int hkg_kill2=0x7f020052;
        public static final int hkg_kiss=0x7f020053;
        public static final int hkg_lomore_a=0x7f020054;
        public static final int hkg_lomore_a369=0x7f020055;
        public static final int hkg_lomore_adore=0x7f020056;
        public static final int hkg_lomore_agree=0x7f020057;
        public static final int hkg_lomore_angry=0x7f020058;
        public static final int hkg_lomore_ass=0x7f020059;
        public static final int hkg_lomore_banghead=0x7f02005a;
        public static final int hkg_lomore_biggrin=0x7f02005b;
        public static final int hkg_lomore_bouncer=0x7f02005c;
        public static final int hkg_lomore_clown=0x7f02005d;
        public static final int hkg_lomore_clown2=0x7f02005e;
        public static final int hkg_lomore_clown3=0x7f02005f;
        public static final int hkg_lomore_clown4=0x7f020060;
        public static final int hkg_lomore_cry=0x7f020061;
        public static final int hkg_lomore_dead=0x7f020062;
        public static final int hkg_lomore_devil=0x7f020063;
        public static final int hkg_lomore_diu=0x7f020064;
        public static final int hkg_lomore_flowerface=0x7f020065;
        public static final int hkg_lomore_frown=0x7f020066;
        public static final int hkg_lomore_good=0x7f020067;
        public static final int hkg_lomore_hehe=0x7f020068;
        public static final int hkg_lomore_hi=0x7f020069;
        public static final int hkg_lomore_hi2=0x7f02006a;
        public static final int hkg_lomore_hoho=0x7f02006b;
        public static final int hkg_lomore_kill=0x7f02006c;
        public static final int hkg_lomore_kill2lm=0x7f02006d;
        public static final int hkg_lomore_kiss=0x7f02006e;
        public static final int hkg_lomore_love=0x7f02006f;
        public static final int hkg_lomore_offtopic=0x7f020070;
        public static final int hkg_lomore_oh=0x7f020071;
        public static final int hkg_lomore_photo=0x7f020072;
        public static final int hkg_lomore_shocking=0x7f020073;
        public static final int hkg_lomore_slick=0x7f020074;
        public static final int hkg_lomore_smile=0x7f020075;
        public static final int hkg_lomore_sosad=0x7f020076;
        public static final int hkg_lomore_surprise=0x7f020077;
        public static final int hkg_lomore_tongue=0x7f020078;
        public static final int hkg_lomore_wink=0x7f020079;
        public static final int hkg_lomore_wonder=0x7f02007a;
        public static final int hkg_lomore_wonder2=0x7f02007b;
        public static final int hkg_lomore_yipes=0x7f02007c;
        public static final int hkg_love=0x7f02007d;
        public static final int hkg_no=0x7f02007e;
        public static final int hkg_ny_a369=0x7f02007f;
        public static final int hkg_ny_a3692=0x7f020080;
        public static final int hkg_ny_ass=0x7f020081;
        public static final int hkg_ny_banghead=0x7f020082;
        public static final int hkg_ny_banghead2=0x7f020083;
        public static final int hkg_ny_bouncer=0x7f020084;
        public static final int hkg_ny_clown=0x7f020085;
        public static final int hkg_ny_clown2=0x7f020086;
        public static final int hkg_ny_clown3=0x7f020087;
        public static final int hkg_ny_diu=0x7f020088;
        public static final int hkg_ny_offtopic=0x7f020089;
        public static final int hkg_ny_offtopic2=0x7f02008a;
        public static final int hkg_ny_sosad=0x7f02008b;
        public static final int hkg_ny_sosad2=0x7f02008c;
        public static final int hkg_ny_sosad3=0x7f02008d;
        public static final int hkg_ny_yipes=0x7f02008e;
        public static final int hkg_offtopic=0x7f02008f;
        public static final int hkg_oh=0x7f020090;
        public static final int hkg_photo=0x7f020091;
        public static final int hkg_shocking=0x7f020092;
        public static final int hkg_slick=0x7f020093;
        public static final int hkg_smile=0x7f020094;
        public static final int hkg_sosad=0x7f020095;
        public static final int hkg_surprise=0x7f020096;
        public static final int hkg_tongue=0x7f020097;
        public static final int hkg_wink=0x7f020098;
        public static final int hkg_wonder=0x7f020099;
        public static final int hkg_wonder2=0x7f02009a;
        public static final int hkg_x_a=0x7f02009b;
        public static final int hkg_x_a369=0x7f02009c;
        public static final int hkg_x_adore=0x7f02009d;
        public static final int hkg_x_adore2=0x7f02009e;
        public static final int hkg_x_agree=0x7f02009f;
        public static final int hkg_x_angel=0x7f0200a0;
        public static final int hkg_x_angry=0x7f0200a1;
        public static final int hkg_x_ass=0x7f0200a2;
        public static final int hkg_x_banghead=0x7f0200a3;
        public static final int hkg_x_biggrin=0x7f0200a4;
        public static final int hkg_x_bomb=0x7f0200a5;
        public static final int hkg_x_bouncer=0x7f0200a6;
        public static final int hkg_x_bouncy=0x7f0200a7;
        public static final int hkg_x_bouncy2=0x7f0200a8;
        public static final int hkg_x_bye=0x7f0200a9;
        public static final int hkg_x_censored=0x7f0200aa;
        public static final int hkg_x_chicken=0x7f0200ab;
        public static final int hkg_x_chicken2=0x7f0200ac;
        public static final int hkg_x_clown=0x7f0200ad;
        public static final int hkg_x_clown_jesus=0x7f0200ae;
        public static final int hkg_x_cry=0x7f0200af;
        public static final int hkg_x_dead=0x7f0200b0;
        public static final int hkg_x_devil=0x7f0200b1;
        public static final int hkg_x_diu=0x7f0200b2;
        public static final int hkg_x_donno=0x7f0200b3;
        public static final int hkg_x_fire=0x7f0200b4;
        public static final int hkg_x_flowerface=0x7f0200b5;
        public static final int hkg_x_frown=0x7f0200b6;
        public static final int hkg_x_good=0x7f0200b7;
        public static final int hkg_x_hehe=0x7f0200b8;
        public static final int hkg_x_hoho=0x7f0200b9;
        public static final int hkg_x_kill=0x7f0200ba;
        public static final int hkg_x_kill2=0x7f0200bb;
        public static final int hkg_x_kill3=0x7f0200bc;
        public static final int hkg_x_kiss=0x7f0200bd;
        public static final int hkg_x_love=0x7f0200be;
        public static final int hkg_x_no=0x7f0200bf;
        public static final int hkg_x_offtopic=0x7f0200c0;
        public static final int hkg_x_oh=0x7f0200c1;
        public static final int hkg_x_photo=0x7f0200c2;
        public static final int hkg_x_shocking=0x7f0200c3;
        public static final int hkg_x_slick=0x7f0200c4;
        public static final int hkg_x_smile=0x7f0200c5;
        public static final int hkg_x_sosad=0x7f0200c6;
        public static final int hkg_x_surprise=0x7f0200c7;
        public static final int hkg_x_tongue=0x7f0200c8;
        public static final int hkg_x_wink=0x7f0200c9;
        public static final int hkg_x_wonder=0x7f0200ca;
        public static final int hkg_x_wonder2=0x7f0200cb;
        public static final int hkg_x_yipes=0x7f0200cc;
        public static final int hkg_x_yipes2=0x7f0200cd;
        public static final int hkg_x_yipes3=0x7f0200ce;
        public static final int hkg_x_yipes4=0x7f0200cf;
        public static final int hkg_x_z=0x7f0200d0;
        public static final int hkg_yipes=0x7f0200d1;
        public static final int hkg_z=0x7f0200d2;
        public static final int ic_launcher=0x7f0200d3;
        public static final int ic_menu_add=0x7f0200d4;
        public static final int ic_menu_back=0x7f0200d5;
        public static final int ic_menu_close_clear_cancel=0x7f0200d6;
        public static final int ic_menu_delete=0x7f0200d7;
        public static final int ic_menu_directions=0x7f0200d8;
        public static final int ic_menu_edit=0x7f0200d9;
        public static final int ic_menu_favorites=0x7f0200da;
        public static final int ic_menu_gallery=0x7f0200db;
        public static final int ic_menu_more=0x7f0200dc;
        public static final int ic_menu_next=0x7f0200dd;
        public static final int ic_menu_refresh=0x7f0200de;
        public static final int ic_menu_share=0x7f0200df;
        public static final int ic_pulltorefresh_arrow=0x7f0200e0;
        public static final int icon=0x7f0200e1;
        public static final int icon_dark=0x7f0200e2;
        public static final int indicator_bg_bottom=0x7f0200e3;
        public static final int indicator_bg_top=0x7f0200e4;
        public static final int menu_back=0x7f0200e5;
        public static final int menu_channel=0x7f0200e6;
        public static final int menu_close=0x7f0200e7;
        public static final int menu_favorite=0x7f0200e8;
        public static final int menu_gallery=0x7f0200e9;
        public static final int menu_loadmore=0x7f0200ea;
        public static final int menu_more=0x7f0200eb;
        public static final int menu_newpost=0x7f0200ec;
        public static final int menu_reflesh=0x7f0200ed;
        public static final int menu_reply=0x7f0200ee;
        public static final int menu_share=0x7f0200ef;
        public static final int popup=0x7f0200f0;
        public static final int pull_to_refresh_header_background=0x7f0200f1;
        public static final int qa_copy=0x7f0200f2;
        public static final int qa_history=0x7f0200f3;
        public static final int qa_marking=0x7f0200f4;
        public static final int qa_myfav=0x7f0200f5;
        public static final int qa_profile=0x7f0200f6;
        public static final int qa_qreply=0x7f0200f7;
        public static final int qa_reply=0x7f0200f8;
        public static final int qa_replyhis=0x7f0200f9;
        public static final int qa_search=0x7f0200fa;
        public static final int qa_setting=0x7f0200fb;
        public static final int qa_share=0x7f0200fc;
        public static final int send_fail=0x7f0200fd;
        public static final int send_off=0x7f0200fe;
        public static final int send_ok=0x7f0200ff;
        public static final int send_on=0x7f020100;
        public static final int title_back=0x7f020101;
        public static final int title_btn=0x7f020102;
        public static final int title_btn_off=0x7f020103;
        public static final int title_btn_on=0x7f020104;
        public static final int title_btn_ov=0x7f020105;
        public static final int title_close=0x7f020106;
        public static final int title_more=0x7f020107;
        public static final int title_refresh=0x7f020108;
        public static final int title_reply=0x7f020109;
        public static final int title_uppic=0x7f02010a;
    }
    public static final class id {
        public static final int GalleryScroll=0x7f07000c;
        public static final int GalleryView=0x7f07000b;
        public static final int GalleryViewProgress=0x7f07000a;
        public static final int HistoryListView=0x7f070013;
        public static final int PageListView=0x7f070019;
        public static final int SearchListView=0x7f070038;
        public static final int TopicListView=0x7f07002c;
        public static final int ViewWebView=0x7f070043;
        public static final int adView=0x7f07003c;
        public static final int arrow_down=0x7f07001e;
        public static final int arrow_up=0x7f07001d;
        public static final int both=0x7f070002;
        public static final int color_picker_view=0x7f070007;
        public static final int colorbar=0x7f07003d;
        public static final int darkfilter=0x7f07000d;
        public static final int gridview=0x7f070003;
        public static final int icon=0x7f070005;
        public static final int icongridview=0x7f070014;
        public static final int item=0x7f07001f;
        public static final int itemMember=0x7f07003f;
        public static final int itemPageText=0x7f07001a;
        public static final int itemReplysText=0x7f070040;
        public static final int itemTitle=0x7f07003e;
        public static final int layout_main=0x7f07002b;
        public static final int menu_back=0x7f070048;
        public static final int menu_backpage=0x7f070054;
        public static final int menu_channel=0x7f070047;
        public static final int menu_close=0x7f070052;
        public static final int menu_delete=0x7f070044;
        public static final int menu_deleteall=0x7f070045;
        public static final int menu_exportdb=0x7f070049;
        public static final int menu_favorite=0x7f070051;
        public static final int menu_gallery=0x7f070055;
        public static final int menu_history=0x7f07004b;
        public static final int menu_history_reply=0x7f07004c;
        public static final int menu_importdb=0x7f07004a;
        public static final int menu_loadmore=0x7f070053;
        public static final int menu_newpost=0x7f070046;
        public static final int menu_nextpage=0x7f070056;
        public static final int menu_profile=0x7f07004d;
        public static final int menu_reflesh=0x7f070050;
        public static final int menu_reply=0x7f070057;
        public static final int menu_search=0x7f07004e;
        public static final int menu_setting=0x7f07004f;
        public static final int new_color_panel=0x7f070009;
        public static final int notificationImage=0x7f070016;
        public static final int notificationProgress=0x7f070018;
        public static final int notificationTitle=0x7f070017;
        public static final int old_color_panel=0x7f070008;
        public static final int post_account=0x7f070024;
        public static final int post_channel=0x7f070022;
        public static final int post_content=0x7f070025;
        public static final int post_iconbtn=0x7f070028;
        public static final int post_morebtn=0x7f070027;
        public static final int post_submit=0x7f070029;
        public static final int post_title=0x7f070023;
        public static final int pullDownFromTop=0x7f070000;
        public static final int pullUpFromBottom=0x7f070001;
        public static final int pull_to_refresh_image=0x7f07002f;
        public static final int pull_to_refresh_sub_text=0x7f07002e;
        public static final int pull_to_refresh_text=0x7f07002d;
        public static final int reply_account=0x7f070030;
        public static final int reply_content=0x7f070031;
        public static final int reply_iconbtn=0x7f070033;
        public static final int reply_morebtn=0x7f070032;
        public static final int reply_submit=0x7f070034;
        public static final int scroller=0x7f07001b;
        public static final int searchBtn=0x7f070037;
        public static final int searchText=0x7f070036;
        public static final int searchType=0x7f070035;
        public static final int searchbar=0x7f070039;
        public static final int selection=0x7f070015;
        public static final int table_1=0x7f070021;
        public static final int table_2=0x7f070026;
        public static final int table_3=0x7f07002a;
        public static final int title=0x7f070006;
        public static final int titleClose=0x7f070041;
        public static final int titleProgress=0x7f070012;
        public static final int titleRefresh=0x7f070011;
        public static final int titleUploadPic=0x7f070020;
        public static final int titlebar=0x7f07000e;
        public static final int titlebarBack=0x7f070010;
        public static final int titlebarMore=0x7f07003a;
        public static final int titlebarNotice=0x7f07003b;
        public static final int titlebarTitle=0x7f07000f;
        public static final int tracks=0x7f07001c;
        public static final int webview=0x7f070004;
        public static final int webview_progress=0x7f070042;
    }
    public static final class integer {
        public static final int COLOR_LAUMING=0x7f090000;
        public static final int COLOR_MYFAV=0x7f090001;
        public static final int COLOR_VIEWED=0x7f090002;
    }
    public static final class layout {
        public static final int action_item=0x7f030000;
        public static final int dialog_color_picker=0x7f030001;
        public static final int gallery=0x7f030002;
        public static final int history=0x7f030003;
        public static final int history_filp=0x7f030004;
        public static final int icondock=0x7f030005;
        public static final int listactivity=0x7f030006;
        public static final int notification=0x7f030007;
        public static final int page=0x7f030008;
        public static final int page_filp=0x7f030009;
        public static final int page_item=0x7f03000a;
        public static final int page_item_big=0x7f03000b;
        public static final int popup=0x7f03000c;
        public static final int popup_listview_item=0x7f03000d;
        public static final int post=0x7f03000e;
        public static final int post_filp=0x7f03000f;
        public static final int profile=0x7f030010;
        public static final int profile_filp=0x7f030011;
        public static final int pull_to_refresh_header=0x7f030012;
        public static final int reply=0x7f030013;
        public static final int reply_filp=0x7f030014;
        public static final int search=0x7f030015;
        public static final int search_filp=0x7f030016;
        public static final int topiclist=0x7f030017;
        public static final int topiclist_filp=0x7f030018;
        public static final int topiclist_item=0x7f030019;
        public static final int topicview=0x7f03001a;
        public static final int topicview_filp=0x7f03001b;
    }
    public static final class menu {
        public static final int history_menu=0x7f0c0000;
        public static final int main_menu=0x7f0c0001;
        public static final int search_menu=0x7f0c0002;
        public static final int view_menu=0x7f0c0003;
    }
    public static final class string {
        public static final int allow=0x7f0a0000;
        /**  Application name 
         */
        public static final int app_name=0x7f0a0001;
        public static final int application_error=0x7f0a0002;
        public static final int buy_button=0x7f0a0003;
        public static final int dont_allow=0x7f0a0004;
        public static final int downloadpath=0x7f0a0005;
        public static final int press_color_to_apply=0x7f0a0006;
        /**  Default text shown when pulling to refresh 
         */
        public static final int pull_to_refresh_pull_label=0x7f0a000a;
        public static final int pull_to_refresh_refreshing_label=0x7f0a000b;
        public static final int pull_to_refresh_release_label=0x7f0a000c;
        /**  Default text shown when tapping to refresh 
         */
        public static final int pull_to_refresh_tap_label=0x7f0a000d;
        public static final int quit_button=0x7f0a000e;
        public static final int unlicensed_dialog_body=0x7f0a000f;
        public static final int unlicensed_dialog_title=0x7f0a0010;
        /**  Default text shown when pulling up to refresh 
         */
        public static final int pull_to_refresh_from_bottom_pull_label=0x7f0a0007;
        public static final int pull_to_refresh_from_bottom_refreshing_label=0x7f0a0008;
        public static final int pull_to_refresh_from_bottom_release_label=0x7f0a0009;
    }
    public static final class style {
        public static final int Animation_Activity_FadeIn=0x7f0b0000;
        public static final int Animation_Activity_NoAnimation=0x7f0b0001;
        public static final int Animations=0x7f0b0002;
        public static final int Animations_PopDownMenu=0x7f0b0003;
        public static final int Animations_PopDownMenu_Center=0x7f0b0004;
        public static final int Animations_PopDownMenu_Left=0x7f0b0005;
        public static final int Animations_PopDownMenu_Reflect=0x7f0b0006;
        public static final int Animations_PopDownMenu_Right=0x7f0b0007;
        public static final int Animations_PopUpMenu=0x7f0b0008;
        public static final int Animations_PopUpMenu_Center=0x7f0b0009;
        public static final int Animations_PopUpMenu_Left=0x7f0b000a;
        public static final int Animations_PopUpMenu_Reflect=0x7f0b000b;
        public static final int Animations_PopUpMenu_Right=0x7f0b000c;
        public static final int DarkTheme=0x7f0b000d;
        public static final int DarkTitleBackground=0x7f0b000e;
        public static final int LightTheme=0x7f0b000f;
        public static final int LightTitleBackground=0x7f0b0010;
        public static final int NoAnimation=0x7f0b0011;
        public static final int NoTitleDialog=0x7f0b0012;
        public static final int Theme_NoBackground=0x7f0b0013;
        public static final int Theme_iconBackground=0x7f0b0014;
        public static final int TitleBackground=0x7f0b0015;
    }
    public static final class styleable {
        public static final int[] GalleryTheme={
            0x0101004c
        };
        public static final int GalleryTheme_android_galleryItemBackground=0;
        public static final int[] PullToRefresh={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int PullToRefresh_ptrAdapterViewBackground=0;
        public static final int PullToRefresh_ptrDrawable=6;
        public static final int PullToRefresh_ptrHeaderBackground=1;
        public static final int PullToRefresh_ptrHeaderSubTextColor=3;
        public static final int PullToRefresh_ptrHeaderTextColor=2;
        public static final int PullToRefresh_ptrMode=4;
        public static final int PullToRefresh_ptrShowIndicator=5;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
    }
}
