/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is the host program and no registry
 * serves it). On create it makes a FlutterEngine and hands it to configureFlutterEngine, where the
 * app joins its channels; nothing is rendered.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /**
     * The engine made on create; the Dart-side driver reaches the app's channels through it.
     */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
