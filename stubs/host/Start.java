/*
 * The start: runs MainActivity under Robolectric against the stand-in service and reads typed
 * lines (../shared/start.md) until the input ends, printing every script the app evaluates.
 * main runs this class through JUnitCore, which gives it Robolectric's sandbox.
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A typed file name, relative to the folder the start was called from. */
    private static File file(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(System.getProperty("start.dir", "."), name);
    }

    @Test public void run() throws Exception {
        Driver driver = new Driver(event -> System.out.println(event));
        System.out.println("page " + driver.shadow().getLastLoadedUrl() + " index.html "
                + driver.serve(driver.shadow().getLastLoadedUrl()).getData().readAllBytes().length + " bytes");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "!back": driver.back(); break;
                    case "!deny": driver.deny(); break;
                    case "!cancel": driver.cancel(); break;
                    case "!save": driver.save(file(rest)); break;
                    case "!pick": {
                        String[] names = rest.split("\\s+");
                        File[] files = new File[names.length];
                        for (int i = 0; i < names.length; i++) files[i] = file(names[i]);
                        driver.pick(files);
                        break;
                    }
                    case "!scan": driver.scan(rest.isEmpty() ? Driver.pairingCode("pc@example.com") : rest); break;
                    default:
                        if (words[0].startsWith("!")) System.out.println("? " + words[0]);
                        else driver.call(words[0], rest.isEmpty() ? "{}" : rest);
                }
            } catch (Exception error) {
                System.out.println("! " + error.getMessage());
            }
        }
        driver.finish();
    }
}
