package app.testsupport;

import org.junit.After;

/**
 * A test that runs the app in a process of its own: the app's process statics are recorded before this JVM's first
 * test (Host.start puts them back), and a test ends once the background work that the app started has ended.
 */
public abstract class AppTest {

    static {
        // Runs once when the class is first initialised, which is before any test in this JVM
        // touches the statics.
        Host.recordProcessStatics();
    }

    @After
    public void awaitBackgroundWork() {
        Host.awaitBackgroundWork();
    }
}
