/*
 * Holds one visited page as a URL and title. It is Serializable so lists of items can be saved to
 * storage. It offers a case-insensitive substring search and an equality that is keyed mainly on
 * the URL.
 */
package com.draberel.avd_base.logic.url_history;

import java.io.Serializable;

public class Item implements Serializable {

   private String title;
   private String url;

   public Item( String url, String title ) {
      this.title = title;
      this.url   = url;
   }

   public String getTitle() {
      return title;
   }

   public String getUrl() {
      return url;
   }

   /**
    * The query is lowercased, and so is the title before matching, but the URL is matched as
    * stored. An item with neither field set never matches.
    */
   public boolean contains( String str ) {
      boolean result = false;
      if( this.url != null || this.title != null ) {
         String lowStr = str.toLowerCase();
         if( this.url == null ) {
            result = this.title.toLowerCase().contains( lowStr );
         }
         else if( this.title == null ) {
            result = this.url.contains( lowStr );
         }
         else {
            if( this.url.contains( lowStr ) || this.title.toLowerCase().contains( lowStr ) ) {
               result = true;
            }
         }
      }
      return result;
   }

   @Override
   public boolean equals( Object o ) {
      boolean result = true;

      if( this != o ) {
         if( !( o instanceof Item) ) {
            result = false;
         }
         else {
            Item otherItem = (Item)o;
            if( this.url == null ) {
               if( this.title != null ) {
                  result = this.title.equals( otherItem.title );
               }
               else if( otherItem.url != null ) {
                  result = false;
               }
            }
            else {
               result = this.url.equals( otherItem.url );
            }
         }
      }
      return result;
   }
}
