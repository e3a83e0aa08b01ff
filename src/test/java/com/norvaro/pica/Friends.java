package com.norvaro.pica;

import android.content.Context;
import android.database.Cursor;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.provider.Imps;

/** Friends of the signed-in app: it asks another user (a Peer) through its own engine, whose client accepts. */
public class Friends {

    /** A new user with the nickname who is the app's friend when this returns. */
    public static Peer add(Context app, String nickname) throws Exception {
        Peer peer = Peer.register(Stubs.newNumber(), nickname);
        connection().getContactListManager().requestSubscription(new Contact(new XmppAddress(peer.address), nickname), "Hi");
        AppDriver.waitUntil("friendship with " + nickname, 20000, () -> column(app, peer.address, "subscriptionType") == 4);
        return peer;
    }

    public static IImConnection connection() {
        return ImApp.getInstance().getConnection(mPref.getLong("PicaProviderID", -1));
    }

    /** An integer column of the address's contact row, or -1 without a row. */
    public static int column(Context app, String address, String column) {
        try (Cursor c = app.getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] {column}, "username=?",
                new String[] {address}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
