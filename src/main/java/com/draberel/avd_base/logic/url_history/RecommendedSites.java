/*
 * Returns the configured recommended sites only when the default locale's language is Russian,
 * otherwise null.
 */
package com.draberel.avd_base.logic.url_history;

import com.draberel.avd_base.common.Config;

import java.util.Locale;

public class RecommendedSites {

   public static String[] getSites() {
      String[] result;

      String lang = Locale.getDefault().getLanguage();
      if( lang.equals( "ru" ) ) {
         result = Config.RECOMMENDED_SITES;
      }
      else {
         result = null;
      }

      return result;
   }

}
