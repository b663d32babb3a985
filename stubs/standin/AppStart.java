// The start: the host's part, one BTT and one BTT2 stand-in in range, MainActivity as from the launcher icon.
// Prints the visible texts and writes target/screen.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardevo.btt.BLEService.BLEConstants;
import com.gardevo.btt.BLEService.BLEServiceHandler;
import com.gardevo.btt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Clock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BLEServiceHandler svc = Host.setUp();
        BttDevice btt = new BttDevice(1, "C0:FF:EE:00:00:01", "BTT 10001", "0000", "FW 1.0.4", 90).attach();
        BttDevice btt2 = new BttDevice(2, "C0:FF:EE:00:00:02", BLEConstants.filterNames[1] + " 20002", "0000", "FW 2.1.0", 90).attach();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && !svc.isScanning(); i++) Host.idle(100);
        btt.advertise();
        btt2.advertise();
        Host.idle(6000);
        print(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) print(d.getWindow().getDecorView());
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
