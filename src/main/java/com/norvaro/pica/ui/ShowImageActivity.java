package com.norvaro.pica.ui;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norvaro.pica.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A chat image full screen (extra "filePath": the message body, a URL, URI or file path).
 */
public class ShowImageActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		actionbar.hide();
		setContentView(R.layout.show_image_activity);
		String path = getIntent().getStringExtra("filePath");
		if (path == null) {
			finish();
			return;
		}
		if (!path.contains("://")) {
			path = "file://" + path;
		}
		ImageLoader.getInstance().displayImage(path, (ImageView) findViewById(R.id.image));
	}
}
