/*
 * Right-aligned renderer that passes any Number through the format chosen by its factory method;
 * other values show unchanged.
 */
package spry.ui.util;

import java.util.function.Function;

import javax.swing.table.DefaultTableCellRenderer;

/** Shows numbers as percentages or with metric units. */
public class NumberRenderer extends DefaultTableCellRenderer {

    private final Function<Number, String> format;

    private NumberRenderer(Function<Number, String> format) {
        this.format = format;
        setHorizontalAlignment(RIGHT);
    }

    public static NumberRenderer getYieldRenderer() {
        // A fraction becomes a percentage: 0.5 shows as "50.0%".
        return new NumberRenderer(n -> String.format("%.1f%%", n.doubleValue() * 100));
    }

    public static NumberRenderer getMetricUnitRenderer() {
        return new NumberRenderer(n -> {
            double value = n.doubleValue();
            int unit = 0;
            // Divides by 1000 at most three times. 2500000 becomes 2.5 after two steps and shows
            // "2.5M". Magnitudes under 1000 keep n.toString(), and 5e12 stops at "5000.0G".
            while (Math.abs(value) >= 1000 && unit < 3) {
                value /= 1000;
                unit++;
            }
            return unit == 0 ? n.toString() : String.format("%.1f%c", value, " kMG".charAt(unit));
        });
    }

    @Override
    protected void setValue(Object value) {
        super.setValue(value instanceof Number ? format.apply((Number) value) : value);
    }
}
