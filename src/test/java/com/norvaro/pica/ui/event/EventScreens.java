package com.norvaro.pica.ui.event;

import com.norvaro.pica.views.MessageView;

import org.junit.After;

/**
 * The event tests' common end: the group's post tab and chat room start MessageView's progress
 * poller, which holds AsyncTask's serial executor until a screen stops it. The app stops it when
 * its next screen opens; a test that ends on such a screen stops it here, so the next test in the
 * same JVM (sharing the executor) can register.
 */
public abstract class EventScreens {

    @After
    public void stopProgressPoller() {
        MessageView.stopUpDownProgressThread();
    }
}
