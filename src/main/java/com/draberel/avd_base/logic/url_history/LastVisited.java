/*
 * Keeps a most-recent-first list of visited pages, saved to a file in internal storage after every
 * change and read back by init. When the filter text is empty it offers recommended sites,
 * otherwise history entries matching the text.
 */
package com.draberel.avd_base.logic.url_history;

import android.content.Context;

import com.draberel.android_tools.FileTools;

import java.util.ArrayList;
import java.util.List;

public class LastVisited {

   private static LastVisited instance = null;

   private static final String FILENAME = "last_visited.dat";

   public static synchronized LastVisited getInstance() {
      if( instance == null ) {
         instance = new LastVisited();
      }
      return instance;
   }

   private ArrayList<Item> list = new ArrayList<Item>();
   private Context context = null;

   public void init( Context context ) {
      this.context = context;
      this.load();
   }

   /**
    * Any equal entry (by Item.equals, usually the same URL) is removed first, so a revisit moves
    * the page to the front and does not duplicate it.
    */
   public void addItem( String url, String title ) {
      Item item = new Item( url, title );
      if( this.list.contains( item ) ) {
         this.list.remove( item );
      }
      this.list.add( 0, item );
      this.save();
   }

   /**
    * The limit applies only to history matches and is checked by exact equality, so a limit of 0
    * or less returns every match. The recommended list is returned uncapped.
    */
   public List<Item> getFilteredList( String urlPrefix, int maxRecordsCount ) {
      List<Item> result;

      if( urlPrefix == null || urlPrefix.length() == 0 ) {
         result = this.getRecommendedSitesList();
      }
      else {
         result = new ArrayList<Item>();
         for( Item item : this.list ) {
            if( item.contains( urlPrefix ) ) {
               result.add( item );
               if( result.size() == maxRecordsCount ) {
                  break;
               }
            }
         }
      }
      return result;
   }

   /**
    * A null or empty site array gives an empty list. Titles are set to "".
    */
   private List<Item> getRecommendedSitesList() {
      List<Item> resultList = new ArrayList<Item>();

      String[] recommendedSites = RecommendedSites.getSites();
      if( recommendedSites != null && recommendedSites.length > 0 ) {
         for( String url : recommendedSites ) {
            Item item = new Item( url, "" );
            resultList.add( item );
         }
      }
      return resultList;
   }

   private void save() {
      FileTools.saveObjectToInternalStorage( FILENAME, this.list, this.context );
   }

   /**
    * A missing or unreadable file leaves the current list unchanged.
    */
   private void load() {
      Object obj = FileTools.loadObjectFromInternalStorage( FILENAME, this.context );
      if( obj != null ) {
         this.list = (ArrayList<Item>)obj;
      }
   }
}
