/*
 * An option pane button labeled from the help.mnemonic message. Clicking it opens its help topic
 * in a secondary help window instead of closing the dialog. Once it joins a displayed hierarchy,
 * it also registers that topic with the application's help broker.
 */
package com.yahoo.sitebuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OptionPaneHelpButton extends OptionPaneButton {
    private String helpTopic;

    public OptionPaneHelpButton(String helpTopic) {
        super(Util.msg("help.mnemonic"));
        this.helpTopic = helpTopic;
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Enable help for this component
        ApplicationFrame.getHelpBroker().enableHelp(this, helpTopic, ApplicationFrame.getHelpSet());
    }

    @Override
    public ActionListener createActionListener() {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Util.showHelpSecondaryWindow(OptionPaneHelpButton.this, helpTopic);
            }
        };
    }
}
