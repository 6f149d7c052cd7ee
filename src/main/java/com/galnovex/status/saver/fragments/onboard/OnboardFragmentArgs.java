/*
 * Moves the onboarding screen's single flag between a Bundle and a typed object. The Builder and
 * fromBundle each fill a fresh instance, getIsFirstLaunch reads it, and toBundle writes it back
 * under the same key that fromBundle reads.
 */
package com.galnovex.status.saver.fragments.onboard;

import android.os.Bundle;

import androidx.navigation.NavArgs;

/**
 * Navigation arguments of the onboarding screen: "isFirstLaunch", false when absent.
 */
public class OnboardFragmentArgs implements NavArgs {
    private boolean isFirstLaunch = false;

    public static final class Builder {
        private boolean isFirstLaunch = false;

        public Builder setIsFirstLaunch(boolean isFirstLaunch) {
            this.isFirstLaunch = isFirstLaunch;
            return this;
        }

        public OnboardFragmentArgs build() {
            OnboardFragmentArgs args = new OnboardFragmentArgs();
            args.isFirstLaunch = isFirstLaunch;
            return args;
        }
    }

    /**
     * The private constructor leaves creation to the Builder and fromBundle.
     */
    private OnboardFragmentArgs() {
    }

    public static OnboardFragmentArgs fromBundle(Bundle bundle) {
        OnboardFragmentArgs args = new OnboardFragmentArgs();
        bundle.setClassLoader(OnboardFragmentArgs.class.getClassLoader());
        // A bundle without the key gives false, which matches both the field default and what an
        // untouched Builder builds.
        args.isFirstLaunch = bundle.getBoolean("isFirstLaunch", false);
        return args;
    }

    public boolean getIsFirstLaunch() {
        return isFirstLaunch;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Writes under the exact key fromBundle reads, so a round trip keeps the value.
        bundle.putBoolean("isFirstLaunch", isFirstLaunch);
        return bundle;
    }
}
