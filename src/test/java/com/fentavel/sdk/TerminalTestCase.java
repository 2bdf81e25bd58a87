package com.fentavel.sdk;

import com.fentavel.stubs.Terminal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test under Robolectric with the terminal stand-in emptied first: the SDK's singletons
 * live for the whole run, the stand-in's state does not carry over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTestCase {

    protected final DriverManager driverManager = DriverManager.getInstance();

    @Before
    public void resetTerminal() {
        Terminal.reset();
    }
}
