package com.selsalix.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {
    private Start app;

    @Before
    public void open() throws Exception {
        app = Start.open();
    }

    @Test
    public void welcomeAcceptsAnEmailAndRefusesAPhoneNumberUnderEmail() throws Exception {
        String welcome = app.run("screen");
        assertTrue(welcome, welcome.contains("Contact details"));
        assertFalse(welcome, welcome.contains("Latest updates"));

        String refused = app.run("type Email address = +44 20 7946 0000", "tap Continue", "screen");
        assertTrue(refused, refused.contains("! Enter a valid email address."));

        String home = app.run("type Email address = Buyer@Fleet.example", "tap Continue", "screen");
        assertTrue(home, home.contains("Latest updates"));
        assertEquals("buyer@fleet.example", app.activity()
                .getSharedPreferences("selsalix-global", 0).getString("contact", null));
    }
}
