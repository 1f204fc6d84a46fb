/*
 * Checks AmazonWrapper against AuthorizationManager, which keeps one sign-in in static fields.
 * Each test sets the next authorization's outcome with setNextAuthorization, and RequestContext
 * delivers that outcome only on onResume. Tests call login and onResume, then read back the Unity
 * callbacks logged under the Unity tag. They also read the wrapper's own log lines, tagged with
 * its class name. Because the sign-in state is static, setUp signs out and clears the pending
 * outcome before each test.
 */
package com.fendarel.g2.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.fendarel.g2.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonWrapperTest {

    private AmazonWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        // Gives UnityPlayer a current activity for the wrapper to work with.
        GameHost.start();
        // The stand-in keeps one device's sign-in across tests: start signed out.
        AuthorizationManager.signOut(null, new Listener<Void, AuthError>() {
            public void onSuccess(Void v) { }
            public void onError(AuthError e) { }
        });
        // Clears any outcome an earlier test left, so an authorization with nothing set is a
        // cancellation.
        AuthorizationManager.setNextAuthorization(null, null, null);
        wrapper = new AmazonWrapper();
    }

    /** What AmazonAccount.loginCallbackInternal got, in order. */
    private static List<String> unityCallbacks() {
        List<String> callbacks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Strips the method call from each line:
            // "AmazonAccount.loginCallbackInternal(LoggedIn)" becomes "LoggedIn"; every closing
            // parenthesis is removed.
            callbacks.add(item.msg.replace("AmazonAccount.loginCallbackInternal(", "").replace(")", ""));
        }
        return callbacks;
    }

    /**
     * Prefix match, so tests name only the start of a wrapper log line and ignore the rest.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AmazonWrapper.class.getName())) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signed-out state: every accessor answers false or null.
     */
    private void assertLoggedOut() {
        assertFalse(wrapper.isLoggedIn());
        assertNull(wrapper.getAccessToken());
        assertNull(wrapper.getUserId());
        assertNull(wrapper.getNickname());
    }

    @Test
    public void loginAsksAnAuthorizationWhoseOutcomeArrivesOnResume() {
        wrapper.login();
        // login only leaves the request waiting, so no callback has arrived yet.
        assertTrue(unityCallbacks().isEmpty());

        // Setting the outcome after login still counts, because it is read only when onResume
        // answers.
        AuthorizationManager.setNextAuthorization("amzn1.account.A", "Ann", null);
        wrapper.onResume();

        assertEquals(List.of("LoggedIn"), unityCallbacks());
        assertTrue(wrapper.isLoggedIn());
        assertEquals("amzn1.account.A", wrapper.getUserId());
        assertEquals("Ann", wrapper.getNickname());
        assertNotNull(wrapper.getAccessToken());
        assertTrue(logged("userId=amzn1.account.A name=Ann, skipping"));
    }

    @Test
    public void storedAuthorizationLogsInAtOnceAndFetchesTheProfile() {
        // After this first sign-in the account stays stored, which the second wrapper relies on.
        AuthorizationManager.setNextAuthorization("amzn1.account.A", "Ann", null);
        wrapper.login();
        wrapper.onResume();
        String token = wrapper.getAccessToken();

        AmazonWrapper again = new AmazonWrapper();
        // A second wrapper's login succeeds with no onResume: getToken returns the stored token
        // and User.fetch supplies the profile, as the "fetching succeeded" line confirms.
        again.login();

        assertEquals(List.of("LoggedIn", "LoggedIn"), unityCallbacks());
        assertTrue(logged("fetching succeeded"));
        assertTrue(again.isLoggedIn());
        // The same token, because getToken hands back the one stored at the first sign-in.
        assertEquals(token, again.getAccessToken());
        assertEquals("amzn1.account.A", again.getUserId());
        assertEquals("Ann", again.getNickname());
    }

    @Test
    public void cancelledOrFailedAuthorizationReportsItAndClearsTheState() {
        wrapper.login();
        // No outcome was set, so answer calls onCancel, and the wrapper reports LoginCanceled and
        // shows a toast.
        wrapper.onResume();
        assertEquals(List.of("LoginCanceled"), unityCallbacks());
        assertEquals("Authorization cancelled", ShadowToast.getTextOfLatestToast());
        assertLoggedOut();

        // An error is checked first in answer, so it yields LoginError and a different toast; the
        // earlier LoginCanceled stays in the list because the log is not cleared within a test.
        AuthorizationManager.setNextAuthorization(null, null, new AuthError("network"));
        wrapper.login();
        wrapper.onResume();
        assertEquals(List.of("LoginCanceled", "LoginError"), unityCallbacks());
        assertEquals("Error during authorization.  Please try again.", ShadowToast.getTextOfLatestToast());
        assertLoggedOut();
    }

    @Test
    public void logOutForgetsTheSignInWithoutACallback() {
        AuthorizationManager.setNextAuthorization("amzn1.account.A", "Ann", null);
        wrapper.login();
        wrapper.onResume();

        // The list below still holds only the first LoggedIn, so logOut sent no callback.
        wrapper.logOut();
        assertLoggedOut();
        assertEquals(List.of("LoggedIn"), unityCallbacks());

        // answer used up the earlier success, so this second authorization is a cancellation.
        wrapper.login();
        wrapper.onResume();
        assertEquals(List.of("LoggedIn", "LoginCanceled"), unityCallbacks());
    }

    @Test
    public void cancelLoginLogsCanceling() {
        // Only the log line is checked; no authorization is waiting here.
        wrapper.cancelLogin();
        assertTrue(logged("canceling"));
    }
}
