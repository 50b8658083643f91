// Stand-in for io.flutter.embedding.android.FlutterFragmentActivity of the Flutter embedding (not on
// Maven Central): a FragmentActivity that owns one FlutterEngine, hands it to configureFlutterEngine
// in onCreate and to cleanUpFlutterEngine when destroyed. No Dart VM or rendering.
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Always builds a new engine in onCreate, with no cached-engine option and no FlutterView, unlike
 * Flutter's activity.
 */
public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

    /** The engine this activity created; null before onCreate and after onDestroy. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
