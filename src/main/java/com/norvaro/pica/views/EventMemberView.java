/*
 * Shows one event group member as a list row (name, phone, points, avatar) and decides what
 * tapping the row does based on which screen hosts it. The constructor checks whether the host is
 * the group profile screen or the change-admin screen, and sets exactly one of pActivity or
 * cActivity. On the profile screen, a tap opens the member's friend profile, filled in from the
 * contacts provider. For an admin, a long press opens a remove/leave confirmation that sends a
 * server command in an AsyncTask and then refreshes the list or closes the screen. On the
 * change-admin screen, a tap asks for confirmation and then changeAdmin sends the command, posts a
 * chat notice and finishes. onFinishInflate caches the child views in the view tag, and bind reads
 * that tag, so bind must come after inflation.
 */
package com.norvaro.pica.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.FriendProfileActivity;
import com.norvaro.pica.ui.event.StudentEventChangeAdminActivity;
import com.norvaro.pica.ui.event.StudentEventGroupProfileActivity;
import com.norvaro.pica.ui.event.StudentEventHomeActivity;
import com.norvaro.pica.ui.event.StudentEventMyGroupInfo;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class EventMemberView extends LinearLayout {
    /**
     * Set true while the long-click handler runs so the tap handler returns early, then reset to
     * false on every path out of the long-click handler.
     */
    boolean isLongClick = false;
    ImApp mApp;
    Resources r;
    private Context mContext;
    private Activity mActivity;
    /**
     * Exactly one of pActivity and cActivity is non-null. The constructor picks which one from the
     * host activity's type, and every listener and async callback branches on or dereferences the
     * matching one.
     */
    private StudentEventGroupProfileActivity pActivity;
    private StudentEventChangeAdminActivity cActivity;
    /**
     * Cached in the view tag by onFinishInflate and read back from the tag in bind.
     */
    private ViewHolder mHolder = null;
    /**
     * Column order here must match the COLUMN_ index constants below, because showFriendProfile
     * reads the cursor by those positions.
     */
    public static final String[] CONTACT_PROJECTION = { "_id", // 0
            "provider", // 1
            "account", // 2
            "username", // 3
            "nickname", // 4
            "type", // 5
            "subscriptionType", // 6
            "subscriptionStatus", // 7
            "mode", // 8
            "last_message_date",// 9
            "last_unread_message", // 10
            "avatars_data", // 11
            "facebookid", // 12
            "statusMessage", // 13
            "gender", // 14
            "region", // 15
            "favor", // 16
            "subscriptionMessage" // 17
    };
    /**
     * Each constant is a position in CONTACT_PROJECTION; reordering the projection requires
     * renumbering these.
     */
    public static final int COLUMN_CONTACT_ID = 0;

    public static final int COLUMN_CONTACT_PROVIDER = 1;

    public static final int COLUMN_CONTACT_ACCOUNT = 2;

    public static final int COLUMN_CONTACT_USERNAME = 3;

    public static final int COLUMN_CONTACT_NICKNAME = 4;

    public static final int COLUMN_CONTACT_TYPE = 5;

    public static final int COLUMN_SUBSCRIPTION_TYPE = 6;

    public static final int COLUMN_SUBSCRIPTION_STATUS = 7;

    public static final int COLUMN_CONTACT_PRESENCE_STATUS = 8;

    public static final int COLUMN_LAST_MESSAGE_DATE = 9;

    public static final int COLUMN_LAST_MESSAGE = 10;

    public static final int COLUMN_AVATAR_DATA = 11;

    public static final int COLUMN_FACEBOOK_ID = 12;

    public static final int COLUMN_STATUS = 13;

    public static final int COLUMN_GENDER = 14;

    public static final int COLUMN_REGION = 15;

    public static final int COLUMN_FAVORITE = 16;

    public static final int COLUMN_SUBSCRIPTION_MESSAGE = 17;
    /**
     * Snapshot of the host's group info, taken in the constructor and taken again on every bind,
     * so member count and admin flag reflect the host at bind time.
     */
    StudentEventMyGroupInfo myGroupInfo = null;
    /**
     * One progress dialog shared by the change-admin and remove/leave flows.
     */
    MainProgress mProgressDlg;
    /**
     * Provider id read from preferences, falling back to -1 when the key is absent; used for every
     * getConnection call.
     */
    long mProviderId;

    /**
     * The context must be an Activity because it is cast directly. Any host other than the group
     * profile screen is cast to the change-admin screen, so a third kind of host fails that cast.
     */
    public EventMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mActivity = (Activity) mContext;
        mApp = (ImApp) ((Activity) context).getApplication();
        if (mContext instanceof StudentEventGroupProfileActivity) {
            pActivity = (StudentEventGroupProfileActivity) mContext;
            cActivity = null;
        } else {
            cActivity = (StudentEventChangeAdminActivity) mContext;
            pActivity = null;
        }
        r = mContext.getResources();
        mProviderId = mPref.getLong("PicaProviderID", -1);
        mProgressDlg = new MainProgress(mActivity);
        mProgressDlg.setMessage("");
        if (pActivity != null) {
            myGroupInfo = pActivity.myGroupInfo;
        } else {
            myGroupInfo = ((StudentEventChangeAdminActivity) mActivity).myGroupInfo;
        }
    }

    /**
     * Builds a one-button message dialog from string resource ids. Used for the change-admin
     * success message and for the admin-cannot-leave error.
     */
    private void showErrorMessage(int title, int contents) {
        final Dialog dlg = new Dialog(mContext);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView txtTitle = (TextView) dlg.findViewById(R.id.msgtitle);
        txtTitle.setText(title);

        TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
        content.setText(contents);

        Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);

        dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Touching outside does not close it; the OK button is the intended way out.
        dlg.setCanceledOnTouchOutside(false);
        try {
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only from the change-admin screen's confirm dialog and dereferences cActivity. Login
     * and connection are checked on the UI thread first, so the user gets a toast instead of a
     * spinner. The background step checks both again because they can change before it runs. A
     * null result map (no connection, or the request threw) ends the flow silently after the
     * progress dialog is hidden.
     */
    public void changeAdmin(final String phoneNumber, final String name) {
        // Stops MessageView's transfer progress thread before the network command starts.
        MessageView.stopUpDownProgressThread();

        if (!mApp.isServerLogined()) {
            GlobalFunc.showToast(mContext, R.string.network_error, false);
        } else {
            try {
                IImConnection conn = mApp.getConnection(mProviderId);
                if (conn == null) {
                    GlobalFunc.showToast(mContext, R.string.service_error, false);
                    return;
                }

                MessageView.stopUpDownProgressThread();

                new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Skips showing the progress dialog if the host is already finishing,
                        // since showing a dialog on a finishing activity can fail.
                        if (!cActivity.isFinishing() && mProgressDlg != null) {
                            mProgressDlg.setMessage("");
                            mProgressDlg.show();
                        }
                    }

                    @Override
                    protected Map<String, String> doInBackground(Void... params) {
                        Map<String, String> outParams = null;

                        // Fetches the connection again from the singleton on the worker thread
                        // rather than reusing the one checked on the UI thread.
                        IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

                        if (conn != null && ImApp.getInstance().isServerLogined())
                        {
                            Map<String, String> inParams = new HashMap<String, String>();
                            inParams.put("class", "event");
                            inParams.put("newadmin", phoneNumber);
                            inParams.put("cmd", "s_event_changeadmin");

                            DownloadData downdata = DownloadData.getInstance(conn, mContext);
                            String[] result;
                            try {
                                // The request map is flattened to a string array for DownloadData,
                                // and the reply array is turned back into a map.
                                result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
                                outParams = GlobalFunc.stringArrayToMap(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        return outParams;
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> result) {
                        super.onPostExecute(result);

                        if (!cActivity.isFinishing() && mProgressDlg != null) {
                            mProgressDlg.hide();
                        }

                        if (result == null)
                            return;

                        String error = result.get("error");
                        // Success requires an "error" key whose value is empty. For example,
                        // {"error":""} proceeds, while {"error":"denied"} or a reply with no
                        // "error" key shows the failure toast.
                        if (error == null || !error.equals("")) {
                            GlobalFunc.showToast(mContext, R.string.msg_failed_change_admin, false);
                            return;
                        }

                        showErrorMessage(R.string.title_successed_change_admin, R.string.msg_successed_change_admin);

                        // The group profile activity is taken from the app object and cast to the
                        // profile screen, because its chat view sends the announcement.
                        Activity activity = mApp.getSEventGroupProfileActiviy();

                        ChatView view = ((StudentEventGroupProfileActivity) activity).getPostFragment()
                                .getChatView();
                        // Posts the formatted notice naming the new admin into the group chat, so
                        // other members see the change.
                        view.sendMessage(mActivity.getResources().getString(R.string.str_changed_admin, name));

                        // Closes the change-admin screen once the server has confirmed the change.
                        cActivity.doFinish();
                    }
                }.execute();

            } catch (Exception ex) {
                DebugConfig.error("StudentEventGroupView", "leave", ex);

            }
        }
    }

    /**
     * Holds the row's child views plus the listener wiring. As an inner class it reads the outer
     * view's activities, dialog and group info directly.
     */
    class ViewHolder {
        CircularImageView mAvatar;
        TextView tvName;
        TextView tvPhone;
        TextView tvPoint;
        View tvRootView;

        /**
         * Expects phoneNumber to be a full chat address; the tap handler adds the domain before
         * calling. If no contact row matches, the Contact keeps only its address and name.
         * Otherwise the Facebook id, status, gender, region and favourite flag come from the first
         * matching row.
         */
        public void showFriendProfile(String name, String phoneNumber) {
            Intent intent = new Intent(mContext, FriendProfileActivity.class);
            Contact contact = new Contact(new XmppAddress(phoneNumber), name);
            Cursor cursor = mContext.getContentResolver().query(Imps.Contacts.CONTENT_URI, CONTACT_PROJECTION,
                    "username=?", new String[] { phoneNumber }, null);

            if (cursor != null && cursor.moveToFirst()) {
                String tmp = cursor.getString(COLUMN_FACEBOOK_ID);
                if (tmp != null) {
                    // Only index 0 gets the Facebook id; index 1 of the two-slot array is left
                    // null.
                    String[] info = new String[2];
                    info[0] = tmp;
                    contact.setFacebookInfo(info);
                }

                String status = cursor.getString(COLUMN_STATUS);
                String gender = cursor.getString(COLUMN_GENDER);
                String region = cursor.getString(COLUMN_REGION);
                contact.setProfile(status, gender, region);
                contact.favor = cursor.getInt(COLUMN_FAVORITE);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null)
                cursor.close();

            contact.sub_type = 4;
            // The contact reaches FriendProfileActivity through a static field, so it must be
            // assigned before the activity starts. Results with request code 1000 return to the
            // host activity.
            FriendProfileActivity.contact = contact;

            ((Activity) mContext).startActivityForResult(intent, 1000);
        }

        /**
         * Wording and server command depend on the member count. A count of 1 means the person
         * removed is the last member, so the dialog speaks of deleting the group. Otherwise it
         * speaks of removing or leaving, using the nickname.
         */
        private void showDeleteConfirmDlg(final String groupID, final String phone, final String nickName)
                throws Exception {
            final Dialog dlg = new Dialog(mContext);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dlg.setContentView(R.layout.confirm_dialog);

            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
            profileImg.setBorderWidth(5);
            profileImg.setBorderColor(getResources().getColor(R.color.white));
            // The avatar is looked up by the phone plus the chat domain, the same key bind uses,
            // so a cached image can be reused.
            ImageLoader.getInstance().displayImage(phone + "@chat.messenger.example", profileImg,
                    ImApp.getInstance().avatar_imageloader_options);

            TextView title = (TextView) dlg.findViewById(R.id.msgtitle);

            TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

            if (myGroupInfo.myGroupMemberCount == 1) {
                title.setText(mContext.getString(R.string.title_confirm_delete_studnetgroup));
                content.setText(mContext.getString(R.string.msg_confirm_delete_studnetgroup));
            } else {
                title.setText(mContext.getString(R.string.title_confirm_leave_studnetgroup, nickName));
                content.setText(mContext.getString(R.string.msg_confirm_leave_studnetgroup));
            }

            Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
            Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
            dlg_btn_cancel.setVisibility(VISIBLE);

            dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // If the connection is null this handler returns before the dismiss at the end, so the
            // confirmation dialog stays open after the toast.
            dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!mApp.isServerLogined()) {
                        GlobalFunc.showToast(mContext, R.string.network_error, false);
                        try {
                            dlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            IImConnection conn = mApp.getConnection(mProviderId);
                            if (conn == null) {
                                GlobalFunc.showToast(mContext, R.string.service_error, false);
                                return;
                            }

                            MessageView.stopUpDownProgressThread();

                            new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    // This flow dereferences pActivity, so it only runs on the
                                    // group profile screen.
                                    if (!pActivity.isFinishing() && mProgressDlg != null) {
                                        mProgressDlg.setMessage("");
                                        mProgressDlg.show();
                                    }
                                }

                                @Override
                                protected Map<String, String> doInBackground(Void... params) {
                                    Map<String, String> outParams = null;

                                    IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

                                    if (conn != null && ImApp.getInstance().isServerLogined())
                                    {
                                        // the last member deletes the whole group
                                        Map<String, String> inParams = new HashMap<String, String>();
                                        inParams.put("class", "event");
                                        inParams.put("groupid", groupID);
                                        // For example, with a count of 1 the request is cmd
                                        // s_event_deletegroup plus groupid. With a count of 3 it
                                        // is s_event_deletemembers plus groupid and members set to
                                        // the bare phone number, without the chat domain.
                                        if (myGroupInfo.myGroupMemberCount == 1) {
                                            inParams.put("cmd", "s_event_deletegroup");
                                        } else {
                                            inParams.put("cmd", "s_event_deletemembers");
                                            inParams.put("members", phone);
                                        }

                                        DownloadData downdata = DownloadData.getInstance(conn, mContext);
                                        String[] result;
                                        try {
                                            result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
                                            outParams = GlobalFunc.stringArrayToMap(result);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    return outParams;
                                }

                                @Override
                                protected void onPostExecute(Map<String, String> result) {
                                    super.onPostExecute(result);

                                    if (!pActivity.isFinishing() && mProgressDlg != null) {
                                        mProgressDlg.hide();
                                    }

                                    if (result == null)
                                        return;

                                    String error = result.get("error");
                                    // Unlike changeAdmin, a failed reply here ends quietly with no
                                    // toast; only the progress dialog is hidden.
                                    if (error == null || !error.equals(""))
                                        return;

                                    // After success, a deleted group resets the home screen,
                                    // leaves the group chat and closes the profile. An admin who
                                    // removed someone else reloads the member list. A non-admin
                                    // who left leaves the chat, resets home and closes.
                                    if (myGroupInfo.myGroupMemberCount == 1) {
                                        StudentEventHomeActivity hActivity = (StudentEventHomeActivity) (ImApp
                                                .getInstance().getSEventHomeActivity());
                                        if (hActivity != null) {
                                            hActivity.resetUI();
                                        }

                                        pActivity.leaveGroupChat();
                                        pActivity.finish();
                                    } else {
                                        if (myGroupInfo.isAdmin) {
                                            pActivity.getMemberFragment().loadData();
                                        } else {
                                            pActivity.leaveGroupChat();

                                            StudentEventHomeActivity hActivity = (StudentEventHomeActivity) (ImApp
                                                    .getInstance().getSEventHomeActivity());
                                            if (hActivity != null) {
                                                hActivity.resetUI();
                                            }

                                            pActivity.finish();
                                        }
                                    }
                                }
                            }.execute();

                        } catch (Exception ex) {
                            DebugConfig.error("StudentEventGroupView", "leave", ex);

                        }

                        // Reached after the task is started, or after setup threw and was logged,
                        // so the dialog closes in both cases.
                        try {
                            dlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }

        /**
         * Called on every bind, because recycled rows need fresh listeners for the new member.
         * Setting a listener replaces the row's previous one. myGroupInfo is reread from the host
         * first so the admin check below uses current data.
         */
        public void setOnClickListenerConfirmBtn(View rootView, final String name, final String phoneNumber) {
            if (pActivity != null) {
                myGroupInfo = pActivity.myGroupInfo;
            } else {
                myGroupInfo = ((StudentEventChangeAdminActivity) mActivity).myGroupInfo;
            }

            if (pActivity != null) {
                rootView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // The user's own phone comes from the local database. Tapping one's
                            // own row does nothing, and neither does a tap that arrives during a
                            // long press.
                            String myUserName = DatabaseUtils.getUserPhone(mActivity.getContentResolver());
                            if (isLongClick || myUserName.equals(phoneNumber))
                                return;
                            // Adds the chat domain to the bare phone number to form the username
                            // that showFriendProfile queries.
                            final String phone = phoneNumber + "@chat.messenger.example";
                            showFriendProfile(name, phone);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The long-press remove/leave action is attached only when the current user is the
                // group admin.
                if (myGroupInfo.isAdmin) {
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            isLongClick = true;

                            try {
                                // The admin's own row is blocked while other members remain. Alone
                                // (count 1), the admin can proceed, and that leads to deleting the
                                // group.
                                if (myGroupInfo.myGroupAdminName.equals(phoneNumber)
                                        && myGroupInfo.myGroupMemberCount > 1) {
                                    showErrorMessage(R.string.msg_title_error, R.string.msg_error_leave_admin);
                                    isLongClick = false;
                                    return true;
                                }
                                showDeleteConfirmDlg(myGroupInfo.myGroupID, phoneNumber, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            isLongClick = false;

                            // Returning true consumes the long press, so no tap follows it.
                            return true;
                        }
                    });
                }
            } else if (cActivity != null) {
                // On the change-admin screen a tap opens a two-button confirmation. OK dismisses
                // it and hands this row's phone and name to changeAdmin.
                rootView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            final Dialog dlg = new Dialog(mContext);
                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dlg.setContentView(R.layout.msgdialog);
                            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                            TextView txtTitle = (TextView) dlg.findViewById(R.id.msgtitle);
                            txtTitle.setText(mActivity.getResources().getString(R.string.str_change_admin));

                            TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
                            content.setText(mActivity.getResources().getString(R.string.msg_change_group_admin));

                            Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
                            dlg_btn_cancel.setVisibility(VISIBLE);
                            dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        dlg.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
                            dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    try {
                                        dlg.dismiss();

                                        changeAdmin(phoneNumber, name);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            try {
                                dlg.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs once after XML inflation. It finds the child views a single time and stores the holder
     * in the tag, so later binds of a recycled row skip the view lookups.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mHolder = (ViewHolder) getTag();
        if (mHolder == null) {
            mHolder = new ViewHolder();
            mHolder.tvRootView = findViewById(R.id.rootView);
            mHolder.mAvatar = (CircularImageView) findViewById(R.id.imgPropile);
            mHolder.tvName = (TextView) findViewById(R.id.tvName);
            mHolder.tvPhone = (TextView) findViewById(R.id.tvPhone);
            mHolder.tvPoint = (TextView) findViewById(R.id.tvPoint);
            setTag(mHolder);
        }
    }

    /**
     * Relies on the tag set in onFinishInflate. The mark is shown as its decimal string, for
     * example 12 becomes "12". The avatar is keyed by the phone plus chat domain, and the row's
     * listeners are rewired for this member last.
     */
    public void bind(EventMemberItem item) {
        mHolder = (ViewHolder) getTag();
        mHolder.tvName.setText(item.name);
        mHolder.tvPhone.setText(item.phoneNumber);
        mHolder.tvPoint.setText(String.valueOf(item.mark));
        ImageLoader.getInstance().displayImage(item.phoneNumber + "@chat.messenger.example", mHolder.mAvatar,
                ImApp.getInstance().avatar_imageloader_options);

        mHolder.setOnClickListenerConfirmBtn(mHolder.tvRootView, item.name, item.phoneNumber);
    }
}
