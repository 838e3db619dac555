/*
 * Sends HTML email through the Mandrill service using the lutung client. One shared instance holds
 * the API key. Both sendEmail overloads turn the sender and recipient identities into lutung
 * Recipient objects and pass them to send. send renders a stored template with the given merge
 * values and posts one message to all recipients.
 */
package it.talnolia.mandrilllib.send;

import com.microtripit.mandrillapp.lutung.MandrillApi;
import com.microtripit.mandrillapp.lutung.controller.MandrillTemplatesApi;
import com.microtripit.mandrillapp.lutung.model.MandrillApiError;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage.Recipient;
import com.microtripit.mandrillapp.lutung.view.MandrillMessageStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MandrillMailSender {

    private static MandrillMailSender instance;
    private String apiKey;

    private MandrillMailSender(String key) {
        apiKey = key;
    }

    /**
     * Only the first call's apiKey is used. Later calls return the existing instance whatever key
     * they pass, so the process sends with that first key.
     */
    public static MandrillMailSender getInstance(String apiKey) {
        if (instance == null) {
            instance = new MandrillMailSender(apiKey);
        }
        return instance;
    }

    public MandrillMessageStatus[] sendEmail(MandrillIdentity senderIdentity, MandrillIdentity recipientIdentity, String subject, String templateName, Map<String, String> content) throws MandrillApiError, IOException {
        ArrayList<Recipient> recipients = new ArrayList<Recipient>();
        Recipient recipient = new Recipient();
        recipient.setEmail(recipientIdentity.getAddress());
        recipient.setName(recipientIdentity.getFullName());

        recipients.add(recipient);

        return send(senderIdentity, recipients, subject, templateName, content);
    }

    /**
     * Each identity becomes one recipient, in list order. An empty list yields a message with no
     * recipients.
     */
    public MandrillMessageStatus[] sendEmail(MandrillIdentity senderIdentity, List<MandrillIdentity> recipientIdentities, String subject, String templateName, Map<String, String> content) throws MandrillApiError, IOException {
        ArrayList<Recipient> recipients = new ArrayList<Recipient>();

        for (MandrillIdentity recipientIdentity : recipientIdentities) {
            Recipient recipient = new Recipient();
            recipient.setEmail(recipientIdentity.getAddress());
            recipient.setName(recipientIdentity.getFullName());

            recipients.add(recipient);
        }

        return send(senderIdentity, recipients, subject, templateName, content);
    }

    private MandrillMessageStatus[] send(MandrillIdentity senderIdentity, List<Recipient> recipients, String subject, String templateName, Map<String, String> content) throws MandrillApiError, IOException {
        // A new client is built on every send. Setting the system property mandrill.rootUrl sends
        // the calls to that endpoint; otherwise the library's default root URL is used.
        MandrillApi mandrillApi = new MandrillApi(apiKey, System.getProperty("mandrill.rootUrl", MandrillApi.rootUrl));
        MandrillTemplatesApi templates = mandrillApi.templates();
        Map<String, String> templateContent = new HashMap<String, String>();
        templateContent.put("", "");
        // The template is rendered by Mandrill first, with content as its merge variables, so the
        // message carries finished HTML rather than a template reference.
        String html = templates.render(templateName, templateContent, content);

        MandrillMessage message = new MandrillMessage();
        message.setSubject(subject);
        message.setHtml(html);
        // Auto-text asks Mandrill to derive a plain-text part from the rendered HTML.
        message.setAutoText(true);
        message.setFromEmail(senderIdentity.getAddress());
        message.setFromName(senderIdentity.getFullName());
        message.setTo(recipients);
        // Preserving recipients lists every address in the To header of each delivered copy.
        message.setPreserveRecipients(true);

        // The false argument turns off asynchronous sending, and the call returns the status array
        // Mandrill reports.
        return mandrillApi.messages().send(message, false);
    }
}
