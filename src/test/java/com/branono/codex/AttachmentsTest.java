/*
 * Robolectric tests of attachments: picking files into a scope, cancelling and removing them, the
 * count and type limits, chunked cloud uploads and verified downloads. Most tests go through
 * Driver. A pick-files call opens the picker, driver.pick or driver.cancel answers it, and the
 * outcome arrives as a later attachments event. Each check therefore notes the event count first
 * and awaits from that point. Two tests build MobileMedia and CloudDownloads directly, with lambda
 * servers that script replies and failures.
 */
package com.branono.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import host.Documents;
import host.Driver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static File text(TemporaryFolder folder, String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    static File png(TemporaryFolder folder, String name) throws Exception {
        File file = folder.newFile(name);
        // A blank 64 by 48 RGB PNG, enough to count as an image for thumbnails and for the images
        // scope.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Picks files for scope and returns the attachments list that follows. */
    static JSONArray attach(Driver driver, String scope, File... files) throws Exception {
        driver.call("pick-files", "{\"scope\":\"" + scope + "\"}");
        // The count is taken after pick-files returns but before the pick, so await skips
        // attachments events already in the list and returns the one this pick causes.
        int from = driver.events.size();
        driver.pick(files);
        return driver.await("attachments", from).payload.getJSONArray("files");
    }

    static String ids(JSONArray files) throws Exception {
        JSONArray ids = new JSONArray();
        // The ids are returned as a JSON array string, the form that work-start and cloud-chat
        // take for their attachments field.
        for (int i = 0; i < files.length(); i++) ids.put(files.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    @Test public void attachesCancelsAndRemoves() throws Exception {
        Driver driver = new Driver(event -> { });
        JSONArray files = attach(driver, "chat", text(folder, "notes.txt", "leite\npão\n"), png(folder, "photo.png"));
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            boolean image = file.getString("name").equals("photo.png");
            assertEquals(new File(folder.getRoot(), file.getString("name")).length(), file.getLong("size"));
            // Only the PNG gets a data:image thumbnail; for the text file optString gives an empty
            // string, which fails startsWith.
            assertEquals(image, file.optString("thumbnail").startsWith("data:image/"));
            assertFalse(file.getBoolean("uploaded"));
        }
        driver.call("pick-files", "{\"scope\":\"chat\"}");
        int from = driver.events.size();
        // A cancelled pick still publishes the list, and that list must equal the two files
        // already attached.
        driver.cancel();
        assertEquals(ids(files), ids(driver.await("attachments", from).payload.getJSONArray("files")));
        from = driver.events.size();
        driver.call("remove-file", new JSONObject().put("id", files.getJSONObject(0).getString("id")).toString());
        assertEquals(1, driver.await("attachments", from).payload.getJSONArray("files").length());
    }

    @Test public void mediaRulesRefuseTooManyWrongTypesAndUnknownIds() throws Exception {
        Driver driver = new Driver(event -> { });
        File[] six = new File[6];
        for (int i = 0; i < 6; i++) six[i] = text(folder, i + ".txt", "x");
        // Six files exceed the limit of five, so the whole pick is refused and nothing is
        // attached, not even the first five.
        assertEquals(0, attach(driver, "chat", six).length());
        // Awaiting from 0 works because no media-error event came before this one.
        assertEquals("Selecione até 5 arquivos por envio.", driver.await("media-error", 0).payload.getString("message"));
        int from = driver.events.size();
        assertEquals(0, attach(driver, "images", six[0]).length());
        assertEquals("Use imagens PNG, JPG ou WebP.", driver.await("media-error", from).payload.getString("message"));
        assertEquals("Anexo indisponível. Selecione novamente.",
                driver.call("work-start", "{\"id\":\"1\",\"prompt\":\"x\",\"attachments\":[\"ausente\"]}").getString("error"));
    }

    @Test public void runsAnEditJobAndSavesItsResult() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("login", "{\"email\":\"edu@example.com\",\"password\":\"x\"}");
        // 1.3 million seeded random bytes, so that the saved result below arrives over three
        // cloud-download events.
        byte[] large = new byte[1_300_000];
        new Random(7).nextBytes(large);
        File big = folder.newFile("big.bin");
        Files.write(big.toPath(), large);
        JSONArray files = attach(driver, "chat", text(folder, "notes.txt", "texto"), big);
        String job = "{\"id\":\"0123456789abcdef0123456789abcdef\"}";
        int from = driver.events.size();
        JSONObject started = driver.call("work-start", "{\"id\":\"0123456789abcdef0123456789abcdef\",\"prompt\":\"Corrija\",\"attachments\":" + ids(files) + "}");
        assertEquals("queued", started.getJSONObject("data").getString("status"));
        // The test fixes the count at three file-upload events for these two files during
        // work-start.
        assertEquals(3, driver.events.subList(from, driver.events.size()).stream().filter(event -> "file-upload".equals(event.name)).count());
        JSONArray results = driver.call("work-status", job).getJSONObject("data").getJSONArray("files");
        assertEquals(2, results.length());
        // The order of the result files is not fixed, so the edited big file is found by its name.
        JSONObject result = results.getJSONObject(results.getJSONObject(0).getString("name").equals("editado-big.bin") ? 0 : 1);
        assertEquals("editado-big.bin", result.getString("name"));
        assertEquals("Corrija", driver.call("work-list", "{}").getJSONObject("data").getJSONArray("jobs").getJSONObject(0).getString("prompt"));
        // work-save only asks where to save; driver.save answers with the destination, and
        // cloud-saved is awaited after that.
        driver.call("work-save", new JSONObject(job).put("index", result.getInt("index")).put("name", "editado-big.bin").toString());
        from = driver.events.size();
        File saved = new File(folder.getRoot(), "saved.bin");
        driver.save(saved);
        driver.await("cloud-saved", from);
        assertEquals(3, driver.events.subList(from, driver.events.size()).stream().filter(event -> "cloud-download".equals(event.name)).count());
        // The saved bytes equal the original, so the edit job here returns its input unchanged and
        // the download puts it back together exactly.
        assertArrayEquals(large, Files.readAllBytes(saved.toPath()));
    }

    @Test public void uploadsResumeFromTheServersCountRetryOnceAndCheckAcknowledgements() throws Exception {
        Driver driver = new Driver(event -> { });
        JSONObject[] published = new JSONObject[1];
        // Only attachments publishes are kept, so published[0] holds the latest list.
        MobileMedia media = new MobileMedia(driver.activity, (name, payload) -> { if (name.equals("attachments")) published[0] = payload; });
        byte[] large = new byte[1_300_000];
        new Random(3).nextBytes(large);
        File big = folder.newFile("big.bin");
        Files.write(big.toPath(), large);
        // Hands the file in as a successful activity result carrying its document uri, which
        // attaches it and publishes the list.
        media.activityResult(43, Activity.RESULT_OK, new Intent().setData(Documents.uri(driver.activity, big)));
        JSONArray ids = new JSONArray(ids(published[0].getJSONArray("files")));
        List<String> calls = new ArrayList<>();
        int[] failures = {1};
        media.uploadCloud(ids, (op, body) -> {
            // Each call is logged as the op, the offset (-1 when the body has none) and the sha256
            // (empty when it is absent).
            calls.add(op + " " + body.optLong("offset", -1) + body.optString("sha256"));
            // failures starts at 1, so only the first file-chunk call throws; after the
            // post-decrement, later chunks succeed.
            if (op.equals("file-chunk") && failures[0]-- > 0) throw new IOException("rede");
            // file-init reports 750000 bytes already held, so the upload resumes there; every
            // other step acknowledges the full 1300000.
            return new JSONObject().put("received", op.equals("file-init") ? 750_000 : 1_300_000);
        });
        String hash = DeviceIdentity.hash(large);
        // Trace: init, then a chunk at 750000 that fails, then one retry at the same offset, then
        // finish carrying the hash of all bytes. No chunk from offset 0 is sent.
        assertEquals(Arrays.asList("file-init -1", "file-chunk 750000", "file-chunk 750000", "file-finish -1" + hash), calls);
        assertTrue(published[0].getJSONArray("files").getJSONObject(0).getBoolean("uploaded"));
        // After uploadedDeleted, the next uploadCloud contacts the server again. A server that
        // acknowledges 0 bytes at every step is refused with an IOException.
        media.uploadedDeleted(ids.getString(0));
        try {
            media.uploadCloud(ids, (op, body) -> new JSONObject().put("received", 0));
            fail();
        } catch (IOException refused) {
            assertEquals("Confirmação de envio inválida.", refused.getMessage());
        }
    }

    @Test public void downloadsRefuseBadHashesOverrunsAndAnotherAccount() throws Exception {
        Driver driver = new Driver(event -> { });
        String data = android.util.Base64.encodeToString(new byte[] {1, 2, 3, 4}, android.util.Base64.NO_WRAP);
        // Each case gives the size and sha256 the server reports, the email in use when the result
        // arrives, and the expected message; data is always the four bytes 1 to 4. A wrong hash
        // fails the integrity check, a size of 3 for four bytes counts as incomplete, and a
        // correct download under another email asks the user to sign in again.
        String[][] cases = {
            {"4", "00", "a@example.com", "A integridade do download não foi confirmada. Baixe novamente."},
            {"3", DeviceIdentity.hash(new byte[] {1, 2, 3}), "a@example.com", "Download incompleto."},
            {"4", DeviceIdentity.hash(new byte[] {1, 2, 3, 4}), "b@example.com", "Entre novamente na conta da tarefa."},
        };
        for (String[] item : cases) {
            // Fresh arrays for each case, so message starts as null and email starts as the
            // account that picks.
            String[] email = {"a@example.com"}, message = {null};
            CloudDownloads downloads = new CloudDownloads(driver.activity,
                    (op, body) -> new JSONObject().put("size", Long.parseLong(item[0])).put("sha256", item[1]).put("data", data),
                    () -> email[0], (name, payload) -> message[0] = payload.optString("message", name));
            downloads.pick(new JSONObject().put("id", "j").put("index", 0).put("name", "r.bin"));
            // Only the third case changes the email between pick and result.
            email[0] = item[2];
            downloads.result(Activity.RESULT_OK, new Intent().setData(Documents.uri(driver.activity, folder.newFile())));
            assertEquals(item[3], message[0]);
        }
    }

    @Test public void listsAndDeletesCloudFiles() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("login", "{\"email\":\"flor@example.com\",\"password\":\"x\"}");
        String id = attach(driver, "chat", text(folder, "notes.txt", "texto")).getJSONObject(0).getString("id");
        driver.call("work-start", "{\"id\":\"1\",\"prompt\":\"Corrija\",\"attachments\":[\"" + id + "\"]}");
        // The attachment reaches the cloud list through work-start, keeping its original name.
        JSONArray cloud = driver.call("file-list", "{}").getJSONObject("data").getJSONArray("files");
        assertEquals("notes.txt", cloud.getJSONObject(0).getString("name"));
        assertTrue(driver.call("file-delete", "{\"id\":\"" + id + "\"}").getJSONObject("data").getBoolean("ok"));
        assertEquals(0, driver.call("file-list", "{}").getJSONObject("data").getJSONArray("files").length());
        int from = driver.events.size();
        // Removing an unknown id still publishes the list; after file-delete, the remaining
        // attachment shows uploaded as false.
        driver.call("remove-file", "{\"id\":\"none\"}");
        assertFalse(driver.await("attachments", from).payload.getJSONArray("files").getJSONObject(0).getBoolean("uploaded"));
    }
}
