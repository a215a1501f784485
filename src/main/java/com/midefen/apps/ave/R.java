package com.midefen.apps.ave;

public final class R {

    private R() {}

    public static final class xml {

        private xml() {}

        public static int avepreferences                           = 2131755008;
    }

    public static final class layout {
        private layout () {}
        public static int autocompadapter                          = 2131492892;
        public static int birdview                                 = 2131492893;
        public static int lists_row                                = 2131492903;
        public static int main                                     = 2131492904;
        public static int register                                 = 2131492931;
        public static int spinview                                 = 2131492935;
        public static int viewmap                                  = 2131492939;
    }

    public static final class string {

        private string() {}
        public static int About                                    = 2131558400;
        public static int Addtolist                                = 2131558401;
        public static int Adult                                    = 2131558402;
        public static int Areyousure                               = 2131558404;
        public static int BirdWikiaves                             = 2131558407;
        public static int BirdXenocanto                            = 2131558408;
        public static int Cancel                                   = 2131558409;
        public static int Chooselist                               = 2131558410;
        public static int DeleteCache                              = 2131558411;
        public static int DeleteHistory                            = 2131558412;
        public static int Deletesong                               = 2131558414;
        public static int E                                        = 2131558415;
        public static int ERROR                                    = 2131558416;
        public static int Eating                                   = 2131558417;
        public static int Familymembers                            = 2131558418;
        public static int Female                                   = 2131558419;
        public static int Fileupdated                              = 2131558420;
        public static int Flying                                   = 2131558421;
        public static int Getinfo                                  = 2131558422;
        public static int Getmaps                                  = 2131558423;
        public static int Getsongs                                 = 2131558424;
        public static int Getthumbs                                = 2131558425;
        public static int Immature                                 = 2131558427;
        public static int Information                              = 2131558428;
        public static int Landed                                   = 2131558429;
        public static int Mainfolder                               = 2131558430;
        public static int Makefirst                                = 2131558431;
        public static int Male                                     = 2131558432;
        public static int Mating                                   = 2131558433;
        public static int NoMainFolder                             = 2131558434;
        public static int Noconnection                             = 2131558435;
        public static int NotInML                                  = 2131558436;
        public static int Noupdates                                = 2131558437;
        public static int Number                                   = 2131558438;
        public static int OpenSpeciesSongDir                       = 2131558439;
        public static int Photofolder                              = 2131558441;
        public static int Pics                                     = 2131558442;
        public static int Rebuildphotoindex                        = 2131558443;
        public static int Restartrequired                          = 2131558444;
        public static int Sharesong                                = 2131558446;
        public static int Songinfo                                 = 2131558448;
        public static int Speciesinfo                              = 2131558451;
        public static int Thanks                                   = 2131558455;
        public static int UpdateAve                                = 2131558457;
        public static int UpdateDatabases                          = 2131558458;
        public static int Updateavailable                          = 2131558459;
        public static int UseOneTrackPerDay                        = 2131558460;
        public static int Useraudio                                = 2131558461;
        public static int Usermanual                               = 2131558462;
        public static int Userphotos                               = 2131558463;
        public static int Web                                      = 2131558464;
        public static int WiFionly                                 = 2131558465;
        public static int Yes                                      = 2131558466;
        public static int addrecord                                = 2131558494;
        public static int addto                                    = 2131558495;
        public static int allowrotation                            = 2131558496;
        public static int alphasort                                = 2131558497;
        public static int app_name                                 = 2131558499;
        public static int app_name_home                            = 2131558500;
        public static int autodb                                   = 2131558501;
        public static int band                                     = 2131558502;
        public static int bird                                     = 2131558503;
        public static int captureinterrupted                       = 2131558511;
        public static int compressed                               = 2131558512;
        public static int conerr                                   = 2131558513;
        public static int couple                                   = 2131558515;
        public static int crf                                      = 2131558516;
        public static int dbaddress                                = 2131558517;
        public static int dnd                                      = 2131558518;
        public static int dnl                                      = 2131558519;
        public static int edit                                     = 2131558520;
        public static int errmk                                    = 2131558521;
        public static int errsaving                                = 2131558522;
        public static int errstart                                 = 2131558523;
        public static int errstop                                  = 2131558524;
        public static int errwaveform                              = 2131558525;
        public static int ewml                                     = 2131558526;
        public static int ewmld                                    = 2131558527;
        public static int fam                                      = 2131558529;
        public static int fams                                     = 2131558530;
        public static int grav                                     = 2131558532;
        public static int his                                      = 2131558533;
        public static int imli                                     = 2131558534;
        public static int impok                                    = 2131558535;
        public static int importlist                               = 2131558536;
        public static int lastsong                                 = 2131558537;
        public static int lide                                     = 2131558538;
        public static int liex                                     = 2131558539;
        public static int lina                                     = 2131558540;
        public static int lists                                    = 2131558541;
        public static int loadingwaveform                          = 2131558542;
        public static int lofi                                     = 2131558543;
        public static int logo                                     = 2131558544;
        public static int logs                                     = 2131558545;
        public static int manager                                  = 2131558546;
        public static int managerno                                = 2131558547;
        public static int managersi                                = 2131558548;
        public static int maps                                     = 2131558549;
        public static int maxgain                                  = 2131558550;
        public static int mkch                                     = 2131558551;
        public static int mlup                                     = 2131558552;
        public static int modnotsav                                = 2131558553;
        public static int nahi                                     = 2131558554;
        public static int ndfimf                                   = 2131558555;
        public static int nofile                                   = 2131558556;
        public static int noinfo                                   = 2131558557;
        public static int notracks                                 = 2131558559;
        public static int omf                                      = 2131558560;
        public static int otherperms                               = 2131558561;
        public static int permgpsapi29msg                          = 2131558562;
        public static int permgpsapi29premsg                       = 2131558563;
        public static int permgpsapi29pretit                       = 2131558564;
        public static int permgpsapi29tit                          = 2131558565;
        public static int permgpsmsg                               = 2131558566;
        public static int permgpstit                               = 2131558567;
        public static int permno                                   = 2131558568;
        public static int permrecmsg                               = 2131558569;
        public static int permrectit                               = 2131558570;
        public static int perms                                    = 2131558571;
        public static int permsi                                   = 2131558572;
        public static int permwritemsg                             = 2131558573;
        public static int permwritetit                             = 2131558574;
        public static int photo                                    = 2131558575;
        public static int pico                                     = 2131558576;
        public static int plwait                                   = 2131558577;
        public static int processing                               = 2131558579;
        public static int reg                                      = 2131558580;
        public static int regfail                                  = 2131558581;
        public static int regsucc                                  = 2131558582;
        public static int reload                                   = 2131558583;
        public static int remarks                                  = 2131558584;
        public static int savas                                    = 2131558586;
        public static int saving                                   = 2131558587;
        public static int savmod                                   = 2131558588;
        public static int searcht                                  = 2131558590;
        public static int sound                                    = 2131558592;
        public static int soundready                               = 2131558593;
        public static int speciallists                             = 2131558594;
        public static int svmks                                    = 2131558597;
        public static int tooloud                                  = 2131558598;
        public static int tools                                    = 2131558599;
        public static int trch                                     = 2131558600;
        public static int uncompressed                             = 2131558601;
        public static int upd                                      = 2131558602;
        public static int upli                                     = 2131558603;
        public static int viewmap                                  = 2131558606;
        public static int viewmapany                               = 2131558607;
        public static int wav                                      = 2131558608;
        public static int wne                                      = 2131558609;
        public static int wnl                                      = 2131558610;
        public static int wnml                                     = 2131558611;
        public static int wrongsha1                                = 2131558612;
        public static int www                                      = 2131558613;
        public static int wwwnc                                    = 2131558614;
        public static int wwws                                     = 2131558615;
    }

    public static final class drawable {

        private drawable() {}

        public static int circularprogressbar                      = 2131230824;
        public static int gradientprogress                         = 2131230838;
        public static int green_txt                                = 2131230840;
        public static int guara_128                                = 2131230841;
        public static int ic_action_location_found                 = 2131230842;
        public static int ic_action_location_found_disabled        = 2131230843;
        public static int ic_action_location_found_green           = 2131230844;
        public static int ic_action_location_found_red             = 2131230845;
        public static int ic_action_location_found_yellow          = 2131230846;
        public static int ic_launcher                              = 2131230860;
        public static int ic_media_stop                            = 2131230861;
        public static int myprogressbar                            = 2131230935;
        public static int voicerecorder_small                      = 2131230956;
        public static int voicerecorder_small_disabled             = 2131230957;
        public static int voicerecorder_white                      = 2131230958;
    }

    public static final class style {

        private style() {}
        public static int ImageButton                              = 2131624101;
        public static int SearchText                               = 2131624167;
        public static int Separator                                = 2131624168;
        public static int Spacer1                                  = 2131624169;
        public static int ButtonText                               = 2131624099;
    }

    public static final class id {

        private id() {}

        public static int addr                                     = 2131296316;
        public static int adult                                    = 2131296317;
        public static int autodb                                   = 2131296323;
        public static int band                                     = 2131296324;
        public static int birddatatext                             = 2131296326;
        public static int button_c                                 = 2131296330;
        public static int button_f                                 = 2131296331;
        public static int button_g                                 = 2131296332;
        public static int button_gm                                = 2131296333;
        public static int button_h                                 = 2131296334;
        public static int button_l                                 = 2131296335;
        public static int button_mic                               = 2131296336;
        public static int button_r                                 = 2131296337;
        public static int button_s                                 = 2131296338;
        public static int button_w                                 = 2131296339;
        public static int cancelr                                  = 2131296342;
        public static int chronometer                              = 2131296351;
        public static int controls                                 = 2131296358;
        public static int couple                                   = 2131296360;
        public static int db                                       = 2131296363;
        public static int dbbar                                    = 2131296364;
        public static int dellastsong                              = 2131296368;
        public static int denoise                                  = 2131296369;
        public static int desc1                                    = 2131296370;
        public static int down                                     = 2131296376;
        public static int eating                                   = 2131296377;
        public static int editText1                                = 2131296378;
        public static int ext_mic                                  = 2131296384;
        public static int female                                   = 2131296385;
        public static int flying                                   = 2131296390;
        public static int gravadorcontainer                        = 2131296396;
        public static int immature                                 = 2131296408;
        public static int landed                                   = 2131296412;
        public static int list1                                    = 2131296416;
        public static int logo                                     = 2131296420;
        public static int male                                     = 2131296424;
        public static int map                                      = 2131296425;
        public static int maps                                     = 2131296426;
        public static int mating                                   = 2131296427;
        public static int mediabuttons                             = 2131296428;
        public static int myextt                                   = 2131296433;
        public static int myoom                                    = 2131296434;
        public static int mypics                                   = 2131296435;
        public static int myrgs                                    = 2131296436;
        public static int mytoo                                    = 2131296437;
        public static int next                                     = 2131296440;
        public static int number                                   = 2131296447;
        public static int numlay                                   = 2131296448;
        public static int oms                                      = 2131296450;
        public static int opentrack                                = 2131296452;
        public static int outinfo                                  = 2131296454;
        public static int outt                                     = 2131296455;
        public static int photo                                    = 2131296458;
        public static int play                                     = 2131296459;
        public static int playlastsong                             = 2131296460;
        public static int playprogress                             = 2131296461;
        public static int playprogressleft                         = 2131296462;
        public static int playprogressright                        = 2131296463;
        public static int prev                                     = 2131296467;
        public static int progressBar                              = 2131296468;
        public static int recordscontainer                         = 2131296473;
        public static int remarks                                  = 2131296475;
        public static int scrollView1                              = 2131296486;
        public static int scrollView1h                             = 2131296487;
        public static int songinfo                                 = 2131296508;
        public static int sound                                    = 2131296509;
        public static int spinlist                                 = 2131296512;
        public static int textdb                                   = 2131296540;
        public static int textsound                                = 2131296541;
        public static int thumbs                                   = 2131296543;
        public static int thumbssep                                = 2131296544;
        public static int timebar                                  = 2131296546;
        public static int waveform                                 = 2131296571;
        public static int webviewmap                               = 2131296572;
    }
}
