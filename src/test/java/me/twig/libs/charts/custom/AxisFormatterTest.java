/*
 * Checks that AxisFormatter puts its prefix before and its postfix after the formatted value, and
 * adds nothing for a null one; thousands are grouped, as in 1,200.
 */
package me.twig.libs.charts.custom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AxisFormatterTest {

    @Test
    public void labelsTakePrefixAndPostfixAroundTheValue() {
        assertEquals("Rs 1,200 k", new AxisFormatter("Rs ", " k").getFormattedValue(1200f, null));
        assertEquals("12.5%", new AxisFormatter(null, "%").getFormattedValue(12.5f, null));
        assertEquals("$3", new AxisFormatter("$", null).getFormattedValue(3f, null));
    }
}
