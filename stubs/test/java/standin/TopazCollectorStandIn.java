// Test-side stand-in for the analytics collector server (POST /v1/apps/{appKey}/uploads),
// which cannot be reached from tests. It is a stand-in only: it checks that an upload is
// well formed, keeps the ones it accepts and answers 202, or answers 400 saying what is wrong.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopazCollectorStandIn extends LocalHttpStandIn {
    private static final Pattern PATH = Pattern.compile("/v1/apps/([^/]+)/uploads");

    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();

    /** Every upload accepted so far, in order of arrival. */
    public List<JsonObject> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher matcher = PATH.matcher(path);
            if (!matcher.matches()) {
                System.out.println("collector refused wrong path " + path);
                send(exchange, 404, error("wrong path " + path));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                System.out.println("collector refused method " + exchange.getRequestMethod());
                send(exchange, 405, error("method " + exchange.getRequestMethod() + " not allowed"));
                return;
            }
            JsonObject body = parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String problem = body == null ? "body is not a JSON object" : check(body, matcher.group(1));
            if (problem != null) {
                System.out.println("collector refused " + problem);
                send(exchange, 400, error(problem));
                return;
            }
            uploads.add(body);
            System.out.println("collector upload " + body);
            JsonObject answer = new JsonObject();
            answer.addProperty("accepted", body.getAsJsonArray("records").size());
            send(exchange, 202, answer);
        } finally {
            exchange.close();
        }
    }

    /** Returns what is wrong with the upload, or null when it is well formed. */
    private static String check(JsonObject body, String pathAppKey) {
        if (!isNonEmptyString(body.get("appKey"))) {
            return "appKey missing or empty";
        }
        if (!body.get("appKey").getAsString().equals(pathAppKey)) {
            return "appKey does not match path";
        }
        JsonElement header = body.get("header");
        if (header == null || !header.isJsonObject()) {
            return "header is not an object";
        }
        for (Map.Entry<String, JsonElement> entry : header.getAsJsonObject().entrySet()) {
            if (!isString(entry.getValue())) {
                return "header." + entry.getKey() + " is not a string";
            }
        }
        JsonElement identifiers = body.get("identifiers");
        if (identifiers == null || !identifiers.isJsonObject()) {
            return "identifiers is not an object";
        }
        JsonElement records = body.get("records");
        if (records == null || !records.isJsonArray() || records.getAsJsonArray().isEmpty()) {
            return "records is not a non-empty array";
        }
        JsonArray array = records.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            String problem = checkRecord(array.get(i));
            if (problem != null) {
                return "records[" + i + "] " + problem;
            }
        }
        return null;
    }

    private static String checkRecord(JsonElement element) {
        if (!element.isJsonObject()) {
            return "is not an object";
        }
        JsonObject record = element.getAsJsonObject();
        if (!isNonEmptyString(record.get("id"))) {
            return "id missing or empty";
        }
        JsonElement time = record.get("time");
        if (!isNumber(time)) {
            return "time is not a number";
        }
        BigDecimal timeValue = time.getAsBigDecimal();
        if (timeValue.signum() <= 0 || timeValue.stripTrailingZeros().scale() > 0) {
            return "time is not a whole number > 0";
        }
        if (!isNullOr(record.get("sessionId"), isString(record.get("sessionId")))) {
            return "sessionId is not a string";
        }
        String type = isString(record.get("type")) ? record.get("type").getAsString() : "";
        switch (type) {
            case "open":
            case "close":
                return isNullOrStrings(record.get("tags"), false) ? null : "tags is not an array of strings";
            case "screen":
                return isNonEmptyString(record.get("name")) ? null : "name missing or empty";
            case "customerData":
                if (!isNonEmptyString(record.get("name"))) {
                    return "name missing or empty";
                }
                return isString(record.get("value")) ? null : "value is not a string";
            case "event":
                if (!isNonEmptyString(record.get("name"))) {
                    return "name missing or empty";
                }
                if (!isNullOrStrings(record.get("attributes"), true)) {
                    return "attributes is not an object of strings";
                }
                if (!isNullOrStrings(record.get("customerValue"), false)) {
                    return "customerValue is not an array of strings";
                }
                return isNumber(record.get("value")) ? null : "value is not a number";
            default:
                return "unknown type " + record.get("type");
        }
    }

    private static boolean isString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    private static boolean isNonEmptyString(JsonElement e) {
        return isString(e) && !e.getAsString().isEmpty();
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static boolean isNullOr(JsonElement e, boolean ok) {
        return e == null || e.isJsonNull() || ok;
    }

    /** Absent, JSON null, or an array (object when asObject) whose values are all strings. */
    private static boolean isNullOrStrings(JsonElement e, boolean asObject) {
        if (e == null || e.isJsonNull()) {
            return true;
        }
        if (asObject ? !e.isJsonObject() : !e.isJsonArray()) {
            return false;
        }
        Iterable<JsonElement> values = asObject ? e.getAsJsonObject().asMap().values() : e.getAsJsonArray();
        for (JsonElement value : values) {
            if (!isString(value)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

}
