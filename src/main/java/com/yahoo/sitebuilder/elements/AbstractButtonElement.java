/*
 * Base for form elements that show a fixed-size button whose default label comes from a subclass
 * and whose size follows its text.
 */
package com.yahoo.sitebuilder.elements;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AbstractButtonElement extends Element {

    public static final Font FONT = new Font("Arial", Font.PLAIN, 15);
    
    private JButton button;
    
    public AbstractButtonElement() {
        super(0, 0);
        // Reporting itself as default makes the look and feel paint it in the default-button
        // style.
        button = new JButton() {
            public boolean isDefaultButton() {
                return true;
            }
        };
        JPanel glassPane = new JPanel();
        glassPane.setOpaque(false);
        setGlassPane(glassPane);
        // Calls the subclass's getDefaultButtonText during construction, before subclass fields
        // are initialized.
        setText(getDefaultButtonText());
        button.setFont(FONT);
        resizeFromCenter(button.getPreferredSize().width, button.getPreferredSize().height);
        button.setFocusable(false);
        add(button);
        setWidthSizable(false);
        setHeightSizable(false);
        setFormElement(true);
    }
    
    protected abstract String getDefaultButtonText();
    
    public String getText() {
        return button.getText();
    }
    
    public void setText(String text) {
        button.setText(text);
        // Side margins grow with text length: eight characters give 10 + 12 = 22 pixels per side.
        button.setMargin(new Insets(3, 10+(int)(text.length()*1.5), 3, 10+(int)(text.length()*1.5)));
        resizeFromCenter(button.getPreferredSize());
    }
    
    public void setDataFrom(Element element) {
        super.setDataFrom(element);
        // The source must be an AbstractButtonElement, or the cast throws.
        setText(((AbstractButtonElement)element).getText());
    }
}
