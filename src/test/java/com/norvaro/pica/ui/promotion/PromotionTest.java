/*
 * Robolectric tests open Promotion from the More tab of a new signed-in account, dismiss the
 * first-visit tutorial and submit a code. A valid code, fetched from Stubs.control("/promo"),
 * leads through a category choice to the wheel, and the test waits for the prize dialog's OK. A
 * twelve-digit code that is not valid brings a dialog that holds the server's refusal and the
 * remaining tries.
 */
package com.norvaro.pica.ui.promotion;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Redeem a promotion code and spin the wheel; a wrong code is refused. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    static PromotionMainActivity open() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        // The Promotion entry is found by its label through MoreTab.position rather than by a
        // fixed index.
        PromotionMainActivity promotion = (PromotionMainActivity) MoreTab.open(main, MoreTab.position(main, "Promotion"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ivBg).performClick();   // the first visit's tutorial
        return promotion;
    }

    @Test
    public void redeemACodeAndSpinTheWheel() throws Exception {
        final PromotionMainActivity promotion = open();
        // trim drops any whitespace around the code text that the control endpoint returns.
        String code = Stubs.control("/promo").trim();
        ((EditText) promotion.findViewById(R.id.etCode)).setText(code);
        promotion.findViewById(R.id.btnCheckCode).performClick();
        AppDriver.waitUntil("categories", 10000, () -> promotion.findViewById(R.id.viewChoose).getVisibility() == View.VISIBLE);
        // Choosing a category is what makes the spin button appear.
        promotion.findViewById(R.id.btnVoice).performClick();
        AppDriver.waitUntil("the wheel", 10000, () -> promotion.findViewById(R.id.btnSpin).getVisibility() == View.VISIBLE);
        promotion.findViewById(R.id.btnSpin).performClick();
        final View wheel = promotion.findViewById(R.id.spinningDrawable);
        // Math.max keeps each side at least 1, because Bitmap.createBitmap rejects a width or
        // height of zero, which the wheel has if it has not been laid out.
        final android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, wheel.getWidth()), Math.max(1, wheel.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        // the prize's dialog (a prize, or a "sorry" slot of the wheel) thanks with OK; a refused gift shows only Cancel
        AppDriver.waitUntil("the prize", 120000, () -> {
            // Drawing the wheel on every poll lets its turning advance until the prize dialog
            // opens, within a 120 s limit.
            wheel.draw(screen);   // the display draws the turning wheel, frame by frame
            Dialog d = ShadowDialog.getLatestDialog();
            View ok = d == null ? null : d.findViewById(R.id.tvOk);
            // A dialog counts only while it is showing with a visible tvOk carrying exactly this
            // label.
            return d.isShowing() && ok != null && ok.getVisibility() == View.VISIBLE && "Баярлалаа".equals(((TextView) ok).getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        // Confirming the prize finishes the promotion screen.
        assertTrue(promotion.isFinishing());
    }

    @Test
    public void aWrongOrUsedCodeIsRefusedWithTheServersReason() throws Exception {
        final PromotionMainActivity promotion = open();
        ((EditText) promotion.findViewById(R.id.etCode)).setText("123456789012");
        promotion.findViewById(R.id.btnCheckCode).performClick();
        AppDriver.waitUntil("the answer", 10000, () -> AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Таны илгээсэн код буруу байна. Та кодоо шалгаад дахин илгээнэ үү."));
        // The same refusal dialog must also show the remaining-tries line, with the count 2.
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Дахин шалгах 2 эрх үлдлээ"));
    }
}
