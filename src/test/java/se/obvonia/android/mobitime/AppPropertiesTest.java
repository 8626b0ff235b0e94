package se.obvonia.android.mobitime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.standin.StandInApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AppPropertiesTest {

    @Test
    public void loadsProgramInfoAndResourceValiditiesFromTheServer() throws Exception {
        ResourceIdentifier icon = ResourceIdentifier.getIdentifier(1, ResourceIdentifier.TYPE_FILE, Region.MAIN_ICON_NAME_NORMAL);
        byte[] stale = {0};
        icon.validity = new ResourceValidity(stale);

        AppProperties.instance().loadProgramInfo();

        List<Region> regions = Region.getRegions(MobiTimeDBOpenHelper.getInstance());
        assertEquals(2, regions.size());
        Region city = SplashActivity.findRegion(regions, 1);
        Region country = SplashActivity.findRegion(regions, 2);
        assertEquals("Mittkusten", city.name);
        assertEquals(Region.FEATURE_TICKETS, city.features & Region.FEATURE_TICKETS);
        assertEquals(0, country.features & Region.FEATURE_TICKETS);

        byte[] checksum = icon.getValidityChecksum(0);
        assertFalse(Arrays.equals(stale, checksum));
        assertNotNull(icon.getResource());
        assertArrayEquals(checksum, icon.getValidityChecksum(0));
    }
}
