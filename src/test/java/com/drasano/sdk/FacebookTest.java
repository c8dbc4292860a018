/*
 * Tests the Facebook bridge: Init with permissions, login, logout, login status, Graph requests,
 * dialogs and error tokens. The bridge answers the game asynchronously, so replies are collected
 * by callback index from game() after idling the main thread. beforeLaunch clears the static _inst
 * and the active session so each test starts with no delegate and no session.
 */
package com.drasano.sdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasano.ActivityEventDispatcher;
import com.drasano.AppTestCase;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends AppTestCase {
    @Override
    protected void beforeLaunch() {
        // a new process: no delegate and no session yet
        Facebook._inst = null;
        Session.setActiveSession(null);
    }

    /**
     * The activity's private preferences, where loginWithSavedToken writes access_token and
     * access_expires and where Logout is expected to remove the token.
     */
    SharedPreferences saved() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** The replies the game got for one callback index, after the main thread has run. */
    List<String> replies(int index) throws Exception {
        idle();
        String prefix = "Facebook.NativeCallback(" + index + ", ";
        List<String> found = new java.util.ArrayList<>();
        for (String line : game())
            if (line.startsWith(prefix)) found.add(line.substring(prefix.length(), line.length() - 1));
        return found;
    }

    void loginWithSavedToken() {
        // With this expiry the saved token counts as valid: after the Init call the tests expect
        // IsLogined to be true and the token to be returned.
        saved().edit().putString("access_token", "saved-token").putLong("access_expires", 4102444800000L).commit();
        Facebook.Init("app-1", "email");
    }

    @Test
    public void initDetectsPublishPermissionsAndOpensASavedToken() {
        // null permissions leave _needPublishPermissions false, but a session is still set up.
        Facebook.Init("app-1", null);
        assertFalse(Facebook._needPublishPermissions);
        assertNotNull("the session is set up without permissions", Session.getActiveSession());
        // "publish_actions" in the comma list sets _needPublishPermissions.
        Facebook.Init("app-1", "email,publish_actions");
        assertTrue(Facebook._needPublishPermissions);
        assertEquals("app-1", AppEventsLogger.activatedAppId);
        assertFalse(Facebook.IsLogined());
        assertEquals("", Facebook.GetAccessToken());

        // Init with only "email" clears the flag again, so each Init recomputes it instead of
        // keeping the earlier value.
        loginWithSavedToken();
        assertFalse(Facebook._needPublishPermissions);
        assertTrue(Facebook.IsLogined());
        assertEquals("saved-token", Facebook.GetAccessToken());
    }

    @Test
    public void loginThatCannotReachTheServiceGivesTheGameTheFailureToken() throws Exception {
        Facebook.Init("app-1", "email");
        // Login cannot reach the service in this test and answers index 3 with "error_network". It
        // still makes Facebook the active social delegate, so activity results reach it.
        Facebook.Login(3);
        assertEquals(List.of("error_network"), replies(3));
        assertSame(Facebook.instance(), ActivityEventDispatcher.Instance()._socialDelegate);
        Facebook.GetLoginStatus(4, false);
        // The closed session from the failed login is replaced, and the status is reported as
        // 'unknow', spelled as the code spells it.
        assertTrue("a closed session is replaced by a new one", replies(4).get(0).contains("'status':'unknow'"));
    }

    @Test
    public void logoutWipesTheTokenAndClearsTheDelegate() throws Exception {
        loginWithSavedToken();
        ActivityEventDispatcher.Instance().setSocialDelegate(Facebook.instance());
        Facebook.GetLoginStatus(5, false);
        // A logged-in status is reported as single-quoted JSON that carries the token.
        assertEquals("{'authResponse':{'accessToken':'saved-token'},'status':'connected'}", replies(5).get(0));
        // Logout clears the social delegate and the saved token and sends no callback to the game.
        Facebook.Logout(6);
        assertNull(ActivityEventDispatcher.Instance()._socialDelegate);
        assertNull(saved().getString("access_token", null));
        assertFalse(Facebook.IsLogined());
        assertTrue(replies(6).isEmpty());
    }

    @Test
    public void requestAnswersAtOnceWhenLoggedOutAndThroughTheGameWhenLoggedIn() throws Exception {
        // Logged out, Request answers synchronously with an OAuthException error JSON, code 2500,
        // and sends no callback.
        assertEquals("{'error':'No logined user.','type':'OAuthException','code':2500}", Facebook.Request("me", "get", null, 7));
        loginWithSavedToken();
        // Logged in, Request returns null and answers later through callback 8. Here the answer is
        // an error with code -1 and category CLIENT whose text names "POST me/feed".
        assertNull(Facebook.Request("me/feed", "post", "{'message':'hi','method':'post'}", 8));
        JSONObject error = new JSONObject(replies(8).get(0));
        assertEquals(-1, error.getInt("code"));
        assertEquals("CLIENT", error.getString("category"));
        assertTrue(error.getString("error").contains("POST me/feed"));
    }

    @Test
    public void showDialogWaitsForTheSessionAndAnswersWithTheDialogsResult() throws Exception {
        // With no open session the dialog is not shown and index 9 gets the text "null".
        Facebook.ShowDialog("{'method':'feed'}", 9);
        assertEquals("the session never opened", List.of("null"), replies(9));
        loginWithSavedToken();
        // With a session open, the dialog's result reaches index 10, with code -2 in this
        // environment.
        Facebook.ShowDialog("{'method':'feed','link':'x'}", 10);
        JSONObject result = new JSONObject(replies(10).get(0));
        assertEquals(-2, result.getInt("code"));
    }

    @Test
    public void aDialogWaitingForTheSessionIsShownOnceItOpens() throws Exception {
        loginWithSavedToken();
        // Prepares a pending UI-mode callback with dialog params, as ShowDialog would. Opening the
        // session and then updating its token must show the dialog only once, not once per opened
        // state.
        Facebook._statusCallback.setCallback(11, Facebook.SessionStatusCallback.Mode.UI);
        Facebook._statusCallback.params = "{'method':'feed','link':'x'}";
        Facebook._statusCallback.call(Session.getActiveSession(), SessionState.OPENED, null);
        Facebook._statusCallback.call(Session.getActiveSession(), SessionState.OPENED_TOKEN_UPDATED, null);
        assertEquals(1, replies(11).size());
    }

    @Test
    public void errorTokensByExceptionClass() {
        assertEquals("cancelled", Facebook.GetErrorTokenWithException(new FacebookOperationCanceledException("x")));
        assertEquals("error_network", Facebook.GetErrorTokenWithException(new FacebookAuthorizationException("Connection timed out")));
        assertEquals("error_auth", Facebook.GetErrorTokenWithException(new FacebookAuthorizationException("denied")));
        assertEquals("error_service", Facebook.GetErrorTokenWithException(new FacebookServiceException("down")));
        assertEquals("error_dialog_-2_dialog/feed", Facebook.GetErrorTokenWithException(new FacebookDialogException("x", -2, "dialog/feed")));
        assertNull(Facebook.GetErrorTokenWithException(new FacebookException("other")));
        assertNull(Facebook.GetErrorTokenWithException(null));
    }
}
