/*
 * Loads a table of banned hosts from an XML resource and, for a given URL, returns the warning
 * message tied to its host. One shared instance is used: init must run first, since it stores the
 * context and builds the list; before that, checkUrl always returns null. The XML gives each host
 * a string resource name, resolved to text while parsing, so checkUrl only compares host names.
 */
package com.draberel.avd_base.logic;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.draberel.android_tools.UrlTools;
import com.draberel.avd_base.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CheckBannedHosts {

   /**
    * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
    * create only one.
    */
   private static CheckBannedHosts instance = null;

   public static synchronized CheckBannedHosts getInstance() {
      if( instance == null ) {
         instance = new CheckBannedHosts();
      }
      return instance;
   }

   private Context context;

   /**
    * Stays null until init runs; checkUrl reads null as "nothing banned".
    */
   private ArrayList<BannedHost> hostList = null;


   public void init( Context context ) {
      this.context = context;
      this.parseXml();
   }

   /**
    * Returns the message of the first entry whose host exactly equals the URL's short host name,
    * or null if there is no list, no host or no match.
    */
   public String checkUrl( String url ) {
      String msg = null;
      if( hostList != null ) {
         String host = UrlTools.getShortHostName( url );
         if( host != null ) {
            for( BannedHost bannedHost : hostList ) {
               if( host.equals( bannedHost.getHost() ) ) {
                  msg =  bannedHost.getMsg();
                  break;
               }
            }
         }
      }
      return msg;
   }


   /**
    * Walks the parser events one by one, advancing with next() after each. Every <host> start tag
    * gives a name and a msg attribute. An entry is added only when msg names an existing string
    * resource; getIdentifier returns 0 otherwise. On a parse or IO error the stack trace is
    * printed and the entries read so far are kept.
    */
   private void parseXml() {
      hostList = new ArrayList<>();
      try( XmlResourceParser xmlPullParser = context.getResources().getXml( R.xml.banned_media_hosts ) ) {
         while( xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (xmlPullParser.getEventType()) {
               case XmlPullParser.START_TAG :
                  String name = xmlPullParser.getName();
                  if( name.equals( "host" ) ) {
                     String host = xmlPullParser.getAttributeValue( null, "name" );
                     String msgStringResName = xmlPullParser.getAttributeValue( null, "msg" );
                     int resId = context.getResources().getIdentifier( msgStringResName, "string", context.getPackageName() );
                     if( resId != 0 ) {
                        String msg = context.getString( resId );
                        BannedHost bannedHost = new BannedHost( host, msg );
                        hostList.add( bannedHost );
                     }
                  }
                  break;

                  default:
                     break;
            }
            xmlPullParser.next();
         }
      }
      catch( XmlPullParserException e ) {
         e.printStackTrace();
      }
      catch( IOException e ) {
         e.printStackTrace();
      }
   }


   /////////////////////////////////////////////////////////////////////////

   private class BannedHost {

      private String host;
      private String msg;

      public BannedHost( String host, String msg ) {
         super();
         this.host = host;
         this.msg = msg;
      }

      public String getHost() {
         return host;
      }

      public String getMsg() {
         return msg;
      }
   }
}
