package com.taldenix.ikonsongs2018;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches it under Robolectric, the Android host here, through the manifest's
 * launcher intent and prints what the screen shows. Run it with `mvn -q test-compile exec:exec`.
 */
public final class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Host host = new Host();
            host.launch();
            System.out.print(host.describe());
        }
    }
}
