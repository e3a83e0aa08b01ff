/*
 * Shows a group score ranking: when the user is logged in, a background task asks the server
 * connection for the event group list. On the UI thread the result is parsed into items and sorted
 * by points, highest first. The user's own group fills the rank and point header fields and the
 * host activity's tab 2 title. The list adapter receives the top three groups plus up to three
 * groups on either side of the user's group. The fragment must be hosted by
 * StudentEventGroupProfileActivity, since the result handler casts its activity to that type once
 * the own group is found.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.views.ChatListFilterView;
import com.norvaro.pica.views.MessageView;
import com.norvaro.pica.views.StudentEventScoreView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ScoreFragment extends SherlockFragment implements View.OnClickListener {
	View score_fragment_view;
	ListView lvGroupScores;
	TextView txtRank;
	TextView txtRankDesc;
	TextView txtPoint;
	TextView txtPointDesc;
	/**
	 * Holds only the rows chosen by loadData, not every parsed group.
	 */
	ListAdapter mAdapter;
	ChatListFilterView mFilterView = null;
	/**
	 * Supplies myGroupID, which is compared against each parsed gid to find the user's own group,
	 * and the admin fields passed to every row view.
	 */
	StudentEventMyGroupInfo myGroupInfo = null;
	StudentEventStudentInfo studentInfo = null;
	MainProgress mProgressDlg;
	ImApp mApp;
	/**
	 * -1 when no provider id is stored; onCreateView starts loadData only when this is positive.
	 */
	long mProviderId;
	View request_view;
	TextView mTxtRequestsNotify;
	Activity mActivity = null;
	View search_view;
	View nearby_view;
	View shake_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = this.getActivity();
		score_fragment_view = inflater.inflate(
				R.layout.studentevent_score_fragment, container, false);
		lvGroupScores = (ListView) score_fragment_view
				.findViewById(R.id.lvGroupScores);
		txtRank = (TextView) score_fragment_view.findViewById(R.id.txtRank);
		txtRankDesc = (TextView) score_fragment_view
				.findViewById(R.id.txtRankDesc);
		txtPoint = (TextView) score_fragment_view.findViewById(R.id.txtPoint);
		txtPointDesc = (TextView) score_fragment_view
				.findViewById(R.id.txtPointDesc);

		mAdapter = new ListAdapter(mActivity);
		lvGroupScores.setAdapter(mAdapter);

		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");
		mProviderId = mPref.getLong("PicaProviderID", -1);
		myGroupInfo = new StudentEventMyGroupInfo(mActivity);
		studentInfo = new StudentEventStudentInfo(mActivity, "", "");
		// Without a login or a stored provider id the list stays empty and the header fields keep
		// their layout text.
		if (ImApp.getInstance().isServerLogined() && mProviderId > 0) {
			loadData();
		}
		return score_fragment_view;
	}

	@Override
	public void onClick(View v) {

	}

	public void loadData() {
		MessageView.stopUpDownProgressThread();
		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				// 默认在ui线程，可做一些准备工作
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				// 后台线程
				Map<String, String> outParams = null;
				// Runs on a worker thread and returns null, which leaves the list empty, when
				// there is no connection, no login, or the query throws.
				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				if (conn == null)
					return null;
				if (ImApp.getInstance().isServerLogined()) {
					Map<String, String> inParams = new HashMap<String, String>();
					// The request is a single key-value command; it is flattened to a string array
					// for the query, and the reply is turned back into a map.
					inParams.put("cmd", "s_event_groupinfo");
					DownloadData downdata = DownloadData.getInstance(conn,
							mActivity);
					String[] result;
					try {
						result = downdata.getQueryResult(GlobalFunc
								.mapToStringArray(inParams));

						outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return outParams;
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(
					StudentEventGroupAdminItem... progress) {
				super.onProgressUpdate(progress);
				mAdapter.addItem(progress[0]);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				// Clearing first means a repeated loadData call replaces the rows instead of
				// appending to them.
				mAdapter.removeAll();
				if (result != null) {
					// 그룹정보얻기
					String strGroupAdminList = result.get("groupinfo");
					// groupinfo holds groups separated by ':::', and each group's fields are
					// separated by '^^^' in the order gid, name, admin name, admin nickname,
					// member count, answers, points.
					if (strGroupAdminList != null) {
						// 각 그룹정보는 :::으로 해체됨
						String[] arrayGroupAdminList = strGroupAdminList
								.split(":::");
						if (arrayGroupAdminList != null) {
							// 순위를 복수개 수지해 추가
							List<StudentEventGroupAdminItem> mData = new ArrayList<StudentEventGroupAdminItem>();
							for (int i = 0; i < arrayGroupAdminList.length; i++) {
								// 그룹의 각 정보는 '^^^'로 해체함
								String[] arrayGroupAdminInfo = arrayGroupAdminList[i]
										.split("\\^\\^\\^");

								// Records without exactly seven fields are dropped; the '^'
								// characters are escaped because split takes a regular expression.
								if(arrayGroupAdminInfo == null || arrayGroupAdminInfo.length != 7)
									continue;
								
								StudentEventGroupAdminItem item = new StudentEventGroupAdminItem();
								item.gid = arrayGroupAdminInfo[0];
								item.groupName = arrayGroupAdminInfo[1];
								item.adminName = arrayGroupAdminInfo[2];
								item.adminNickName = arrayGroupAdminInfo[3];
								// An empty nickname or the literal text "null" is shown as the
								// unknown-name string.
								if (arrayGroupAdminInfo[3].equals("")
										|| arrayGroupAdminInfo[3].equals("null"))
									item.adminNickName = mActivity
											.getResources()
											.getString(R.string.str_unknown);
								// If the member count fails to parse, the comment, answers and
								// points keep their initial values, yet the item is still ranked;
								// a bad points field alone leaves only the points unset.
								try {
									item.memberCount = Integer
											.valueOf(arrayGroupAdminInfo[4]);
									// Groups with fewer than 20 members get str_maybe_register;
									// groups with 20 or more get str_is_full.
									if (item.memberCount < 20) {
										item.comment = mActivity.getResources()
												.getString(
														R.string.str_maybe_register);
									} else {
										item.comment = mActivity.getResources()
												.getString(
														R.string.str_is_full);
									}
									item.answers = arrayGroupAdminInfo[5];
									item.groupPoint = Integer
											.valueOf(arrayGroupAdminInfo[6]);
								} catch (Exception e) {
									DebugConfig
											.error("StudentEventGroupAdminItem",
													"loadData/memberCount", e);
								}
								mData.add(item);
							}

							// 포인트에 의해서 순위를 얻음
							Collections.sort(mData, new CustomComparator());
							// Index of the own group in the sorted list, or -1 while it is not yet
							// found; item.rank stays zero-based, and only the header shows myRank
							// + 1.
							int myRank = -1;
							for (int i = 0; i < mData.size(); i++) {
								StudentEventGroupAdminItem item = mData.get(i);
								if (item.gid
										.equals(myGroupInfo.myGroupID)) {
									// 내 그룹은 포인트, 랍을 띄움
									myRank = i;
									txtRank.setText(mActivity
											.getResources()
											.getString(
													R.string.str_scorefragment_rank,
													(myRank + 1)));
									txtPoint.setText(mActivity
											.getResources()
											.getString(
													R.string.str_scorefragment_point_me,
													item.groupPoint));
									((StudentEventGroupProfileActivity) mActivity)
											.setTabTitle(2,
													String.valueOf(item.groupPoint));
									txtRankDesc.setText(mActivity
											.getResources()
											.getString(
													R.string.str_scorefragment_rankdesc,
													mData.size()));
									txtPointDesc
											.setText(new SimpleDateFormat(
													"yyyy/MM/dd").format(
													new Date()).toString());
								}

								item.rank = i;
								// Rows 0 to 2 are added as the loop passes them, so by the time
								// the own group is found, every top row up to index i is already
								// in the adapter.
								if (i < 3)
									mAdapter.addItem(item); // 처음 3개 순위를 획득함
								if (myRank != -1) {
									// 이미 추가된 항목은 건너뜀
									for (int idx = myRank - 3; idx <= myRank + 3; idx++) {
										if (idx < 3 && idx <= i)
											continue;
										if (idx >= mData.size())
											break;

										StudentEventGroupAdminItem idxitem = mData
												.get(idx);
										idxitem.rank = idx;
										mAdapter.addItem(idxitem);
									}
									// Ends the outer loop, so when the own group is never found
									// only the top three rows are shown.
									break;
								}
							}
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			class CustomComparator implements
					Comparator<StudentEventGroupAdminItem> {

				@Override
				public int compare(StudentEventGroupAdminItem o1,
						StudentEventGroupAdminItem o2) {
					// A positive result puts o2 first, so higher groupPoint values sort earlier.
					return o2.groupPoint - o1.groupPoint;
				}
			}

		}.execute();

	}

	/**
	 * Backs the score list and keeps its rows in descending point order after every insertion.
	 */
	private class ListAdapter extends BaseAdapter {
		List<StudentEventGroupAdminItem> mData;

		public ListAdapter(Context context) {
			mData = new ArrayList<StudentEventGroupAdminItem>();
		}

		public void addItem(StudentEventGroupAdminItem item) {
			mData.add(item);
			// Re-sorts after every add; Collections.sort is stable, so groups with equal points
			// keep the order they were added in.
			Collections.sort(mData, new CustomComparator());
		}

		public void removeAll() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StudentEventScoreView view = null;

			// 리스트에 표시된 항목수만 미리 만들고 스크롤에 의해 리스트의 아이템이 가시영역밖에 나갔어도 view를 초기화하지
			// 않는다.다시 가시영역으로 들어오는 아이템만 bind를 걸어서 최신화한다.
			if (convertView != null)
				view = (StudentEventScoreView) convertView;
			else {
				view = (StudentEventScoreView) mActivity.getLayoutInflater()
						.inflate(R.layout.studentevent_score_view, parent,
								false);
			}
			StudentEventGroupAdminItem item = null;
			try {
				// When the data is empty or the position is out of range, no item is found and the
				// recycled view is returned without being rebound.
				if (mData != null && mData.size() > 0)
					item = mData.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			}
			if (item != null) {
				// Each row is drawn relative to the user's own group and its admin, and to whether
				// the user is a student.
				view.bind(item, myGroupInfo.myGroupID,
						myGroupInfo.myGroupAdminName,
						myGroupInfo.myGroupAdminNickName,
						studentInfo.isStudent);
			}

			return view;
		}

		class CustomComparator implements
				Comparator<StudentEventGroupAdminItem> {

			@Override
			public int compare(StudentEventGroupAdminItem o1,
					StudentEventGroupAdminItem o2) {
				return o2.groupPoint - o1.groupPoint;
			}
		}

	}

}
