package ir.garbevia.app;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test runs on a fresh app with a fresh WorkManager: its own, with an in-memory database and
 * its work run on the calling thread, so that a test sees what the work did once the main looper
 * is idle. The manifest's provider then finds it in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SCHOOL = "https://school.example.ir";
    protected Application app;

    @Before
    public void freshWorkManager() {
        app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder()
            .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
            new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }
}
