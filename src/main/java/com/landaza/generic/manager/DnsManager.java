/*
 * Resolves named service URLs from DNS TXT records of the form "key|url" and keeps them in one
 * static map that is seeded with built-in defaults. getInstance creates the singleton and seeds
 * the map on its first call. findUrlFromDns answers at once from the map when it can, then always
 * starts a background TXT lookup whose parsed pairs are merged into the map. The callback gets at
 * most one answer: the cached URL, or else the DNS result or an error. An empty lookup is retried
 * recursively, up to retryCount more times.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    /**
     * Keys used both in the shared map and as the left part of each TXT record.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    /**
     * Extra attempts after the first empty lookup, so up to 11 queries in total.
     */
    private static final int retryCount = 10;
    private static DnsManager instance = null;
    /**
     * Static, so every caller shares it; DNS values overwrite the defaults under the same key.
     */
    private static Map<String,String> cache = new HashMap<>();

    private DnsManager(){
    }

    /**
     * Defaults are added only when the instance is first created, so later DNS refreshes are not
     * reset by this call.
     */
    public static DnsManager getInstance(){

        if(instance == null){
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }

        return instance;

    }

    /**
     * Answers from the map if it holds urlKey, and refreshes the map from DNS in the background
     * either way.
     */
    public void findUrlFromDns(final Context context, final String urlKey,  final GetUrlCallback callback){


        // Records whether the cached value was already delivered, so the DNS result does not
        // answer a second time.
        Boolean completionCalled = false;

        if(cache.get(urlKey) != null){
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final local because the anonymous callback can only capture final locals.
        final Boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String,String> urlsRegistry) {

                // An empty value counts as missing; for example the record "key|" splits to
                // ["key"] and is stored as "".
                if(!urlsRegistry.containsKey(urlKey) || TextUtils.isEmpty(urlsRegistry.get(urlKey))){
                    //urlsRegistry does not contain the key urlKey or the url found is empty
                    if(finalCompletionCalled == false){
                        //The callback was not already answered from the cache
                        if(NetworkUtils.isConnected(context)){
                            // Code -2 means online but DNS gave no usable URL; code -1 means no
                            // connection.
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "17af6239df786e301d9d4994805d9912.dns.example"), -2);
                        }else{
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }else{
                    //urlsRegistry contains the urlKey and the url found
                    updateCache(urlsRegistry);
                    // The merge above runs even after a cache answer, so later calls see the
                    // refreshed URL.
                    if(!finalCompletionCalled){
                        //The callback was not already answered from the cache
                        callback.onUrlFound(urlsRegistry.get(urlKey));
                    }
                }

            }
        };

        // Runs whether or not the cache answered; the result reaches the callback through
        // onPostExecute on the main thread.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(Pair.create(context, "17af6239df786e301d9d4994805d9912.dns.example"));

    }

    /**
     * Builds the defaults in a local map and merges them in one step through updateCache.
     */
    private static void addDefaultUrlsToCache(){

        HashMap<String,String> defaultUrls = new HashMap<>();

        if(!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            defaultUrls.put(DnsManager.ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            defaultUrls.put(DnsManager.SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/")) {
            defaultUrls.put(DnsManager.SERVER_URL, "https://www.portal.example/");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            defaultUrls.put(DnsManager.SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            defaultUrls.put(DnsManager.FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            defaultUrls.put(DnsManager.MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }
        if(!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            defaultUrls.put(DnsManager.MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }

        updateCache(defaultUrls);
    }

    /**
     * The parameter shadows the static field, hence the qualified name; putAll replaces existing
     * keys and keeps the others.
     */
    private static void updateCache(Map<String,String> cache){
        DnsManager.cache.putAll(cache);
    }

    /**
     * Static nested class, so it holds no reference to a DnsManager instance, only to the
     * callback.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String,String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback){
            mRefreshDnsCallback = refreshDnsCallback;
        }

        /**
         * Uses only the first pair, and returns an empty map rather than null when the name is
         * null or the lookup gives null.
         */
        @Override
        protected Map<String,String> doInBackground(Pair<Context, String>... params) {

            String domainName = params[0].second;
            if(domainName == null){
                return new HashMap<>();
            }

            List<String> result = lookupForTXT(params[0].first, domainName, retryCount);

            Map<String,String> records = new HashMap<>();
            if(result == null){
                return new HashMap<>();
            }

            // Each TXT record has the form "key|url"
            for(String recordString : result){

                // Strips the quotes that rdataToString puts around TXT text, then splits on the
                // pipe; "\"a|b\"" becomes ["a","b"], parts after the second are ignored, and a
                // later record with the same key wins.
                String[] components = recordString.replace("\"", "").split("\\|");
                if(components.length < 1){
                    Log.e("DNS", "Incorrect record format : " + recordString);
                } else if(components.length < 2) {
                    // A key with no value is kept as an empty string, which findUrlFromDns treats
                    // as missing.
                    records.put(components[0],"");
                } else {
                    records.put(components[0],components[1]);
                }
            }
            return records;
        }

        @Override
        protected void onPostExecute(Map<String,String> urls) {
            super.onPostExecute(urls);
            // Runs on the main thread, so the callback can touch the UI.
            mRefreshDnsCallback.onRefreshFinished(urls);
        }

        /**
         * Returns null without querying when the name has 3 or fewer characters; otherwise it
         * returns the record strings, which may be empty once all retries are used up.
         */
        private List<String> lookupForTXT(Context context, String searchTerms, int retriesLeft){
            Log.i("DNS", "performLookup for " + searchTerms);

            if(searchTerms.length() <= 3){
                Log.e("DNS", "error: Query must be at least 3 chars or more");
            } else {
                List<String> resultsText = new ArrayList<>();
                // A fresh cache for each attempt, cleared afterwards, so a retry does not reuse an
                // earlier empty answer.
                Cache lookupCache = new Cache();

                try {
                    Lookup lookup = new Lookup(searchTerms, Type.TXT);

                    // Create Resolver (DNS Server instance)
                    SimpleResolver sr = new SimpleResolver();
                    // Sends queries over TCP instead of UDP.
                    sr.setTCP(true);

                    // Set the Resolver to Lookup
                    lookup.setCache(lookupCache);
                    lookup.setResolver(sr);
                    LookupExtKt.prepare(lookup, context);

                    // RUN DNS Query
                    Record[] records = lookup.run();
                    // run() returns null when there is no answer, which leaves resultsText empty
                    // and leads to a retry.
                    if(records != null) {
                        Log.i("DNS", "Number of records found: " + records.length);
                        for (Record record : records) {
                            Log.i("DNS", record.rdataToString());
                            resultsText.add(record.rdataToString());
                        }
                    }
                } catch (TextParseException tpe) {
                    Log.i("DNS", "TextParseException: " + tpe.toString());
                } catch (UnknownHostException uhex) {
                    Log.i("DNS", "Resolver not found: " + uhex.toString());
                } catch (Exception ex) {
                    Log.i("DNS", "UnknownException: " + ex.getMessage());
                }

                lookupCache.clearCache();
                // Retry while nothing was found and retries remain
                if(resultsText.isEmpty() && retriesLeft > 0){
                    // Recursion depth is bounded by retriesLeft, and there is no delay between
                    // attempts.
                    return lookupForTXT(context, searchTerms, retriesLeft - 1);
                }
                return resultsText;
            }
            return null;
        }


    }
}
