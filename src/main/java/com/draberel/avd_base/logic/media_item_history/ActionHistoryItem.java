/*
 * Wraps a download history entry so it can be opened again. A saved local file is opened at once.
 * A remote URL is opened only if a HEAD request first returns a 2xx status. The history content
 * type is mapped both ways to the media detector's type, and the result is reported through a
 * listener. Only MEDIA and IMAGE items are handed to another app.
 */
package com.draberel.avd_base.logic.media_item_history;

import android.content.Context;
import android.net.Uri;

import com.draberel.android_tools.HttpRequest;
import com.draberel.android_tools.MediaTools;
import com.draberel.avd_base.dialogs.HistoryDialog;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;

import java.io.File;

public class ActionHistoryItem extends HistoryItem {

   /**
    * Copies the five stored fields, so the new object can open an entry that came from the history
    * store.
    */
   public static ActionHistoryItem create( HistoryItem historyItem ) {
      return new ActionHistoryItem( historyItem.getFilePath(), historyItem.getMediaName(), historyItem.getRestoreUrl(),
              historyItem.getMediaUrl(), historyItem.getContentType() );
   }

   public enum OPEN_RESULT {
      OK,
      LOCAL_FILE_NOT_FOUND,
      REMOTE_ERROR,
   }

   public interface ActionHistoryItemOpenListener {
      void actionHistoryItemOpenDidFinish( OPEN_RESULT result );
   }

   public ActionHistoryItem( String filePath, String mediaName, String restoreUrl, String mediaUrl, ContentType contentType ) {
      super( filePath, mediaName, restoreUrl, mediaUrl, contentType );
   }

   public ActionHistoryItem( String filePath, String mediaName, String restoreUrl, String mediaUrl, int contentTypeOrdinal ) {
      super( filePath, mediaName, restoreUrl, mediaUrl, contentTypeOrdinal );
   }

   /**
    * The two mappings are inverses for MEDIA, IMAGE, LINK and PLAYLIST; any other value becomes
    * UNKNOWN.
    */
   public MediaDetectorItem.ContentType getMediaDetectorContentType() {
      MediaDetectorItem.ContentType result;
      switch( this.getContentType() ) {
         case MEDIA:
            result = MediaDetectorItem.ContentType.MEDIA;
            break;
         case IMAGE:
            result = MediaDetectorItem.ContentType.IMAGE;
            break;
         case LINK:
            result = MediaDetectorItem.ContentType.LINK;
            break;
         case PLAYLIST:
            result = MediaDetectorItem.ContentType.PLAYLIST;
            break;

         default:
            result = MediaDetectorItem.ContentType.UNKNOWN;
            break;
      }
      return result;
   }

   public static ContentType getContentTypeFromMediaContentType( MediaDetectorItem.ContentType contentType ) {
      ContentType result;
      switch( contentType ) {
         case MEDIA:
            result = ContentType.MEDIA;
            break;
         case IMAGE:
            result = ContentType.IMAGE;
            break;
         case LINK:
            result = ContentType.LINK;
            break;
         case PLAYLIST:
            result = ContentType.PLAYLIST;
            break;

         default:
            result = ContentType.UNKNOWN;
            break;
      }
      return result;
   }

   public MediaDetectorItem getMediaDetectorItem() {
      MediaDetectorItem result = new MediaDetectorItem( getMediaDetectorContentType(),
              getMediaUrl(), getMediaName() );
      result.setRestoreURL( getRestoreUrl() );
      return result;
   }

   /**
    * A non-null file path marks a downloaded item; otherwise only the remote URL is used.
    */
   public boolean isLocal() {
      return getFilePath() != null;
   }

   public boolean isMediaFileExists() {
      return isLocal() && getMediaFile().exists();
   }

   /**
    * Local items finish synchronously. Remote items finish inside the HTTP callback, or at once
    * with REMOTE_ERROR when there is no URL. The listener may be null.
    */
   public void open( final Context context, final ActionHistoryItemOpenListener listener ) {
      if( isLocal() ) {
         boolean res = openLocal( context );
         if( listener != null ) {
            listener.actionHistoryItemOpenDidFinish( res ? OPEN_RESULT.OK : OPEN_RESULT.LOCAL_FILE_NOT_FOUND );
         }
      }
      else    {
         String url = getMediaUrl();
         if( url == null ) {
            if( listener != null ) {
               listener.actionHistoryItemOpenDidFinish( OPEN_RESULT.REMOTE_ERROR );
            }
         }
         else {
            HttpRequest httpRequest = new HttpRequest( url );
            httpRequest.setMethod( "HEAD" );
            httpRequest.sendAsynchronously( new HttpRequest.HttpResponseEvent() {
               @Override
               public void responseDidReceive( HttpRequest.HttpResponse response ) {
                  OPEN_RESULT openResult = OPEN_RESULT.OK;

                  // Integer division keeps only the status class. For example, 204/100 = 2 counts
                  // as OK, while 301/100 = 3 and 404/100 = 4 give REMOTE_ERROR.
                  int responseClass = response.getResposeCode() / 100;
                  if( responseClass == 2 ) {
                     ActionHistoryItem.this.openRemote(context);
                  }
                  else {
                     openResult = OPEN_RESULT.REMOTE_ERROR;
                  }

                  if( listener != null ) {
                     listener.actionHistoryItemOpenDidFinish( openResult );
                  }
               }
            } );
         }
      }
   }

   /**
    * Returns true once a URI was handed to openWithUri, even when the content type leads to no app
    * being launched. A missing file shows a message and returns false.
    */
   public boolean openLocal( Context context ) {
      boolean opened = false;

      if( isLocal() ) {
         File file = getMediaFile();
         if( !file.exists() ) {
            HistoryDialog.showNotExistsMediaFileMessage( context );
         }
         else {
            Uri uri = Uri.fromFile( file );
            openWithUri( uri, context );

            opened = true;
         }
      }
      return opened;
   }

   /**
    * Before opening, the item is recorded again in the download manager's history, if a manager
    * instance exists.
    */
   public void openRemote( Context context ) {
      if( getMediaUrl() != null ) {
         if( DownloadManagerInstance.getInstance() != null ) {
            DownloadManagerInstance.getInstance().addHistoryItem(this);
         }

         Uri uri = Uri.parse(getMediaUrl() );
         openWithUri( uri, context );
      }
   }

   /**
    * A directory path stands for a stream folder, and its playlist file video.m3u8 is used in its
    * place.
    */
   private File getMediaFile() {
      File file = new File( this.getFilePath() );
      if( file.isDirectory() ) {
         file = new File( file, "video.m3u8" );
      }

      return file;
   }

   private void openWithUri( Uri uri, Context ctx ) {
      if( uri != null ) {

         switch( this.getContentType() ) {
            case MEDIA:
               MediaTools.playVideoWithOtherApp( uri, ctx );
               break;

            case IMAGE:
               MediaTools.openImageWithOtherApp( uri, ctx );
               break;
            default:
               break;
         }
      }
   }
}
