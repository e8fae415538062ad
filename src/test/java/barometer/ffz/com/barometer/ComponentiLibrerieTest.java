/*
 * Checks that components from libraries, declared directly in the manifest, are known to the
 * package manager. It also checks that the cropper's file provider maps a cache file to the
 * expected content URI. Each check looks up one component by class name. Disabled components are
 * included where the flag asks for them, and the billing proxy activity must resolve exactly once.
 */
package barometer.ffz.com.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.ProxyBillingActivity;
import com.canhub.cropper.utils.GetUriForFileKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

// I componenti delle librerie che il manifest dichiara al posto del merger: il package manager li
// risolve e il file provider del cropper da' l'indirizzo del file temporaneo della fotocamera.
@RunWith(RobolectricTestRunner.class)
public class ComponentiLibrerieTest
{
    @Test
    public void ilPackageManagerRisolveIComponentiDelleLibrerie() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();

        // Only the path is mapped through the provider's roots, giving the cached_files segment
        // for the cache directory. The file is never written.
        File foto = new File(app.getCacheDir(), "scatto.jpg");
        assertEquals("content://ffz.com.barometerprofree.cropper.fileprovider/cached_files/scatto.jpg",
                FileProvider.getUriForFile(app, GetUriForFileKt.authority(app), foto).toString());

        // The job service entry must carry BIND_JOB_SERVICE as its permission attribute.
        assertEquals("android.permission.BIND_JOB_SERVICE", pm.getServiceInfo(new ComponentName(app,
                "androidx.work.impl.background.systemjob.SystemJobService"), 0).permission);
        // With MATCH_DISABLED_COMPONENTS the lookup still finds a service declared disabled.
        // Without the flag a disabled component would throw NameNotFoundException instead of
        // failing the assertion.
        assertNotNull(pm.getServiceInfo(new ComponentName(app, "androidx.work.impl.background.systemalarm.SystemAlarmService"),
                PackageManager.MATCH_DISABLED_COMPONENTS));
        // Nested classes are named with $, their binary name, which is the form a ComponentName
        // needs.
        for (String ricevitore : new String[] { "androidx.work.impl.utils.ForceStopRunnable$BroadcastReceiver",
                "androidx.work.impl.background.systemalarm.ConstraintProxy$NetworkStateProxy",
                "androidx.work.impl.background.systemalarm.RescheduleReceiver",
                "androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver" })
            assertNotNull(pm.getReceiverInfo(new ComponentName(app, ricevitore), PackageManager.MATCH_DISABLED_COMPONENTS));

        // Exactly one match is required for this explicit intent, so both a missing and a
        // duplicated declaration fail.
        assertEquals(1, pm.queryIntentActivities(new Intent(app, ProxyBillingActivity.class), 0).size());
    }
}
