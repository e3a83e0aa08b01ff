/*
 * Covers the chip wallet. One test starts a charge by SMS and then by secret number, and checks
 * that neither changes the zero balance. The other checks every text on the wallet screen of a
 * user who has no chips.
 */
package com.norvaro.pica.ui.itemstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.ui.mypage.MyChipActivity;
import com.norvaro.pica.ui.mypage.PurchaseChipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Charge chips (billing stays unpaid), the charge and usage histories. */
@RunWith(RobolectricTestRunner.class)
public class ChipsTest {

    @Test
    public void chargingBySmsOrSecretNumberStaysUnpaid() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        MyChipActivity chips = (MyChipActivity) Store.myItems(store, "My chips");
        chips.findViewById(R.id.btnBuyChips).performClick();
        final PurchaseChipActivity buy = (PurchaseChipActivity) AppDriver.start(shadowOf(chips).getNextStartedActivity());
        final TextView balance = (TextView) buy.findViewById(R.id.tvMyChipsCount);
        // The balance label reads 0 followed by the currency sign U+20AE.
        AppDriver.waitUntil("balance", 10000, () -> balance.getText().toString().equals("0\u20ae"));
        buy.findViewById(R.id.btnBuyChips).performClick();
        // Confirming the charge dialog sends the SMS captured by the shadow SmsManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("155115", sms.getDestinationAddress());
        // The SMS text is Base64 of the api key followed by ":::1:::1" in UTF-8. Decoding it with
        // flag 0 (Base64.DEFAULT) and comparing the result checks the whole payload.
        assertEquals(ImApp.getInstance().api_key + ":::1:::1", new String(Base64.decode(sms.getText(), 0), "UTF-8"));
        // a secret number: empty is refused in place, four digits go to billing, which answers unpaid
        buy.findViewById(R.id.tvInputSecretNumber).performClick();
        Dialog secret = ShadowDialog.getLatestDialog();
        secret.findViewById(R.id.btn_ok).performClick();
        // OK with an empty field keeps the dialog open.
        assertTrue(secret.isShowing());
        ((EditText) secret.findViewById(R.id.edit_input_name)).setText("1234");
        secret.findViewById(R.id.btn_ok).performClick();
        // Billing answers unpaid, which shows this toast, and the balance stays at zero.
        AppDriver.waitUntil("billing's answer", 10000, () -> "The operation failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0\u20ae", balance.getText().toString());
    }

    @Test
    public void aUserWithoutChipsHasNoHistory() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        final MyChipActivity chips = (MyChipActivity) Store.myItems(store, "My chips");
        // equals on the list checks every text on the screen and their order, so one extra or
        // missing label fails. Texts come in view-tree order, which here puts the title last.
        AppDriver.waitUntil("balance and histories", 10000, () ->
                AppDriver.texts(chips.getWindow().getDecorView()).equals(Arrays.asList("0\u20ae", "Buy chips", "Charged", "Used",
                        "Charged:", "0\u20ae", "Date", "No history.", "Used:", "0\u20ae", "Date", "No history.", "My chips")));
    }
}
