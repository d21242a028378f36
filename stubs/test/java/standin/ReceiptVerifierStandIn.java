// Test-side stand-in for the app maker's receipt verification server (POST /v4/receipts/google),
// which cannot be reached from tests. It is a stand-in only: it checks a Google Play receipt for
// consistency and signs its answer with its own RSA key, which the app will (intentionally) not accept.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiptVerifierStandIn extends LocalHttpStandIn {
    private static final String PATH = "/v4/receipts/google";
    private static final String[] REQUIRED = {"itemType", "originalJson", "packageName", "sku", "token", "fiu"};

    private final KeyPair keyPair;
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();

    public ReceiptVerifierStandIn() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every parsed request body received on the receipt path, in order of arrival. */
    public List<JsonObject> received() {
        return Collections.unmodifiableList(received);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String target = exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query);
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                System.out.println("verifier 404 null " + target);
                send(exchange, 404, null);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                System.out.println("verifier 405 null " + target);
                send(exchange, 405, null);
                return;
            }
            JsonObject body = parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) {
                System.out.println("verifier 400 null " + target);
                send(exchange, 400, null);
                return;
            }
            received.add(body);
            String sku = str(body, "sku");
            JsonObject answer = check(body);
            int status = answer.has("errorCode") ? 400 : 200;
            System.out.println("verifier " + status + " " + sku + (query == null ? "" : " ?" + query));
            send(exchange, status, answer);
        } finally {
            exchange.close();
        }
    }

    private JsonObject check(JsonObject body) {
        for (String field : REQUIRED) {
            String value = str(body, field);
            if (value == null || value.isEmpty()) {
                return error(1, "missing field: " + field);
            }
        }
        JsonObject purchase = parseObject(str(body, "originalJson"));
        if (purchase == null) {
            return error(2, "originalJson is not a JSON object");
        }
        String sku = str(body, "sku");
        String token = str(body, "token");
        String productId = str(purchase, "productId");
        if (productId == null && purchase.has("productIds") && purchase.get("productIds").isJsonArray()
                && !purchase.getAsJsonArray("productIds").isEmpty()) {
            JsonElement first = purchase.getAsJsonArray("productIds").get(0);
            productId = first.isJsonPrimitive() ? first.getAsString() : null;
        }
        if (!sku.equals(productId)) {
            return error(3, "mismatch: sku does not match originalJson productId");
        }
        if (!token.equals(str(purchase, "purchaseToken"))) {
            return error(3, "mismatch: token does not match originalJson purchaseToken");
        }
        if (!str(body, "packageName").equals(str(purchase, "packageName"))) {
            return error(3, "mismatch: packageName does not match originalJson packageName");
        }

        long now = System.currentTimeMillis() / 1000;
        long expire = "subs".equals(str(body, "itemType")) ? now + 30L * 24 * 60 * 60 : 0;
        String playSignature = str(body, "signature");
        String signed = token + sku + (playSignature == null ? "" : playSignature) + now + (expire > 0 ? Long.toString(expire) : "");
        String account = str(body, "customPlayerId");

        JsonObject answer = new JsonObject();
        answer.addProperty("timestamp", now);
        answer.addProperty("subscriptionExpireTimestampSec", expire);
        answer.addProperty("isFreeTrial", false);
        answer.addProperty("account", account == null ? "" : account);
        answer.addProperty("isUpgraded", false);
        answer.addProperty("cancellationDateTime", 0);
        answer.addProperty("receiptType", "PRODUCTION");
        answer.addProperty("signature", sign(signed));
        return answer;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorMessage", message);
        return error;
    }

    /** The string value of a field, or null when absent, JSON null or not a primitive. */
    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
