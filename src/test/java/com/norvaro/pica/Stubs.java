package com.norvaro.pica;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** The stand-in servers' control port (127.0.0.1:8099), as a test or an operator uses it. */
public class Stubs {
    private static final Random RANDOM = new Random();

    /** GET /path on the control port; null on 404. */
    public static String control(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + pathAndQuery).openConnection();
        if (c.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The verification code in the last SMS the stand-in sent to the phone. */
    public static String smsCode(String phone) throws Exception {
        String sms = control("/sms?phone=" + phone);
        return sms == null ? null : sms.substring(sms.indexOf('(') + 1, sms.indexOf(')'));
    }

    /** A Mongolian mobile number (8 digits, 88xxxxxx) that no test has registered yet: no SMS went to it. */
    public static String newNumber() throws Exception {
        String number;
        do {
            number = "88" + String.format("%06d", RANDOM.nextInt(1000000));
        } while (control("/sms?phone=976" + number) != null);
        return number;
    }
}
