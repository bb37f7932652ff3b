/*
 * Tests DnsManager's url lookup against a local dnsmasq process that serves TXT records of the
 * form key|url under NAME. The manager's static state is reset before each test, so every test
 * starts from the built-in defaults. Answers collects what each lookup reports. Until
 * deliverTheDnsAnswer runs the paused main looper, only answers given at once from the cache are
 * present. The tests cover default keys, a published key, missing or empty urls, and the offline
 * case.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.ResolverConfig;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String NAME = "17af6239df786e301d9d4994805d9912.dns.example";
    private static Process dnsmasq;

    /** Each answer given to the callback: the url, or the error code and message. */
    static class Answers extends ArrayList<String> implements GetUrlCallback {
        public void onUrlFound(String url){ add(url); }
        public void onError(String message, int code){ add(code + " " + message); }
    }

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket closes before dnsmasq takes
        // that port.
        try(ServerSocket socket = new ServerSocket(0)){ port = socket.getLocalPort(); }
        dnsmasq = new ProcessBuilder("dnsmasq", "-d", "-C", "/dev/null", "-R", "-h", "-z", "-a", "127.0.0.1", "-p", "" + port,
                "-Y", NAME + ",serverUrl|https://dns.example/", "-Y", NAME + ",myKey|https://my.example/", "-Y", NAME + ",emptyKey|")
                .inheritIO().start();
        System.setProperty("dns.server", "127.0.0.1:" + port);
        // dnsjava re-reads its default resolver, which is now the dnsmasq address from the
        // property.
        ResolverConfig.refresh();
        while(true){
            // Waits until dnsmasq accepts connections, retrying every 50 ms.
            try(Socket socket = new Socket("127.0.0.1", port)){ break; } catch(IOException notYet){ Thread.sleep(50); }
        }
    }

    @AfterClass
    public static void stopDnsmasq(){
        dnsmasq.destroy();
    }

    @Before
    public void startFromTheDefaults() throws Exception {
        // DnsManager keeps its cache in static fields: each test starts again from the defaults
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<>());
        // Runs AsyncTask background work inline on the test thread, so only the delivery on the
        // main looper is left pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Answers find(String key){
        Answers answers = new Answers();
        DnsManager.getInstance().findUrlFromDns(getApplication(), key, answers);
        return answers;
    }

    private static void deliverTheDnsAnswer(){
        // Runs every message queued on the paused main looper, which is when answers that depend
        // on DNS reach the callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void defaultKeysAreAnsweredAtOnceAndOnlyOnce(){
        // Both default keys are answered from the cache before any DNS reply. The later refresh
        // calls neither callback again, even though DNS publishes another server url.
        Answers published = find(DnsManager.SERVER_URL), unpublished = find(DnsManager.FORGET_PASSWORD_URL);
        List<String> serverUrl = List.of("https://www.portal.example/");
        List<String> forgetPasswordUrl = List.of("https://www.portal.example/oublie_login.php?webViewMode=1");
        assertEquals(serverUrl, published);
        assertEquals(forgetPasswordUrl, unpublished);
        deliverTheDnsAnswer();
        assertEquals(serverUrl, published);
        assertEquals(forgetPasswordUrl, unpublished);
    }

    @Test
    public void publishedKeyIsAnsweredFromDnsThenFromTheRefreshedCache(){
        Answers answers = find("myKey");
        // A key that is not among the defaults gets no answer until the DNS reply is delivered.
        assertEquals(List.of(), answers);
        deliverTheDnsAnswer();
        assertEquals(List.of("https://my.example/"), answers);
        // After the refresh, the server url published in DNS replaces its default at once.
        assertEquals(List.of("https://dns.example/"), find(DnsManager.SERVER_URL));
        // the defaults that DNS does not publish stay
        assertEquals(List.of("https://www.portal.example/oublie_login.php?webViewMode=1"), find(DnsManager.FORGET_PASSWORD_URL));
    }

    @Test
    public void missingOrEmptyUrlIsReportedWhileOnline(){
        for(String key : new String[]{"nokey", "emptyKey"}){
            Answers answers = find(key);
            deliverTheDnsAnswer();
            // Code -2 names the key and NAME, and a record with an empty url counts as missing.
            assertEquals(List.of("-2 No url for " + key + " in the DNS records of " + NAME), answers);
        }
    }

    @Test
    public void missingUrlIsReportedAsNoInternetWhileOffline(){
        // Sets a disconnected active network, so the device reads as offline.
        shadowOf((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Answers answers = find("nokey");
        deliverTheDnsAnswer();
        // When offline, a missing url is reported with code -1 instead of -2.
        assertEquals(List.of("-1 No internet connection"), answers);
    }
}
