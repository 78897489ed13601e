/*
 * Shows a lowered, bevel-bordered panel that first displays a loading message and then a
 * template's page without decorations, covered by a transparent overlay that takes the mouse. The
 * constructor starts a background thread that fetches the page from the template and stores it in
 * the page field. It then posts work to the event thread that either puts a failure message on the
 * label or swaps the label for the page and its overlay.
 */
package com.yahoo.sitebuilder.wizards;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.MaximizedOverlayLayout;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.StaticTemplate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/*
 * JPanel containing a non-interactive preview of a template's page.
 */
public class TemplatePreviewPanel extends JPanel {
    private JPanel panel;

    /**
     * Written by the loader thread and read on the event thread in the runnable that thread posts.
     */
    private Page page;

    /**
     * Shows a loading label, then loads the template's page in the background and displays it.
     * 
     * @param template
     */
    public TemplatePreviewPanel(final StaticTemplate template) {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        final AdvancedLabel waitLabel = new AdvancedLabel(Util.msg("loading.page.preview"), JLabel.CENTER);
        waitLabel.setAntialiased(true);
        // depending on l&f, the background may be different
        waitLabel.setBackground(UIManager.getColor("window"));
        waitLabel.setOpaque(true);
        waitLabel.setFont(new Font("Dialog", Font.ITALIC, 18));
        waitLabel.setBorder(BorderFactory.createEtchedBorder());
        add(waitLabel, BorderLayout.CENTER);

        new Thread(ApplicationFrame.THREAD_GROUP, "TemplatePreviewer") {
            public void run() {                
                // The page is fetched off the event thread, so the UI stays responsive while the
                // template loads.
                page = template.getPage();

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {                        
                        // A null page means the load failed; the label stays in place and shows
                        // the failure message.
                        if (page == null) {
                            waitLabel.setText(Util.msg("download.template.failed"));
                            return;
                        }

                        page.setDecorationsVisible(false);
                        Dimension dimensions = page.getContentDimensions();

                        // The page keeps its content width and is made at least 1000 pixels tall;
                        // for example, content of 800 by 600 becomes 800 by 1000. The overlay and
                        // the content pane take that same size.
                        dimensions.height = Math.max(dimensions.height, 1000);
                        page.setSize(dimensions);
                        remove(waitLabel);

                        // transparent overlay that swallows mouse events so the preview is not interactive
                        JPanel glass = new JPanel();
                        glass.setSize(page.getSize());
                        glass.setOpaque(false);
                        glass.addMouseListener(new MouseAdapter() {
                        });

                        // The glass panel is added before the page, so it sits on top in Swing's
                        // z-order and receives the mouse events first.
                        JPanel contentPane = new JPanel(new MaximizedOverlayLayout());
                        contentPane.add(glass);
                        contentPane.add(page);
                        contentPane.setSize(page.getSize());

                        add(contentPane, BorderLayout.CENTER);
                        // The contents changed after the panel was shown, so layout and painting
                        // are requested again.
                        revalidate();
                        repaint();
                    }
                });
            }
        }.start();                
    }
}
