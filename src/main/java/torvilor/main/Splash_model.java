/*
 * Plain holder for one configuration row from the splash request. Splash turns it back into JSON
 * with Gson, so these field names are the keys it reads. It reads only banner_home_footer,
 * interstitial_full_screen, updates and appurl.
 */
package torvilor.main;

public class Splash_model {

    /**
     * update and updates are separate fields, and only updates decides whether Splash asks for an
     * update.
     */
    public int row,paid,adcount,intcount,callcount,update,updates;
    public String pay, hash,admob_app_id,banner_home_footer,banner_home_footer2,banner_home_footer3,interstitial_full_screen,rewarded_video,notice,appurl;

    public Splash_model (){

    }

    /**
     * update and updates come last in this argument list, after appurl, unlike the field
     * declaration order.
     */
    public Splash_model(int row, int paid, String pay, int adcount, int intcount, int callcount, String hash,
                        String admob_app_id,  String banner_home_footer, String banner_home_footer2, String banner_home_footer3, String interstitial_full_screen, String rewarded_video,String notice,String appurl,int update,int updates) {
        super();
        this.row = row;
        this.paid = paid;
        this.pay = pay;
        this.adcount = adcount;
        this.intcount = intcount;
        this.callcount = callcount;
        this.hash = hash;
        this.admob_app_id=admob_app_id;
        this.banner_home_footer=banner_home_footer;
        this.banner_home_footer2=banner_home_footer2;
        this.banner_home_footer3=banner_home_footer3;
        this.interstitial_full_screen=interstitial_full_screen;
        this.rewarded_video=rewarded_video;
        this.notice=notice;
        this.update=update;
        this.updates=updates;
        this.appurl=appurl;
    }



}
