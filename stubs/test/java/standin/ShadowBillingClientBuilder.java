/*
 * STAND-IN, for tests under Robolectric only. Robolectric shadow of Play Billing Library 7.1.1's
 * BillingClient.Builder: build() answers a StandInBillingClient (the stand-in for the Google Play
 * store, which does not exist on this machine) instead of the real client that would bind to
 * Play. Everything else on the builder, enablePendingPurchases(...) included, stays real.
 */
package standin;

import android.content.Context;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.StandInBillingClient;
import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {

  @RealObject private BillingClient.Builder realBuilder;

  private PurchasesUpdatedListener listener;

  @Implementation
  protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
    this.listener = listener;
    return realBuilder;
  }

  @Implementation
  protected BillingClient build() {
    return new StandInBillingClient(builderContext(), listener);
  }

  /**
   * The Context given to BillingClient.newBuilder(context). The builder's only constructor is
   * package-private (Context, zzo) and keeps it in its one Context-typed (obfuscated) field, so
   * the real constructor is left alone and the field is found by its type.
   */
  private Context builderContext() {
    for (Field field : BillingClient.Builder.class.getDeclaredFields()) {
      if (field.getType() == Context.class) {
        try {
          field.setAccessible(true);
          return (Context) field.get(realBuilder);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalStateException("BillingClient.Builder has no Context field");
  }
}
