/*
 * Binds the generic download task to one target file: download passes the task's URL and that file
 * to the inherited downloadFile, and deleteFiles removes just that file.
 */
package com.draberel.download_manager.tasks;

import java.io.File;
import java.io.IOException;

/**
 * Downloads one URL into filePath; a resumed task continues from the bytes already in the file.
 */
public class HttpFileDownloadTask extends DownloadTask {

    public HttpFileDownloadTask(String url, String filePath) {
        super(url, filePath);
    }

    @Override
    protected void download() throws IOException {
        downloadFile(getUrl(), new File(getFilePath()));
    }

    @Override
    protected void deleteFiles() {
        // The result of delete is ignored, so a file that is already gone is not reported.
        new File(getFilePath()).delete();
    }
}
