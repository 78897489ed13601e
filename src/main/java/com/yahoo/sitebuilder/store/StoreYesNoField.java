package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Util;

/**
 * A yes/no field of a store product, such as whether it can be ordered. Its value is shown as
 * the words for yes and no of the message bundle.
 */
public class StoreYesNoField extends StoreField {

    /**
     * @param name the field's name in the catalog
     * @param value the catalog value, such as "Yes" or "No"
     */
    public StoreYesNoField(String name, Object value) {
        super(name, value);
    }

    /**
     * Returns the word for yes when the catalog value is "yes", "true", "on" or "1", the word
     * for no when it is "no", "false", "off", "0" or empty (in any case), and any other value
     * unchanged.
     */
    public Object getValue() {
        if (value == null)
            return null;
        String text = value.toString().trim().toLowerCase();
        if (text.equals("yes") || text.equals("true") || text.equals("on") || text.equals("1"))
            return word("yes");
        if (text.length() == 0 || text.equals("no") || text.equals("false") || text.equals("off")
            || text.equals("0"))
            return word("no");
        return value;
    }

    /**
     * The message may mark a mnemonic letter, which is dropped here.
     */
    private static String word(String key) {
        return LabelInfo.parse(Util.msg(key)).getText();
    }
}
