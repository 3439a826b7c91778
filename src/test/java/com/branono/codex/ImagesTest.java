/*
 * Robolectric tests of image generation: starting a job, polling it, loading the result, saving
 * it, history and deletion. generate() signs in and runs a job to success in one go. account() and
 * cached() rebuild where the images are kept on disk: a folder named from the hash of the email's
 * UTF-8 bytes, holding each image as <id>.png. This lets the tests check files or plant them
 * directly.
 */
package com.branono.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Driver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Signs in as email, generates an image for prompt and opens it; returns its id. */
    static String generate(Driver driver, String email, String prompt, String attachments) throws Exception {
        driver.call("login", "{\"email\":\"" + email + "\",\"password\":\"x\"}");
        String id = driver.call("image-start", new JSONObject().put("prompt", prompt).put("attachments", new JSONArray(attachments)).toString())
                .getJSONObject("data").getString("id");
        assertEquals("succeeded", driver.call("image-status", "{\"id\":\"" + id + "\"}").getJSONObject("data").getString("status"));
        JSONObject image = driver.call("image-load", "{\"id\":\"" + id + "\"}").getJSONObject("data");
        assertTrue(image.getString("image").startsWith("data:image/"));
        // Each generated image must report a cost of 1 and come back as a data URI with no url
        // field.
        assertEquals(1, image.getInt("cost"));
        assertFalse(image.has("url"));
        return id;
    }

    /** The account's folder, where MobileMedia keeps its images and chat contexts. */
    static File account(Driver driver, String email) throws Exception {
        return new File(driver.activity.getFilesDir(), "images-" + DeviceIdentity.hash(email.getBytes(StandardCharsets.UTF_8)));
    }

    static File cached(Driver driver, String email, String id) throws Exception {
        return new File(account(driver, email), id + ".png");
    }

    @Test public void generatesWithAnAttachedImageLoadsAndSaves() throws Exception {
        Driver driver = new Driver(event -> { });
        JSONArray inputs = AttachmentsTest.attach(driver, "images", AttachmentsTest.png(folder, "photo.png"));
        String id = generate(driver, "gil@example.com", "Um barco", AttachmentsTest.ids(inputs));
        assertTrue(cached(driver, "gil@example.com", id).exists());
        driver.call("image-save", "{\"id\":\"" + id + "\"}");
        int from = driver.events.size();
        File saved = new File(folder.getRoot(), "barco.png");
        driver.save(saved);
        driver.await("saved", from);
        assertArrayEquals(Files.readAllBytes(cached(driver, "gil@example.com", id).toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test public void historyShowsThumbnailsAndLocalCopies() throws Exception {
        Driver driver = new Driver(event -> { });
        String id = generate(driver, "hana@example.com", "Uma casa", "[]");
        String local = "0123456789abcdef0123456789abcdef";
        // A PNG copied in under an id the server never issued.
        Files.copy(cached(driver, "hana@example.com", id).toPath(), cached(driver, "hana@example.com", local).toPath());
        JSONArray jobs = driver.call("image-history", "{}").getJSONObject("data").getJSONArray("jobs");
        assertEquals(2, jobs.length());
        for (int i = 0; i < 2; i++) assertTrue(jobs.getJSONObject(i).getString("thumbnail").startsWith("data:image/"));
        // The planted copy is listed second, as succeeded with cost 0, and still gets a thumbnail.
        JSONObject added = jobs.getJSONObject(1);
        assertEquals(local, added.getString("id"));
        assertEquals("succeeded", added.getString("status"));
        assertEquals(0, added.getInt("cost"));
    }

    @Test public void deletesAndRefusesUnopenedOrEmptyImages() throws Exception {
        Driver driver = new Driver(event -> { });
        String id = generate(driver, "ivo@example.com", "Um rio", "[]");
        // Deleting removes the cached file and moves the id from jobs to the hidden list.
        assertTrue(driver.call("image-delete", "{\"id\":\"" + id + "\"}").getJSONObject("data").getBoolean("ok"));
        assertFalse(cached(driver, "ivo@example.com", id).exists());
        JSONObject history = driver.call("image-history", "{}").getJSONObject("data");
        assertEquals(0, history.getJSONArray("jobs").length());
        assertEquals(id, history.getJSONArray("hidden").getString(0));
        // Once the cached copy is gone, image-save is refused, and the refusal arrives as a
        // media-error event asking the user to open the image first.
        driver.call("image-save", "{\"id\":\"" + id + "\"}");
        assertEquals("Abra a imagem antes de baixar.", driver.await("media-error", 0).payload.getString("message"));
        // An empty prompt fails image-start with an error.
        assertEquals("Descreva a imagem.", driver.call("image-start", "{\"prompt\":\"\"}").getString("error"));
    }
}
