/*
 * Shows the guide layout and closes itself when the guide text is tapped.
 */
package nortavio.ExeApp.survey;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/*
 * 操作引导页
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guideText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
