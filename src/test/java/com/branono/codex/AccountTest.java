/*
 * Robolectric tests of the account flow, driven through Driver.call, which answers each op with a
 * JSON object holding either data or an error string. The first test runs sign-in, session, status
 * and sign-out in that order, because status needs an active sign-in and the last session check
 * needs the logout. The second test feeds bad input and a tampered stored session.
 */
package com.branono.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import host.Driver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test public void signsInReadsStatusAndSignsOut() throws Exception {
        Driver driver = new Driver(event -> { });
        assertFalse(driver.call("session", "{}").getJSONObject("data").getBoolean("signedIn"));
        JSONObject login = driver.call("login", "{\"email\":\"ana@example.com\",\"password\":\"x\"}").getJSONObject("data");
        assertEquals("ana@example.com", login.getString("email"));
        // The login reply must carry the email but no token field.
        assertFalse(login.has("token"));
        String token = new DeviceIdentity(driver.activity).token();
        assertFalse(token.isEmpty());
        // The private preference entry named session must not contain the device token as a
        // substring, so the token is not stored there in plain form.
        String stored = driver.activity.getSharedPreferences("branono-private", Context.MODE_PRIVATE).getString("session", "");
        assertFalse(stored.contains(token));
        JSONObject session = driver.call("session", "{}").getJSONObject("data");
        assertTrue(session.getBoolean("signedIn"));
        assertEquals("ana@example.com", session.getString("email"));
        JSONObject status = driver.call("status", "{}").getJSONObject("data");
        assertEquals("ana@example.com", status.getString("email"));
        assertNotEquals("", status.getString("label"));
        assertTrue(driver.call("logout", "{}").getJSONObject("data").getBoolean("ok"));
        assertFalse(driver.call("session", "{}").getJSONObject("data").getBoolean("signedIn"));
    }

    @Test public void errorsComeBackAsTheResultsError() throws Exception {
        Driver driver = new Driver(event -> { });
        assertEquals("Informe e-mail e senha.", driver.call("login", "{\"email\":\"ana@example.com\",\"password\":\"\"}").getString("error"));
        // An unknown op name and a work-delete call with an empty body both get the same generic
        // message.
        assertEquals("Operação inválida.", driver.call("drop-tables", "{}").getString("error"));
        assertEquals("Operação inválida.", driver.call("work-delete", "{}").getString("error"));
        driver.call("login", "{\"email\":\"bia@example.com\",\"password\":\"x\"}");
        driver.call("logout", "{}");
        assertEquals("Entre na sua conta.", driver.call("status", "{}").getString("error"));
        driver.call("login", "{\"email\":\"bia@example.com\",\"password\":\"x\"}");
        // Replacing the stored session with a value the app did not write makes session report
        // signed out with an empty email, rather than return an error.
        driver.activity.getSharedPreferences("branono-private", Context.MODE_PRIVATE).edit().putString("session", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        JSONObject session = driver.call("session", "{}").getJSONObject("data");
        assertFalse(session.getBoolean("signedIn"));
        assertEquals("", session.getString("email"));
    }
}
