/*
 * Stand-in for the Dart side of the Flutter app, and the start of a run. Under Robolectric it
 * starts the receipt verifier and Topaz collector stand-ins on localhost and points the app at them
 * through their system properties, creates MainActivity as Android would, listens to its events
 * channel, then reads one call a line from the file that the calls system property names:
 * `method {json arguments}` sends the call through MainActivity's method channel and waits for its
 * reply, and `wait N` lets N seconds pass on the main looper. Each reply, error and event is printed
 * as one line. Blank lines and lines starting with # are skipped.
 *
 *   mvn -q test -Dtest=DartDriver -Dcalls=stubs/calls.txt
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravevo.wsp.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class DartDriver {

    private static final long REPLY_TIMEOUT_MS = 10_000;
    private static final long STEP_MS = 20;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    @Test
    public void run() throws Exception {
        final ReceiptVerifierStandIn verifier = new ReceiptVerifierStandIn();
        final TopazCollectorStandIn collector = new TopazCollectorStandIn();
        System.setProperty("receipts.verifier.url", verifier.start());
        System.setProperty("topaz.collector.url", collector.start());
        try (BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls", "stubs/calls.txt")), StandardCharsets.UTF_8)) {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
            messenger.listen(MainActivity.EVENTS_CHANNEL, null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    System.out.println("event " + gson.toJson(event));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("event error " + errorCode + " " + errorMessage);
                }

                @Override
                public void endOfStream() {
                    System.out.println("event end");
                }
            });

            String line;
            while ((line = calls.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final String[] parts = line.split("\\s+", 2);
                if (parts[0].equals("wait")) {
                    pass(Math.round(Double.parseDouble(parts[1]) * 1000));
                } else {
                    send(messenger, parts[0], parts.length > 1 ? toJava(JsonParser.parseString(parts[1])) : null);
                }
            }
        } finally {
            verifier.stop();
            collector.stop();
        }
    }

    private void send(BinaryMessenger messenger, String method, Object arguments) throws InterruptedException {
        final AtomicBoolean replied = new AtomicBoolean();
        messenger.invokeMethod(MainActivity.METHOD_CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + method + " " + gson.toJson(result));
                replied.set(true);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("error " + method + " " + errorCode + " " + errorMessage);
                replied.set(true);
            }

            @Override
            public void notImplemented() {
                System.out.println("notImplemented " + method);
                replied.set(true);
            }
        });
        final long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (!replied.get() && System.currentTimeMillis() < end) {
            pass(STEP_MS);
        }
        if (!replied.get()) {
            System.out.println("noReply " + method);
        }
    }

    /**
     * Real time and the main looper's clock move on together, so background threads work and
     * delayed main-thread tasks come due.
     */
    private static void pass(long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * JSON to the values Flutter's codec hands the platform: maps, lists, strings, booleans, and
     * whole numbers as Integer or Long.
     */
    private static Object toJava(JsonElement json) {
        if (json.isJsonObject()) {
            final Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            final List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(element -> list.add(toJava(element)));
            return list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        final JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            final double value = primitive.getAsDouble();
            if (value == Math.rint(value)) {
                final long whole = primitive.getAsLong();
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            return value;
        }
        return primitive.getAsString();
    }
}
