/*
 * Shows the group gifts a student can pick from and sends the chosen one to the server. onCreate
 * builds the list and, when logged in with a positive provider id, calls loadData. loadData
 * queries the server in the background, then fills the header texts, the fields allpoint,
 * selectable and giftid, and the adapter's rows sorted by minipoint. The adapter's getView reads
 * those fields to decide which rows are clickable. A click opens a confirm dialog, sets selectable
 * to 3 and calls selectGroupGift, which posts the choice, shows a result dialog and then calls
 * loadData again.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.util.datamodel.EventGroupGiftItem;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.views.EventGroupGiftView;
import com.norvaro.pica.views.MessageView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields allpoint, selectable and giftid are shared state: loadData's onPostExecute writes
 * them, and the adapter's getView and click handlers read them, so rows reflect the last
 * successful reply.
 */
public class StudentEventGroupGiftActivity extends BaseActivity {
	MainProgress mProgressDlg;
	TextView tvDesc, tvExpire;
	ListView lvGifts;
	ListAdapter mAdapter;
	
	/**
	 * Read from preferences with a default of -1; onCreate loads only when it is above 0, and both
	 * background tasks use it to get the connection.
	 */
	long mProviderId;
	
	/**
	 * A row is clickable in mode 1 only when its minipoint is at or below this total; if a reply
	 * lacks the key or it fails to parse, the previous value is kept (0 at first).
	 */
	int allpoint;
	/**
	 * Mode from the server: 1 means points decide, 2 means only zero-minipoint gifts can be
	 * picked, and 3 is set locally once a choice is confirmed; any other value leaves every row
	 * unclickable.
	 */
	int selectable;
	String giftid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(getString(R.string.Group_Gifts));
		setContentView(R.layout.event_groupgift_activity);
		
		lvGifts = (ListView)findViewById(R.id.lvGifts);
		mAdapter = new ListAdapter(this);
		lvGifts.setAdapter(mAdapter);
		
		tvDesc = (TextView)findViewById(R.id.tvDesc);
		tvExpire = (TextView)findViewById(R.id.tvExpire);
		
		mProgressDlg = new MainProgress(this);
		mProgressDlg.setMessage("");
		
		mProviderId = mPref.getLong("PicaProviderID", -1);
		
		// Without a login or a provider id the list stays empty; nothing here retries the load
		// later.
		if (ImApp.getInstance().isServerLogined() && mProviderId > 0) {
			loadData();
		} else {
			GlobalFunc.showToast(this.getApplicationContext(), R.string.network_error, false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
        	finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed here so it does not outlive the activity's window.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		super.onDestroy();
	}
	
	private void loadData() {
		// Both requests stop the message progress thread before they start.
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, EventMemberItem, Map<String, String>>() {
			@Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The isFinishing check keeps a dialog from being shown over an activity that is
                // closing.
                if (!StudentEventGroupGiftActivity.this.isFinishing() && mProgressDlg != null) {
                    mProgressDlg.hide();
                    mProgressDlg.show();
                }
            }
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				// Stays null when there is no connection, no login, or the query throws;
				// onPostExecute then only clears the list.
				Map<String, String> outParams = null;
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				
				if (conn != null && ImApp.getInstance().isServerLogined()) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "s_event_groupgiftlist");
					
					DownloadData downdata = DownloadData.getInstance(conn, StudentEventGroupGiftActivity.this);
					try {
						// The request map is flattened to a string array for the query and the
						// reply turned back into a map; onPostExecute reads the keys error,
						// expireddate, giftid, desc, allpoint, selectable and giftlist.
						String[] result = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
						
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
                
                if (!StudentEventGroupGiftActivity.this.isFinishing() && mProgressDlg != null) {
                    mProgressDlg.hide();
                }
                
                // Clearing first makes every load replace the rows rather than append to them; on
                // a null result the list simply stays empty.
                mAdapter.removeAll();
                
                if (result != null) {
                	String error = result.get("error");
                	String expireddate = result.get("expireddate");
                	// Stored before the error check, so an error reply also overwrites the
                	// confirmed gift id, usually with null.
                	giftid = result.get("giftid");
                	
                	// A non-empty error shows the server's text in a modal dialog with one dismiss
                	// button, and the rest of the reply is ignored, so the list stays empty.
                	if (error != null && !error.equals("")) {
                		final Dialog dlg = new Dialog(StudentEventGroupGiftActivity.this);
						dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dlg.setContentView(R.layout.event_dialog);
						dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						
						ImageView ivHeader = (ImageView)dlg.findViewById(R.id.ivHeader);
						ivHeader.setImageResource(R.drawable.ic_event_al_err_logo);
						
						TextView tvTitle = (TextView)dlg.findViewById(R.id.tvTitle);
						tvTitle.setText("Алдаа");
						
						TextView tvMessage = (TextView)dlg.findViewById(R.id.tvMessage);
						tvMessage.setText(error);
						
						TextView tvOk = (TextView)dlg.findViewById(R.id.tvOk);
						TextView tvCancel = (TextView)dlg.findViewById(R.id.tvCancel);
						tvOk.setVisibility(View.GONE);
						
						tvCancel.setText("Тийм");
						tvCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dlg.dismiss();
							}
						});
						
						dlg.setCancelable(false);
						dlg.setCanceledOnTouchOutside(false);
						dlg.show();
                	} else {
                		// expireddate is taken as epoch milliseconds; a missing or non-numeric
                		// value throws inside Long.valueOf, is logged, and the expiry text keeps
                		// whatever it showed before.
                		Date date = null;
	                	try {
	                		date = new Date(Long.valueOf(expireddate));
	                	} catch (Exception e) {
	                		DebugConfig.error("StudentEventGroupGiftActivity", "loadData/expireddate", e);
	                	}
	                	
	                	if(date != null){
	                		// Formatted as yyyy-MM-dd in the device's default time zone.
	                		tvExpire.setText(getString(R.string.Expired_date)+":"+new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date));
	                	}
	                	
	                	String desc = result.get("desc");
	                	// The value OK is swapped for a fixed text; any other value, including
	                	// null, is shown as it is.
	                	if(desc != null && desc.equals("OK")){
	                		tvDesc.setText("БАЯР ХҮРГЭЕ!");
	                	} else {
	                		tvDesc.setText(desc);
	                	}
	                	
	                	String strallpoint = result.get("allpoint");
	                	if (strallpoint != null) {
	                		try {
		                		allpoint = Integer.valueOf(strallpoint);
		                	} catch (Exception e) {
		                		DebugConfig.error("StudentEventGroupGiftActivity", "loadData/allpoint", e);
		                	}
	                	}
	                	
	                	String strselectable = result.get("selectable");
	                	if (strselectable != null) {
	                		try {
		                		selectable = Integer.valueOf(strselectable);
		                	} catch (Exception e) {
		                		DebugConfig.error("StudentEventGroupGiftActivity", "loadData/selectable", e);
		                	}
	                	}
	                	
	                	String strGiftList = result.get("giftlist");
	                	
	                	if (strGiftList != null) {
	                		// Records are separated by ":::" and fields by "^^^", escaped because
	                		// ^ is special in a regex. For example
	                		// "5^^^12^^^0^^^Pen^^^pen.png^^^1^^^30" gives id 5, giftid 12,
	                		// category 0, name Pen, imgUrl pen.png, plusNum 1 and minipoint 30.
	                		String arrayGiftList[] = strGiftList.split(":::");
	                		
	                		if (arrayGiftList != null) {
	                			for (int i = 0; i < arrayGiftList.length; i++) {
	                				String str = arrayGiftList[i];
	                				
	                				String arrayGiftInfo[] = str.split("\\^\\^\\^");
	                				
	                				// Records with any other field count are skipped; since split
	                				// drops trailing empty strings, a record whose last field is
	                				// empty counts as six fields and is dropped.
	                				if (arrayGiftInfo != null && arrayGiftInfo.length == 7) {
	                					EventGroupGiftItem item = new EventGroupGiftItem();
	                					
	                					// If one number fails to parse, the fields after it in the
	                					// same try are not set, but the item is still added.
	                					try {
	                						item.id = Integer.valueOf(arrayGiftInfo[0]);
	                						item.giftid = Integer.valueOf(arrayGiftInfo[1]);
	                						item.category = Integer.valueOf(arrayGiftInfo[2]);
		                				} catch (Exception e) {
		                					DebugConfig.error("StudentEventGroupGiftActivity", "loadData/plusNum", e);
		                				}
	                					
	                					item.name = arrayGiftInfo[3];
	                					item.imgUrl = arrayGiftInfo[4];
	                					
	                					try {
	                						item.plusNum = Integer.valueOf(arrayGiftInfo[5]);
	                						item.minipoint = Integer.valueOf(arrayGiftInfo[6]);
		                				} catch (Exception e) {
		                					DebugConfig.error("StudentEventGroupGiftActivity", "loadData/plusNum-minipoint", e);
		                				}
	                					
	                					// Every row takes the reply's mode. A row is marked
	                					// confirmed when the giftid string equals its giftid in
	                					// decimal, so "12" matches 12 but "012" does not.
	                					item.selectable = selectable;
	                					
	                					if (giftid != null && giftid.equals(String.valueOf(item.giftid)))
	                						item.isConfirmed = true;
	                					
	                					mAdapter.addItem(item);
	                				}
	                			}
	                			
	                			// Highest minimum point first
	                			Collections.sort(mAdapter.mData, new Comparator<EventGroupGiftItem>(){
	                			    @Override
	                			    public int compare(EventGroupGiftItem obj1, EventGroupGiftItem obj2) {
	                			        // Descending by minipoint: 10, 30, 20 become 30, 20, 10;
	                			        // Collections.sort is stable, so equal values keep their
	                			        // reply order.
	                			        return Double.compare(obj2.minipoint, obj1.minipoint);
	                			    }
	                			});
	                		}
	                	}
                	}
                }
                
                // Rows were added straight to mData without notifying, so this call is what makes
                // the list redraw.
                mAdapter.notifyDataSetChanged();
            }
		}.execute();
	}
	
	/**
	 * Unlike loadData, this request names the class event, sends the chosen giftid and uses
	 * setQueryForResult. When not logged in only a toast is shown, and selectable keeps the 3 set
	 * by the caller until a later reload.
	 */
	private void selectGroupGift(final String strgiftid) {
		if (!ImApp.getInstance().isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			MessageView.stopUpDownProgressThread();
			
			new AsyncTask<Void, EventMemberItem, Map<String, String>>() {
				@Override
	            protected void onPreExecute() {
	                super.onPreExecute();
	                if (!StudentEventGroupGiftActivity.this.isFinishing() && mProgressDlg != null) {
	                    mProgressDlg.show();
	                }
	            }
				
				@Override
				protected Map<String, String> doInBackground(Void... params) {
					Map<String, String> outParams = null;
					IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
					
					if (conn != null && ImApp.getInstance().isServerLogined()) {
						Map<String, String> inParams = new HashMap<String, String>();
						inParams.put("class","event");
						inParams.put("cmd", "s_event_groupgift");
						inParams.put("giftid", strgiftid);
						
						DownloadData downdata = DownloadData.getInstance(conn, StudentEventGroupGiftActivity.this);
						try {
							String[] result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
							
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
	                
	                if (!StudentEventGroupGiftActivity.this.isFinishing() && mProgressDlg != null) {
	                    mProgressDlg.hide();
	                }
	                
	                // The rows are cleared as soon as the reply arrives; the loadData call at the
	                // end fills them again.
	                mAdapter.removeAll();
	                
	                if (result != null) {
	                	String error = result.get("error");
	                	final Dialog mGiftDialog = new Dialog(StudentEventGroupGiftActivity.this);
	                	mGiftDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                	mGiftDialog.setContentView(R.layout.event_dialog);
	                	mGiftDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	                	
	                	TextView tvTitle = (TextView)mGiftDialog.findViewById(R.id.tvTitle);
						TextView tvMessage = (TextView)mGiftDialog.findViewById(R.id.tvMessage);
						ImageView ivHeader = (ImageView)mGiftDialog.findViewById(R.id.ivHeader);
						
						TextView tvOk = (TextView)mGiftDialog.findViewById(R.id.tvOk);
						TextView tvCancel = (TextView)mGiftDialog.findViewById(R.id.tvCancel);
						
	                	// Success needs the error key to be present and empty; a missing key or
	                	// any text takes the error branch, which shows a fixed resource message
	                	// rather than the server's text.
	                	if (error != null && error.equals("")) {
							// Notification 90003 is posted with argument 0 so that
							// NotificationCenter observers learn a gift was taken.
							NotificationCenter.getInstance().postNotificationName(90003, 0);
	                		
	                		ivHeader.setImageResource(R.drawable.ic_event_al_correct_answer_logo);
							tvTitle.setText("БАЯР ХҮРГЭЕ!");
							
							String strMessage = getString(R.string.msg_got_group_gift);
							tvMessage.setText(strMessage);
							
							tvCancel.setVisibility(View.GONE);
							tvOk.setText("Баярлалаа");
							tvOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									mGiftDialog.dismiss();
								}
							});
	                	} else {
	                		ivHeader.setImageResource(R.drawable.ic_event_al_err_logo);
							tvTitle.setText("Алдаа");
							
							tvMessage.setText(getString(R.string.msg_cannot_get_group_gift));
							
							tvOk.setVisibility(View.GONE);
							tvCancel.setText("Тийм");
							tvCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									mGiftDialog.dismiss();
								}
							});
	                	}
	                	
	                	mGiftDialog.setCancelable(false);
						mGiftDialog.setCanceledOnTouchOutside(false);
						mGiftDialog.show();
						
	                } else {
	                	GlobalFunc.showToast(StudentEventGroupGiftActivity.this, R.string.network_error, false);
	                }
	                
	                // The list is reloaded right after the result dialog opens, so the
	                // confirmed gift and the new mode are shown behind it. A null result shows
	                // a network error instead of the dialog and still reloads the list.
	                loadData();
	            }
			}.execute();
		}
	}
	
	/**
	 * The constructor ignores its context, and mData is public because loadData adds and sorts
	 * rows in it directly.
	 */
	private class ListAdapter extends BaseAdapter {
		public List<EventGroupGiftItem> mData = new ArrayList<EventGroupGiftItem>();
		
		public ListAdapter(Context context) {
		}
		
		public void addItem(EventGroupGiftItem item) {
			mData.add(item);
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
			// The row id is just its position, since no stable id is used.
			return position;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventGroupGiftView view;
			
			// Recycled views are cast back, so the root of event_groupgift_view must be an
			// EventGroupGiftView.
			if (convertView != null) {
				view = (EventGroupGiftView)convertView;
			} else {
				LayoutInflater layoutInflater = getLayoutInflater();
				view = (EventGroupGiftView)layoutInflater.inflate(R.layout.event_groupgift_view, parent, false);
			}
			
			EventGroupGiftItem item = null;
			
			try {
				// An out-of-range position is caught and the view is returned without binding.
				if (mData != null && mData.size() > 0) {
					item = mData.get(position);
				}
			} catch (Exception e) {
			    e.printStackTrace();
			}
			
			if (item != null) {
				view.bind(item);
				
				final EventGroupGiftItem fItem = item;
				View lyt_item = view.findViewById(R.id.lyt_item);
				
				// Mode 1 allows 0 < minipoint <= allpoint, mode 2 allows only minipoint 0, and
				// category 1 is never clickable. For example, with allpoint 25 in mode 1,
				// minipoint 20 is clickable, while 30 and 0 are not.
				boolean isCellSelectable = false;
				
				if (selectable == 1) {
					if (fItem.minipoint <= allpoint)
						isCellSelectable = true;
					
					if (fItem.minipoint == 0)
						isCellSelectable = false;
				} else if (selectable == 2) {
					if (fItem.minipoint == 0)
						isCellSelectable = true;
				}
				
				if (fItem.category == 1)
					isCellSelectable = false;
				
				if (isCellSelectable) {
					lyt_item.setBackgroundResource(R.drawable.general_list_item_bg);
					// The listener checks the mode again at click time because selectable can
					// become 3 after this row was bound, and a bound row keeps its listener until
					// it is redrawn.
					lyt_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// 3 means a gift has already been chosen
							if (selectable != 3) {
								boolean setGift = false;
								if (selectable == 1) {
									if (fItem.minipoint <= allpoint)
										setGift = true;
									
									if (fItem.minipoint == 0)
										setGift = false;
								} else if (selectable == 2) {
									if (fItem.minipoint == 0)
										setGift = true;
								}
								
								if (setGift) {
									final Dialog dlg = new Dialog(StudentEventGroupGiftActivity.this);
									dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dlg.setContentView(R.layout.event_dialog);
									dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
									
									ImageView ivHeader = (ImageView)dlg.findViewById(R.id.ivHeader);
									ivHeader.setImageResource(R.drawable.ic_event_al_confirm_logo);
									
									TextView tvTitle = (TextView)dlg.findViewById(R.id.tvTitle);
									tvTitle.setText("Анхааруулга");
									
									TextView tvMessage = (TextView)dlg.findViewById(R.id.tvMessage);
									tvMessage.setText("Та энэ бэлгийг сонгохдоо итгэлтэй байна уу?");
									
									TextView tvOk = (TextView)dlg.findViewById(R.id.tvOk);
									TextView tvCancel = (TextView)dlg.findViewById(R.id.tvCancel);
									
									tvOk.setText("Тийм");
									tvCancel.setText("Үгүй");
									tvCancel.setBackgroundResource(R.drawable.btn_event_dialog_ok);
									
									tvOk.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											dlg.dismiss();
											
											// Setting mode 3 before the request makes clicks on
											// rows that are still bound do nothing while it runs;
											// loadData later restores the server's mode.
											selectable = 3;
											
											selectGroupGift(String.valueOf(fItem.giftid));
										}
									});
									
									tvCancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											dlg.dismiss();
										}
									});
									
									dlg.setCancelable(false);
									dlg.setCanceledOnTouchOutside(false);
									dlg.show();
								}
							}
						}
					});
				} else {
					// setBackground exists only from Jelly Bean, so older versions use
					// setBackgroundDrawable; clearing the listener stops a recycled view from
					// keeping the previous row's click action.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						lyt_item.setBackground(null);
					} else {
						lyt_item.setBackgroundDrawable(null);
					}
					
					lyt_item.setOnClickListener(null);
				}
			}
			
			return view;
		}
	}
}
