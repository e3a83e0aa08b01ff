/*
 * Starts the upload of a local file to a chat contact or group, or records the failure when the
 * server is not logged in. When offline, the message row for id is marked as failed, a
 * network-error toast is shown and notification 50010 is posted. Otherwise the file must exist and
 * a chat session for toAddress must be found; the upload is then handed to ImApp's upload handler
 * and 50010 is posted. A missing file or any exception removes the upload handler for id and shows
 * an upload-failure toast.
 */
package com.norvaro.pica.manager;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;

import java.io.File;

public class ChatManager 
{
    public static void sendFile(long providerId, long accountId, String toAddress, String fullFileName, String fullThumbFileName, int iDirection, String id)
    {
        int chatType = 0;
        if (!ImApp.getInstance().isServerLogined()) {
            // The message body becomes "upload_failed_" followed by the file path, so the row
            // keeps the path alongside the failure marker.
            Imps.updateMessageBody(ImApp.getInstance().getContentResolver(),
                                   id,
                                   "upload_failed_" + fullFileName);
            GlobalFunc.showToast(ImApp.applicationContext,
                                 R.string.network_error,
                                 false);
            NotificationCenter.getInstance().postNotificationName(50010, 0);
            return;
        } else {
            try {
                File fileSend = new File(fullFileName);
                if (fileSend != null && fileSend.exists()) {
                    IChatSessionManager mChatSessionManager = ImApp.getInstance().getConnection(providerId).getChatSessionManager();
                    IChatSession mChatSession = mChatSessionManager.getChatSession(toAddress);
                    // With no session for toAddress, nothing is uploaded, no toast is shown and no
                    // notification is posted.
                    if (mChatSession != null) {
                        // Group sessions are sent with chat type 2 and all others with 1; the
                        // initial 0 is never passed on.
                        if (mChatSession.isGroupChatSession()) {
                            chatType = 2;
                        } else {
                            chatType = 1;
                        }

                        // Keeps the part before the first '@', so "alice@host" gives "alice"; an
                        // address without '@' is kept whole.
                        String fullTempId = toAddress.split("@")[0];
                        String fromAddress = Imps.Account.getUserName(ImApp.getInstance().getContentResolver(), accountId);
                        ImApp.getInstance().uploadHandler(fromAddress, fullTempId, chatType, (int) mChatSession.getId(), id, fullFileName, fullThumbFileName, iDirection, providerId, toAddress);
                        NotificationCenter.getInstance().postNotificationName(50010, 0);
                    }
                } else {
                    // The upload handler for id is removed before the toast, so nothing is left
                    // queued for a file that is not there.
                    ImApp.getInstance().deleteUploadHandler(id);
                    ImApp.getInstance();
                    GlobalFunc.showToast(ImApp.applicationContext,
                                         R.string.error_failed_to_upload,
                                         false);
                }

            } catch (Exception e) {
                ImApp.getInstance().deleteUploadHandler(id);
                ImApp.getInstance();
                GlobalFunc.showToast(ImApp.applicationContext,
                                     R.string.error_failed_to_upload,
                                     false);
            }
        }
    }
}
