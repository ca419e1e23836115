/*
 * Plays a URI in MX Player, trying the pro package first and then the free one. If neither opens
 * it, the user sees a dialog that can open the free version's store page.
 */
package com.draberel.avd_base.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.draberel.android_tools.MarketTools;
import com.draberel.android_tools.MediaTools;
import com.draberel.avd_base.R;

public class MXPlayer {

   public static final String PRO_PACKAGE_NAME = "com.mxtech.videoplayer.pro";
   public static final String FREE_PACKAGE_NAME = "com.mxtech.videoplayer.ad";

   public static void openUriInPlayer( Uri uri, Context context ) {
      boolean res = MediaTools.playVideoWithApp( uri, PRO_PACKAGE_NAME, context );

      if( !res ) {
         res = MediaTools.playVideoWithApp( uri, FREE_PACKAGE_NAME, context );
      }

      if( !res ) {
         showNotFoundDialog( context );
      }
   }

   /**
    * The dialog cannot be dismissed by back or an outside tap, only by a button. "Install" opens
    * the free package's store page; "OK" just closes the dialog.
    */
   private static void showNotFoundDialog( final Context context ) {
      AlertDialog.Builder dlgAlert = new AlertDialog.Builder( context );
      dlgAlert.setMessage( context.getString( R.string.mx_player_not_found ) );

      dlgAlert.setNegativeButton( R.string.install_mx_player,new DialogInterface.OnClickListener() {
         @Override
         public void onClick( DialogInterface dialogInterface, int i ) {
            MarketTools.openAppPageInPlayStore( context, FREE_PACKAGE_NAME );
         }
      }  );

      dlgAlert.setPositiveButton( "OK", null );
      dlgAlert.setCancelable(false);
      dlgAlert.create().show();
   }
}
