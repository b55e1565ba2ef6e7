/*
 * Registers the low-importance notification channel at process start on API 26 and above. Its
 * static applyLanguage switches both the default Locale and the resource configuration for a
 * language index.
 */
package wan.util.showtime;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The application: creates the notification channel that both services run in the foreground
 * on, and puts the app in the language chosen in config_language_type.
 */
public class ShowTimeApplication extends Application {

	/**
	 * The services pass this id to NotificationCompat.Builder, so the channel must already exist
	 * under it before they post.
	 */
	static String channelId = "showtime_channel";

	/**
	 * The languages of str_language_type_options from index 1 on; index 0 is the system's own.
	 */
	static final String[] languageTags = { "en", "ko", "ja", "zh" };

	@Override
	public void onCreate() {
		super.onCreate();
		// NotificationChannel exists only from API 26; on older versions notifications are posted
		// without a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.str_app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	/**
	 * Sets the default locale, which the services format with, and the locale of the context's
	 * and the application's resources. An index out of range means the system's language.
	 */
	public static void applyLanguage(Context context, int index) {
		Locale locale;
		// Example: index 2 picks languageTags[1], "ko"; index 0, a negative index or 5 falls back
		// to the system's first locale.
		if (index > 0 && index <= languageTags.length)
			locale = Locale.forLanguageTag(languageTags[index - 1]);
		else
			locale = Resources.getSystem().getConfiguration().getLocales().get(0);
		Locale.setDefault(locale);
		// Both the given context's resources and the application's resources are updated, because
		// a context such as an activity can hold a Resources object apart from the application's.
		for (Resources res : new Resources[] { context.getResources(), context.getApplicationContext().getResources() }) {
			// A copy of the configuration is changed and then passed to updateConfiguration, so
			// the live configuration is replaced in one call.
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
