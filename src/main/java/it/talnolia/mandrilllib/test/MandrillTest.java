/*
 * Command-line check that sends one email through the shared sender. It renders template test-john
 * with TEST_FIRSTNAME set to Jane, sends it from John to Jane, and logs any API or I/O failure at
 * SEVERE level.
 */
package it.talnolia.mandrilllib.test;

import com.microtripit.mandrillapp.lutung.model.MandrillApiError;

import it.talnolia.mandrilllib.send.MandrillIdentity;
import it.talnolia.mandrilllib.send.MandrillMailSender;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MandrillTest {

    public static void main(String[] args) {
        try {
            String templateName = "test-john";

            Map<String, String> map = new HashMap<String, String>();
            map.put("TEST_FIRSTNAME", "Jane");

            MandrillMailSender ms = MandrillMailSender.getInstance("YOUR_MANDRILL_API_KEY");
            // The returned statuses are discarded, so only thrown errors reach the log.
            ms.sendEmail(new MandrillIdentity("John", "john@mail.example"), new MandrillIdentity("Jane", "jane@mail.example"), "test", templateName, map);

        } catch (MandrillApiError ex) {
            Logger.getLogger(MandrillTest.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MandrillTest.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
