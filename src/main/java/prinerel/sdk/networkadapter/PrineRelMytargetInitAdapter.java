/*
 * Adapter that starts the myTarget ad library for PrineRel, passes privacy consent to it and
 * reports readiness to the base class's init listeners. initialize keeps the first SDK key as the
 * app id, applies consent from the configuration, and announces success 1.5 s later on the main
 * thread. setConsent reapplies consent from PrineRel's privacy settings, and getBuyerId supplies
 * the bidder token.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelPrivacyUtilities;
import prinerel.sdk.interfaces.PrineRelS2SInitInterface;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.MyTargetManager;
import com.my.target.common.MyTargetPrivacy;

public class PrineRelMytargetInitAdapter extends PrineRelS2SInitInterface {

    public String appId;

    public PrineRelMytargetInitAdapter() {
        super(
            true,
            1,
            16,
            true,
            "fullscreen_banner",
            "fullscreen_video",
            "fullscreen_native",
            "banner_banner",
            "banner_native"
        );
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAdapterVersion() {
        return ".a50";
    }

    @Override
    public String getAdapterFullVersion() {
        return "5.27.1.a50";
    }

    @Override
    public String getMinSdkVersion() {
        return "3.2.0";
    }

    @Override
    public void initialize(Activity activity, String[] sdkKeys) {
        setAsInitialized();
        // Expects sdkKeys to hold at least one element; any others are ignored.
        appId = sdkKeys[0];

        try {
            // GDPR takes precedence, so CCPA consent is not set here when GDPR is required. Any
            // exception, such as a missing configuration, is printed and initialization goes on.
            if (PrineRel.getInstance().getConfiguration().isGDPRRequired()) {
                MyTargetPrivacy.setUserConsent(PrineRel.getInstance().getConfiguration().showPersonalizedAdForGDPR());
            } else if (PrineRel.getInstance().getConfiguration().isCCPARequired()) {
                MyTargetPrivacy.setCcpaUserConsent(PrineRel.getInstance().getConfiguration().showPersonalizedAdForCCPA());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success is marked without any callback from the library; listeners hear of it after a
        // fixed 1500 ms delay on the main looper.
        isInitAdNetworkCompletedSuccessfully = true;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendSuccessToInitListeners();
            }
        }, 1500);
    }

    /**
     * Unlike initialize, sets both GDPR and CCPA consent, taken from the privacy settings kept for
     * MYTARGET.
     */
    public void setConsent() {
        try {
            final boolean prinerelConsentGDPR = PrineRelPrivacyUtilities.isPrivacyEnabledForGDPR("MYTARGET");
            final boolean prinerelConsentCCPA = PrineRelPrivacyUtilities.isPrivacyEnabledForCCPA("MYTARGET");
            MyTargetPrivacy.setUserConsent(prinerelConsentGDPR);
            MyTargetPrivacy.setCcpaUserConsent(prinerelConsentCCPA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getBuyerId() {
        // The token comes from myTarget using the PrineRel context.
        return MyTargetManager.getBidderToken(PrineRel.getInstance().getContext());
    }
}
