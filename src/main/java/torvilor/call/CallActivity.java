package torvilor.call;

import android.app.Activity;

public class CallActivity extends Activity {
}
