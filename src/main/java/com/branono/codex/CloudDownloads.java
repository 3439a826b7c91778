/*
 * Saves a remote work result into a document the user picks, fetching it in chunks. pick records
 * the marker and the current account email, then opens the system create-document picker. The
 * hosting activity must pass the picker's outcome to result, which clears the pending state and
 * then requests chunks by offset, writing and SHA-256 hashing each one and reporting progress
 * through Events. Any failure, including an account change between pick and the end of the
 * download, is sent as a media-error event.
 */
package com.branono.codex;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class CloudDownloads {
    interface Requests { JSONObject call(String command, JSONObject arguments) throws Exception; }
    interface Identity { String email(); }
    interface Events { void send(String type, JSONObject payload); }

    private final Activity activity;
    private final Requests requests;
    private final Identity identity;
    private final Events events;
    /**
     * Marker of the download waiting for the picker; while it is non-null, pick ignores new
     * requests until result takes it.
     */
    private JSONObject pending;
    private String owner;

    CloudDownloads(Activity activity, Requests requests, Identity identity, Events events) {
        this.activity = activity;
        this.requests = requests;
        this.identity = identity;
        this.events = events;
    }

    synchronized void pick(JSONObject marker) {
        if (pending != null) return;
        pending = marker;
        owner = identity.email();
        try {
            activity.startActivityForResult(
                    new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, marker.optString("name", "arquivo-editado")), 45);
        } catch (Exception error) {
            // Clearing the marker when the picker cannot start lets a later pick try again.
            pending = null;
            error(error);
        }
    }

    void result(int code, Intent intent) {
        final JSONObject marker;
        final String expected;
        // Taking and clearing the state together means a repeated result call for the same pick
        // finds null and does nothing.
        synchronized (this) {
            marker = pending;
            expected = owner;
            pending = null;
        }
        // A cancelled picker ends here too, after pending was already cleared, so the user can
        // pick again.
        if (marker == null || code != Activity.RESULT_OK || intent == null) return;
        try {
            if (!expected.equals(identity.email())) throw new IOException("Entre novamente na conta da tarefa.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long offset = 0;
            long size;
            String expectedHash;
            try (OutputStream output = activity.getContentResolver().openOutputStream(intent.getData(), "w")) {
                do {
                    // The account is checked before every chunk, not only once, so a sign-out
                    // halfway through stops the download.
                    if (!expected.equals(identity.email())) throw new IOException("Conta alterada durante o download.");
                    JSONObject chunk = requests.call("work-download", new JSONObject().put("id", marker.getString("id"))
                            .put("index", marker.getInt("index")).put("offset", offset));
                    size = chunk.getLong("size");
                    expectedHash = chunk.getString("sha256");
                    // Every chunk carries the total size, and it must stay between 0 and
                    // 100,000,000 bytes.
                    if (size < 0 || size > 100_000_000L) throw new IOException("Resultado grande demais.");
                    byte[] value = Base64.decode(chunk.getString("data"), Base64.NO_WRAP);
                    // This rejects a chunk that would overrun the declared size, and an empty
                    // chunk before the end, which would otherwise repeat forever. With size 10 and
                    // offset 6, a 5-byte chunk gives 11 > 10 and fails.
                    if (offset + value.length > size || (value.length == 0 && offset < size)) {
                        throw new IOException("Download incompleto.");
                    }
                    output.write(value);
                    digest.update(value);
                    offset += value.length;
                    events.send("cloud-download", new JSONObject().put("bytes", offset).put("total", size));
                } while (offset != size);
            }
            StringBuilder hash = new StringBuilder();
            for (byte item : digest.digest()) {
                hash.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            // The expected hash comes from the last chunk received and is compared with the
            // lowercase hex digest of every byte written.
            if (!hash.toString().equals(expectedHash)) {
                throw new IOException("A integridade do download não foi confirmada. Baixe novamente.");
            }
            events.send("cloud-saved", new JSONObject());
        } catch (Exception error) { error(error); }
    }

    private void error(Exception error) {
        try { events.send("media-error", new JSONObject().put("message", error.getMessage())); }
        catch (Exception ignored) {}
    }
}
