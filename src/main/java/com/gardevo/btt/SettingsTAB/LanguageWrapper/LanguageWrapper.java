/*
 * Produces a Context whose resources use a chosen language. wrap reads the current locale from the
 * context's configuration. Only when the requested code is non-empty and differs from that
 * locale's language does it set the JVM default Locale, write the locale and layout direction into
 * the configuration, and derive a context from it. The static getters and setters use the
 * locale-list calls on API 24+ and the older locale field below that.
 */
package com.gardevo.btt.SettingsTAB.LanguageWrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LanguageWrapper extends ContextWrapper{

    public LanguageWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String newLocale) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getSystemLocale(config);
        } else {
            sysLocale = getSystemLocaleLegacy(config);
        }

        // For example, current language "en" with newLocale "fr" switches; newLocale "en" or empty
        // returns the original context wrapped unchanged.
        if (!newLocale.equals("") && !sysLocale.getLanguage().equals(newLocale)) {
            Locale locale = new Locale(newLocale);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(config, locale);
            } else {
                setSystemLocaleLegacy(config, locale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLayoutDirection(locale);
                // From API 17 the configuration is applied through a new context instead of
                // updating the resources in place.
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }

        return new LanguageWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }
}
