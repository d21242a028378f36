/*
 * STAND-IN, for tests under Robolectric only. Robolectric shadow of Play services'
 * AdvertisingIdClient (play-services-ads-identifier 18.0.1), which needs Google Play services,
 * absent on this machine. getAdvertisingIdInfo answers one random advertising id per device,
 * kept in the app's SharedPreferences; it is not a real advertising id.
 */
package standin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

  /** False plays a device without Play services. Tests set it back with reset(). */
  public static volatile boolean playServicesAvailable = true;

  private static final String PREFS_FILE = "standin_play_services";
  private static final String KEY_AD_ID = "ad_id";

  @Implementation
  public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context)
      throws GooglePlayServicesNotAvailableException {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("getAdvertisingIdInfo must not be called on the main thread");
    }
    if (!playServicesAvailable) {
      throw new GooglePlayServicesNotAvailableException(9);
    }
    return new AdvertisingIdClient.Info(adId(context), false);
  }

  public static void reset() {
    playServicesAvailable = true;
  }

  /** The device's advertising id, created on first use. */
  private static synchronized String adId(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    String id = prefs.getString(KEY_AD_ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString(KEY_AD_ID, id).commit();
    }
    return id;
  }
}
