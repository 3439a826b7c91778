/*
 * Robolectric tests of pairing with a PC and of PC tasks. A scan call opens the camera, and
 * driver.scan or driver.deny answers it; a recognised code arrives as a scan event whose text
 * carries the ticket. Claiming the ticket and then polling it signs the phone in as the account in
 * the code. After that the ticket cannot be claimed again.
 */
package com.branono.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test public void pairsWithTheCodeScannedFromCameraFrames() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("scan", "{}");
        driver.scan(Driver.pairingCode("pc@example.com"));
        String text = driver.await("scan", 0).payload.getString("text");
        // The ticket is everything after "ticket=", whose seven characters are skipped.
        String ticket = new JSONObject().put("ticket", text.substring(text.indexOf("ticket=") + 7)).toString();
        assertEquals("claimed", driver.call("pair-claim", ticket).getJSONObject("data").getString("status"));
        assertEquals("pc@example.com", driver.call("pair-poll", ticket).getJSONObject("data").getString("email"));
        JSONObject session = driver.call("session", "{}").getJSONObject("data");
        assertTrue(session.getBoolean("signedIn"));
        assertEquals("pc@example.com", session.getString("email"));
        assertEquals("Código expirado. Gere outro no PC.", driver.call("pair-claim", ticket).getString("error"));
    }

    @Test public void deniedCameraAndForeignCodesGiveNoPairing() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("scan", "{}");
        driver.deny();
        assertEquals("Permita a câmera ou cole o conteúdo do QR Code.", driver.await("scanError", 0).payload.getString("message"));
        driver.call("scan", "{}");
        // A URL from another host carries a ticket field but produces no scan event at all.
        driver.scan("https://example.com/pair?ticket=1");
        assertFalse(driver.events.stream().anyMatch(event -> "scan".equals(event.name)));
        // An unknown ticket gets the same expired message as a used one.
        assertEquals("Código expirado. Gere outro no PC.", driver.call("pair-claim", "{\"ticket\":\"feed\"}").getString("error"));
    }

    @Test public void sendsATaskToThePcAndReadsIt() throws Exception {
        Driver driver = new Driver(event -> { });
        driver.call("login", "{\"email\":\"caio@example.com\",\"password\":\"x\"}");
        JSONObject job = driver.call("job-create", "{\"prompt\":\"Rodar os testes\"}").getJSONObject("data");
        assertEquals("queued", job.getString("status"));
        JSONObject status = driver.call("job-status", new JSONObject().put("id", job.getString("id")).toString()).getJSONObject("data");
        // A created task starts as queued, and its status already reads done with the PC's output.
        assertEquals("done", status.getString("status"));
        assertEquals("Concluído no PC: Rodar os testes", status.getString("output"));
        assertEquals("Tarefa não encontrada.", driver.call("job-status", "{\"id\":\"nada\"}").getString("error"));
    }
}
