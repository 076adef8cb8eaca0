/*
 * Declares the settings repository contract: one initialize() method plus shared constants that,
 * as interface fields, are implicitly public, static and final and can be read without any
 * instance. Most are int company identifiers; the rest are small int codes, an auction timeout
 * value and two String[] lists of device names. SettingsFactory builds its single repository and
 * calls initialize() on it once before handing it out, so callers of the factory always receive an
 * already initialized object.
 */
package android.taxi.util.settings;

public interface ISettingsRepository {
    /**
     * SettingsFactory calls this once, right after constructing the repository and before
     * returning it, so an implementation can count on it running before any other caller uses the
     * instance.
     */
    void initialize();


    /**
     * A plain int of 15000; nothing in this interface states its unit, so check how callers use it
     * before changing it.
     */
    int AUCTION_EXPIRE_TIME = 15000;




    /**
     * Company identifiers follow as int constants. They are not sorted and not all unique, so
     * before adding a company, search the whole list for the chosen number, since the last line
     * does not show the largest value in use.
     */
    int COMPANY_DEBUGING = 1;
    int COMPANY_PAN = 100;
    int COMPANY_PAN_BT = 101;
    int COMPANY_METRO = 110;
    int COMPANY_METRO_BT = 111;
    int COMPANY_BROS = 150;
    int COMPANY_RTS = 140;
    int COMPANY_INTERTOURS = 120;
    int COMPANY_INTERTOURS_BT = 121;
    int COMPANY_TAXI_TAKSI= 130;
    int COMPANY_RED = 160;
    int COMPANY_CELJE= 170;
    int COMPANY_CELIA = 180;
    int COMPANY_ALBEREN = 190;
    int COMPANY_CACAK = 200;
    int COMPANY_PRAGUE = 210;
    int COMPANY_TEHRAN = 220;
    int COMPANY_MBTAXI = 230;
    int COMPANY_DELTA = 240;
    int COMPANY_HALOZRENJANIN = 260;
    int COMPANY_MAXINOVISAD = 270;
    int COMPANY_NASTAXI = 280;
    int COMPANY_SOSNOVISAD = 290;
    int COMPANY_LAGUNA = 300;
    int COMPANY_GEYER = 310;
    int COMPANY_PATRON = 320;
    int COMPANY_INTEREKS = 330;
    int COMPANY_SAMOSTOJNI = 340;
    int COMPANY_ITAXIZRENJANIN=350;
    int COMPANY_MOJTAXI = 360;
    int COMPANY_ELITA_CACAK = 380;
    int COMPANY_TAXI_SOS = 390;
    int COMPANY_INTAXI = 420;
    int COMPANY_PLAVIBEOGRAD = 410;
    int COMPANY_ECOKAB = 400;
    int COMPANY_NAXIS = 370;
    int COMPANY_NAXIS_CACAK = 817;
    int COMPANY_NAXIS_SLEP = 818;
    int COMPANY_NASTAXI_PODGORICA = 827;
    int COMPANY_BELL_SOMBOR = 510;
    int COMPANY_GRADSKITUZLA = 430;
    int COMPANY_GRADSKI_VALJEVO = 490;
    int COMPANY_MOJTAXI_MOSTAR = 520;
    int COMPANY_METRO_PRAGUE = 530;
    int COMPANY_NAS_TAXI_SABAC = 550;
    int COMPANY_RONDO = 470;
    /**
     * Has the same value, 470, as the constant above, so a comparison of an id against either one
     * also matches the other and the two cannot be told apart.
     */
    int COMPANY_RONDO_DONT_SKIP_HALE = 470;
    int COMPANY_TAXI_PLUS = 460;
    int COMPANY_MAXI_TAXI_SABAC= 540;
    int COMPANY_TAXI_MAXITAXI = 500;
    int COMPANY_GT_TAXI_PRAGUE = 560;
    int COMPANY_R_TAXI_SOMBOR = 570;
    int COMPANY_ODVOZAUT_PRAGUE = 580;
    int COMPANY_1_TAXI_PRAGUE= 590;
    int COMPANY_DEMO_HU= 600;
    int COMPANY_SABAC_SECURITY=610;
    int COMPANY_YANDEX_TAXI=630;
    int COMPANY_OSJEK_DELIVERY = 620;
    int COMPANY_OSIJEK_TAXI = 640;
    int COMPANY_ZENICA_TAXI = 650;
    int COMPANY_UZICE_TAXI = 660;
    int COMPANY_CITY_TAXI_PODGORICA = 680;
    int COMPANY_LIDER_TAXI_PODGORICA = 690;
    int COMPANY_MOJ_TAXI_BERANE = 720;
    int COMPANY_IG_TAXI_BERANE= 700;
    int COMPANY_DESETKA_PODGORICA = 710;
    int COMPANY_TAXI_RUMA = 730;
    int COMPANY_TAXI_TREBINJE = 740;
    int COMPANY_DESETKA_BAR = 750;
    int COMPANY_PINK_BUDVA = 760;
    int COMPANY_VIP_NOVISAD = 770;
    int COMPANY_ALO_TAXI_TREBINJE = 780;
    int COMPANY_ZANDRA = 808;
    int COMPANY_TAXI_TAXI_BEOGRAD = 810;
    int COMPANY_MAXI_TAXI_ZRENJANIN  = 811;
    int COMPANY_TAXI_TAXI_NIKSIC = 814;
    int COMPANY_RYCHLA_ZELVA_PRAGUE = 813;
    int COMPANY_PINK_BEOGRAD  = 815;
    int COMPANY_BANAT_TAXI = 816;
    int COMPANY_MAXI_TAXI_CELJE = 819;
    int COMPANY_TAXI_PRISTINA = 820;
    int COMPANY_GPS_PRISTINA = 821;
    int COMPANY_WAMB = 822;
    int COMPANY_BLUE_TAXI_PRISTINA = 823;
    int COMPANY_IOS = 824;
    int COMPANY_TAXI_DALLAS =825;
    int COMPANY_MARIO_SPLIT = 826;
    int COMPANY_YU_SUBOTICA = 828;
    /**
     * Has the same value, 828, as the constant above; an id of 828 matches both, and a switch on
     * company id cannot use both as case labels because duplicate labels do not compile.
     */
    int COMPANY_MERRTAXI_TIRANA = 828;
    int COMPANY_ROYAL_PODGORICA = 832;
    int COMPANY_IN_TAXI_SKOPJE = 833;
    int COMPANY_GO_TAXI_CB =831;
    int COMPANY_PELE_TAXI_LAZAREVAC = 830;
    int COMPANY_OMEGA_SUBOTICA = 829;
    int COMPANY_PROFI_TAXI_JBC = 834;
    int COMPANY_URBAN_TAXI = 835;
    int COMPANY_TAXI_ROBERTI = 836;
    int COMPANY_TAXI_GETI = 837;
    int COMPANY_GOLD_BEOGRAD = 839;
    int COMPANY_KARANOVAC_TAXI_KRALJEVO= 840;
    int COMPANY_123_TAXI_HR = 841;
    int COMPANY_ZUTI_TAXI_HR=842;

    int COMPANY_HEY_TAXI = 844;
    int COMPANY_TAXI_VICTORY = 846;
    int COMPANY_CITY_TAXI_SABAC = 803;
    int COMPANY_CITY_TAXI_PRISTINA = 845;
    int COMPANY_CRO_TAXI = 849;
    int COMPANY_TAXI_RIAD = 850;
    int COMPANY_TAXI_GOLUB = 851;
    int COMPANY_GO_TAXI_SALZBURG = 852;
    int COMPANY_GO_TAXI_88 = 853;
    int COMPANY_TAXI_SWITZERLAND= 854;
    int COMPANY_TAXI_50100 =857;
    int COMPANY_CRVENI_VRBAS = 790;

    int COMPANY_AlKO_TAXI=838;



    int COMPANY_TAXI_SOMBOR = 848;
    int COMPANY_ECO_TAXI_NIS = 867;
    int COMPANY_TAXI_LJUBLJANA = 870;
    int COMPANY_GRADSKI_TAXI_PODGORICA = 871;
    int COMPANY_DJIR_TAXI_KOTOR = 890;

    int COMPANY_LUX_TAXI_BEOGRAD = 866;
    int COMPANY_LONDON_TAXI_PEJA = 872;
    int COMPANY_TRIP_TAXI_KOSOVO = 873;
    int COMPANY_ROYAL_TAXI_PEJA = 876;
    int COMPANY_ON_LINE_TAXI = 880;
    int COMPANY_MY_AMBASADOR_Taxi = 879;
    int COMPANY_MY_TAXI_MITROVICA = 877;
    int COMPANY_MERR_TAXI_GJAKOVO = 888;
    int COMPANY_MY_FIUME_TAXI = 878;

    int COMPANY_MAXI_TAXI_KOSOVO = 881;

    int COMPANY_GO_TAXI_MITROVICA = 882;

    int COMPANY_TAKSI_CEPTE = 884;

    int COMPANY_HALE = 864;
    int COMPANY_SHOFERIIM = 865;
    int COMPANY_PLATFORMA_GORENSKA = 861;
    int COMPANY_PLATFORMA_DOLENJSKA = 862;
    int COMPANY_PLATFORMA_ZASAVJE = 863;

    int COMPANY_MILE_TAXI_KRK = 889;
    int COMPANY_ALBANI_TAXI_MITROVICA = 885;
    int COMPANY_VODO_TAXI_FIJI = 855;
    int COMPANY_CRVENI_TAXI_BIJELJINA = 856;
    int COMPANY_BLUE_TAXI_TIRANA= 893;
    int COMPANY_RIGA_DEMO = 894;
    int COMPANY_EL_TAXI = 895;
    int COMPANY_TAXI_BIJELJINA = 805;
    int COMPANY_VAS_TAXI_023  = 886;
    int COMPANY_PATROL_TAXI = 892;
    int COMPANY_ZIMBABVE_TAXI= 891;
    int COMPANY_OMAN_AIRPORTS = 860;

    int COMPANY_TAXI_PODGORICA = 859;
    int COMPANY_RADIO_TAXI_ASI = 858;
    int COMPANY_ALMA_TAXI = 896;
    int COMPANY_SANY_TAXI = 897;
    int COMPANY_CAPETOWN_TAXI = 843;
    int COMPANY_ALO_TAXI_BEOGRAD = 809;
    int COMPANY_ALFABELL_TAXI_BEOGRAD = 812;
    int COMPANY_STB = 804;
    int COMPANY_BG_TAXI_BEOGRAD = 847;
    int COMPANY_BUM_TAXI = 869;
    int COMPANY_OBALATAXI = 802;
    int COMPANY_CANCUN = 801;
    int COMPANY_BEO_TAXI=800;
    int COMPANY_BEOBEOGRAD_TAXI = 670;
    int COMPANY_BAR_PODGORICA = 807;
    int COMPANY_EKSTRA_NS = 887;

    int COMPANY_ALEX_TAXI_ZLATIBOR = 868;
    int COMPANY_BEST_TAXI= 806;


    int COMPANY_FREE_RIDE =874;
    int COMPANY_HALO_FOOD = 875;


    int COMPANY_HAPPY = 883;


    /**
     * Two int codes, 1 and 0, that overlap numerically with the codes just below and with the
     * first company id, so a value alone does not say which group it belongs to.
     */
    int SECURE_ID = 1;
    int IMEI  = 0;

    /**
     * A three-value int code of -1, 0 and 1; -1 lies outside every other constant's value in this
     * interface.
     */
    int IMR_DISABLED = -1;
    int IMR_RTT = 0;
    int IMR_PTT = 1;

    // Device name list that will be connected to the printer
    String[]
            DEVICE_NAMES = new String[]{
            "NETCAB", "DIGITAXBT", "BROS", "SLTAXI", "BTAXI_", "ITAM12", "HALE", "ITAKSI", "MPT58-LV",
            "BLUETOOTH PRINTER",

            "IPRINT", "MPT-II", "ZIJIANG", "EMTAXI","RPP02N","NAXISTAXI", "EMTAX",
            "PG01",
            "CR-B01",
            "HC-05",
            "BEOGRADSKI","SBEOGRADSKI","IBEOGRADSKI","BEOTAXI", "NASTAXI","T+SLTAXI",
            "TAXI",  "MAXITAXI","TAKSI", "NBA", "GOLDTAXI", "BLUETAXI","PINKTAXI_TG",
            "2PINKTAXI_TG", "GTTTAXI", "URBANTAXI","ROBERTITAXI","GETITAXI","HEYTAXI",
            "HEJTAXI","HEJAXI", "URBANITAXI", "CITYTAXI", "CITYAXI", "STARTAXI", "BTPA","TAXIASI",
            "PRIUS","BLUETOOTH TS","SHOFERITAXI","IGPS","BEKITAXI","TRAFIKU","PROTAXI","P58E","PINKTAXI",
            "MP583",
            "MTP-II"
    };

    /**
     * Holds one name that is also present in DEVICE_NAMES. As with that list, final fixes only the
     * array reference, so its elements can still be reassigned at runtime.
     */
    String[] PRINTER_NAMES = new String[]{
        "HALE"
    };

}
