/*
 * Robolectric tests of cloud chat: streamed replies, attachments sent with a message and restored
 * from a per-conversation context file, edit requests turned into jobs, deletion of that context,
 * and FileAnalysis.summarize on text, ZIP and binary files. Chat bodies come from chat(), which
 * always uses the one conversation id, so the context file name is known in advance. The reply
 * text counts the images and text snippets received, and that count is how the tests see what was
 * sent.
 */
package com.branono.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Driver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String CONVERSATION = "0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String chat(String text, String key, String attachments) throws Exception {
        // One user message tagged with _key, low reasoning effort, the attachment ids and the
        // fixed conversation id.
        return new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", text).put("_key", key)))
                .put("reasoning_effort", "low").put("attachments", new JSONArray(attachments)).put("conversationId", CONVERSATION).toString();
    }

    File zip() throws Exception {
        File file = folder.newFile("pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("docs/readme.txt"));
            zip.write("olá do zip".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("bin/data.bin"));
            zip.write(new byte[] {0, 1, 2});
            // Each of the 3000 copies of é takes two UTF-8 bytes, so with the leading x this entry
            // is 6001 bytes, the size checked in the summary.
            zip.putNextEntry(new ZipEntry("docs/long.json"));
            zip.write(("x" + "é".repeat(3000)).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test public void streamsAReply() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("login", "{\"email\":\"jo@example.com\",\"password\":\"x\"}");
        JSONObject data = driver.call("cloud-chat", chat("Oi, tudo bem?", "k1", "[]")).getJSONObject("data");
        assertEquals("Você escreveu: \"Oi, tudo bem?\". Recebi 0 imagens e 0 trechos de texto.", data.getString("text"));
        assertTrue(data.getJSONObject("usage").getInt("completion_tokens") > 0);
        List<String> deltas = driver.events.stream().filter(event -> "delta".equals(event.name)).map(event -> event.payload.optString("text")).collect(Collectors.toList());
        // More than one delta must arrive, and the first must be a strict prefix of the final
        // text, so the reply is streamed rather than sent whole.
        assertTrue(deltas.size() > 1);
        assertTrue(data.getString("text").startsWith(deltas.get(0)));
        assertTrue(deltas.get(0).length() < data.getString("text").length());
    }

    @Test public void sendsAttachmentsAndRestoresThemFromTheContext() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("login", "{\"email\":\"lu@example.com\",\"password\":\"x\"}");
        JSONArray files = AttachmentsTest.attach(driver, "chat", AttachmentsTest.text(folder, "notes.txt", "leite"), AttachmentsTest.png(folder, "photo.png"), zip());
        JSONObject data = driver.call("cloud-chat", chat("Resuma", "k1", AttachmentsTest.ids(files))).getJSONObject("data");
        // Waits for a file-upload-done event before the cloud list is read.
        driver.await("file-upload-done", 0);
        assertEquals("Você escreveu: \"Resuma\". Recebi 1 imagem e 5 trechos de texto.", data.getString("text"));
        assertEquals(3, driver.call("file-list", "{}").getJSONObject("data").getJSONArray("files").length());
        // The same _key k1 with no attachments gives the same counts, so the earlier attachments
        // are restored from the conversation's context; the new key k2 gets none.
        data = driver.call("cloud-chat", chat("Resuma", "k1", "[]")).getJSONObject("data");
        assertEquals("Você escreveu: \"Resuma\". Recebi 1 imagem e 5 trechos de texto.", data.getString("text"));
        data = driver.call("cloud-chat", chat("Resuma", "k2", "[]")).getJSONObject("data");
        assertEquals("Você escreveu: \"Resuma\". Recebi 0 imagens e 0 trechos de texto.", data.getString("text"));
    }

    @Test public void turnsAnEditRequestIntoAJob() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("login", "{\"email\":\"mia@example.com\",\"password\":\"x\"}");
        JSONArray files = AttachmentsTest.attach(driver, "chat", AttachmentsTest.text(folder, "notes.txt", "leite"));
        JSONObject data = driver.call("cloud-chat", chat("Edite trocando leite por café", "k1", AttachmentsTest.ids(files))).getJSONObject("data");
        // A prompt asking for an edit gets a reply that starts with the job notice, plus a
        // cloudJob id that work-status knows, whose result is named editado- followed by the input
        // name.
        assertTrue(data.getString("text").startsWith("Recebi o pedido de edição."));
        String job = data.getJSONObject("cloudJob").getString("id");
        JSONObject status = driver.call("work-status", "{\"id\":\"" + job + "\"}").getJSONObject("data");
        assertEquals("Edite trocando leite por café", status.getString("prompt"));
        assertEquals("editado-notes.txt", status.getJSONArray("files").getJSONObject(0).getString("name"));
    }

    @Test public void deletesTheConversationOnlyWhenSignedIn() throws Exception {
        Driver driver = new Driver(event -> { });
        String delete = "{\"conversationId\":\"" + CONVERSATION + "\"}";
        // Without a sign-in the delete is refused.
        assertEquals("Entre na sua conta.", driver.call("conversation-delete", delete).getString("error"));
        driver.call("login", "{\"email\":\"nina@example.com\",\"password\":\"x\"}");
        JSONArray files = AttachmentsTest.attach(driver, "chat", AttachmentsTest.text(folder, "notes.txt", "leite"));
        driver.call("cloud-chat", chat("Resuma", "k1", AttachmentsTest.ids(files)));
        // The context file sits in the account folder as context-<conversation id>.json.
        File context = new File(ImagesTest.account(driver, "nina@example.com"), "context-" + CONVERSATION + ".json");
        assertTrue(context.exists());
        assertFalse(driver.call("conversation-delete", delete).has("error"));
        assertFalse(context.exists());
    }

    @Test public void summarizesTextZipAndBinaryFiles() throws Exception {
        String text = FileAnalysis.summarize(AttachmentsTest.text(folder, "notes.txt", "leite e café"), "notes.txt");
        // "leite e café" is 12 characters but 13 bytes, since é takes two bytes in UTF-8.
        assertTrue(text.startsWith("Arquivo: notes.txt\nTamanho: 13 bytes\nSHA-256: "));
        assertTrue(text.endsWith("Trecho de texto UTF-8 (até 12 mil caracteres):\nleite e café"));
        // 40001 characters, past the 12 thousand character cap, so the excerpt is cut and ends
        // with the partial-reading note.
        String cut = FileAnalysis.summarize(AttachmentsTest.text(folder, "long.txt", "x" + "é".repeat(40_000)), "long.txt");
        assertTrue(cut.contains("UTF-8 (até 12 mil caracteres):\nxéé"));
        assertTrue(cut.endsWith("é\n[Arquivo maior; leitura parcial.]"));
        String zip = FileAnalysis.summarize(zip(), "pack.zip");
        assertTrue(zip.contains("Contêiner ZIP/APK/IPA."));
        assertTrue(zip.contains("docs/readme.txt · 11 bytes\n[Trecho de docs/readme.txt]\nolá do zip\n"));
        // The binary entry gets only its size line, while the text entries also get an excerpt.
        assertTrue(zip.contains("bin/data.bin · 3 bytes\n"));
        assertTrue(zip.contains("docs/long.json · 6001 bytes\n[Trecho de docs/long.json]\nxéé"));
        assertFalse(zip.contains("[Trecho de bin/data.bin]"));
        File binary = folder.newFile("app.bin");
        // A 13-byte binary. The hex signature line shows all 13 bytes even though its label says
        // 32. String extraction keeps the seven printable bytes libc.so but not the two-byte ab.
        Files.write(binary.toPath(), new byte[] {0, (byte) 0xff, 'l', 'i', 'b', 'c', '.', 's', 'o', 0, 'a', 'b', 0});
        String strings = FileAnalysis.summarize(binary, "app.bin");
        assertTrue(strings.contains("Assinatura hexadecimal (32 bytes): 00 ff 6c 69 62 63 2e 73 6f 00 61 62 00 \n"));
        assertTrue(strings.contains("(até 6 mil caracteres):\nlibc.so\n\n[Análise parcial"));
    }
}
