/*
 * Runs as a plain program by handing itself to JUnit, so the Robolectric runner supplies the
 * Android environment, and each lookup is polled until its first answer arrives.
 */
package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example: under Robolectric, asks DnsManager for each key of -Dkeys, one after another, and prints its answer. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args){
        JUnitCore.main(Example.class.getName());
    }

    @Test
    public void findUrls() throws InterruptedException {
        for(String key : System.getProperty("keys").split(",")){
            DnsManagerTest.Answers answers = new DnsManagerTest.Answers();
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, answers);
            // The answer can depend on work on another thread, so each round sleeps 50 ms and then
            // idles the main looper so that a posted answer reaches the callback.
            while(answers.isEmpty()){
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Only the first answer is printed.
            System.out.println(key + ": " + answers.get(0));
        }
    }
}
