/*
 * Strips a mnemonic marker written as one character between underscores from a label string, then
 * applies the text, the upper-cased mnemonic and its index to Swing buttons or labels. parse does
 * all the work, and the configure methods only copy its three results onto the component.
 */
package com.yahoo.sitebuilder;

import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

public class LabelInfo
{
    private String text;
    private char mnemonic;
    private int mnemonicIndex;

    private LabelInfo(String text, char mnemonic, int mnemonicIndex)
    {
        this.text = text;
        this.mnemonic = mnemonic;
        this.mnemonicIndex = mnemonicIndex;
    }

    public String getText()
    {
        return text;
    }

    public char getMnemonic()
    {
        return mnemonic;
    }

    public int getMnemonicIndex()
    {
        return mnemonicIndex;
    }

    public static LabelInfo parse(String text)
    {
        int mnemonicIndex = -1;
        char mnemonic = '\0';
        // The bound keeps i+2 in range, and only the first marked character is used. For example,
        // "Save _a_s" matches at i=5 and becomes "Save as", with mnemonic 'A' and index 5.
        for (int i = 0; i < text.length() - 2; i++)
        {
            if (text.charAt(i) == '_' && text.charAt(i + 2) == '_')
            {
                mnemonic = text.charAt(i + 1);
                text = text.substring(0, i) + mnemonic + text.substring(i + 3);
                mnemonicIndex = i;
                break;
            }
        }

        // With no marker, the mnemonic stays '\0' and the index stays -1, which Swing treats as
        // nothing underlined.
        return new LabelInfo(text, Character.toUpperCase(mnemonic), mnemonicIndex);
    }

    public static void configureButton(AbstractButton button, String msg)
    {
        LabelInfo info = parse(msg);
        button.setText(info.getText());
        button.setMnemonic(info.getMnemonic());
        button.setDisplayedMnemonicIndex(info.getMnemonicIndex());
    }

    public static void configureButton(AbstractButton button, String msg, Set<Character> mnemonics)
    {
        configureButton(button, msg);
    }

    public static void configureLabel(JLabel label, String msg, Set<Character> mnemonics)
    {
        LabelInfo info = parse(msg);
        label.setText(info.getText());
        label.setDisplayedMnemonic(info.getMnemonic());
        label.setDisplayedMnemonicIndex(info.getMnemonicIndex());
    }
}
