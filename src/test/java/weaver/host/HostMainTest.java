package weaver.host;

import org.junit.Test;
import testsupport.TestHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Smoke test of the host start: the server answers HTTP; action and job refuse a class not on the class path. */
public class HostMainTest {

    @Test
    public void serveAnswersAndUnknownClassesAreRefused() {
        assertTrue(TestHttp.get("/api/no/such/resource", 1).contains("404"));
        assertEquals(2, HostMain.run("action", "no.such.Action", "request.json"));
        assertEquals(2, HostMain.run("job", "no.such.Job"));
    }
}
