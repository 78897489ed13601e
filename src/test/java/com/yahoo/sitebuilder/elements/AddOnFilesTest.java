package com.yahoo.sitebuilder.elements;

import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.AppFixture;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** The data side of the form, add-on and store jobs: every add-on file an action names loads into its element. */
public class AddOnFilesTest {
    @Test
    public void everyAddOnFileTheBundleNamesLoads() throws Exception {
        AppFixture.start();
        Properties bundle = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/resources/messages.properties")) {
            bundle.load(in);
        }
        List<String> failed = new ArrayList<String>();
        int loaded = 0;
        for (String key : bundle.stringPropertyNames()) {
            String[] spec = bundle.getProperty(key).trim().split("[ \t]+");
            if (!key.endsWith(".action") || spec.length < 3 || !spec[2].endsWith(".addon")) {
                continue;
            }
            AddOnElement element = AppFixture.onEdt(() -> (AddOnElement) Class.forName(spec[1])
                    .getConstructor(String.class).newInstance(spec[2]));
            // a loaded file gives the element its name and its dialog's properties
            if (element.getDisplayName() == null || element.getDisplayName().length() == 0
                    || element.getWidth() <= 0 && element.getPreferredSize().width <= 0) {
                failed.add(key + " " + spec[2]);
            }
            loaded++;
        }
        assertTrue("add-ons that did not load: " + failed, failed.isEmpty() && loaded >= 12);
    }
}
