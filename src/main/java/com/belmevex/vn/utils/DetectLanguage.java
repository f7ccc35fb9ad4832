/*
 * Picks localized overlay image resources from the device language read at construction; "slogan"
 * maps to the English image unless the language is "vi".
 */
package com.belmevex.vn.utils;

import com.belmevex.vn.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DetectLanguage {
    private String lang = "en";

    public DetectLanguage(){
        // The language is read once here, so a locale change after construction is not seen by
        // this instance.
        lang = Locale.getDefault().getLanguage();
    }

    public Map<String, Integer> getOverlayImage(){
        // A fresh map is built on each call, with the English slogan set first so every language
        // other than "vi" keeps it.
        Map<String, Integer> map = new HashMap<>();
        map.put("slogan", R.drawable.slogan_enu);

        switch(lang){
            case "vi":
                map.put("slogan", R.drawable.slogan_vi);
                break;
        }

        return map;
    }
}
