/*
 * Turns a stored whitespace-separated price string into display text. Each amount gets the
 * localized monetary symbol, and quantity breaks are joined with a localized "for". It reports
 * HTML format, and values that are not strings pass through unchanged.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.Util;

import java.text.NumberFormat;
import java.util.StringTokenizer;

public class StorePriceField extends StoreStringFieldImpl {
    private static final NumberFormat form;

    static {
        form = NumberFormat.getNumberInstance();
        form.setMinimumFractionDigits(2);
    }

    public StorePriceField(String nameIn, Object valueIn) {
        super(nameIn, valueIn);
    }

    public Object getValue() {
        if (value == null) return null;
        if (value instanceof String) {
            // Tokens alternate amount, quantity, amount. For example, "10 2 15" becomes the symbol
            // with "10.00", then ", 2 ", the "for" message, a space, and the symbol with "15.00".
            // A token in an amount position that is not a number makes parseDouble throw
            // NumberFormatException out of this method.
            StringTokenizer st = new StringTokenizer((String) value);
            boolean price = true;
            StringBuffer buffer = new StringBuffer();
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (price) {
                    double number = Double.parseDouble(token);
                    buffer.append(Util.msg("monetary.symbol"));
                    buffer.append(form.format(number));
                }
                if (st.hasMoreTokens()) {
                    buffer.append(", ");
                    token = st.nextToken();
                    buffer.append(token);
                    if (st.hasMoreTokens()) {
                        buffer.append(" " + Util.msg("for") + " ");
                    }
                }
            }
            return buffer.toString();
        }
        return value;
    }

    @Override
    public FormatType getFormat() {
        return FormatType.html;
    }
}
