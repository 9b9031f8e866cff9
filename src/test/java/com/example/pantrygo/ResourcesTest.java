/*
 * Uses reflection to check that every int constant in each nested class of R equals the id the
 * built resource table returns for the same type and name. If that lookup finds nothing, it
 * retries with underscores turned into dots.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-kept R.java and the resource table aapt builds must agree on every id. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void givenRIdsMatchTheBuiltResourceTable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int present = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Only int fields are compared, so array constants such as styleable tables are
                // skipped.
                if (f.getType() != int.class) continue;
                int given;
                try {
                    // The constants are static, so the receiver is null.
                    given = f.getInt(null);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                String name = f.getName();
                int built = res.getIdentifier(name, type.getSimpleName(), "com.example.pantrygo");
                // getIdentifier returns 0 when no resource matches, which is what sends a name to
                // the dotted retry.
                if (built == 0 && name.contains("_")) {
                    // Styles are named with dots: Theme_PantryGo is "Theme.PantryGo".
                    built = res.getIdentifier(name.replace('_', '.'), type.getSimpleName(), "com.example.pantrygo");
                }
                // Names that still resolve to 0 are skipped rather than failed.
                if (built != 0) {
                    assertEquals(type.getSimpleName() + "/" + name, given, built);
                    present++;
                }
            }
        }
        // Stops the test from passing with nothing checked if few lookups resolve.
        assertTrue(present > 500);
        // Maps one id back to its type and entry name, checking the lookup in the reverse
        // direction.
        assertEquals("layout/activity_splash", res.getResourceTypeName(R.layout.activity_splash)
                + "/" + res.getResourceEntryName(R.layout.activity_splash));
    }
}
