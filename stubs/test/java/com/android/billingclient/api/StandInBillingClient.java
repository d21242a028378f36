/*
 * STAND-IN, for tests under Robolectric only. It stands in for the Google Play store (the Play
 * billing service behind Play Billing Library 7.1.1's BillingClient), which does not exist on
 * this machine. It is not Google's code and not the real billing service: products come from
 * /standin/products.json on the class path, purchases live in memory for the whole run, as the
 * device's Play account keeps them across app starts, and are signed with an RSA key this class
 * makes for itself. standin.ShadowBillingClientBuilder makes BillingClient.Builder
 * build() return one of these.
 *
 * It lives in com.android.billingclient.api to reach package-private members of the library:
 * ProductDetails(String), BillingFlowParams.zzh() (its ProductDetailsParams list),
 * ProductDetailsParams.zza() (its ProductDetails), QueryProductDetailsParams.zza() (its products),
 * Product.zza()/zzb() (product id/type) and QueryPurchasesParams.zza() (product type).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingClient extends BillingClient {

  /**
   * The "purchaseState" written into every new purchase's JSON. 4 is Play's JSON value for a
   * pending purchase: by default the stand-in answers unpaid. Only tests may set it to 0 (paid);
   * nothing else in the stand-in changes it. It is not reset automatically: tests reset it
   * themselves.
   */
  public static int newPurchaseState = 4;

  /**
   * False stands for a device whose Play store can't bill (no account, unsupported country):
   * connecting answers BILLING_UNAVAILABLE and the client stays disconnected.
   */
  public static volatile boolean billingAvailable = true;

  /** False stands for a device that can't reach Play: product queries answer NETWORK_ERROR. */
  public static volatile boolean networkAvailable = true;

  /**
   * False stands for a Play service that is down for a while: connecting answers
   * SERVICE_UNAVAILABLE and the client stays disconnected.
   */
  public static volatile boolean serviceAvailable = true;

  /** The connected clients, each with the listener it connected with. */
  private static final Map<StandInBillingClient, BillingClientStateListener> connected =
      new ConcurrentHashMap<>();

  /** The device's purchases: bought and not consumed. */
  private static final List<Purchase> held = new CopyOnWriteArrayList<>();
  private static final AtomicInteger orderNumber = new AtomicInteger();
  private static List<JSONObject> catalog; // products.json, loaded once
  private static KeyPair signingKey; // made once

  private final Context context;
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private volatile int connectionState = ConnectionState.DISCONNECTED;

  public StandInBillingClient(Context context, PurchasesUpdatedListener listener) {
    this.context = context;
    this.purchasesUpdatedListener = listener;
  }

  /** A copy of the purchases held (bought and not consumed). */
  public static List<Purchase> heldPurchases() {
    return new ArrayList<>(held);
  }

  /** A purchase that an earlier run made and that Play still holds, in newPurchaseState. */
  public static Purchase hold(Context context, String productId) {
    Purchase purchase = newPurchase(context, productId);
    held.add(purchase);
    return purchase;
  }

  /** Back to a device with billing and no purchases, whose new purchases are pending. */
  public static void reset() {
    held.clear();
    newPurchaseState = 4;
    billingAvailable = true;
    networkAvailable = true;
    serviceAvailable = true;
    connected.clear();
  }

  /** The Play service goes away: each connected client is disconnected and told so. */
  public static void disconnectAll() {
    connected.forEach((client, listener) -> {
      client.connectionState = ConnectionState.DISCONNECTED;
      client.post(listener::onBillingServiceDisconnected);
    });
    connected.clear();
  }

  // ---- connection ----

  @Override
  public void startConnection(BillingClientStateListener listener) {
    if (!billingAvailable) {
      post(() -> listener.onBillingSetupFinished(
          result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device.")));
      return;
    }
    if (!serviceAvailable) {
      post(() -> listener.onBillingSetupFinished(
          result(BillingResponseCode.SERVICE_UNAVAILABLE, "The billing service is unavailable.")));
      return;
    }
    connectionState = ConnectionState.CONNECTED;
    connected.put(this, listener);
    post(() -> listener.onBillingSetupFinished(ok()));
  }

  @Override
  public void endConnection() {
    connectionState = ConnectionState.CLOSED;
    connected.remove(this);
  }

  @Override
  public boolean isReady() {
    return connectionState == ConnectionState.CONNECTED;
  }

  @Override
  public int getConnectionState() {
    return connectionState;
  }

  @Override
  public BillingResult isFeatureSupported(String feature) {
    return FeatureType.SUBSCRIPTIONS.equals(feature) ? ok() : notSupported();
  }

  // ---- products ----

  @Override
  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    if (!networkAvailable) {
      BillingResult error = result(BillingResponseCode.NETWORK_ERROR, "Play can't be reached.");
      post(() -> listener.onProductDetailsResponse(error, new ArrayList<>()));
      return;
    }
    List<ProductDetails> found = new ArrayList<>();
    List<?> wanted = params.zza();
    for (Object o : wanted) {
      QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) o;
      JSONObject entry = findProduct(product.zza(), product.zzb());
      if (entry != null) {
        found.add(productDetails(entry));
      }
    }
    post(() -> listener.onProductDetailsResponse(ok(), found));
  }

  @Override
  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    post(() -> listener.onSkuDetailsResponse(notSupported(), null));
  }

  // ---- purchases ----

  @Override
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!isReady()) {
      return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
    }
    List<?> wanted = params.zzh();
    if (wanted == null || wanted.isEmpty()) {
      return result(BillingResponseCode.ITEM_UNAVAILABLE, "No product in the params.");
    }
    ProductDetails details = ((BillingFlowParams.ProductDetailsParams) wanted.get(0)).zza();
    String productId = details.getProductId();
    if (findProduct(productId, details.getProductType()) == null) {
      return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId + ".");
    }
    Purchase purchase;
    synchronized (held) {
      if (heldPurchaseOf(productId) != null) {
        postPurchasesUpdated(
            result(BillingResponseCode.ITEM_ALREADY_OWNED, productId + " is already owned."),
            null);
        return ok();
      }
      purchase = newPurchase(context, productId);
      held.add(purchase);
    }
    List<Purchase> purchases = new ArrayList<>();
    purchases.add(purchase);
    postPurchasesUpdated(ok(), purchases);
    return ok();
  }

  @Override
  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    queryPurchasesAsync(params.zza(), listener);
  }

  @Override
  public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
    List<Purchase> matching = new ArrayList<>();
    for (Purchase p : held) {
      if (findProduct(p.getProducts().get(0), productType) != null) {
        matching.add(p);
      }
    }
    post(() -> listener.onQueryPurchasesResponse(ok(), matching));
  }

  @Override
  public void acknowledgePurchase(
      AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    String token = params.getPurchaseToken();
    BillingResult answer;
    synchronized (held) {
      int i = indexOfToken(token);
      if (i < 0) {
        answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with that token.");
      } else {
        Purchase old = held.get(i);
        try {
          JSONObject json = new JSONObject(old.getOriginalJson());
          json.put("acknowledged", true);
          held.set(i, new Purchase(json.toString(), old.getSignature()));
        } catch (JSONException e) {
          throw new IllegalStateException(e);
        }
        answer = ok();
      }
    }
    post(() -> listener.onAcknowledgePurchaseResponse(answer));
  }

  @Override
  public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    String token = params.getPurchaseToken();
    boolean removed;
    synchronized (held) {
      int i = indexOfToken(token);
      removed = i >= 0;
      if (removed) {
        held.remove(i);
      }
    }
    BillingResult answer =
        removed
            ? ok()
            : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with that token.");
    post(() -> listener.onConsumeResponse(answer, token));
  }

  // ---- not supported by the stand-in ----

  @Override
  public void queryPurchaseHistoryAsync(
      QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
    post(() -> listener.onPurchaseHistoryResponse(notSupported(), null));
  }

  @Override
  public void queryPurchaseHistoryAsync(
      String productType, PurchaseHistoryResponseListener listener) {
    post(() -> listener.onPurchaseHistoryResponse(notSupported(), null));
  }

  @Override
  public void getBillingConfigAsync(
      GetBillingConfigParams params, BillingConfigResponseListener listener) {
    post(() -> listener.onBillingConfigResponse(notSupported(), null));
  }

  @Override
  public BillingResult showInAppMessages(
      Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
    return notSupported();
  }

  @Override
  public void isAlternativeBillingOnlyAvailableAsync(
      AlternativeBillingOnlyAvailabilityListener listener) {
    post(() -> listener.onAlternativeBillingOnlyAvailabilityResponse(notSupported()));
  }

  @Override
  public void createAlternativeBillingOnlyReportingDetailsAsync(
      AlternativeBillingOnlyReportingDetailsListener listener) {
    post(() -> listener.onAlternativeBillingOnlyTokenResponse(notSupported(), null));
  }

  @Override
  public BillingResult showAlternativeBillingOnlyInformationDialog(
      Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
    return notSupported();
  }

  @Override
  public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
    post(() -> listener.onExternalOfferAvailabilityResponse(notSupported()));
  }

  @Override
  public void createExternalOfferReportingDetailsAsync(
      ExternalOfferReportingDetailsListener listener) {
    post(() -> listener.onExternalOfferReportingDetailsResponse(notSupported(), null));
  }

  @Override
  public BillingResult showExternalOfferInformationDialog(
      Activity activity, ExternalOfferInformationDialogListener listener) {
    return notSupported();
  }

  // ---- helpers ----

  private void post(Runnable callback) {
    mainHandler.post(callback);
  }

  private void postPurchasesUpdated(BillingResult answer, List<Purchase> purchases) {
    if (purchasesUpdatedListener != null) {
      post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, purchases));
    }
  }

  private static BillingResult result(int code, String message) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
  }

  private static BillingResult ok() {
    return result(BillingResponseCode.OK, "");
  }

  private static BillingResult notSupported() {
    return result(
        BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not supported by the stand-in billing client.");
  }

  /** The products.json entry with that id and type, or null. */
  private static JSONObject findProduct(String productId, String productType) {
    for (JSONObject entry : catalog()) {
      if (entry.optString("productId").equals(productId)
          && entry.optString("type").equals(productType)) {
        return entry;
      }
    }
    return null;
  }

  private static ProductDetails productDetails(JSONObject entry) {
    try {
      return new ProductDetails(entry.toString());
    } catch (JSONException e) {
      throw new IllegalStateException("Bad product in /standin/products.json: " + entry, e);
    }
  }

  private static Purchase heldPurchaseOf(String productId) {
    for (Purchase p : held) {
      if (p.getProducts().contains(productId)) {
        return p;
      }
    }
    return null;
  }

  private static int indexOfToken(String token) {
    for (int i = 0; i < held.size(); i++) {
      if (held.get(i).getPurchaseToken().equals(token)) {
        return i;
      }
    }
    return -1;
  }

  private static Purchase newPurchase(Context context, String productId) {
    try {
      JSONObject json = new JSONObject();
      json.put("orderId", "GPA.STANDIN-" + orderNumber.incrementAndGet());
      json.put("packageName", context.getPackageName());
      json.put("productId", productId);
      json.put("productIds", new JSONArray().put(productId));
      json.put("purchaseTime", System.currentTimeMillis());
      json.put("purchaseState", newPurchaseState);
      json.put("purchaseToken", UUID.randomUUID().toString());
      json.put("quantity", 1);
      json.put("acknowledged", false);
      String originalJson = json.toString();
      return new Purchase(originalJson, sign(originalJson));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static synchronized List<JSONObject> catalog() {
    if (catalog == null) {
      try (InputStream in = StandInBillingClient.class.getResourceAsStream("/standin/products.json")) {
        if (in == null) {
          throw new IllegalStateException("/standin/products.json is not on the class path");
        }
        JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          entries.add(array.getJSONObject(i));
        }
        catalog = entries;
      } catch (IOException | JSONException e) {
        throw new IllegalStateException("Cannot read /standin/products.json", e);
      }
    }
    return catalog;
  }

  /** Base64 of a SHA1withRSA signature of data, with the stand-in's own RSA key. */
  private static synchronized String sign(String data) {
    try {
      if (signingKey == null) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signingKey = generator.generateKeyPair();
      }
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(signingKey.getPrivate());
      signature.update(data.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(signature.sign());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
