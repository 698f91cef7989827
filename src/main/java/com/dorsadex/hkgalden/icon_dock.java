/*
 * Holds two parallel lookup tables for emoticons: the text code at index i of icon_output goes
 * with the drawable at index i of mThumbIds, and only this static data is exposed.
 */
package com.dorsadex.hkgalden;

import android.app.Activity;

public class icon_dock extends Activity {
	/**
	 * Text inserted for each icon; every code ends with a space so consecutive codes stay apart.
	 * Both arrays have 46 entries and must keep the same length and order.
	 */
	public static final String[] icon_output = {
         	"O:-) ",
		 	"xx( ",
		 	":) ",
		 	":o) ",
		    ":-( ",
		    ":~( ",
		    ";-) ",
		    ":-[ ",
		    ":-] ",
		    ":D ", 
		    ":O ", 
		    ":P ", 
		    "^3^ ", 
		    "?_? ",
		    "#yup# ",
		    "#ng# ",
		    "#hehe# ",
		    "#love# ",
		    "#oh# ",
		    "#cn# ",
		    "#ass# ",
		    "[sosad] ",
		    "#good# ",
		    "#hoho# ",
		    "#kill# ",
		    "#bye# ",
		    "Z_Z ",
		    "@_@ ",
		    "#adore# ",
		    "??? ",
		    "[banghead] ",
		    "[bouncer] ",
		    "[bouncy] ",
		    "[censored] ",
		    "[flowerface] ",
		    "[shocking] ",
		    "[photo] ",
		    "#fire# ",
		    "[yipes] ",
		    "[369] ",
		    "[bomb] ",
		    "[slick] ",
		    "fuck ",
		    "#no# ",
		    "#kill2# ",
		    "[offtopic] "
	};
		 	
		 	
	/**
	 * Drawable resource ids in the same order as icon_output; adding an icon means adding to both
	 * arrays at the same index.
	 */
	public static final Integer[] mThumbIds = {
            R.drawable.hkg_angel, R.drawable.hkg_dead, R.drawable.hkg_smile,
            R.drawable.hkg_clown, R.drawable.hkg_frown,R.drawable.hkg_cry,
            R.drawable.hkg_wink,R.drawable.hkg_angry,R.drawable.hkg_devil,
            R.drawable.hkg_biggrin,R.drawable.hkg_oh,R.drawable.hkg_tongue,
            R.drawable.hkg_kiss,R.drawable.hkg_wonder,R.drawable.hkg_agree,			
            R.drawable.hkg_donno,R.drawable.hkg_hehe,R.drawable.hkg_love,
            R.drawable.hkg_surprise,R.drawable.hkg_chicken,R.drawable.hkg_ass,
            R.drawable.hkg_sosad,R.drawable.hkg_good,R.drawable.hkg_hoho,
            R.drawable.hkg_kill,R.drawable.hkg_bye,R.drawable.hkg_z,
    		R.drawable.hkg_a,R.drawable.hkg_adore,R.drawable.hkg_wonder2,    		
    		R.drawable.hkg_banghead,R.drawable.hkg_bouncer,R.drawable.hkg_bouncy,
    		R.drawable.hkg_censored,R.drawable.hkg_flowerface,R.drawable.hkg_shocking,
    		R.drawable.hkg_photo,R.drawable.hkg_fire,R.drawable.hkg_yipes,
    		R.drawable.hkg_a369,R.drawable.hkg_bomb,R.drawable.hkg_slick,
    		R.drawable.hkg_fuck,R.drawable.hkg_no,R.drawable.hkg_kill2,
    		R.drawable.hkg_offtopic 
    };
}
