/*
 * Holds app-wide settings and flags as public static fields with no methods. Any code in the
 * process reads and writes them directly, and every write is seen by all later readers. Values
 * keep their defaults until other code reassigns them.
 */
package torvilor.call;

import android.support.annotation.NonNull;

public class StaticVar {

    public static String REPORTID="0" ;
    /**
     * This is a boxed Boolean with no initializer, so it starts as null rather than false.
     */
    public static Boolean calltype;
    @NonNull
    public static String domain = "http://app-server.example/videotalk";
    public static String iid ="0";
    public static int incall = 0;
    public static boolean screen;
    @NonNull
    public static Boolean callme = true;
    public static String user="";
    public static String pass="";
    public static String hosts="";
    public static String wsUrl="";
    public static String turn="";
    public static boolean initiatorcheck = true;
    @NonNull
    public static String block="";
    @NonNull
    public static String appurl="";
    public static String notice="";
    public static String msg="";
    @NonNull
    public static String admob_app_id="";
    public static String banner_home_footer="";
    public static String interstitial_full_screen="";
    @NonNull
    public static String encriptedkey="";
    public static int update=0;
    public static String updates="";
    public static String mediaurl="";
    /**
     * This flag is stored as a string, so code that tests it must compare strings rather than
     * numbers.
     */
    public static String intad="1";
    @NonNull
    public static String lan="1";
    public static boolean first=true;
    public static boolean ads=false;
    public static boolean serverme=true;
    public static String deviceid="";



}
