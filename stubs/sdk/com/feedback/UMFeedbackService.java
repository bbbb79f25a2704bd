// Stands in for the feedback SDK's UMFeedbackService, which can't be had: feedback goes through the
// app's own PostArticle screen in its feedback mode, and there are no replies to notify.
package com.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renbera.PostArticle;

public class UMFeedbackService {
	/**
	 * Ignores both arguments and enables nothing, whereas the SDK's call turns on notification of
	 * replies to feedback.
	 */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Activity activity) {
		Intent intent = new Intent(activity, PostArticle.class);
		intent.putExtra("where", "feedback");
		activity.startActivity(intent);
	}
}
