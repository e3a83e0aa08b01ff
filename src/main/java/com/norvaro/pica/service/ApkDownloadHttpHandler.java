/*
 * Receives an APK download from the loopj async HTTP client and reports its state through
 * broadcasts with action "apk_download_action" and a "msg" extra, sent via the owning FtpService.
 * Progress arrives in onProgress, and the body reaches onSuccess as one byte array. That array is
 * written to the public Downloads directory under the last path segment of apkUrl. Other "U
 * Chat-*.apk" files there are then deleted. Once the public stopDownloading flag is set, the
 * progress, failure and success handlers all stop broadcasting.
 */
package com.norvaro.pica.service;

import android.content.Intent;
import android.os.Environment;

import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;

public class ApkDownloadHttpHandler extends BinaryHttpResponseHandler {	
    public static final int FILE_PACKET_SIZE = 1024*2;
    /**
     * These are passed to the base handler as the content types this download accepts.
     */
    static String[] allowedContentTypes = {"application/vnd.android.package-archive","text/plain; charset=UTF-8"};	
    private FtpService mService = null;
    private String apkUrl = null;
    private int progress = 0;
    /**
     * Set from outside to silence every later broadcast; the transfer itself is not cancelled
     * here.
     */
    public boolean stopDownloading = false;

    ApkDownloadHttpHandler(FtpService svc, String _apkUrl){
        super(allowedContentTypes);
        this.mService = svc;
        this.apkUrl = _apkUrl;
        this.stopDownloading = false;
    }			
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {		
        super.onProgress(bytesWritten, totalSize);		        
        if (!this.stopDownloading){
            // The long cast keeps bytesWritten*100 from overflowing an int on large files. For
            // example, 1,500,000 of 3,000,000 bytes gives 50.
            this.progress = (int)((long)bytesWritten*100/totalSize);
            // Only even percentages are broadcast, so 51 is skipped. Repeated callbacks at the
            // same even value each send their own broadcast.
            if (this.progress%2==0){
                String msg = "APKDOWNLOADPROGRESS";		
                String[] params = new String[1];
                params[0] = String.valueOf(this.progress);
                Intent intent = new Intent("apk_download_action");
                intent.putExtra("msg", msg);			
                // Progress travels in "content" as a one-element String array, while success puts
                // a plain String path under the same key.
                intent.putExtra("content", params);            
                this.mService.sendBroadcast(intent);
            }			
        }		
    }	

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                          Throwable error) {
        // The status code and error are not forwarded; receivers only learn that the download
        // failed.
        super.onFailure(statusCode, headers, binaryData, error);
        if (!this.stopDownloading){
            String msg = "APKDOWNLOADFAILED";		
            Intent intent = new Intent("apk_download_action");
            intent.putExtra("msg", msg);            
            this.mService.sendBroadcast(intent);
        }		
    }

    @Override
    public void onSuccess(int statusCode, byte[] binaryData) {
        if (!this.stopDownloading){
            File file = null;
            try {            
                // Takes the text after the last '/', so ".../files/app.apk" gives "app.apk". A URL
                // ending in '/' gives an empty name, file stays null, and the branch below
                // broadcasts failure.
                String fileName = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);                
                if (null != fileName && !fileName.equals("")){
                    file = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), fileName);
                }
                try{
                    // A null file, or null or empty data, leads to a failure broadcast with
                    // nothing written.
                    if (null != file && null != binaryData && binaryData.length > 0){
                        FileOutputStream fos = new FileOutputStream(file);
                        // The finally block closes the stream even when the write throws; that
                        // exception then reaches the catch below, which broadcasts failure.
                        try {
                            fos.write(binaryData, 0, binaryData.length);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        String completeFilePath = file.getAbsolutePath();
                        if (null != completeFilePath){
                            String msg = "APKDOWNLOADSUCCESSED";		
                            Intent intent = new Intent("apk_download_action");
                            intent.putExtra("msg", msg);
                            // The success broadcast carries the saved file's absolute path so the
                            // receiver can locate the installer.
                            intent.putExtra("content", completeFilePath);     
                            this.mService.sendBroadcast(intent);    
                        }
                        else{
                            String msg = "APKDOWNLOADFAILED";		
                            Intent intent = new Intent("apk_download_action");
                            intent.putExtra("msg", msg);      
                            this.mService.sendBroadcast(intent); 
                            return;
                        }                
                    }
                    else{
                        String msg = "APKDOWNLOADFAILED";		
                        Intent intent = new Intent("apk_download_action");
                        intent.putExtra("msg", msg);    
                        this.mService.sendBroadcast(intent);
                        return;
                    }
                    // remove older downloaded installers, keeping the one just saved
                    try{
                        // This path is built from the external storage root plus "/Download/",
                        // separately from the public Downloads directory used when saving.
                        File dic = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/");
                        File[] files = dic.listFiles();
                        if (null != files){
                            for (File _f : files){
                                String _tmpFileName = null;
                                try{
                                    _tmpFileName = _f.getName();
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                                // A file is deleted only when its name starts with "U Chat-", ends
                                // with ".apk" and differs from the saved file's name.
                                if ((null != _tmpFileName)&&
                                    (_tmpFileName.startsWith("U Chat-"))&&
                                    (_tmpFileName.endsWith(".apk"))&&
                                    (!_tmpFileName.equals(file.getName()))
                                        ){
                                    _f.delete();
                                }                            
                            }
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                catch(Exception e){
                    // This catches errors from opening or writing the file.
                    e.printStackTrace();
                    String msg = "APKDOWNLOADFAILED";		
                    Intent intent = new Intent("apk_download_action");
                    intent.putExtra("msg", msg);                    
                    this.mService.sendBroadcast(intent);
                }
            } catch (Exception e) {
                // This catches anything thrown before the write, such as a null apkUrl in the
                // file-name step, so every such error also ends in a failure broadcast.
                e.printStackTrace();
                String msg = "APKDOWNLOADFAILED";		
                Intent intent = new Intent("apk_download_action");
                intent.putExtra("msg", msg);                
                this.mService.sendBroadcast(intent);
            }
        }        
    }
}
