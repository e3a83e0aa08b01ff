package com.norvaro.pica.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into a folder, keeping the entries' folder paths.
 */
public class UnzipUtil {
	private final Context mContext;
	private String mAssetPath;
	private String mDestDir;

	public UnzipUtil(Context context, String assetPath, String destDir) {
		mContext = context;
		setSourceAndDest(assetPath, destDir);
	}

	public void setSourceAndDest(String assetPath, String destDir) {
		mAssetPath = assetPath;
		mDestDir = destDir;
	}

	/** Files already there are overwritten; a failure is logged and leaves what was written. */
	public void unzipAsset() {
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(mContext.getAssets().open(mAssetPath));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(mDestDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int n;
					while ((n = zin.read(buffer)) > 0) {
						fos.write(buffer, 0, n);
					}
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zin != null) {
					zin.close();
				}
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}
}
