/*
 * Runs a promotion flow with three stages: the user types a code, the server validates it, and
 * then the user picks one of four gift categories and spins a wheel whose result is claimed from
 * the server. checkCode and receiveGift each run an AsyncTask. The task sends a key-value query
 * through DownloadData over the connection for the stored provider id, and its onPostExecute
 * switches which views are visible or shows a result dialog. The gift is drawn locally by
 * generateGiftIndex from giftDataStartValues before the spin, and the wheel's stop listener starts
 * the claim. The fields bCodeCorrect, bCodeShort, spinCount and the selected category and index
 * are shared state that doBack reads to decide whether Back returns to the chooser, asks for
 * confirmation or closes the screen.
 */
package com.norvaro.pica.ui.promotion;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.views.SpinningDrawableView;
import com.norvaro.pica.views.SpinningDrawableView.OnStopRotatingListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PromotionMainActivity extends BaseActivity implements OnClickListener {

	/**
	 * Progress dialog shared by both server tasks; it is hidden before each request, shown again
	 * with a new message, and dismissed in onPostExecute and onPause.
	 */
	MainProgress mProgressDialog;

	/**
	 * Current gift result dialog; any existing one is dismissed and dropped before a new one is
	 * built, so this field holds at most one.
	 */
	Dialog mDlgGift;

	/**
	 * Set true only when the server accepts the code (result 1 or 6); doBack then asks for
	 * confirmation instead of closing at once.
	 */
	boolean bCodeCorrect;
	/**
	 * True when the server answered 6; btnNekji is then dimmed and disabled, both after validation
	 * and when returning from the wheel.
	 */
	boolean bCodeShort;

	/**
	 * Read from preferences in onCreate, with -1 as the default, and used to look up the server
	 * connection.
	 */
	long mProviderId;
	/**
	 * strCode holds the digits-only code set by checkCode, and both server requests send it;
	 * strPhoneNum comes from the validation reply and may be null.
	 */
	String strCode, strPhoneNum;
	
	/**
	 * The category, 0 to 3, and the flat gift index, 0 to 31, into giftDataStartValues and the
	 * gift message array; both are -1 after a reset.
	 */
	int nSelectedGiftCat, nSelectedGiftIndex;
	
	/**
	 * 0 until the wheel stops, then 1; at 1, doSpin refuses another spin and doBack no longer
	 * returns to the chooser.
	 */
	int spinCount = 0;
	
	/**
	 * Four rows of eight thresholds over the range 0..99, one row per category. Each entry is the
	 * lowest roll that selects that slot, so a slot's chance is the gap to the next entry, or to
	 * 100 for the last slot. In row 0, slot 1 covers rolls 9 to 23 (15 in 100) and slot 7 covers
	 * 79 to 99.
	 */
	int giftDataStartValues[] = {0, 9, 24, 27, 37, 39, 59, 79,
								0, 19, 22, 32, 52, 62, 64, 79, 
								0, 14, 17, 37, 60, 83, 84, 89, 
								0, 19, 23, 43, 55, 75, 76, 89};

	ImageView ivCheckCodeBg;
	View viewFirst;
	EditText etCode;
	TextView btnCheckCode;
	View viewChoose;
	ImageView btnVoice, btnMsg, btnNekji, btnOther;
	TextView tvChoose, tvPhoneDes, tvPhone;
	ImageView ivSpinBg, ivSpinHeader;
	TextView tvSpinHeader, btnSpin;
	SpinningDrawableView spinningDrawable;
	View viewSpin;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setTitle("Урамшуулал");

		setContentView(R.layout.promotion_main_activity);

		ivCheckCodeBg = (ImageView) findViewById(R.id.ivCheckCodeBg);
		
		viewFirst = findViewById(R.id.viewFirst);
		etCode = (EditText) findViewById(R.id.etCode);
		// Reformats every edit into dash-separated groups of four digits after discarding all
		// non-digits, including dashes typed earlier: "12345" becomes "1234-5" and "123456789012"
		// becomes "1234-5678-9012".
		etCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String onlyDigit = s.toString().replaceAll("[^0-9]", "");
				if(onlyDigit.length()>8){
					onlyDigit = String.format("%s-%s-%s", onlyDigit.subSequence(0, 4), onlyDigit.subSequence(4, 8),  onlyDigit.subSequence(8, onlyDigit.length()));
				}else if(onlyDigit.length()>4){
					onlyDigit = String.format("%s-%s", onlyDigit.subSequence(0, 4), onlyDigit.subSequence(4, onlyDigit.length()));
				}
	            // The watcher is detached around setText because setting the text fires
	            // onTextChanged again and would recurse; the cursor is then moved to the end of
	            // the reformatted text.
	            etCode.removeTextChangedListener(this);	            
	            etCode.setText(onlyDigit);
	            etCode.setSelection(onlyDigit.length());
	            etCode.addTextChangedListener(this);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable text) {
				
			}
		});
		btnCheckCode = (TextView) findViewById(R.id.btnCheckCode);
		btnCheckCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkCode();
			}
		});
		viewChoose = findViewById(R.id.viewChoose);
		btnVoice = (ImageView) findViewById(R.id.btnVoice);
		btnMsg = (ImageView) findViewById(R.id.btnMsg);
		btnNekji = (ImageView) findViewById(R.id.btnNekji);
		btnOther = (ImageView) findViewById(R.id.btnOther);
		tvChoose = (TextView) findViewById(R.id.tvChoose);
		tvPhoneDes = (TextView) findViewById(R.id.tvPhoneDes);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		
		ivSpinBg = (ImageView) findViewById(R.id.ivSpinBg);
		tvSpinHeader = (TextView) findViewById(R.id.tvSpinHeader);
		btnSpin = (TextView) findViewById(R.id.btnSpin);
		ivSpinHeader = (ImageView) findViewById(R.id.ivSpinHeader);
		
		spinningDrawable = (SpinningDrawableView) findViewById(R.id.spinningDrawable);
		// Eight segments match the eight slots per category in giftDataStartValues.
		spinningDrawable.setSegmentNum(8);
		spinningDrawable.setOnStopRotatingListener(new OnStopRotatingListener() {

			@Override
			public void onStop(float stopAngle) {
				// Marking the spin as done blocks doSpin from spinning again and makes doBack skip
				// its return-to-chooser branch.
				spinCount = 1;				
				spinningDrawable.needReduce = false;
				
				// Gift ids sent to the server are one-based, so flat index 9 is claimed as gift
				// 10; the message shown afterwards still uses the zero-based index.
				receiveGift(strCode, nSelectedGiftIndex+1);
				
			}
		});
		viewSpin = findViewById(R.id.viewSpin);
		
		// Only the code entry area is visible at start; the chooser and the wheel are revealed by
		// later steps.
		tvSpinHeader.setVisibility(View.GONE);
		viewSpin.setVisibility(View.GONE);
		viewChoose.setVisibility(View.GONE);
		tvChoose.setVisibility(View.GONE);
		btnSpin.setVisibility(View.GONE);
		tvPhoneDes.setVisibility(View.GONE);
		tvPhone.setVisibility(View.GONE);

		btnVoice.setOnClickListener(this);
		btnMsg.setOnClickListener(this);
		btnNekji.setOnClickListener(this);
		btnOther.setOnClickListener(this);
		btnSpin.setOnClickListener(this);
		
		mProgressDialog = new MainProgress(this);
		mProgressDialog.setMessage("");
		mProviderId = mPref.getLong("PicaProviderID", -1);

		viewFirst.setVisibility(View.VISIBLE);
		setBgImage();
		showTurView();
		
	}
	
	/**
	 * Shows a full-screen translucent introduction dialog only while the promotion_seen preference
	 * is 0. The flag is written before the dialog is shown, so leaving without dismissing it still
	 * counts as seen. Tapping ivBg closes it.
	 */
	private void showTurView() {
		int nPromotionSeen = mPref.getInt("promotion_seen", 0);
		if (nPromotionSeen == 0) {
			mPref.putInt("promotion_seen", 1);
			final Dialog mDialog = new Dialog(this, android.R.style.Theme_Translucent);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.promotion_tuo_layout);
			mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			View ivBg = mDialog.findViewById(R.id.ivBg);
			ivBg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
		}
	}

	/**
	 * Picks one of four background images for the code entry area with equal chance, using a fresh
	 * Random.
	 */
	private void setBgImage(){
		Random random = new Random();
		int value = random.nextInt(4);
		if (value == 0){
			ivCheckCodeBg.setImageResource(R.drawable.smart_data);
		}else if(value == 1){
			ivCheckCodeBg.setImageResource(R.drawable.smart_days);
		}else if(value == 2){
			ivCheckCodeBg.setImageResource(R.drawable.smart_talk);
		}else{
			ivCheckCodeBg.setImageResource(R.drawable.smart_text);
		}
	}
	
	/**
	 * Returns only the ASCII digits of input, in order. '/' and ':' sit just below '0' and just
	 * above '9', so the test keeps exactly '0' to '9'. An empty input gives an empty string.
	 */
	public static String stripNonDigits(
	        final CharSequence input)
	{
	    final StringBuilder sb = new StringBuilder(
	            input.length());
	    for (int i = 0; i < input.length(); i++)
	    {
	        final char c = input.charAt(i);
	        if (c > '/' && c < ':')
	        {
	            sb.append(c);
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Validates the typed code with a local length check first, then a server query whose reply
	 * either opens the gift chooser or shows a failure dialog. Both flags are cleared up front, so
	 * a failed attempt leaves no earlier acceptance behind.
	 */
	@SuppressLint("DefaultLocale")
	private void checkCode(){
		
		bCodeShort = false;
		bCodeCorrect = false;
		
		// Dashes added by the text watcher are removed, so "1234-5678" is checked as the eight
		// digits "12345678".
		strCode = etCode.getText().toString().replaceAll("[^0-9]", "");
		///// valid length check
		if (strCode.length() == 8 || strCode.length() == 12) {
			///// go server
		} else {
			// Any length other than 8 or 12 digits is rejected without contacting the server; the
			// error dialog shows only its back button.
			Dialog mDialog = new Dialog(PromotionMainActivity.this);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.event_dialog);
			mDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));

			ImageView ivHeader = (ImageView) mDialog
					.findViewById(R.id.ivHeader);
			ivHeader.setImageResource(R.drawable.ic_pro_al_err_logo);

			TextView tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
			tvTitle.setText("Амжилтгүй");

			TextView view = (TextView) mDialog.findViewById(R.id.tvMessage);
			try {
				view.setText("Таны илгээсэн код буруу байна. Та кодоо шалгаад дахин илгээнэ үү.");
			} catch (Exception e) {
				e.printStackTrace();
			}
			TextView tvOk = (TextView) mDialog.findViewById(R.id.tvOk);
			TextView tvCancel = (TextView) mDialog.findViewById(R.id.tvCancel);
			tvOk.setVisibility(View.GONE);
			
			tvCancel.setText("Буцах");
			tvCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			// Back and outside touches cannot close it, so its back button is the only way out.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
			
			return;
		}
		
		
		// The result map is null whenever the connection is missing, the server is not logged in
		// or the query throws; onPostExecute treats null as a retry-later failure.
		new AsyncTask<Void, Void, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The progress dialog is hidden first and shown again only when the server is
				// logged in. Otherwise a network error toast appears and the task is cancelled, so
				// AsyncTask calls onCancelled instead of onPostExecute and no result dialog
				// appears.
				if (!isFinishing() && mProgressDialog != null)
					mProgressDialog.hide();

				if (ImApp.getInstance().isServerLogined()
						&& mProgressDialog != null) {
					mProgressDialog.setMessage("Шалгаж байна.");
					if (!isFinishing())
						mProgressDialog.show();
				} else {
					if (!ImApp.getInstance().isServerLogined()) {
						GlobalFunc.showToast(PromotionMainActivity.this,
								R.string.network_error, false);

						cancel(true);
						return;
					}
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				Map<String, String> outParams = null;
				String[] result;
				if (conn != null && ImApp.getInstance().isServerLogined()) {
					DownloadData downdata = null;
					Map<String, String> inParams = new HashMap<String, String>();

					// The request is a flat map of cmd, class and code. It is turned into a string
					// array for DownloadData, and the reply array is turned back into a map.
					inParams.put("cmd", "valid");
					inParams.put("class", "promotion");
					inParams.put("code", strCode);

					downdata = DownloadData.getInstance(conn,
							PromotionMainActivity.this);
					try {
						result = downdata.setQueryForResult(GlobalFunc
								.mapToStringArray(inParams));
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

				if (!isFinishing())
					mProgressDialog.dismiss();			 

				String strResult, strAlertMsg, strCount, msg2;
				int res = 0, nLeftCnt = 0;
				if (result != null) {
					// phonenum is stored even when the code is rejected.
					strResult = result.get("result");
					strCount = result.get("count");
					strPhoneNum = result.get("phonenum");
					
					if (strResult != null){
						int nCode = 0;
						try {
							// count is parsed before result. If count is missing or not a number,
							// the catch also resets nCode to 0, so even a result of 1 takes the
							// retry path.
							nLeftCnt = Integer.valueOf(strCount);
							nCode = Integer.valueOf(strResult);
						} catch (Exception e) {
							e.printStackTrace();
							nLeftCnt = 0;
							nCode = 0;
						}
						
						// Codes 1 and 6 both accept: the chooser is shown, the entry view is
						// hidden and all four category buttons are enabled. With 6, btnNekji is
						// then held at 30 percent opacity by a zero-length AlphaAnimation kept
						// with setFillAfter, and disabled.
						if (nCode == 1 || nCode == 6){
							
							bCodeCorrect = true;
							
							if (nCode == 6){
								bCodeShort = true;
							}else{
								bCodeShort = false;
							}
							
							viewChoose.setVisibility(View.VISIBLE);
							tvChoose.setVisibility(View.VISIBLE);
							if (strPhoneNum != null){
								tvPhone.setText(strPhoneNum);
							}else{
								tvPhone.setText("");
							}
							tvPhone.setVisibility(View.VISIBLE);
							tvPhoneDes.setVisibility(View.VISIBLE);
							
							viewFirst.setVisibility(View.GONE);
							
							btnNekji.setEnabled(true);
							btnMsg.setEnabled(true);
							btnOther.setEnabled(true);
							btnVoice.setEnabled(true);
							
							if (bCodeShort){	        	    	 		
								AlphaAnimation animation = new AlphaAnimation(0.3f, 0.3f);
								animation.setDuration(0);
							    animation.setFillAfter(true);
							    btnNekji.setAnimation(animation);
								btnNekji.setEnabled(false);
							}else {
								btnNekji.clearAnimation();
							}
							
							return;
						} else if (nCode == 2) {
							strAlertMsg = "Таны илгээсэн код буруу байна. Та кодоо шалгаад дахин илгээнэ үү.";
						} else if (nCode == 3) {
							strAlertMsg = "Таны илгээсэн кодны хүчинтэй хугацаа дууссан байна. Дэлгэрэнгүй мэдээллийг info хэсгээс авна уу.";
						} else if (nCode == 4) {
							strAlertMsg = "Таны илгээсэн код ашиглагдсан байна.";
						} else if (nCode == 5) {
							strAlertMsg = "Таны илгээсэн код буруу байна. Та кодоо шалгаад дахин илгээнэ үү.";
						} else if (nCode == 0) {
							strAlertMsg = "Дараа нь дахин оролдоно уу...";
							res = 1;
						} else if (nCode == 7) {
							strAlertMsg = "Та өдөрт 3-с дээш удаа буруу код илгээсэн тул таны өнөөдрийн код оруулах эрх дууссан байна.";
							res = 2;
						} else {
							strAlertMsg = "Дараа нь дахин оролдоно уу...";
							res = 1;
						}
					}else{
						strAlertMsg = "Дараа нь дахин оролдоно уу...";
						res = 1;
					}
				} else {
					strAlertMsg = "Дараа нь дахин оролдоно уу...";
					res = 1;
				}
				
				// The remaining-attempts line is built only for a positive count, and tvMessage2
				// shows it only when res is 0, that is, for codes 2 to 5.
				if (nLeftCnt <= 0) {
					msg2 = "";
				} else {
					msg2 = String.format("Дахин шалгах %d эрх үлдлээ", nLeftCnt);
				}
				// No dialog is created once the activity is finishing.
				if (isFinishing())
					return;
				
				Dialog mDialog = new Dialog(PromotionMainActivity.this);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.event_dialog);
				mDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));

				ImageView ivHeader = (ImageView) mDialog
						.findViewById(R.id.ivHeader);
				// res 1, the retry cases, uses the event error header; rejections and code 7 use
				// the promotion error header.
				if (res == 1)
					ivHeader.setImageResource(R.drawable.ic_event_al_err_logo);
				else
					ivHeader.setImageResource(R.drawable.ic_pro_al_err_logo);

				TextView tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
				tvTitle.setText("Амжилтгүй");

				TextView tvMessage = (TextView) mDialog
						.findViewById(R.id.tvMessage);
				try {
					tvMessage.setText(strAlertMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (res == 0) {
					TextView tvMessage2 = (TextView) mDialog
							.findViewById(R.id.tvMessage2);
					tvMessage2.setVisibility(View.VISIBLE);
					tvMessage2.setText(msg2);
				}

				TextView tvOk = (TextView) mDialog.findViewById(R.id.tvOk);
				TextView tvCancel = (TextView) mDialog
						.findViewById(R.id.tvCancel);
				tvOk.setVisibility(View.GONE);
				tvCancel.setText("Буцах");
				tvCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
				mDialog.setCancelable(false);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.show();
			}

		}.execute();
	
	}
	
	/**
	 * Claims the drawn gift for the current code from the server, with nGiftId as the one-based
	 * gift number. On success it shows the gift message, whose button closes the activity;
	 * otherwise it shows an error whose button resets the screen to code entry.
	 */
	private void receiveGift(final String strCode, final int nGiftId){
		new AsyncTask<Void, Void, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!isFinishing() && mProgressDialog != null)
					mProgressDialog.hide();

				// When the server is not logged in, a network error dialog appears and the task is
				// cancelled. Its button clears the acceptance flags, the selection and the spin
				// count and shows only the code entry view, so the code must be validated again.
				if (ImApp.getInstance().isServerLogined()
						&& mProgressDialog != null) {
					mProgressDialog.setMessage("Түр хүлээнэ үү.");
					if (!isFinishing())
						mProgressDialog.show();
				} else {
					if (!ImApp.getInstance().isServerLogined()) {
						final Dialog mDialog = new Dialog(PromotionMainActivity.this);
						mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mDialog.setContentView(R.layout.event_dialog);
						mDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(android.graphics.Color.TRANSPARENT));

						ImageView ivHeader = (ImageView) mDialog
								.findViewById(R.id.ivHeader);
						ivHeader.setImageResource(R.drawable.ic_event_al_err_logo);

						TextView tvTitle = (TextView) mDialog
								.findViewById(R.id.tvTitle);
						tvTitle.setText("Амжилтгүй");

						TextView tvMessage = (TextView) mDialog
								.findViewById(R.id.tvMessage);
						try {
							tvMessage.setText(getResources().getString(
									R.string.network_error));
						} catch (Exception e) {
							e.printStackTrace();
						}

						TextView tvOk = (TextView) mDialog.findViewById(R.id.tvOk);
						TextView tvCancel = (TextView) mDialog.findViewById(R.id.tvCancel);
						tvCancel.setVisibility(View.GONE);
						tvOk.setText("Баярлалаа");
						tvOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								mDialog.dismiss();
								
								bCodeCorrect = false;
								bCodeShort = false;
								
								nSelectedGiftCat = -1;
								nSelectedGiftIndex = -1;
								
								spinCount = 0;
								
								viewChoose.setVisibility(View.GONE);
								viewSpin.setVisibility(View.GONE);
								tvSpinHeader.setVisibility(View.GONE);
								tvChoose.setVisibility(View.GONE);
								tvPhone.setVisibility(View.GONE);
								tvPhoneDes.setVisibility(View.GONE);
								btnSpin.setVisibility(View.GONE);
								
								viewFirst.setVisibility(View.VISIBLE);
								
							}
						});
						mDialog.setCancelable(false);
						mDialog.setCanceledOnTouchOutside(false);
						mDialog.show();

						cancel(true);
						return;
					}
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				Map<String, String> outParams = null;
				String[] result;
				if (conn != null && ImApp.getInstance().isServerLogined()) {
					DownloadData downdata = null;
					Map<String, String> inParams = new HashMap<String, String>();

					// Same query shape as validation, plus giftid as a decimal string.
					inParams.put("cmd", "gift");
					inParams.put("class", "promotion");
					inParams.put("code", strCode);
					inParams.put("giftid", String.valueOf(nGiftId));

					downdata = DownloadData.getInstance(conn,
							PromotionMainActivity.this);
					try {
						result = downdata.setQueryForResult(GlobalFunc
								.mapToStringArray(inParams));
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

				if (!isFinishing())
					mProgressDialog.dismiss();
			
				if (isFinishing())
					return;
				String error, strResult;
				if(result != null){
					error = result.get("error");
					strResult = result.get("result");
					
					// Success needs the error key to be present and empty and result to equal "1";
					// a null map, a missing key or any other value falls through to the generic
					// failure dialog below.
					if (error != null && error.equals("")
							&& strResult != null && strResult.equals("1")) {
						
						if (mDlgGift != null && !isFinishing()) {
							mDlgGift.dismiss();
							mDlgGift = null;
						}

						mDlgGift = new Dialog(PromotionMainActivity.this);
						mDlgGift.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mDlgGift.setContentView(R.layout.event_dialog);
						
						mDlgGift.getWindow().setBackgroundDrawable(
								new ColorDrawable(android.graphics.Color.TRANSPARENT));

						ImageView ivHeader = (ImageView) mDlgGift
								.findViewById(R.id.ivHeader);
						ivHeader.setImageResource(R.drawable.ic_event_al_gift_logo);
						// The message array is indexed by the zero-based nSelectedGiftIndex, so
						// that field must still hold the drawn gift here; a reset value of -1
						// would make the lookup throw.
						String[] giftDataMsgs = getResources().getStringArray(
								R.array.proGiftDataMsgs);
						String strMsg = giftDataMsgs[nSelectedGiftIndex];

						TextView tvTitle = (TextView) mDlgGift
								.findViewById(R.id.tvTitle);
						// Messages that begin with the nine-letter word also used as this title
						// get the error header. substring(10) drops those nine letters plus the
						// one character after them. All other messages get the other title.
						if (strMsg.startsWith("Уучлаарай")) {
							tvTitle.setText("Уучлаарай");
							strMsg = strMsg.substring(10);
							ivHeader.setImageResource(R.drawable.ic_pro_al_err_logo);
						} else {
							tvTitle.setText("БАЯР ХҮРГЭЕ!");
						}
						TextView tvMessage = (TextView) mDlgGift
								.findViewById(R.id.tvMessage);
						try {
							tvMessage.setText(strMsg);
						} catch (Exception e) {
							e.printStackTrace();
						}

						TextView tvOk = (TextView) mDlgGift.findViewById(R.id.tvOk);
						TextView tvCancel = (TextView) mDlgGift
								.findViewById(R.id.tvCancel);
						tvCancel.setVisibility(View.GONE);
						tvOk.setText("Баярлалаа");
						tvOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {								
								// Accepting the gift closes the whole activity.
								finish();
								
							}
						});
						mDlgGift.setCancelable(false);
						mDlgGift.setCanceledOnTouchOutside(false);
						mDlgGift.show();

						return;
					}
				}					
				
				// Any other outcome shows an error dialog whose only button resets the selection
				// and spin state and returns to the code entry view.
				Dialog mDialog = new Dialog(PromotionMainActivity.this);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.event_dialog);
				mDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));

				ImageView ivHeader = (ImageView) mDialog
						.findViewById(R.id.ivHeader);
				ivHeader.setImageResource(R.drawable.ic_event_al_err_logo);

				TextView tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
				tvTitle.setText("Уучлаарай");

				TextView view = (TextView) mDialog.findViewById(R.id.tvMessage);
				try {
					view.setText("Алдаа гарлаа. Та кодоо дахин илгээнэ үү.");
				} catch (Exception e) {
					e.printStackTrace();
				}

				TextView tvOk = (TextView) mDialog.findViewById(R.id.tvOk);
				TextView tvCancel = (TextView) mDialog.findViewById(R.id.tvCancel);
				tvOk.setVisibility(View.GONE);
				tvCancel.setText("Баярлалаа");
				tvCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						bCodeCorrect = false;
						bCodeShort = false;
						
						nSelectedGiftCat = -1;
						nSelectedGiftIndex = -1;
						
						spinCount = 0;
						
						viewChoose.setVisibility(View.GONE);
						viewSpin.setVisibility(View.GONE);
						tvSpinHeader.setVisibility(View.GONE);
						tvChoose.setVisibility(View.GONE);
						tvPhone.setVisibility(View.GONE);
						tvPhoneDes.setVisibility(View.GONE);
						btnSpin.setVisibility(View.GONE);
						
						viewFirst.setVisibility(View.VISIBLE);
						
						mDialog.dismiss();
					}
				});
				mDialog.setCancelable(false);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.show();
			}

		}.execute();
	}
	
	/**
	 * Prepares the wheel for a category: sets the header text, shows the wheel area and the spin
	 * button with dp-based padding, and clears the header image. Category 2 and unknown values get
	 * empty header text.
	 */
	private void showSpin(int giftcat){
		
		if (giftcat == 0){
			tvSpinHeader.setText("Сүлжээндээ ашиглагдах ярианы эрхүүд");
		}else if (giftcat == 1){
			tvSpinHeader.setText("Сүлжээндээ ашиглагдах мессежний эрхүүд");
		}else if (giftcat == 2){
			tvSpinHeader.setText("");
		}else if (giftcat == 3){
			tvSpinHeader.setText("Дараагийн цэнэглэлтээс авах бонус нэгжийн хувь");
		}else{
			tvSpinHeader.setText("");
		}
		tvSpinHeader.setVisibility(View.VISIBLE);
						
		viewSpin.setVisibility(View.VISIBLE);
		btnSpin.setVisibility(View.VISIBLE);
		btnSpin.setText("ЭРГҮҮЛЭХ");
		btnSpin.setBackgroundResource(R.drawable.btn_event_spin);
		btnSpin.setPadding(AndroidUtility.dp(15), AndroidUtility.dp(10), AndroidUtility.dp(15), AndroidUtility.dp(10));
		
		ivSpinHeader.setImageDrawable(null);
		
		// The images are set in a Runnable posted to viewSpin, so they are applied on a later pass
		// of the UI thread, after this method returns. Unknown categories fall back to the voice
		// images.
		viewSpin.post(new Runnable() {			
			@Override
			public void run() {
					
				switch (giftcat) {
				case 0: //0:voice
					ivSpinHeader.setImageResource(R.drawable.event_spin_header_voice);
					spinningDrawable.setResourceDrawable(R.drawable.promotion_spin_voice);
					break;
				case 1: //1:msg
					ivSpinHeader.setImageResource(R.drawable.event_spin_header_msg);
					spinningDrawable.setResourceDrawable(R.drawable.promotion_spin_msg);
					break;
				case 2: //2:other
					ivSpinHeader.setImageResource(R.drawable.event_spin_header_other);
					spinningDrawable.setResourceDrawable(R.drawable.promotion_spin_other);
					break;
				case 3: //3:nekji
					ivSpinHeader.setImageResource(R.drawable.promotion_spin_header_nekji);
					spinningDrawable.setResourceDrawable(R.drawable.promotion_spin_nekji);
					break;
				default: //0:voice
					ivSpinHeader.setImageResource(R.drawable.event_spin_header_voice);
					spinningDrawable.setResourceDrawable(R.drawable.promotion_spin_voice);
					break;
				}		
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The progress dialog is dismissed when the activity pauses without finishing.
		if (mProgressDialog != null && !isFinishing())
			mProgressDialog.dismiss();
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.promotion_menu, menu);
		
		MenuItem infoMenu = menu.findItem(R.id.action_info_option);
		// The listener opens the info screen and returns false, so the click is not consumed and
		// onOptionsItemSelected also receives it, where no case matches.
		infoMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(PromotionMainActivity.this,
						PromotionInfoActivity.class);
				startActivity(intent);
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		// The home button goes through doBack, so it behaves like the Back key.
		case android.R.id.home: {
			doBack();
			break;
		}		
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		
		// gift categories: 0 voice, 1 msg, 2 other, 3 nekji
		switch (v.getId()) {
		case R.id.btnVoice: {
			onClickChoose(0);
			break;
		}
		case R.id.btnMsg: {
			onClickChoose(1);
			break;
		}
		case R.id.btnOther: {
			onClickChoose(2);
			break;
		}
		case R.id.btnSpin: {
			doSpin();
			break;
		}
		case R.id.btnNekji: {
			onClickChoose(3);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Back has three outcomes. If the spin button is shown, needReduce is false and no spin has
	 * finished, the wheel is hidden and reset and the chooser is restored, with btnNekji dimmed
	 * again when bCodeShort. Otherwise, with an accepted code, Back shows a toast during a spin or
	 * asks for confirmation before finishing; with no accepted code the activity finishes.
	 */
	private void doBack(){
		if (btnSpin.getVisibility() == View.VISIBLE && spinningDrawable.needReduce == false && spinCount < 1){
			btnSpin.setVisibility(View.GONE);
			viewSpin.setVisibility(View.GONE);
			tvSpinHeader.setVisibility(View.GONE);							
			// Both the rotation angle and the step are zeroed in addition to stopping the
			// rotation.
			spinningDrawable.rotationDegrees = 0;
			spinningDrawable.rotationStepDegrees = 0;
			spinningDrawable.stopRotating();
			spinCount = 0;
			btnVoice.setEnabled(true);
			btnMsg.setEnabled(true);
			
			if (bCodeShort){
				AlphaAnimation animation = new AlphaAnimation(0.3f, 0.3f);
				animation.setDuration(0);
			    animation.setFillAfter(true);
			    btnNekji.setAnimation(animation);
				btnNekji.setEnabled(false);
			}else{
				btnNekji.clearAnimation();
				btnNekji.setEnabled(true);
			}
			btnOther.setEnabled(true);
			tvChoose.setVisibility(View.VISIBLE);
			if (strPhoneNum != null){
				tvPhone.setText(strPhoneNum);
			}else{
				tvPhone.setText("");
			}
			tvPhone.setVisibility(View.VISIBLE);
			tvPhoneDes.setVisibility(View.VISIBLE);
						
		}else if(bCodeCorrect){			
			// needReduce is set true shortly after doSpin starts the wheel and back to false by
			// the stop listener, so true here means a spin is under way and leaving is refused.
			if (spinningDrawable != null && spinningDrawable.needReduce == true){
				GlobalFunc.showToast(
						PromotionMainActivity.this,
						"Та бэлгээ сонгоно уу.", false);				
			}else {
				
				Dialog dlg = new Dialog(PromotionMainActivity.this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.event_dialog);
				dlg.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));

				ImageView ivHeader = (ImageView) dlg.findViewById(R.id.ivHeader);
				ivHeader.setImageResource(R.drawable.ic_event_al_confirm_logo);

				TextView tvTitle = (TextView) dlg.findViewById(R.id.tvTitle);
				tvTitle.setText("Зөвшөөрөх");

				TextView tvMessage = (TextView) dlg.findViewById(R.id.tvMessage);
				tvMessage.setText("Та бэлэг авахаас татгалзаж байна уу?");

				TextView tvOk = (TextView) dlg.findViewById(R.id.tvOk);
				TextView tvCancel = (TextView) dlg.findViewById(R.id.tvCancel);
				tvOk.setText("Тийм");
				tvCancel.setText("Үгүй");
				tvCancel.setBackgroundResource(R.drawable.btn_event_dialog_ok);
				tvOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dlg.dismiss();
						// Confirming closes the activity without claiming a gift.
						finish();
					}
				});
				tvCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dlg.dismiss();
					}
				});
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();

			}
		}else {
			finish();
		}		
	}
	
	/**
	 * Locks all four category buttons and hides the prompt so only one category is taken. It then
	 * draws the gift index before the wheel is shown, so the outcome is fixed before the user
	 * spins.
	 */
	private void onClickChoose(int index){	
		nSelectedGiftIndex = -1;
		nSelectedGiftCat = -1;
		
		btnVoice.setEnabled(false);
		btnMsg.setEnabled(false);
		btnNekji.setEnabled(false);
		btnOther.setEnabled(false);
		tvChoose.setVisibility(View.GONE);
		tvPhone.setVisibility(View.GONE);
		tvPhoneDes.setVisibility(View.GONE);
		
		nSelectedGiftCat = index;
		nSelectedGiftIndex = generateGiftIndex(nSelectedGiftCat);
		
		boolean isOk = false;
		
		// Indices 16, 17 and 22, all in category 2 (indices 16 to 23), are redrawn while their
		// preference flag is 1; any other index is accepted at once. The other slots of category 2
		// carry no flag, so a later draw can always end the loop.
		while(!isOk){
			if (nSelectedGiftIndex == 16) {
				int isUsed = mPref.getInt("promotionGift16", 0);
				if (isUsed == 1) {
					nSelectedGiftIndex = generateGiftIndex(nSelectedGiftCat);
				}else{
					isOk = true;
				}
			}else if (nSelectedGiftIndex == 17) {
				int isUsed = mPref.getInt("promotionGift17", 0);
				if (isUsed == 1) {
					nSelectedGiftIndex = generateGiftIndex(nSelectedGiftCat);
				}else{
					isOk = true;
				}				
			}else if (nSelectedGiftIndex == 22) {
				int isUsed = mPref.getInt("promotionGift22", 0);
				if (isUsed == 1) {
					nSelectedGiftIndex = generateGiftIndex(nSelectedGiftCat);
				}else{
					isOk = true;
				}
			}else{
				isOk = true;
			}
		}
		
		Log.e("selectedgiftindex=", String.valueOf(nSelectedGiftIndex));
		
		showSpin(nSelectedGiftCat);
	}
	
	/**
	 * Spins the wheel to the pre-drawn segment at most once per selection; it returns early while
	 * rotationStepDegrees is negative or after a spin has finished.
	 */
	private void doSpin(){
		if (spinningDrawable.rotationStepDegrees < 0)
			return;
		
		if (spinCount > 0)
			return;

		// The flag for 16, 17 or 22 is written before spinning, so that gift cannot be drawn again
		// on this device, whether or not the claim later succeeds.
		if (nSelectedGiftIndex == 16) {
			mPref.putInt("promotionGift16", 1);
		}else if (nSelectedGiftIndex == 17) {
			mPref.putInt("promotionGift17", 1);
		}else if (nSelectedGiftIndex == 22) {
			mPref.putInt("promotionGift22", 1);
		}
		
		// Turns the flat index into a wheel segment 0..7; for example, index 22 in category 2
		// gives 22 - 16 = 6.
		int n = nSelectedGiftIndex - (nSelectedGiftCat*8);
		spinningDrawable.doSpin(n);

		// needReduce is set through ImApp.RunOnUIThread with 100 as the delay argument; until then
		// doBack can still take its return-to-chooser branch.
		ImApp.getInstance().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (spinningDrawable != null)
					spinningDrawable.needReduce = true;

			}
		}, 100);
	}
	
	/**
	 * Draws a value from 0 to 99 and returns the last slot in the category's row whose start value
	 * is not above the draw, stopping at the first larger start. For category 1 and a draw of 20,
	 * starts 0 and 19 pass and 22 stops the scan, giving index 9. Each row begins with 0, so the
	 * result always stays within the category's eight indices.
	 */
	private int generateGiftIndex(int categoryIndex){

		Random random = new Random();
		int value = random.nextInt(100);
		int index = categoryIndex * 8;
		for (int i = categoryIndex * 8; i <= (categoryIndex * 8) + 7; i++) {
			if (giftDataStartValues[i] <= value) {
				index = i;
			} else {
				break;
			}
		}
		return index;
	}
}
