package com.norvaro.pica.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norvaro.pica.R;
import com.norvaro.pica.app.im.provider.Imps;

/**
 * Message alert settings: whether new messages raise a notification (provider 1's
 * "enable_notification" setting, on unless turned off), saved as soon as it is ticked.
 */
public class AlertSettingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_setting_activity);
		setActionBarTitle(getString(R.string.message_notifications));

		CheckBox checkNotification = (CheckBox) findViewById(R.id.check_notification);
		String enabled = Imps.ProviderSettings.getStringValue(cr, 1, Imps.ProviderSettings.ENABLE_NOTIFICATION);
		checkNotification.setChecked(enabled == null || Boolean.parseBoolean(enabled));
		checkNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Cursor cursor = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] {"name", "value"},
						"provider=?", new String[] {"1"}, null);
				Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor, cr, 1, false, null);
				settings.setEnableNotification(isChecked);
				settings.close();
			}
		});
	}
}
