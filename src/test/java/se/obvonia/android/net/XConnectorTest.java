package se.obvonia.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class XConnectorTest {

    @Test
    public void turnsTheErrorAnswerToAMalformedBodyIntoItsException() throws Exception {
        try {
            XConnector.load("/cgi/mtc/pi", new byte[]{0, 5});
            fail();
        } catch (HttpException e) {
            assertEquals(400, e.code);
            assertNotNull(e.mobiTimeErrorMessage);
        }
    }
}
