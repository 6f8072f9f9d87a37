/*
 * Runs an HttpClientJsonReaderTask subclass against the local BackendServer. A good answer must be
 * parsed, finish once and set the server time from a registered host. An unknown path must fail
 * once with ERROR_HTTP and the 404 status. The subclass only counts its callbacks and the rating
 * rows, so each assertion reads plain fields right after execute returns.
 */
package de.evlator.httpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import backend.BackendServer;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;

@RunWith(RobolectricTestRunner.class)
public class HttpClientJsonReaderTaskTest
{
    /** Reads "r" (the number of rating rows) of a minor-data answer. */
    static class Task extends HttpClientJsonReaderTask
    {
        final String path;
        /**
         * rows starts at -1 so a test can tell that onProcess never reached an "r" array.
         */
        int rows = -1, finished, failures, failureCode, statusCode;

        Task(String path)
        {
            this.path = path;
        }

        @Override
        public URL getUrl() throws MalformedURLException
        {
            return new URL("http://127.0.0.1:18080/api/" + path);
        }

        @Override
        protected void onProcess(JsonReader reader) throws IOException, JsonException
        {
            // An answer that is not an object is skipped by optBeginObject and gives no rows.
            if (!reader.optBeginObject()) return;
            while (reader.hasNext())
            {
                if (!"r".equals(reader.nextName()) || !reader.optBeginArray()) continue;
                // Counts the array's elements by skipping each one, whatever its type.
                for (rows = 0; reader.hasNext(); rows++) reader.skipValue();
                reader.endArray();
            }
            reader.endObject();
        }

        @Override
        protected void onFinish()
        {
            finished++;
        }

        @Override
        protected void onFailure(int errorCode, int statusCode, Throwable error)
        {
            failures++;
            this.failureCode = errorCode;
            this.statusCode = statusCode;
        }
    }

    @Before
    public void start()
    {
        BackendServer.start();
    }

    @After
    public void stop()
    {
        BackendServer.stop();
    }

    @Test
    public void answerIsProcessedOnTheCallingLooperAndTheServerTimeIsTaken()
    {
        // Registers the server host so HttpClient takes its time from that host's answers. The
        // check below allows under five seconds of difference from the local clock, in seconds.
        HttpClient.registerTimeHost("127.0.0.1");
        final Task task = new Task("minor");
        task.execute(1, Looper.myLooper(), RuntimeEnvironment.getApplication());

        assertEquals(1, task.finished);
        assertEquals(0, task.failures);
        assertTrue(task.rows > 0);
        assertEquals("http://127.0.0.1:18080/api/minor", task.getLastResponseUrl().toString());
        assertTrue(Math.abs(HttpClient.getServerTimeInt() - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    public void httpErrorFailsTheTask()
    {
        final Task task = new Task("no-such-endpoint");
        task.execute(1, Looper.myLooper(), RuntimeEnvironment.getApplication());

        assertEquals(7, task.getState());
        assertEquals(0, task.finished);
        assertEquals(1, task.failures);
        assertEquals(HttpClientJsonReaderTask.ERROR_HTTP, task.failureCode);
        assertEquals(404, task.statusCode);
        // No answer was parsed, so rows keeps its initial -1.
        assertEquals(-1, task.rows);
    }
}
