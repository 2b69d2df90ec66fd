package quararix.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startedAsWebXmlJoinsItTheServletAnswersGetAndStoppingEndsTheCommandThread() throws Exception {
        WebApp app = new WebApp(null);
        assertEquals("Test OK", app.get());
        Thread cmdThread = null;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("IndexCmdExecutor"))
                cmdThread = thread;
        app.stop();
        cmdThread.join(5000);
        assertFalse(cmdThread.isAlive());
    }
}
