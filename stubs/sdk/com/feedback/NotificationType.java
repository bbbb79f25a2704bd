// Stands in for the feedback SDK's NotificationType: how a reply to the user's feedback is shown.
package com.feedback;

public enum NotificationType {
	AlertDialog
}
