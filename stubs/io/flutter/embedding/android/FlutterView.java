// Stand-in for Flutter's FlutterView: a plain FrameLayout, as no engine renders here.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
