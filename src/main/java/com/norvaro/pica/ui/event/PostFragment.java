/*
 * Shows the event group's chat room in a read-only ChatView and manages the invitations for that
 * room. onCreateView fetches the connection and calls resetUI, which reads the room name, domain
 * and address from the host activity. prepareShowGroupChat is called once the member list has
 * loaded. It joins the room or creates it, invites each member of a newly created room, and binds
 * the ChatView to the session through showChat. Helper methods send state-changing or list
 * requests to the server through DownloadData in AsyncTasks. The connection, session manager and
 * session fields are shared and reassigned by several of these methods.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.ImException;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.plugin.xmpp.XmppConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.datamodel.FriendItem;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.views.ChatView;
import com.norvaro.pica.views.MessageView;
import com.norvaro.pica.global.GlobalConstrants;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class PostFragment extends SherlockFragment implements View.OnClickListener {

	View mPostView;

	StudentEventGroupProfileActivity mActivity;
	
	/**
	 * The send bar is hidden in onCreateView, so this view only displays the room.
	 */
	ChatView mChatView;

	ImApp myApp;
	ContentResolver cr;
	Resources r;
	private MainProgress mProgressDlg;

	/**
	 * These three values stay empty until resetUI copies them from the activity.
	 */
	String	mChatDomain = "";
	String	mChatRoomName = "";
	String	mChatRoomAddress = "";
	long	mProviderId = 0;

	long	providerId;
	String	nickName;
	public String	contactName;
	/**
	 * Holds -1 until showChat stores the session id. bindChat then reads it.
	 */
	long	chatContactId = -1;
	
	/**
	 * Set by prepareShowGroupChat from the activity. manualGetInvite iterates it, so
	 * prepareShowGroupChat must run first.
	 */
	List<FriendItem> mSGroupMembers;
	
	/**
	 * These fields are reassigned by several methods, and the AsyncTasks reassign connFinal from
	 * worker threads.
	 */
	IChatSession session = null;
	IChatSessionManager manager = null;
	IImConnection connFinal = null;

	public PostFragment() {
		super();
	}

	public ChatView getChatView() {
		
		return mChatView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mActivity = (StudentEventGroupProfileActivity) getActivity();
		myApp = (ImApp) mActivity.getApplication();
		cr = mActivity.getContentResolver();
		r = getResources();

		mProgressDlg = new MainProgress(mActivity);
		
		mPostView = inflater.inflate(R.layout.post_fragment, container, false);

		mChatView = (ChatView) mPostView.findViewById(R.id.chatView);		
		mChatView.hideSendBar();
		mChatView.setSelected(true);

		mProviderId = mPref.getLong("PicaProviderID", -1);
		
		// May be null when no connection exists for the provider. In that case resetUI shows a
		// network error and leaves manager and session null.
		connFinal = ImApp.getInstance().getConnection(mProviderId);

		resetUI();

		return mPostView;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Reads the room name, domain and address from the activity and looks up an existing session;
	 * manager stays null when there is no connection, until prepareShowGroupChat fetches it from
	 * the current connection.
	 */
	public void resetUI() {

		mChatDomain = mActivity.getChatDomain();
		mChatRoomName = mActivity.getChatRoomName();
		mChatRoomAddress = mActivity.getChatRoomAddress();

		if (connFinal != null) {

			try {

				manager = connFinal.getChatSessionManager();
				session = manager.getChatSession(mChatRoomAddress);

			} catch (RemoteException e) {
				e.printStackTrace();
			}

		} else
			GlobalFunc.showToast(mActivity, R.string.network_error, false);

	}

	@Override
	public void onResume() {

		super.onResume();

		MessageView.stopUpDownProgressThread();
	}

	//
	// 그룹챗을 준비하는함수.
	//
	public boolean prepareShowGroupChat() {

		// The connection is fetched again because it may have appeared since onCreateView, for
		// example when the call comes from MemberFragment after loading.
		connFinal = ImApp.getInstance().getConnection(mProviderId);
		
		if (connFinal == null) {
			return false;
		}	
		
		if (mProgressDlg != null)
			mProgressDlg.dismiss();
		
		mSGroupMembers = mActivity.getMemberItemList();
		
		try {
			
			manager = connFinal.getChatSessionManager();
			// Joins first. A session found earlier by resetUI is kept, and only otherwise is it
			// looked up by room address.
			manager.joinMultiUserChatSession(mChatRoomName, mChatRoomAddress);
			
			if (session == null)
				session = manager.getChatSession(mChatRoomAddress);

			if (session == null) {
				
				// Runs only when no session exists yet. Each member then gets an invitation
				// carrying the same reason text, and the room is joined again afterwards.
				session = manager.createMultiUserChatSession(mChatRoomName, mChatRoomAddress);

				if (session != null) {
					String reason = r.getString(R.string.invite_reason_header_text) + "(StudentGroup)";
					
					for (int i = 0; i < mSGroupMembers.size(); i++) {
						FriendItem entity = mSGroupMembers.get(i);
						session.inviteContact(reason, entity.userName);
					}
					
					manager.joinMultiUserChatSession(mChatRoomName, mChatRoomAddress);
				} else {
					// Creation failed, so the method asks the server to reinvite newly inserted
					// members, shows an error toast and returns false without binding the view.
					if (mProgressDlg != null)
						mProgressDlg.dismiss();
					
					// 초대가 정상적으로 진행되가 않은 새로 추가된 관리자들에게 초대장을 보내주는 함수가 나와야
					sendInsertedMemberInvite();
					
					GlobalFunc.showToast(mActivity, R.string.unable_to_create_or_join_group_chat, false);
					return false;
				}
				
			}

			if (mProgressDlg != null)
				mProgressDlg.dismiss();

			// showChat stores the session id in chatContactId, which the next line passes to
			// bindChat. The nickname "Student Group" is used unless the room address equals the
			// server domain.
			showChat(session.getId(), mChatRoomAddress, mProviderId, "Student Group");

			mChatView.bindChat(chatContactId, 0);

			MessageView.stopUpDownProgressThread();
			// The progress thread is stopped before it is started, so a thread already running is
			// stopped before the call to start.
			MessageView.startUpDownProgressThread();

		} catch (Exception e) {

			if (mProgressDlg != null)
				mProgressDlg.dismiss();
			
			// Any exception, including RemoteException from the session manager, dismisses the
			// dialog and reports false.
			return false;
		}

		return true;
	}
	
	
	/**
	 * Starts two independent AsyncTasks: one resets the group's no-chat member records with an
	 * empty username, and one sends the "s_event_insertedmemberinvite" command for the same group
	 * id.
	 */
	public void sendInsertedMemberInvite() {
		
		resetNoChatEventMember(mActivity.myGroupInfo.myGroupID, "");
		
		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> result = null;
				
				connFinal = ImApp.getInstance().getConnection(mProviderId);
				
				if(connFinal != null && ImApp.getInstance().isServerLogined()) {
					
					Map<String, String> inParams = new HashMap<String, String>();
					
					inParams.put("cmd", "s_event_insertedmemberinvite");
					inParams.put("class", "event");
					inParams.put("groupid", mActivity.myGroupInfo.myGroupID);

					DownloadData downdata = DownloadData.getInstance(connFinal, mActivity);

					try {
						// Uses setQueryForResult, like the other state-changing commands in this
						// file. The read queries use getQueryResult.
						String queryData[] = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						result = GlobalFunc.stringArrayToMap(queryData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {

				super.onPostExecute(result);
				
				if(result != null) {
					
					String error = result.get("error");
					
					// A reply counts as successful only when it has an "error" key whose value is
					// empty. Nothing further is done on success.
					if(error != null && error.equals("")) {

					}
				}
			}
		}.execute();
	}
	
	/**
	 * Bypasses the session manager. It takes the XmppConnection for mChatDomain, or creates and
	 * registers one, initialises it for the stored provider and account, then asks the group
	 * manager to join the room for each member address in mSGroupMembers.
	 */
	public void manualGetInvite() {
		
		XmppConnection conn = XmppConnection.getXmppConnection(mChatDomain);

		if (conn == null) {

			try {
				conn = new XmppConnection(mActivity);
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (CertificateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Registers the new connection under the chat domain, so the next call finds it
			// through getXmppConnection.
			XmppConnection.mConnections.put(mChatDomain, conn);
		}
		
		// -1 is used when no account id is stored.
		long mAccountId = mPref.getLong("PicaAccountID", -1);
		
		try {
			conn.initUser(mProviderId, mAccountId);
		} catch (ImException e1) {

			e1.printStackTrace();
		}

		XmppAddress mChatMultiUserAddress = new XmppAddress(mChatRoomAddress);
		
		// A failure for one member is printed and the loop goes on with the rest.
		for (FriendItem entity : mSGroupMembers) {
			
			XmppAddress senderAddr = new XmppAddress(entity.userName);
			
			try {
				
				conn.getChatGroupManager().joinChatGroupAsync(null, mChatMultiUserAddress, senderAddr.getAddress());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	//
	// 초대했지만 아직 대화방에 입장하지 않은 멤버들을 서버에서 가져와서 초대하는 함수이다.
	//
	public void inviteNoChatMembers(IChatSession session) {
		
		// Fetches the "s_event_getnochatlist" list for the group while the progress dialog is
		// shown, then passes it to inviteGroupChatRoom. The invitations go through the session
		// field held by this fragment.
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();

				if (!mActivity.isFinishing()) {
					
					if (mProgressDlg != null) {
						mProgressDlg.setMessage("inviteNoChatMembers");
						mProgressDlg.show();
					}
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> result = null;
				
				connFinal = ImApp.getInstance().getConnection(mProviderId);
				
				if(connFinal != null && ImApp.getInstance().isServerLogined()) {
					
					Map<String, String> inParams = new HashMap<String, String>();
					
					inParams.put("cmd", "s_event_getnochatlist");
					inParams.put("groupid", mActivity.myGroupInfo.myGroupID);

					DownloadData downdata = DownloadData.getInstance(connFinal, mActivity);

					try {
						String queryData[] = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
						result = GlobalFunc.stringArrayToMap(queryData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {

				super.onPostExecute(result);
				
				if (!mActivity.isFinishing() && mProgressDlg != null) {
					mProgressDlg.dismiss();
				}

				if(result != null) {
					
					String error = result.get("error");
					
					// Success follows the same rule as elsewhere: an "error" key whose value is
					// empty. The "nochatlist" value may still be null or empty, which
					// inviteGroupChatRoom ignores.
					if(error != null && error.equals("")) {
						
						String noChatList = result.get("nochatlist");
						inviteGroupChatRoom(noChatList);
					}
				}
			}
		}.execute();
	}
	
	
	// 초대한 멤버들을 그룹챗방에 초대하는 함수
	public void inviteGroupChatRoom(String invited) {
		
		try {

			// Each bare user name from the server is made into an XMPP address on this domain.
			String mTEMP_XMPP_DOMAIN = GlobalConstrants.server_domain;
			
			Activity activity = ImApp.getInstance().getSEventGroupProfileActiviy();
			
			// Nothing is sent unless ImApp has the group profile activity registered and a session
			// already exists.
			if (activity != null && session != null) {
				
				String reason = r.getString(R.string.invite_reason_header_text) + "(StudentGroup)";

				if (invited != null && !invited.equals("")) {	
					
					// For example, "u1:::u2" invites u1@domain and u2@domain and starts one delete
					// task for each.
					String[] inviteList = invited.split(":::");
					
					if(inviteList != null){
						for(int i=0; i<inviteList.length; i++) {
							
							String inviteUserName = inviteList[i] + "@" + mTEMP_XMPP_DOMAIN;
							
							session.inviteContact(reason, inviteUserName);
							
							// Each invitee's no-chat record is removed right after its invitation,
							// through a separate AsyncTask per user.
							deleteNoChatEventMember(mActivity.myGroupInfo.myGroupID, inviteList[i]);
						}
					}
				}
			}
			
		} catch (RemoteException e) {
			
			// A RemoteException ends the loop, so later users in the list are neither invited nor
			// removed from the no-chat records.
			e.printStackTrace();
		}
	}
	
	
	// 초대한 모든 멤버들을 그룹챗에 입장하지 않은 사룸으로 재설정
	public void resetNoChatEventMember(final String groupID, final String userName) {

		// Sends "s_event_resetnochateventmember" with the given group and user.
		// sendInsertedMemberInvite passes an empty username.
		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> result = null;
				
				connFinal = ImApp.getInstance().getConnection(mProviderId);
				
				if(connFinal != null && ImApp.getInstance().isServerLogined()) {
					
					Map<String, String> inParams = new HashMap<String, String>();
					
					inParams.put("class", "event");
					inParams.put("cmd", "s_event_resetnochateventmember");
					inParams.put("groupid", groupID);
					inParams.put("username", userName);
					
					DownloadData downdata = DownloadData.getInstance(connFinal, mActivity);

					try {
						String queryData[] = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						result = GlobalFunc.stringArrayToMap(queryData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {

				super.onPostExecute(result);

				if(result != null) {
					
					String error = result.get("error");
					
					if(error != null && error.equals("")) {

					}
				}
			}
		}.execute();
	}
	
	
	public void deleteNoChatEventMember(final String groupID, final String userName) {

		// Each call shows and later dismisses the one shared progress dialog, so several calls
		// started together reuse the same dialog.
		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();

				if (!mActivity.isFinishing()) {
					
					if (mProgressDlg != null) {
						mProgressDlg.setMessage("deleteNoChatEventMember");
						mProgressDlg.show();
					}
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> result = null;
				
				connFinal = ImApp.getInstance().getConnection(mProviderId);
				
				if(connFinal != null && ImApp.getInstance().isServerLogined()) {
					
					Map<String, String> inParams = new HashMap<String, String>();
					
					inParams.put("class", "event");
					inParams.put("cmd", "s_event_deletenochateventmember");
					inParams.put("groupid", groupID);
					inParams.put("username", userName);
					
					DownloadData downdata = DownloadData.getInstance(connFinal, mActivity);

					try {
						String queryData[] = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						result = GlobalFunc.stringArrayToMap(queryData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {

				super.onPostExecute(result);
				
				if (!mActivity.isFinishing() && mProgressDlg != null) {
					mProgressDlg.dismiss();
				}

				if(result != null) {
					
					String error = result.get("error");
					
					if(error != null && error.equals("")) {
						
					}
				}
			}
		}.execute();
	}
	
	
	/**
	 * Only records the chat id, the room address as contactName, the provider and the nickname. It
	 * opens nothing and always returns false.
	 */
	public boolean showChat(long requestedChatId, String requestedUsername, long requestedProviderId, String requestedNickName) {

		chatContactId = requestedChatId;
		contactName = requestedUsername;
		
		// When the address equals the server domain, the nickname comes from the team name
		// resource. Any other address, such as the room address, keeps the nickname that was
		// passed in.
		if(requestedUsername != null && requestedUsername.equals(GlobalConstrants.server_domain))
			nickName = getString(R.string.chat_list_picatalk_team_name);
		else
			nickName = requestedNickName;

		providerId = requestedProviderId;

		return false;
	}

}
