package com.norvaro.pica.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.norvaro.pica.app.im.provider.Imps;

import java.util.ArrayList;

/**
 * Knows the IM plug-ins the app carries (XMPP only) and creates a provider row for one.
 */
public class ImPluginHelper {
	public static final String XMPP_PROVIDER_NAME = "XMPP";

	private static final ImPluginHelper sInstance = new ImPluginHelper();

	/** Callers may pass a context that is not attached yet, so none is kept. */
	public static ImPluginHelper getInstance(Context context) {
		return sInstance;
	}

	public ArrayList<String> getProviderNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add(XMPP_PROVIDER_NAME);
		return names;
	}

	/** Inserts a provider row for the named plug-in and returns its id. */
	public long createAdditionalProvider(String name) {
		ContentResolver cr = ImApp.getInstance().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("fullname", name);
		return ContentUris.parseId(cr.insert(Imps.Provider.CONTENT_URI, values));
	}
}
