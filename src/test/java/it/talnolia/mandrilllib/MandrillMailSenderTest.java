/*
 * Runs MandrillMailSender against a local python3 server that appends each accepted message as one
 * JSON line to a temporary outbox file. Startup launches the server, reads its port from the first
 * output line and points the mandrill.rootUrl property at it. Each test empties the outbox, sends,
 * then checks the returned statuses against the parsed lines. All tests share one sender singleton
 * and one server process.
 */
package it.talnolia.mandrilllib;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microtripit.mandrillapp.lutung.model.MandrillApiError;
import com.microtripit.mandrillapp.lutung.view.MandrillMessageStatus;

import it.talnolia.mandrilllib.send.MandrillIdentity;
import it.talnolia.mandrilllib.send.MandrillMailSender;
import it.talnolia.mandrilllib.test.MandrillTest;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;

public class MandrillMailSenderTest {

    private static final MandrillIdentity JOHN = new MandrillIdentity("John", "john@mail.example");
    private static final MandrillIdentity JANE = new MandrillIdentity("Jane", "jane@mail.example");
    private static final Map<String, String> ANN = Collections.singletonMap("TEST_FIRSTNAME", "Ann");
    /**
     * Created during class initialization, before startServer runs; the key string matches the one
     * passed to the server with --key.
     */
    private static final MandrillMailSender SENDER = MandrillMailSender.getInstance("YOUR_MANDRILL_API_KEY");
    private static File outbox;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        outbox = File.createTempFile("outbox", ".jsonl");
        outbox.deleteOnExit();
        server = new ProcessBuilder("python3", "stubs/mandrill_server.py", "--key", "YOUR_MANDRILL_API_KEY", "--outbox", outbox.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The port must be the third space-separated word of the server's first stdout line; for
        // example, a line "a b 8123" gives port 8123.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("the stand-in did not start", line);
        System.setProperty("mandrill.rootUrl", "http://127.0.0.1:" + line.split(" ")[2] + "/api/1.0/");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void emptyOutbox() throws Exception {
        // Truncates instead of deleting, so the path handed to the server stays valid and sent()
        // sees only this test's messages.
        Files.write(outbox.toPath(), new byte[0]);
    }

    /**
     * Parses one JSON object per outbox line; an empty outbox gives an empty list.
     */
    private static List<JsonObject> sent() throws Exception {
        List<JsonObject> messages = new ArrayList<JsonObject>();
        for (String line : Files.readAllLines(outbox.toPath())) {
            messages.add(new JsonParser().parse(line).getAsJsonObject());
        }
        return messages;
    }

    private static String field(JsonObject message, String name) {
        return message.get(name).getAsString();
    }

    /**
     * Email of the recipient at position index in the message's to array.
     */
    private static String to(JsonObject message, int index) {
        return field(message.getAsJsonArray("to").get(index).getAsJsonObject(), "email");
    }

    @Test
    public void mainSendsTheTestEmail() throws Exception {
        MandrillTest.main(new String[0]);
        List<JsonObject> sent = sent();
        assertEquals(1, sent.size());
        assertEquals("jane@mail.example", to(sent.get(0), 0));
        assertTrue(field(sent.get(0), "html").contains("Hello Jane"));
    }

    @Test
    public void sendsToOneRecipient() throws Exception {
        MandrillMessageStatus[] statuses = SENDER.sendEmail(JOHN, JANE, "hi", "test-john", ANN);
        assertEquals(1, statuses.length);
        assertEquals("jane@mail.example", statuses[0].getEmail());
        assertEquals("sent", statuses[0].getStatus());
        JsonObject message = sent().get(0);
        assertEquals("john@mail.example", field(message, "from_email"));
        assertEquals("hi", field(message, "subject"));
        // The template value TEST_FIRSTNAME, bound to Ann, is expected to appear in the rendered
        // html as "Hello Ann".
        assertTrue(field(message, "html").contains("Hello Ann"));
    }

    @Test
    public void sendsToAListInItsOrder() throws Exception {
        // The two-recipient call writes one outbox line, and the empty-list call writes a second
        // line while returning no statuses, so the count is 2; the null list throws before
        // anything is written.
        MandrillMessageStatus[] statuses = SENDER.sendEmail(JOHN, Arrays.asList(JANE, JOHN), "hi", "test-john", ANN);
        assertEquals("john@mail.example", statuses[1].getEmail());
        assertEquals("john@mail.example", to(sent().get(0), 1));
        assertEquals(0, SENDER.sendEmail(JOHN, new ArrayList<MandrillIdentity>(), "hi", "test-john", ANN).length);
        assertEquals(2, sent().size());
        assertThrows(NullPointerException.class, () -> SENDER.sendEmail(JOHN, (List<MandrillIdentity>) null, "hi", "test-john", ANN));
        assertEquals(2, sent().size());
    }

    @Test
    public void unknownTemplateSendsNothing() throws Exception {
        // An unknown template name must fail as an API error, with no message reaching the outbox.
        assertThrows(MandrillApiError.class, () -> SENDER.sendEmail(JOHN, JANE, "hi", "no-such", ANN));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void laterKeyIsIgnored() throws Exception {
        // getInstance returns the first instance whatever key is given, and sending still succeeds
        // with the original key.
        assertSame(SENDER, MandrillMailSender.getInstance("another-key"));
        assertEquals("sent", SENDER.sendEmail(JOHN, JANE, "hi", "test-john", ANN)[0].getStatus());
    }
}
