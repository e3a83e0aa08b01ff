/*
 * Plays the daily question twice in one group. First from the profile: the right answer opens a
 * gift dialog and then the gift wheel, which is run by drawing frames until it stops. Then from a
 * pushed notification: a wrong answer. A peer reads the group score from the server after each
 * round, and it stays at 5. A helper picks a category and waits for the question, and another maps
 * an answer number to its view.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.service.StatusBarNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily question answered right (a spin of the gift wheel), and the next one wrong. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest extends EventScreens {

    @Test
    public void answersRightAndSpinsThenAnswersTheNextQuestionWrong() throws Exception {
        String number = Stubs.newNumber();
        Activity main = SignedIn.main(number, "Bolor");
        StudentEventGroupProfileActivity profile = EventDriver.createGroup(main, "Quizzers");
        // other is a second account used only to read the group's score from the server.
        Peer other = Peer.register(Stubs.newNumber(), "Other");

        profile.btnQuestion.performClick();
        StudentEventMainActivity quiz = (StudentEventMainActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        question(quiz);
        // quiz.answer holds the number, 1 to 4, of the correct choice.
        answer(quiz, quiz.answer).performClick();
        // The dialog is found by its title text; its OK shows the spin view.
        EventDriver.dialog("Бэлэг сонгох").findViewById(R.id.tvOk).performClick();
        assertEquals(View.VISIBLE, quiz.viewSpin.getVisibility());
        quiz.btnSpin.performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The wheel turns only as it is drawn. Each pass runs the main looper and draws the
        // spinning drawable to an offscreen 100×100 canvas, until spinCount becomes non-zero. The
        // 100000-frame cap stops a wheel that never stops from hanging the test.
        for (int frame = 0; frame < 100000 && quiz.spinCount == 0; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            quiz.spinningDrawable.draw(canvas);
        }
        // nSelectedGiftIndex selects the message in giftDataMsgs, and that message is the title of
        // the result dialog.
        String gift = main.getResources().getStringArray(R.array.giftDataMsgs)[quiz.nSelectedGiftIndex];
        EventDriver.dialog(gift).findViewById(R.id.tvOk).performClick();
        // The right answer gave the group 5 points, read by the member's phone with 976 in front.
        assertEquals("5", EventDriver.event(other, "s_event_groupinfo_by_member", "phone", "976" + number).get("groupScore"));
        quiz.onBackPressed();

        // Asks the stub server to push the next question; the app posts it as a notification under
        // event_notify_start_id.
        Stubs.control("/question");
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitUntil("the question notification", 20000, () -> shadowOf(notices).getNotification(StatusBarNotifier.event_notify_start_id) != null);
        Notification notice = shadowOf(notices).getNotification(StatusBarNotifier.event_notify_start_id);
        // The notification's intent opens a screen that then starts the quiz; by then the
        // notification must be cleared.
        Activity opened = AppDriver.start(shadowOf(notice.contentIntent).getSavedIntent());
        StudentEventMainActivity next = (StudentEventMainActivity) AppDriver.start(shadowOf(opened).getNextStartedActivity());
        assertNull(shadowOf(notices).getNotification(StatusBarNotifier.event_notify_start_id));
        question(next);
        // answer % 4 + 1 always picks a wrong choice: 1→2, 2→3, 3→4, 4→1.
        answer(next, next.answer % 4 + 1).performClick();
        EventDriver.dialog("Хаах").findViewById(R.id.tvCancel).performClick();
        profile.btnQuestion.performClick();
        StudentEventMainActivity again = (StudentEventMainActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        AppDriver.waitUntil("no question left today", 20000, () -> "You have already answered today's question.".equals(again.tvError.getText().toString()));
        // The score is still 5, so the wrong answer added nothing.
        assertEquals("5", EventDriver.event(other, "s_event_groupinfo_by_member", "phone", "976" + number).get("groupScore"));
    }

    /** Chooses the first of the two categories and waits for the question. */
    private static void question(StudentEventMainActivity quiz) throws InterruptedException {
        AppDriver.waitUntil("the categories", 20000, () -> quiz.viewCategory.getVisibility() == View.VISIBLE);
        quiz.tvCategory1.performClick();
        // Also waiting for answer > 0 keeps answer from being read before the question's data has
        // arrived.
        AppDriver.waitUntil("the question", 20000, () -> quiz.viewQA.getVisibility() == View.VISIBLE && quiz.answer > 0);
        assertTrue(((TextView) quiz.findViewById(R.id.tvQuestion)).getText().toString().endsWith("?"));
    }

    /**
     * Maps the 1-based choice n to its view; an n outside 1 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static View answer(StudentEventMainActivity quiz, int n) {
        return new View[] {quiz.tvAnswer1, quiz.tvAnswer2, quiz.tvAnswer3, quiz.tvAnswer4}[n - 1];
    }
}
