package se.obvonia.android.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputPatternTest {

    @Test
    public void emailPatternAcceptsAddressesAndRejectsTheRest() {
        Pattern email = InputPattern.emailPattern();
        for (String ok : new String[]{"anna.svensson@example.se", "a+b_c@mail.sub-domain.com"}) {
            assertTrue(ok, email.matcher(ok).matches());
        }
        for (String bad : new String[]{"", "anna", "anna@", "@example.se", "anna@example", "anna svensson@example.se",
                "anna@@example.se", "anna.@example.se", "anna@-example.se", "anna@example.se."}) {
            assertFalse(bad, email.matcher(bad).matches());
        }
    }
}
