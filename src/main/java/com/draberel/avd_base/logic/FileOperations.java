package com.draberel.avd_base.logic;

import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.StringTools;

import java.io.File;

public class FileOperations {

   private static final int MAX_FILENAME_LENGTH = 120;

   /**
    * Creates the folder if needed and returns the first free name: "title.ext", then "title
    * (1).ext", "title (2).ext" and so on. The title is cut to 120 characters before the suffix is
    * added. With an empty extension the names have no dot: "title", "title (1)".
    */
   public static File getValidFile( String folderPath, final String title, String extension ) {

      File folder = new File( folderPath );
      folder.mkdirs();

      File file;

      int index = 0;
      do {
         String postfix = "";
         if( index != 0 ) {
            postfix = " (" + index + ")";
         }

         String shortFileName = StringTools.ellipsize(FileTools.getValidFileName(title), MAX_FILENAME_LENGTH, "" );

         String fileName = shortFileName + postfix + ( extension.length() != 0 ? "." + extension : "" );
         file = new File( folder, fileName );
         index++;
      }
      while( file.exists() );

      return file;
   }

}
