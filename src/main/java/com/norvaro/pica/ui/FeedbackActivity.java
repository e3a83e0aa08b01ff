package com.norvaro.pica.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.XmlParser;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the user's feedback text to the web server (apikey, content); a toast tells the result.
 */
public class FeedbackActivity extends BaseActivity {
	private EditText mEditFeedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		setActionBarTitle(getString(R.string.feedback));
		mEditFeedback = (EditText) findViewById(R.id.edit_feedback);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = mEditFeedback.getText().toString().trim();
				if (text.length() == 0) {
					GlobalFunc.showToast(FeedbackActivity.this, R.string.input_feedback, false);
					return;
				}
				send(text);
			}
		});
	}

	private void send(final String text) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(GlobalConstrants.USER_FEEDBACK_URL);
					List<NameValuePair> values = new ArrayList<NameValuePair>(2);
					values.add(new BasicNameValuePair("apikey", ImApp.getInstance().api_key));
					values.add(new BasicNameValuePair("content", text));
					post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
					HttpResponse response = client.execute(post);
					Map<String, String> result = XmlParser.parseXmlToMap(EntityUtils.toString(response.getEntity()));
					return result != null && "Y".equals(result.get("code"));
				} catch (Exception e) {
					return false;
				} finally {
					client.getConnectionManager().shutdown();
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (sent) {
					GlobalFunc.showToast(FeedbackActivity.this, R.string.feedback_sent, false);
					finish();
				} else {
					GlobalFunc.showToast(FeedbackActivity.this, R.string.alert_operation_failed, false);
				}
			}
		}.execute();
	}
}
