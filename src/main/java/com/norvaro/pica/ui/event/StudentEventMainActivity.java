/*
 * Runs one round of a timed quiz event. On start it asks the server whether a question can be
 * taken and offers two categories. It then fetches a four-option question, counts down the answer
 * time and reports the answer; a correct answer leads to a random gift category and a spinning
 * wheel, and the wheel's stop sends the chosen gift id. Every server call runs in a background
 * task that builds a key/value command map, sends it on the connection for mProviderId and hands
 * the parsed reply map back to the UI thread. Fields such as answer, nSelectedAnswer, nLeftTime,
 * useChance, probabilityValue and nSelectedGiftIndex carry the round's state between clicks, timer
 * ticks and server replies. Four chance buttons change the round, each costing one server-side
 * chance, with at most one per question.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.service.StatusBarNotifier;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.views.MessageView;
import com.norvaro.pica.views.SnapProgressWheel;
import com.norvaro.pica.views.SpinningDrawableView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the answer views, the gift category buttons and the spin button.
 * It is also an observer for notification id 90003 from onCreate until onDestroy.
 */
public class StudentEventMainActivity extends BaseActivity implements View.OnClickListener, NotificationCenter.NotificationCenterDelegate { 
	private final String TAG = "StudentEventMainActivity";
	
    MainProgress mProgressDialog;
	Activity mActivity;

	/**
	 * Correct option, 1 to 4, parsed from the server's "answer" field and compared with
	 * nSelectedAnswer wherever an answer is judged. It keeps its previous value (0 at start) when
	 * the field is missing or not a number.
	 */
	int answer;
	/**
	 * Group points from the last reply that carried "gpoint", raised by 5 locally when the user
	 * answers correctly.
	 */
	int gpoint;
	/**
	 * Last "groupgift" value from the server; onCreateOptionsMenu applies it again because the
	 * menu can be built after the reply arrived.
	 */
	String groupgift;
	/**
	 * "gift" field of the latest answer reply that was handled. Null or empty after a correct
	 * answer means no gift result has come back yet, which doBack and doSpin both check.
	 */
	String strAnswerGift;
	/**
	 * Category codes taken from eventCategoryNo. categoryNo holds the one the user picked, so
	 * chance 3 can fetch a new question in the same category.
	 */
	String categoryNo1, categoryNo2, categoryNo;

	/**
	 * These dialogs are kept in fields so other code can reach them. The back dialog is closed
	 * when time runs out, a non-null timeout dialog stops the timeout from being handled twice,
	 * and the gift dialog is replaced rather than stacked.
	 */
	Dialog mBackDialog, mGiftDialog, mTimeOutDialog;

	/**
	 * Drives the answer countdown. A cancelled Timer cannot be reused and a TimerTask can be
	 * scheduled only once, so the task is scheduled a single time, while nLeftTime is still -1.
	 * The field is set to null once cancelled, and null then means the countdown is over.
	 */
	Timer mTimer = new Timer();
	/**
	 * Never scheduled here; it is only cancelled in onDestroy.
	 */
	Timer mTimerAnswer = new Timer();
	LeftTimeTask mTimerTask = new LeftTimeTask();
	/**
	 * Full answer time, captured when the countdown starts and used by setTimeProgress as the
	 * denominator of the progress wheel.
	 */
	int nAnswerTime = 0;
	/**
	 * Seconds left. -1 means no countdown has started yet, which also makes getQuestion send an
	 * empty "haschance".
	 */
	int nLeftTime = -1;
	/**
	 * 1-based option the user tapped, or -1 until a tap. -1 is also the value sent to the server
	 * for "no answer".
	 */
	int nSelectedAnswer = -1;
	/**
	 * Set to 1 when the wheel first stops, after which doSpin shows the result instead of spinning
	 * again.
	 */
	int spinCount = 0;
	/**
	 * nSelectedGiftCat is the category passed to onClickChoose, and nSelectedGiftIndex is the
	 * 1-based gift number from generateGiftIndex; that number indexes both giftDataMsgs and
	 * realGiftIndex.
	 */
	int nSelectedGiftCat, nSelectedGiftIndex;
	/**
	 * Chances left. -1 after a failed count reply, which blocks every chance click because each
	 * click requires a positive count.
	 */
	int chanceCount;
	/**
	 * Wrong taps allowed before the question ends: 1 normally, 2 after chance 4.
	 */
	int answerCount;
	/**
	 * True once a chance is used or an answer is sent, which blocks all four chance buttons for
	 * the rest of the question.
	 */
	boolean useChance;
	/**
	 * Each run happens on the Timer's own thread, once per second after the first immediate run,
	 * and forwards a one-second tick to the main thread.
	 */
	private class LeftTimeTask extends TimerTask {
		@Override
		public void run() {
			
			// The views and the counters they show are only touched on the main thread, so the
			// tick work is posted there.
			AndroidUtility.RunOnUIThread(new Runnable() {				
				@Override
				public void run() {
					// The timer can be cancelled and nulled after this tick was queued, for
					// example by a correct answer; late ticks are dropped so the time stops
					// moving.
					if (mTimer == null)
						return;
					nLeftTime--;
					setTimeProgress();
					// Timeout handling has already run inside setTimeProgress at this point;
					// cancelling here only stops further ticks.
					if (nLeftTime <= 0) {
						mTimer.cancel();
						mTimer = null;
					}
				}
			});
			
		}
		
	}
	/**
	 * Controls
	 */
	View btnGroupPoint;
	TextView txtGroupPoint;
	View viewError;
	TextView tvError;
	View viewQA;
	View viewQuestion;
	TextView tvQuestion;
	TextView tvAnswer1, tvAnswer2, tvAnswer3, tvAnswer4;
	View layChance;
	SnapProgressWheel timeProgressBar;
	View timeProgressBarDivider;
	View viewChoose;
	ImageView btnVoice, btnMsg, btnData, btnOther;	
	ImageView ivSpinBg;
	TextView tvChoose, btnSpin;
	ImageView ivSpinHeader;
	SpinningDrawableView spinningDrawable;
	View viewCategory;

	TextView tvCategory1;

	TextView tvCategory2;

	View giftMenuView;

	TextView tvBadge;

	ImageView ivGiftMenu;

	/**
	 * Read from preferences in onCreate, -1 if absent. Every server call looks up its connection
	 * by this id.
	 */
	long mProviderId;

	TextView tvChanceCount;

	TextView tvChanceCountNumber;

	TextView tvChance1;

	TextView tvChance2;

	TextView tvChance3;

	TextView tvChance4;

	
	// initiate variables for get chance
	boolean boolChance1 = false, boolChance2 = false, boolChance3 = false, boolChance4 = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
		// The home arrow is handled in onOptionsItemSelected, which routes it through doBack like
		// the back key.
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);

		actionbar.setTitle(mActivity.getResources().getString(R.string.event_name));
			
		setContentView(R.layout.event_main_activity);
		
		btnGroupPoint = findViewById(R.id.btnGroupPoint);
		txtGroupPoint = (TextView) findViewById(R.id.txtGroupPoint);
		viewError = findViewById(R.id.viewError);
		tvError = (TextView) findViewById(R.id.tvError);
		viewQA = findViewById(R.id.viewQA);
		viewQuestion = findViewById(R.id.viewQuestion);
		tvQuestion = (TextView) findViewById(R.id.tvQuestion);
		tvAnswer1 = (TextView) findViewById(R.id.tvAnswer1);
		tvAnswer2 = (TextView) findViewById(R.id.tvAnswer2);
		tvAnswer3 = (TextView) findViewById(R.id.tvAnswer3);
		tvAnswer4 = (TextView) findViewById(R.id.tvAnswer4);
		layChance = findViewById(R.id.layChance);
		timeProgressBar = (SnapProgressWheel) findViewById(R.id.timeProgressBar);
		timeProgressBarDivider = findViewById(R.id.timeProgressBarDivider);
		viewChoose = findViewById(R.id.viewChoose);
		btnVoice = (ImageView) findViewById(R.id.btnVoice);
		btnMsg = (ImageView) findViewById(R.id.btnMsg);
		btnData = (ImageView) findViewById(R.id.btnData);
		btnOther = (ImageView) findViewById(R.id.btnOther);
		tvChoose = (TextView) findViewById(R.id.tvChoose);
		ivSpinBg = (ImageView) findViewById(R.id.ivSpinBg);
		btnSpin = (TextView) findViewById(R.id.btnSpin);
		ivSpinHeader = (ImageView) findViewById(R.id.ivSpinHeader);
		spinningDrawable = (SpinningDrawableView) findViewById(R.id.spinningDrawable);
		// Runs when the wheel comes to rest after doSpin. It marks the spin as done and clears
		// needReduce so back presses reach the decline dialog again. It then sends the answer with
		// the server gift id that realGiftIndex maps from the drawn index, for example drawn index
		// 13 sends realGiftIndex[13].
		spinningDrawable.setOnStopRotatingListener(new SpinningDrawableView.OnStopRotatingListener() {	
			@Override
			public void onStop(float stopAngle) {
				
				spinCount = 1;
				spinningDrawable.needReduce = false;
				String realGiftIndex = mActivity.getResources().getStringArray(R.array.realGiftIndex)[nSelectedGiftIndex];
				sendAnswer(nSelectedAnswer, Integer.valueOf(realGiftIndex), true);
				btnSpin.setEnabled(true);
			}
		});

		viewSpin = findViewById(R.id.viewSpin);
		
		// Every stage starts hidden. getQuestionError then reveals either the error or the
		// category chooser, getQuestion the question, and onClickAnswer and showSpin the later
		// stages.
		btnGroupPoint.setVisibility(View.GONE);
		viewError.setVisibility(View.GONE);
		viewQA.setVisibility(View.GONE);
		layChance.setVisibility(View.GONE);
		timeProgressBar.setVisibility(View.GONE);
		timeProgressBarDivider.setVisibility(View.GONE);
		viewSpin.setVisibility(View.GONE);
		viewChoose.setVisibility(View.GONE);
		tvChoose.setVisibility(View.GONE);
		btnSpin.setVisibility(View.GONE);
		
		tvAnswer1.setOnClickListener(this);
		tvAnswer2.setOnClickListener(this);
		tvAnswer3.setOnClickListener(this);
		tvAnswer4.setOnClickListener(this);
		btnGroupPoint.setOnClickListener(this);
		btnVoice.setOnClickListener(this);
		btnMsg.setOnClickListener(this);
		btnData.setOnClickListener(this);
		btnOther.setOnClickListener(this);
		btnSpin.setOnClickListener(this);
		
		// One progress dialog is shared by all server tasks; sendAnswer changes its message, and
		// the other tasks show it as it is.
		mProgressDialog = new MainProgress(this);
		mProgressDialog.setMessage("");

		// -1 when no provider id is stored, which stops the first server call below.
		mProviderId = mPref.getLong("PicaProviderID", -1);
		
		viewCategory = findViewById(R.id.viewCategory);
		viewCategory.setVisibility(View.GONE);
		
		tvCategory1 = (TextView) findViewById(R.id.tvCategory1);
		tvCategory1.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Hiding the chooser before fetching also takes doBack out of its "category open"
				// confirmation case.
				viewCategory.setVisibility(View.GONE);
				categoryNo = categoryNo1;
				// The picked code is kept in categoryNo so chance 3 can refetch from it.
				getQuestion(categoryNo);
			}
		});
		
		tvCategory2 = (TextView) findViewById(R.id.tvCategory2);
		tvCategory2.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				viewCategory.setVisibility(View.GONE);
				categoryNo = categoryNo2;
				getQuestion(categoryNo);
			}
		});

		if (ImApp.getInstance().isServerLogined()) {	//Server холбогдсон эсэх шалгах
			// Without a positive provider id, or while logged out, nothing is fetched and the
			// screen stays empty apart from the chance row.
			if(mProviderId > 0)
				getQuestionError();
		}
		// initiate chance buttons
		chanceCount = 3;
		// Flag "0" reads the count without spending a chance. Its onPostExecute runs on the main
		// thread only after onCreate returns, so tvChanceCountNumber and tvChance1 to tvChance4,
		// assigned further down, are set by the time it uses them.
		getChangeChance("0");
		
		tvChanceCount = (TextView) findViewById(R.id.tvChanceCount);
		tvChanceCount.setText(mActivity.getResources().getString(R.string.str_chance_all_count_str));

		tvChanceCountNumber = (TextView) findViewById(R.id.tvChanceCountNumber);
		tvChanceCountNumber.setText(" "+chanceCount);
		
		tvChance1 = (TextView) findViewById(R.id.tvChance1);
		tvChance2 = (TextView) findViewById(R.id.tvChance2);
		tvChance3 = (TextView) findViewById(R.id.tvChance3);
		tvChance4 = (TextView) findViewById(R.id.tvChance4);
		boolChance1 = false;
		boolChance2 = false;
		boolChance3 = false;
		boolChance4 = false;
		useChance = false;
		answerCount = 1;
		// Each chance button lowers the local count first for immediate feedback, then sends "-1"
		// to the server, whose reply overwrites the count.
		tvChance1.setOnClickListener(new View.OnClickListener() {		// click chance1 button
			@Override
			public void onClick(View v) {
				if (chanceCount > 0 && !useChance) {
					chanceCount--;
					useChance = true;
					tvChanceCountNumber.setText(" "+chanceCount);
					getChangeChance("-1");
					tvChance1.setTextColor(mActivity.getResources().getColor(R.color.white));
					tvChance1.setBackgroundResource(R.drawable.rounded_chance_btn_p);
					tvChance1.setPadding(5, 5, 5, 5);

					// Adds ten seconds to the running countdown, for example 7 left becomes 17;
					// the next tick counts down from the new value.
					nLeftTime = nLeftTime + 10;
				}
				
			}
		});
		
		tvChance2.setOnClickListener(new View.OnClickListener() {		// click chance2 button
			@Override
			public void onClick(View v) {
				if (chanceCount > 0 && !useChance) {
					chanceCount--;
					tvChanceCountNumber.setText(" "+chanceCount);
					useChance = true;	
					getChangeChance("-1");
					tvChance2.setTextColor(mActivity.getResources().getColor(R.color.white));
					tvChance2.setBackgroundResource(R.drawable.rounded_chance_btn_p);
					tvChance2.setPadding(5, 5, 5, 5);
					
					// Leaves the correct option and one random other option enabled.
					processChance2();
				}	
				
			}
		});

		tvChance3.setOnClickListener(new View.OnClickListener() {		// click chance3 button
			@Override
			public void onClick(View v) {
				if (chanceCount > 0 && !useChance) {
					useChance = true;
					chanceCount--;
					tvChanceCountNumber.setText(" "+chanceCount);
					getChangeChance("-1");
					tvChance3.setTextColor(mActivity.getResources().getColor(R.color.white));
					tvChance3.setBackgroundResource(R.drawable.rounded_chance_btn_p);
					tvChance3.setPadding(5, 5, 5, 5);
					
					// Because nLeftTime is no longer -1 here, getQuestion sends "has" and does not
					// schedule the timer again.
					getQuestion(categoryNo);
					
					// Restarts the countdown from the full answer time; the timer that is already
					// running keeps ticking from this value.
					nLeftTime = ImApp.getInstance().eventAnswerTime;
				}
				
			}
		});

		tvChance4.setOnClickListener(new View.OnClickListener() {		// click chance4 button
			@Override
			public void onClick(View v) {
				if (chanceCount > 0 && !useChance) {
					chanceCount--;
					tvChanceCountNumber.setText(" "+chanceCount);
					useChance = true;	
					getChangeChance("-1");

					// onClickAnswer lets one wrong tap pass while answerCount is 2.
					answerCount = 2;

					tvChance4.setTextColor(mActivity.getResources().getColor(R.color.white));
					tvChance4.setBackgroundResource(R.drawable.rounded_chance_btn_p);
					tvChance4.setPadding(5, 5, 5, 5);
				}	
			}
		});
		
		//Notification дэлгэцэн дээр харуулсан үйлдэл цуцлах
		NotificationManager nMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the event-start notification from the status bar once the screen is open.
		nMgr.cancel(StatusBarNotifier.event_notify_start_id);
	
		// Paired with removeObserver in onDestroy.
		NotificationCenter.getInstance().addObserver(this, 90003);
	}

	/**
	 * The flag is sent unchanged as the "flag" parameter: the code here passes "0" to read the
	 * count and "-1" to spend one chance. The reply sets chanceCount and the label, and it greys
	 * out the buttons when the count is zero.
	 */
	public void getChangeChance(String flag) {
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// No dialog is shown or dismissed for an activity that is already finishing.
				if (!isFinishing()) {
					if (mProgressDialog != null)
						mProgressDialog.show();
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				// A null result stands for no connection or a failed request, and onPostExecute
				// turns it into a failure toast.
				Map<String, String> outParams = null;

				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "s_event_getchance");
					inParams.put("flag", flag);				
					inParams.put("class", "event");
					DownloadData downdata = DownloadData.getInstance(conn, mActivity);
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

				if (!isFinishing()) {
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
				}

				if(result != null) {
					String err = result.get("error");
					// An empty "error" string means success; a missing "error" key is treated as
					// failure.
					if (err != null && err.equals("")) {
						// The server count replaces the local one. Integer.valueOf throws
						// NumberFormatException if "count" is missing or not a number.
						chanceCount = Integer.valueOf(result.get("count"));
						tvChanceCountNumber.setText(" "+chanceCount);
						// The greying is only visual; the clicks are already blocked by the
						// chanceCount > 0 check.
						if (chanceCount == 0) {
							tvChance1.setTextColor(mActivity.getResources().getColor(R.color.gray_color));
							tvChance1.setBackgroundResource(R.drawable.rounded_chance_btn_d);
							tvChance1.setPadding(5, 5, 5, 5);
							tvChance2.setTextColor(mActivity.getResources().getColor(R.color.gray_color));
							tvChance2.setBackgroundResource(R.drawable.rounded_chance_btn_d);
							tvChance2.setPadding(5, 5, 5, 5);
							tvChance3.setTextColor(mActivity.getResources().getColor(R.color.gray_color));
							tvChance3.setBackgroundResource(R.drawable.rounded_chance_btn_d);
							tvChance3.setPadding(5, 5, 5, 5);
							tvChance4.setTextColor(mActivity.getResources().getColor(R.color.gray_color));
							tvChance4.setBackgroundResource(R.drawable.rounded_chance_btn_d);
							tvChance4.setPadding(5, 5, 5, 5);
						}
					} else {
						// -1 blocks the chance clicks while the label shows 0.
						chanceCount = -1;
						tvChanceCountNumber.setText(String.valueOf(0));
					}
				} else {
					GlobalFunc.showToast(StudentEventMainActivity.this, R.string.alert_operation_failed, false);
				}
			}
		}.execute();
	}

	/**
	 * Disables two wrong options, leaving the correct one and one other. Example: answer is 3 and
	 * nextInt gives 2, so option 3 equals the answer and it draws again; the next draw gives 0,
	 * which keeps option 1, and the loop disables options 2 and 4.
	 */
	public void processChance2() {
		Random r = new Random();

		int incorrect = r.nextInt(4);

		// The draw is 0-based while answer is 1-based, hence the +1 on both sides of the
		// comparison.
		while (incorrect + 1 == answer)
			incorrect = r.nextInt(4);

		for (int i = 1; i <= 4; i++) {
			if (i != answer && i != incorrect + 1) {
				switch (i) {
				case 1:
					tvAnswer1.setBackgroundResource(R.drawable.bg_answer_not_correct);
					tvAnswer1.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					tvAnswer1.setEnabled(false);
					break;

				case 2:
					tvAnswer2.setBackgroundResource(R.drawable.bg_answer_not_correct);
					tvAnswer2.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					tvAnswer2.setEnabled(false);
					break;

				case 3:
					tvAnswer3.setBackgroundResource(R.drawable.bg_answer_not_correct);
					tvAnswer3.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					tvAnswer3.setEnabled(false);
					break;

				case 4:
					tvAnswer4.setBackgroundResource(R.drawable.bg_answer_not_correct);
					tvAnswer4.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					tvAnswer4.setEnabled(false);
					break;
				}
			}
		}
	}
	
	/**
	 * Takes server-given indices into two parallel arrays: eventCategoryNo holds the code sent to
	 * the server and eventCategoryText holds the label shown. An index outside the arrays throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setCategory(int category1, int category2) {
		categoryNo1 = mActivity.getResources().getStringArray(R.array.eventCategoryNo)[category1];
		tvCategory1.setText(mActivity.getResources().getStringArray(R.array.eventCategoryText)[category1]);
		
		categoryNo2 = mActivity.getResources().getStringArray(R.array.eventCategoryNo)[category2];
		tvCategory2.setText(mActivity.getResources().getStringArray(R.array.eventCategoryText)[category2]);
	}
	
	/**
	 * Draws two random categories from the first 75 entries. Codes one character long are
	 * rejected, and the second code must also start with a different character than the first.
	 * Example: the first draw gives "23"; a second draw of "25" is rejected because both start
	 * with '2', while "41" is accepted.
	 */
	public void getCategory() {
		int categoryCount = 75;
		Random r = new Random();

		int index1 = r.nextInt(categoryCount);
		categoryNo1 = mActivity.getResources().getStringArray(R.array.eventCategoryNo)[index1];

		// Both loops repeat until an acceptable entry is drawn, so the arrays must hold such
		// entries within the first 75 positions.
		while (categoryNo1.length() == 1) {
			index1 = r.nextInt(categoryCount);
			categoryNo1 = mActivity.getResources().getStringArray(R.array.eventCategoryNo)[index1];
		}

		tvCategory1.setText(mActivity.getResources().getStringArray(R.array.eventCategoryText)[index1]);

		int index2 = r.nextInt(categoryCount);
		categoryNo2 = mActivity.getResources().getStringArray(R.array.eventCategoryNo)[index2];
		while (categoryNo2.length() == 1 || categoryNo2.substring(0,1).equals(categoryNo1.substring(0,1))) {
			index2 = r.nextInt(categoryCount);
			categoryNo2 = mActivity.getResources().getStringArray(R.array.eventCategoryNo)[index2];
		}

		tvCategory2.setText(mActivity.getResources().getStringArray(R.array.eventCategoryText)[index2]);	
	}

	/**
	 * First call of the round: asks the server whether a question can be taken now. It either
	 * shows the server's error text with the group points, or opens the category chooser whose
	 * clicks lead to getQuestion.
	 */
	private void getQuestionError() {
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (!isFinishing()) {
					mProgressDialog.show();
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;

				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "getquestionerror");
					
					DownloadData downdata = DownloadData.getInstance(conn, StudentEventMainActivity.this);
					String[] result;
					try {
						result = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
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

				if(result != null) {
					String err = result.get("error");

					// The gift button state is applied whether or not the reply carries an error.
					groupgift = result.get("groupgift");
					showGiftButton(groupgift);
					// A non-empty error means no question is available, so the error panel and
					// points are shown instead of the categories.
					if (err != null && !err.equals("")) {
						showError(err);

						String strGPoint = result.get("gpoint");
						if (strGPoint != null) {
							try {
								gpoint = Integer.valueOf(strGPoint);
							} catch (Exception e) {
								DebugConfig.error(TAG, "gpoint", e);
							}

							showGroup(gpoint);
						}
					} else {
						// The server can fix the two categories by index; a missing or blank value
						// falls back to a random pair.
						if(result.get("category1") == null || result.get("category1").equals("")) {
							getCategory();
						} else {
							int category1 = Integer.valueOf(result.get("category1"));
							int category2 = Integer.valueOf(result.get("category2"));

							setCategory(category1, category2);
						}

						viewCategory.setVisibility(View.VISIBLE);
					}
				} else {
					GlobalFunc.showToast(StudentEventMainActivity.this, R.string.alert_operation_failed, false);
				}
			}
		}.execute();
	}
	
	/**
	 * Fetches a question for the given category code and, on the first fetch only, starts the
	 * countdown. chance 3 calls it again while a question is shown.
	 */
	private void getQuestion(String category) {
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (!isFinishing()) {
					mProgressDialog.show();
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;

				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "getquestion");
					inParams.put("category", category);
					// "haschance" tells the server whether this fetch replaces a question already
					// in progress (chance 3), which is known from the countdown having started.
					if (nLeftTime == -1) {
						inParams.put("haschance", "");
					} else {
						inParams.put("haschance", "has");
					}
					DownloadData downdata = DownloadData.getInstance(conn, StudentEventMainActivity.this);
					String[] result;
					try {
						result = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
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

				if(result != null) {
					String err = result.get("error");

					groupgift = result.get("groupgift");
					showGiftButton(groupgift);

					if (err != null && !err.equals("")) {
						showError(err);
						
						String strGPoint = result.get("gpoint");
						if (strGPoint != null) {
							try {
								gpoint = Integer.valueOf(strGPoint);
							} catch (Exception e) {
								DebugConfig.error(TAG, "gpoint", e);
							}
							
							showGroup(gpoint);
						}
					} else {
						String question = result.get("question");
						String a1 = result.get("a1");
						String a2 = result.get("a2");
						String a3 = result.get("a3");
						String a4 = result.get("a4");
						String strAnswer = result.get("answer");
						// Parse failures are only logged, leaving answer at its previous value.
						if (strAnswer != null) {
							try {
								answer = Integer.valueOf(strAnswer);
							} catch (Exception e) {
								DebugConfig.error(TAG, "answer", e);
							}
						}
						
						// Same gift button update as above; repeating it changes nothing because
						// the value is the same.
						groupgift = result.get("groupgift");
						showGiftButton(groupgift);
						
						String strGPoint = result.get("gpoint");
						if (strGPoint != null) {
							try {
								gpoint = Integer.valueOf(strGPoint);
							} catch (Exception e) {
								DebugConfig.error(TAG, "gpoint", e);
							}
							
							showGroup(gpoint);
						}
	
						// The question is shown only when the text and all four options are
						// present; a success reply missing any of them changes nothing on screen.
						if(question != null && a1 != null && a2 != null && a3 != null && a4 != null) {
							layChance.setVisibility(View.VISIBLE);
							timeProgressBar.setVisibility(View.VISIBLE);
							timeProgressBarDivider.setVisibility(View.VISIBLE);
							
							// Only the first question starts the timer, with the first tick right
							// away and then one every 1000 ms. Since the first tick decrements at
							// once, the first value shown is one less than eventAnswerTime.
							if (nLeftTime == -1) {
								nLeftTime = ImApp.getInstance().eventAnswerTime;
								nAnswerTime = nLeftTime;
								
							    mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
							}
							
							showQuestion(question);
							showAnswer(a1, a2, a3, a4);
						} 
					}
				} else {
					GlobalFunc.showToast(StudentEventMainActivity.this, R.string.alert_operation_failed, false);
				}
			}
		}.execute();		
	}
	
	/**
	 * nAnswer -1 means no answer, either from a timeout or from leaving. nGiftId is sent only when
	 * nAnswer matches the correct answer, and showNetworkError controls the toast when no reply
	 * comes back.
	 */
	private void sendAnswer(final int nAnswer, final int nGiftId, final boolean showNetworkError) {
		// Once any answer goes out, the chance buttons stay blocked.
		useChance = true;
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, Void, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (!isFinishing() && mProgressDialog != null) {
					// The dialog is hidden first so its message can be changed before it is shown
					// again.
					mProgressDialog.hide();
				}
				if(ImApp.getInstance().isServerLogined()){
					if (mProgressDialog != null) {
						// Only a correct answer requests a gift, so only then is the waiting
						// message shown; otherwise the message is cleared and the dialog stays
						// hidden.
						if(nAnswer != -1 && nAnswer == answer){
							mProgressDialog.setMessage("Бэлэг ачаалагдаж байна. Түр хүлээнэ үү.");
							if (!isFinishing()) {
								mProgressDialog.show();
							}
						}else{
							mProgressDialog.setMessage("");
						}
					}
				}
				else{
					GlobalFunc.showToast(StudentEventMainActivity.this, R.string.network_error, false);
					// A task cancelled here skips onPostExecute; doInBackground checks the login
					// state again before sending.
					cancel(true);
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;

				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null && ImApp.getInstance().isServerLogined()) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "answer");
					inParams.put("class", "event");
					inParams.put("answer", String.valueOf(nAnswer));
					if(nAnswer != -1 && nAnswer == answer)
						inParams.put("giftid", String.valueOf(nGiftId));
					
					DownloadData downdata = DownloadData.getInstance(conn, StudentEventMainActivity.this);
					String[] result;
					try {
						result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					GlobalFunc.showToast(mActivity, R.string.network_error, false);
				}

				return outParams;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				
				if (!isFinishing())
					mProgressDialog.dismiss();

				// With showNetworkError false, as on timeout or when leaving, a missing reply
				// passes silently.
				if (result == null && showNetworkError)
					GlobalFunc.showToast(StudentEventMainActivity.this, R.string.network_error, false);

				// The reply is only handled when the user's tap was correct; replies to wrong,
				// timed-out or leaving answers end after the toast check.
				if(result != null && answer == nSelectedAnswer) {
					String code = null;
					
					strAnswerGift = result.get("gift");
					String strGPoint = result.get("gpoint");
					if (strGPoint != null) {
						try {
							gpoint = Integer.valueOf(strGPoint);
						} catch (Exception e) {
							DebugConfig.error(TAG, "gpoint", e);
						}
					}
					
					if (strAnswerGift != null) {
						// This gift value comes with a "code" that is formatted into
						// msg_get_unitel_phone_num and shown in a dialog; a missing or empty code
						// gives a failure toast instead.
						if(strAnswerGift.equalsIgnoreCase("ok_no_unitel")) {
							code = result.get("code");
						
							if (code != null && !code.equals("")) {
								// Any open gift dialog is closed first, so mGiftDialog only ever
								// holds one dialog.
								if(mGiftDialog != null){
									mGiftDialog.dismiss();
									mGiftDialog = null;
								}
								
								mGiftDialog  = new Dialog(StudentEventMainActivity.this);
								mGiftDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								mGiftDialog.setContentView(R.layout.event_dialog);
								mGiftDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
								
								ImageView ivHeader = (ImageView) mGiftDialog.findViewById(R.id.ivHeader);
								ivHeader.setImageResource(R.drawable.ic_event_al_correct_answer_logo);
								TextView tvTitle = (TextView) mGiftDialog.findViewById(R.id.tvTitle);
								tvTitle.setText("БАЯР ХҮРГЭЕ!");
								TextView tvMessage = (TextView) mGiftDialog.findViewById(R.id.tvMessage);
								String strMessage = mActivity.getResources().getString(R.string.msg_get_unitel_phone_num, code);
								tvMessage.setText(strMessage);
								
								TextView tvOk = (TextView) mGiftDialog.findViewById(R.id.tvOk);
								TextView tvCancel = (TextView) mGiftDialog.findViewById(R.id.tvCancel);
								tvCancel.setVisibility(View.GONE);
								tvOk.setText("Баярлалаа");
								
								tvOk.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										mGiftDialog.dismiss();
										mGiftDialog = null;
									}
								});
								mGiftDialog.setCancelable(false);
								mGiftDialog.setCanceledOnTouchOutside(false);
								mGiftDialog.show();
							} else {
								GlobalFunc.showToast(StudentEventMainActivity.this, R.string.alert_operation_failed, false);
							}
						}
						// For "ok", the message comes from giftDataMsgs for the drawn gift index.
						// A gift id of 0, as sent when declining in doBack, shows no dialog.
						if(strAnswerGift.equalsIgnoreCase("ok")) {
							if(mGiftDialog != null){
								mGiftDialog.dismiss();
								mGiftDialog = null;
							}
							
							if(nGiftId != 0){
								mGiftDialog  = new Dialog(StudentEventMainActivity.this);
								mGiftDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								mGiftDialog.setContentView(R.layout.event_dialog);
								mGiftDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
								
								ImageView ivHeader = (ImageView) mGiftDialog.findViewById(R.id.ivHeader);
								ivHeader.setImageResource(R.drawable.ic_event_al_correct_answer_logo);
								TextView tvTitle = (TextView) mGiftDialog.findViewById(R.id.tvTitle);
								tvTitle.setText("БАЯР ХҮРГЭЕ!");
								TextView tvMessage = (TextView) mGiftDialog.findViewById(R.id.tvMessage);
								String strMessage = mActivity.getResources().getStringArray(R.array.giftDataMsgs)[nSelectedGiftIndex];
								tvMessage.setText(strMessage);
								// The message text decides the extras: one prefix adds one chance
								// locally, and the other switches the dialog to the apology title
								// and the error logo.
								if(strMessage.startsWith("Танд нэг асуултанд")){
									chanceCount = chanceCount +1;
									tvChanceCountNumber.setText(" "+chanceCount);
								}
								if(strMessage.startsWith("Танд бэлэг")){
									tvTitle.setText("Уучлаарай");
									ivHeader.setImageResource(R.drawable.ic_pro_al_err_logo);
								}
								
								TextView tvOk = (TextView) mGiftDialog.findViewById(R.id.tvOk);
								TextView tvCancel = (TextView) mGiftDialog.findViewById(R.id.tvCancel);
								tvCancel.setVisibility(View.GONE);
								tvOk.setText("Баярлалаа");
								
								tvOk.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										mGiftDialog.dismiss();
										mGiftDialog = null;
									}
								});
								mGiftDialog.setCancelable(false);
								mGiftDialog.setCanceledOnTouchOutside(false);
								mGiftDialog.show();
							}
						} 
					}
				}
			}
		}.execute();		
	}
	
	private void showGroup(int _gpoint) {
	}
	
	/**
	 * The error panel is made visible here, and nothing in this class hides it again.
	 */
	private void showError(String err) {
		viewError.setVisibility(View.VISIBLE);
		tvError.setText(err);
	}
	
	private void showQuestion(String _question) {
		viewQA.setVisibility(View.VISIBLE);
		tvQuestion.setText(_question);
	}
	
	private void showAnswer(String _a1, String _a2, String _a3, String _a4) {
		tvAnswer1.setText(_a1);
		tvAnswer2.setText(_a2);
		tvAnswer3.setText(_a3);
		tvAnswer4.setText(_a4);
	}
	
	View viewSpin;
	/**
	 * Shows the wheel for a gift category. 0, 1 and 2 each pick their own header and wheel image,
	 * and any other value uses the same images as 0. The spin button is enabled only for phone
	 * numbers starting with 8.
	 */
	private void showSpin(final int giftcat) {
		viewSpin.setVisibility(View.VISIBLE);
		btnSpin.setVisibility(View.VISIBLE);
		
		btnSpin.setText("ЭРГҮҮЛЭХ");
		btnSpin.setBackgroundResource(R.drawable.btn_event_spin);
		btnSpin.setPadding(AndroidUtility.dp(15), AndroidUtility.dp(10), AndroidUtility.dp(15), AndroidUtility.dp(10));
		
		// Clears the old header so the previous image is not seen until the posted runnable sets
		// the new one.
		ivSpinHeader.setImageDrawable(null);
		// Posted so the images are set after viewSpin's pending layout pass following the
		// visibility change.
		viewSpin.post(new Runnable() {    
	        public void run() {      
	        	switch(giftcat){
	        	case 0:
	        		ivSpinHeader.setImageResource(R.drawable.event_spin_header_voice);
	        		spinningDrawable.setResourceDrawable(R.drawable.event_spin_voice);
	        		break;
	        	case 1:
	        		ivSpinHeader.setImageResource(R.drawable.event_spin_header_msg);
	        		spinningDrawable.setResourceDrawable(R.drawable.event_spin_msg);
	        		break;
	        	case 2:
	        		ivSpinHeader.setImageResource(R.drawable.event_spin_header_data);
	        		spinningDrawable.setResourceDrawable(R.drawable.event_spin_data);
	        		break;
	        	default:
	        		ivSpinHeader.setImageResource(R.drawable.event_spin_header_voice);
	        		spinningDrawable.setResourceDrawable(R.drawable.event_spin_voice);
	        	}
	        }    
	    });
		
		// Strip the 976 country prefix, then only numbers starting with 8 may spin
		String myPhoneNum = DatabaseUtils.getUserPhone(getContentResolver());
		// Example: "97688112233", 11 characters, becomes "88112233", which starts with 8 and
		// enables the spin. An 8-character number is never stripped.
		if(myPhoneNum.length() != 8){
			if(myPhoneNum.startsWith("976"))
				myPhoneNum = myPhoneNum.substring(3);
		}
		if(myPhoneNum.startsWith("8")){
			btnSpin.setEnabled(true);
		}else{		// other numbers answer directly with gift 26
			btnSpin.setEnabled(false);
			sendAnswer(nSelectedAnswer, 26, true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		NotificationCenter.getInstance().removeObserver(this, 90003);

		// Stops ticks that would otherwise keep touching the views of the destroyed screen.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimerAnswer.cancel();
	}

	@Override
    protected void onPause() {
    	super.onPause();

    	// Closes the progress dialog when the screen leaves the foreground; a finishing activity
    	// is left alone.
    	if (mProgressDialog != null && !isFinishing())
    		mProgressDialog.dismiss();
    }
	
	@Override
	public void onBackPressed() {
		// Back is routed through doBack so leaving during a question or before choosing a gift
		// asks for confirmation.
		doBack();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The gift action view starts with its badge and icon hidden and its clicks disabled;
		// showGiftButton gets the last groupgift value because a reply may already have arrived.
		getSupportMenuInflater().inflate(R.menu.event_main_menu, menu);
		MenuItem giftOptionMenu = menu.findItem(R.id.action_gift_option);
		giftMenuView = giftOptionMenu.getActionView();
		tvBadge = (TextView) giftMenuView.findViewById(R.id.tvBadge);
		tvBadge.setText("N");
		tvBadge.setVisibility(View.GONE);
		ivGiftMenu = (ImageView) giftMenuView.findViewById(R.id.ivGift);
		ivGiftMenu.setVisibility(View.GONE);
		giftMenuView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				showGroupGiftActivity();
			}
		});
		giftMenuView.setEnabled(false);
		showGiftButton(groupgift);
		
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
			// The up arrow behaves exactly like the back key.
			case android.R.id.home:{
				doBack();
				break;
			}
	    
		}
		
		return(super.onOptionsItemSelected(item));
    }
	
	@Override
	public void onClick(View v) {
		// Answer views map to options 1 to 4, and the four gift buttons map to categories 1 to 4
		// for onClickChoose.
		switch (v.getId()) {
		case R.id.tvAnswer1:
			onClickAnswer(1);
			break;
		case R.id.tvAnswer2:
			onClickAnswer(2);
			break;
		case R.id.tvAnswer3:
			onClickAnswer(3);
			break;
		case R.id.tvAnswer4:
			onClickAnswer(4);
			break;
		case R.id.btnVoice:
			onClickChoose(1);
			break;
		case R.id.btnMsg:
			onClickChoose(2);
			break;
		case R.id.btnData:
			onClickChoose(3);
			break;
		case R.id.btnOther:
			onClickChoose(4);
			break;
		case R.id.btnSpin:
			doSpin();
			break;
		}
	}
	
	private void showGroupGiftActivity(){
		Intent intent = new Intent(StudentEventMainActivity.this, StudentEventGroupGiftActivity.class);
		startActivity(intent);
	}
	private void showGiftButton(String strgroupgift){
	}
	/**
	 * Picks among three cases. A correct answer with no gift result yet asks to decline the gift.
	 * A running question with time left, or an open category chooser, asks to leave. Anything else
	 * finishes at once.
	 */
	private void doBack() { 
		MessageView.stopUpDownProgressThread();
		
		if (nSelectedAnswer > 0 && nSelectedAnswer == answer &&
				(strAnswerGift == null || strAnswerGift.length() == 0)) { 
			// While the wheel is spinning needReduce is true, so the back key does nothing until
			// it stops.
			if(spinningDrawable.needReduce  == false)
			{
				final Dialog dlg  = new Dialog(StudentEventMainActivity.this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.event_dialog);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				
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
				
				tvOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dlg.dismiss();
						// Declining sends the correct answer with gift id 0, for which sendAnswer
						// shows no gift dialog.
						sendAnswer(answer, 0, false);
						doFinish();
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
		} else if ((nSelectedAnswer == -1 && answer > 0 && nLeftTime > 0)
				|| viewCategory.getVisibility() == View.VISIBLE
			) {
			mBackDialog  = new Dialog(StudentEventMainActivity.this);
			mBackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mBackDialog.setContentView(R.layout.event_dialog);
			mBackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			
			ImageView ivHeader = (ImageView) mBackDialog.findViewById(R.id.ivHeader);
			ivHeader.setImageResource(R.drawable.ic_event_al_confirm_logo);
			TextView tvTitle = (TextView) mBackDialog.findViewById(R.id.tvTitle);
			tvTitle.setText("Зөвшөөрөх");
			TextView tvMessage = (TextView) mBackDialog.findViewById(R.id.tvMessage);
			tvMessage.setText("Та гарах гэж байна. Асуулт устах болно.");
			
			TextView tvOk = (TextView) mBackDialog.findViewById(R.id.tvOk);
			TextView tvCancel = (TextView) mBackDialog.findViewById(R.id.tvCancel);
			tvOk.setText("Тийм");
			tvCancel.setText("Үгүй");
			tvCancel.setBackgroundResource(R.drawable.btn_event_dialog_ok);
			
			tvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mBackDialog.dismiss();
					// Leaving counts as no answer, sent without a network toast.
					sendAnswer(-1, 0, false);
					doFinish();
				}
			});
			
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mBackDialog.dismiss();
				}
			});
	
			mBackDialog.setCancelable(false);
			mBackDialog.setCanceledOnTouchOutside(false);
			mBackDialog.show();
		} else {
			doFinish();
		}
	}
	
	/**
	 * Stops the countdown, clears the app-wide existQuestion flag and reloads the score fragment
	 * of the group profile screen if it is open, before closing.
	 */
	private void doFinish() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		ImApp.getInstance().existQuestion = false;
		StudentEventGroupProfileActivity pActivity = (StudentEventGroupProfileActivity) ImApp.getInstance().getSEventGroupProfileActiviy();
		// The profile screen is refreshed so its score reflects this round.
		if (pActivity != null)
			pActivity.getScoreFragment().loadData();
		finish();
	}

	/**
	 * Judges a tap against answer. A correct tap stops the timer, locks the options and offers a
	 * gift. A wrong tap either uses the second try from chance 4 or ends the question and reports
	 * it.
	 */
	private void onClickAnswer(final int index) {
		nSelectedAnswer = index;
		if(answer == nSelectedAnswer) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			
			tvAnswer1.setEnabled(false);
			tvAnswer2.setEnabled(false);
			tvAnswer3.setEnabled(false);
			tvAnswer4.setEnabled(false);
			
			switch (nSelectedAnswer) {
			case 1:
				tvAnswer1.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer1.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			case 2:
				tvAnswer2.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer2.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			case 3:
				tvAnswer3.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer3.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			case 4:
				tvAnswer4.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer4.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			}

			final Dialog dlg  = new Dialog(StudentEventMainActivity.this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.event_dialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			
			ImageView ivHeader = (ImageView) dlg.findViewById(R.id.ivHeader);
			ivHeader.setImageResource(R.drawable.ic_event_al_correct_answer_logo);
			TextView tvTitle = (TextView) dlg.findViewById(R.id.tvTitle);
			tvTitle.setText("БАЯР ХҮРГЭЕ!");
			TextView tvMessage = (TextView) dlg.findViewById(R.id.tvMessage);
			tvMessage.setText("Зөв хариулсанд баяр хүргэе. Таны группын дансанд 5 оноо нэмэгдэж, та бэлэг сонгох эрхтэй боллоо.");
			
			TextView tvOk = (TextView) dlg.findViewById(R.id.tvOk);
			TextView tvCancel = (TextView) dlg.findViewById(R.id.tvCancel);
			tvCancel.setVisibility(View.GONE);
			tvOk.setText("Бэлэг сонгох");
			
			// The OK button hides the question views and draws a gift category with
			// generateChooseIndex. That call also sets probabilityValue, which generateGiftIndex
			// reads inside onClickChoose.
			tvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlg.dismiss();
					layChance.setVisibility(View.GONE);
					timeProgressBar.setVisibility(View.GONE);
					timeProgressBarDivider.setVisibility(View.GONE);
					viewQA.setVisibility(View.GONE);
					viewChoose.setVisibility(View.GONE);
					
					new Random();
					int sel = generateChooseIndex();
					onClickChoose(sel);
				}
			});
			// Points are raised locally; the server's own value arrives in the later answer reply.
			gpoint = gpoint + 5;
			showGroup(gpoint);
			
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		} else {
			switch (nSelectedAnswer) {
			case 1:
				tvAnswer1.setBackgroundResource(R.drawable.bg_answer_not_correct);
				tvAnswer1.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				tvAnswer1.setEnabled(false);
				break;

			case 2:
				tvAnswer2.setBackgroundResource(R.drawable.bg_answer_not_correct);
				tvAnswer2.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				tvAnswer2.setEnabled(false);
				break;

			case 3:
				tvAnswer3.setBackgroundResource(R.drawable.bg_answer_not_correct);
				tvAnswer3.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				tvAnswer3.setEnabled(false);
				break;

			case 4:
				tvAnswer4.setBackgroundResource(R.drawable.bg_answer_not_correct);
				tvAnswer4.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				tvAnswer4.setEnabled(false);
				break;
			}

			// With chance 4 active, the first wrong tap only disables that option and the timer
			// keeps running.
			if (answerCount == 2) {
				answerCount--;
			} else {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				
				tvAnswer1.setEnabled(false);
				tvAnswer2.setEnabled(false);
				tvAnswer3.setEnabled(false);
				tvAnswer4.setEnabled(false);
				
				// The wrong answer is reported with gift id 0; sendAnswer ignores its reply
				// because answer differs from nSelectedAnswer.
				sendAnswer(nSelectedAnswer, 0, true);
				
				switch (answer) {
				case 1:
					tvAnswer1.setBackgroundResource(R.drawable.bg_answer_correct);
					tvAnswer1.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					break;
				case 2:
					tvAnswer2.setBackgroundResource(R.drawable.bg_answer_correct);
					tvAnswer2.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					break;
				case 3:
					tvAnswer3.setBackgroundResource(R.drawable.bg_answer_correct);
					tvAnswer3.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					break;
				case 4:
					tvAnswer4.setBackgroundResource(R.drawable.bg_answer_correct);
					tvAnswer4.setTextColor(mActivity.getResources().getColor(android.R.color.white));
					break;
				}

				final Dialog dlg  = new Dialog(StudentEventMainActivity.this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.event_dialog);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			
				ImageView ivHeader = (ImageView) dlg.findViewById(R.id.ivHeader);
				ivHeader.setImageResource(R.drawable.ic_event_al_not_correct_answer_logo);
				TextView tvTitle = (TextView) dlg.findViewById(R.id.tvTitle);
				tvTitle.setText("Алдаа");
				TextView tvMessage = (TextView) dlg.findViewById(R.id.tvMessage);
				// The message includes the correct option's number.
				String strMessage = "Таны хариулт буруу байна. Асуултын зөв хариулт "+String.valueOf(answer)+". Та дараагийн асуулт иртэл хүлээнэ үү. Юнител";
				tvMessage.setText(strMessage);
				
				TextView tvOk = (TextView) dlg.findViewById(R.id.tvOk);
				TextView tvCancel = (TextView) dlg.findViewById(R.id.tvCancel);
				tvOk.setVisibility(View.GONE);				
				tvCancel.setText("Хаах");
				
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
	
	/**
	 * Locks all four category buttons and stores the category. It then derives the gift index from
	 * probabilityValue as last drawn by generateChooseIndex, or 0 if it never ran, and shows the
	 * matching wheel.
	 */
	private void onClickChoose(int index) {
		nSelectedGiftCat = -1;
		nSelectedGiftIndex = -1;
		
		btnVoice.setEnabled(false);
		btnMsg.setEnabled(false);
		btnData.setEnabled(false);
		btnOther.setEnabled(false);
		
		tvChoose.setVisibility(View.GONE);
		
		nSelectedGiftCat = index;
		// Example: category 1 with probabilityValue 50000 gives gift index 13.
		nSelectedGiftIndex = generateGiftIndex(nSelectedGiftCat);
		
		showSpin(nSelectedGiftCat);
	}

	@SuppressLint("ResourceAsColor")
	private void doSpin() {
		// A negative rotation step is taken as the wheel still turning; this press asks it to slow
		// down and resets the button to its spin look.
		if(spinningDrawable.rotationStepDegrees < 0)
		{
			spinningDrawable.needReduce = true;
			btnSpin.setText("ЭРГҮҮЛЭХ");
			btnSpin.setBackgroundResource(R.drawable.btn_event_spin);
			btnSpin.setPadding(AndroidUtility.dp(15), AndroidUtility.dp(10), AndroidUtility.dp(15), AndroidUtility.dp(10));
			
		}else {			
			// After the wheel has stopped once, a press shows the result instead of spinning
			// again.
			if (spinCount > 0) {
				// "ok" shows the drawn gift's message. Otherwise an error dialog appears, and
				// closing it sends the answer again with the same mapped gift id.
				if (strAnswerGift != null && strAnswerGift.equalsIgnoreCase("ok")) {
					final Dialog dlg  = new Dialog(StudentEventMainActivity.this);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.setContentView(R.layout.event_dialog);
					dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	
					
					ImageView ivHeader = (ImageView) dlg.findViewById(R.id.ivHeader);
					ivHeader.setImageResource(R.drawable.ic_event_al_gift_logo);
					TextView tvTitle = (TextView) dlg.findViewById(R.id.tvTitle);
					tvTitle.setText("БАЯР ХҮРГЭЕ!");
					TextView tvMessage = (TextView) dlg.findViewById(R.id.tvMessage);
					String strMessage = mActivity.getResources().getStringArray(R.array.giftDataMsgs)[nSelectedGiftIndex];
					tvMessage.setText(strMessage);
					if(strMessage.startsWith("Танд бэлэг")){
						tvTitle.setText("Уучлаарай");
						ivHeader.setImageResource(R.drawable.ic_pro_al_err_logo);
					}
					
					TextView tvOk = (TextView) dlg.findViewById(R.id.tvOk);
					TextView tvCancel = (TextView) dlg.findViewById(R.id.tvCancel);
					tvCancel.setVisibility(View.GONE);				
					tvOk.setText("Баярлалаа");
					
					tvOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dlg.dismiss();
						}
					});
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
					
				} else {
					final Dialog dlg  = new Dialog(StudentEventMainActivity.this);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.setContentView(R.layout.event_dialog);
					dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	
					
					ImageView ivHeader = (ImageView) dlg.findViewById(R.id.ivHeader);
					ivHeader.setImageResource(R.drawable.ic_event_al_err_logo);
					TextView tvTitle = (TextView) dlg.findViewById(R.id.tvTitle);
					tvTitle.setText("Алдаа");
					TextView tvMessage = (TextView) dlg.findViewById(R.id.tvMessage);
					String strMessage = "Танд одоохондоо бэлэг алга байна. Дараа дахин оролдоно уу.";
					tvMessage.setText(strMessage);
					
					TextView tvOk = (TextView) dlg.findViewById(R.id.tvOk);
					TextView tvCancel = (TextView) dlg.findViewById(R.id.tvCancel);
					tvOk.setVisibility(View.GONE);
					tvCancel.setText("Тийм");
					tvCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dlg.dismiss();
							String realGiftIndex = mActivity.getResources().getStringArray(R.array.realGiftIndex)[nSelectedGiftIndex];
							sendAnswer(nSelectedAnswer, Integer.valueOf(realGiftIndex), true);
						}
					});
					
					dlg.setCancelable(false);
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
				
			} else {
				btnSpin.setText("ЗОГСООХ");
				btnSpin.setBackgroundResource(R.drawable.btn_event_spin_stop);
				btnSpin.setPadding(AndroidUtility.dp(15), AndroidUtility.dp(10), AndroidUtility.dp(15), AndroidUtility.dp(10));
				// Turns the 1-based gift index into a position within its category, for example
				// index 13 in category 1 gives 13 - 10 = 3.
				int n = (nSelectedGiftIndex - nSelectedGiftCat * 10);
				 
				spinningDrawable.doSpin(n);
				// needReduce stays true until the stop listener clears it, which also makes doBack
				// ignore the back key meanwhile.
				spinningDrawable.needReduce = true;
				btnSpin.setText("ЭРГҮҮЛЭХ");
				btnSpin.setBackgroundColor(mActivity.getResources().getColor(R.color.gray_color));
				btnSpin.setPadding(AndroidUtility.dp(15), AndroidUtility.dp(10), AndroidUtility.dp(15), AndroidUtility.dp(10));
				// The button stays disabled until the wheel's stop listener enables it again.
				btnSpin.setEnabled(false);
			}
		}
	}
	
	/**
	 * Called on every tick. Progress is elapsed time as degrees out of 360; for example with
	 * nAnswerTime 30 and 20 seconds left it is (30 - 20) * 360 / 30 = 120.
	 */
	private void setTimeProgress() {
		timeProgressBar.setProgress((nAnswerTime - nLeftTime) * 360 / nAnswerTime);
		timeProgressBar.setText(String.valueOf(nLeftTime));

		// Timeout runs once. Once the timeout dialog exists, later calls at zero or below skip
		// this block until it is closed.
		if (mTimeOutDialog == null && nLeftTime <= 0) {
			if (mBackDialog != null && !isFinishing()) {
				mBackDialog.dismiss();
				mBackDialog = null;
			}

			// A timeout counts as no answer, without a network toast.
			sendAnswer(-1, 0, false);

			switch (answer) {
			case 1:
				tvAnswer1.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer1.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			case 2:
				tvAnswer2.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer2.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			case 3:
				tvAnswer3.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer3.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			case 4:
				tvAnswer4.setBackgroundResource(R.drawable.bg_answer_correct);
				tvAnswer4.setTextColor(mActivity.getResources().getColor(android.R.color.white));
				break;
			}

			mTimeOutDialog = new Dialog(StudentEventMainActivity.this);
			mTimeOutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mTimeOutDialog.setContentView(R.layout.event_dialog);
			mTimeOutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			
			ImageView ivHeader = (ImageView) mTimeOutDialog.findViewById(R.id.ivHeader);
			ivHeader.setImageResource(R.drawable.ic_event_al_not_correct_answer_logo);
			TextView tvTitle = (TextView) mTimeOutDialog.findViewById(R.id.tvTitle);
			tvTitle.setText("Алдаа");
			TextView tvMessage = (TextView) mTimeOutDialog.findViewById(R.id.tvMessage);
			String strMessage = "Таны асуултанд хариулах хугацаа дууслаа. Асуултын зөв хариулт "+String.valueOf(answer)+". Та дараагийн асуулт иртэл хүлээнэ үү. Юнител";
			tvMessage.setText(strMessage);

			TextView tvOk = (TextView) mTimeOutDialog.findViewById(R.id.tvOk);
			TextView tvCancel = (TextView) mTimeOutDialog.findViewById(R.id.tvCancel);
			tvOk.setVisibility(View.GONE);				
			tvCancel.setText("Хаах");
			
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mTimeOutDialog.dismiss();
					mTimeOutDialog = null;
				}
			});

			mTimeOutDialog.setCancelable(false);
			mTimeOutDialog.setCanceledOnTouchOutside(false);
			mTimeOutDialog.show();

			tvAnswer1.setEnabled(false);
			tvAnswer2.setEnabled(false);
			tvAnswer3.setEnabled(false);
			tvAnswer4.setEnabled(false);
		}
	}

	/**
	 * Category thresholds for a draw in 0 to 99999: generateChooseIndex picks the last of the
	 * first three that is not above the draw.
	 */
	int[] chooseGiftCategoryValues = {0, 39163, 73496, 100000};
	/**
	 * Ten ascending thresholds per category, one row each. The rows end at the next category
	 * threshold (39163, 73496) and finally at 100000, so one draw lands in the same row as its
	 * category.
	 */
	int[] giftDataStartValues = {
		600, 1800, 7800, 14466, 19866, 25866, 32533, 32563, 35563, 39163,	//voice
		45763, 46363, 48763, 50563, 57230, 57830, 59630, 66296, 67496, 73496,	//msg
		74516, 75116, 81783, 87921, 89121, 95788, 95800, 97600, 99400, 100000	//data
	}; 
	
	int[] giftDataStartValues_old = { 
		0, 9, 39, 69, 70, 76, 102, 108, 110, 150,
		0, 49, 50, 76, 116, 122, 128, 130, 154, 194,
		0, 50, 51, 91, 107, 137, 167, 177, 197, 198,
		0, 50, 90, 96, 97, 137, 153, 183, 184, 198,
		0, 40, 60, 94, 95, 97, 98, 128, 168, 198,
		0, 44, 64, 104, 144, 154, 164, 168, 188, 198
	};
	/**
	 * Shared between generateChooseIndex, which sets it, and generateGiftIndex, which reads it, so
	 * one draw decides both category and gift.
	 */
	int probabilityValue;

	/**
	 * Returns 0, 1 or 2. Example: a draw of 80000 passes 0, 39163 and 73496, so the result is 2; a
	 * draw of 20000 stops at 39163 and gives 0.
	 */
	private int generateChooseIndex() {
		int index = 0;
		Random rand = new Random();
		probabilityValue = rand.nextInt(100000); 
		for (int ip = 0; ip < 3; ip++) {
			if (chooseGiftCategoryValues[ip] <= probabilityValue) {
				index = ip;
			} else {
				break;
			}
		}
		
		return index;
	}

	/**
	 * Scans the category's ten thresholds and keeps the last one not above probabilityValue; if
	 * the first is already above, the category's first slot is kept.
	 */
	private int generateGiftIndex(int categoryIndex) {
		int index = categoryIndex * 10;
		// The length check stops the scan for a category whose row lies past the table's end; the
		// index then stays at categoryIndex * 10.
		for (int i = categoryIndex*10; i <= categoryIndex*10+9 && i < giftDataStartValues.length; i++) {
			if (giftDataStartValues[i] <= probabilityValue) {
				index = i;
			} else {
				break;
			}
		}
		
		// Example: category 1 with probabilityValue 50000 passes 45763, 46363 and 48763, stops at
		// 50563 and keeps index 12, so it returns 13.
		return index + 1;
	}

	/**
	 * Only id 90003 is handled; the call is posted to the main thread because it may arrive from
	 * another thread.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if(id == 90003) {
	    	AndroidUtility.RunOnUIThread(new Runnable() {				
				@Override
				public void run() {
					showGiftButton("1");
				}
			});
		}
	}
}
